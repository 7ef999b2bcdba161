/*
 * Checks stage units: mpx is half a dp times StageZoom.scale, so 20 at zoom 1.5 gives 15.dp, and
 * mpxSp and stageText font sizes scale the same way. StageZoom.scale is global, so resetZoom
 * restores 1 after each test.
 */
package tv.own.owntv.ui.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class StageScaleTest {
    @After
    fun resetZoom() {
        StageZoom.scale = 1f
    }

    @Test
    fun mpxIsHalfADpTimesTheZoom() {
        assertEquals(10.dp, 20.mpx)
        assertEquals(10.sp, stageText(20, 700).fontSize)
        StageZoom.scale = 1.5f
        assertEquals(15.dp, 20.mpx)
        assertEquals(7.5.dp, 10f.mpx)
        assertEquals(15.sp, 20.mpxSp)
        assertEquals(15.sp, stageText(20, 700).fontSize)
    }
}

/*
 * Checks that ingestPickedBackground keeps the picked file when its copy fails, while
 * ingestPickedBackgroundAndDelete removes it even then; both return null for the failure.
 */
package tv.own.owntv.features.shell.components

import java.nio.file.Files
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IngestPickedBackgroundTest {
    @Test
    fun pickedFileIsRemovedEvenWhenIngestionFails() {
        val dir = Files.createTempDirectory("bg").toFile()
        val picked = dir.resolve("picked.png").apply { writeText("image") }
        // A destination below a plain file cannot be created, so the copy fails.
        val dest = dir.resolve("blocker").apply { writeText("") }.resolve("backgrounds")

        // Null marks the failed ingestion, and the plain variant leaves the source file in place.
        assertNull(ingestPickedBackground(picked, dest))
        assertTrue(picked.exists())

        assertNull(ingestPickedBackgroundAndDelete(picked, dest))
        assertFalse(picked.exists())
    }
}

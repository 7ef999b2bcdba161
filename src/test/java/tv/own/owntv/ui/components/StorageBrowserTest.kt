/*
 * Checks browserEntries in file mode on a temporary folder: folders come before files, names
 * starting with a dot are left out, and sorting ignores case.
 */
package tv.own.owntv.ui.components

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StorageBrowserTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun fileModeListsFoldersFirstThenFilesWithAWantedExtension() {
        val dir = tmp.root
        listOf("b.json", "A.OWNTV", "notes.txt", ".hidden.json").forEach { File(dir, it).writeText("x") }
        listOf("Zeta", "alpha", ".cache").forEach { File(dir, it).mkdir() }

        // Extensions match with or without a leading dot and in any case, so "owntv" picks
        // A.OWNTV.
        val names = browserEntries(dir, BrowseMode.FILE, setOf(".json", "owntv")).map { it.name }

        assertEquals(listOf("alpha", "Zeta", "A.OWNTV", "b.json"), names)
        // An empty set applies no filter: two folders and three visible files make 5.
        assertEquals(5, browserEntries(dir, BrowseMode.FILE, emptySet()).size)
    }
}

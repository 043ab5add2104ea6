/*
 * Checks how the manifest store promotes a pending manifest to active, using the application
 * context that Robolectric provides. savePending stores JSON under a publish id. activate promotes
 * that file and returns false when there is nothing pending for the id.
 */
package app.manifest

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ManifestStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun pendingManifestIsActivatedKeepingThePreviousAndDroppingStaleOnes() {
        val store = ManifestStore(context)
        store.savePending("""{"v":1}""", "pub-1")
        assertTrue(store.activate("pub-1"))
        store.savePending("""{"v":2}""", "pub-2")
        // A later pending save under another id; it is gone once pub-2 is activated.
        store.savePending("""{"v":3}""", "pub:3")
        assertTrue(store.activate("pub-2"))

        assertEquals("""{"v":2}""", store.activeFile.readText())
        // The manifest that was active before is kept as previous.json.
        assertEquals("""{"v":1}""", File(store.dir, "previous.json").readText())
        assertFalse(store.pendingFile("pub:3").exists())
        assertFalse(store.activate("missing"))
    }
}

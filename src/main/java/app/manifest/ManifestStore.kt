/*
 * Keeps manifests as JSON files in one directory. savePending stores a manifest as a pending file
 * keyed by publishId. activate then promotes that file to active.json and keeps the former active
 * file as previous.json, so the save must come first. Only those two methods are synchronized.
 */
package app.manifest

import android.content.Context
import android.util.Log
import java.io.File

class ManifestStore(context: Context) {
    val dir = File(context.filesDir, "lumina/manifests").also { it.mkdirs() }
    val activeFile = File(dir, "active.json")

    @Synchronized
    fun savePending(json: String, publishId: String) {
        try { pendingFile(publishId).writeText(json); Log.i("ManifestStore", "Pending manifest saved: publishId=$publishId (${json.length} bytes)") }
        catch (e: Exception) { Log.e("ManifestStore", "Failed to save pending manifest: ${e.message}") }
    }

    @Synchronized
    fun activate(publishId: String): Boolean {
        val pending = pendingFile(publishId)
        if (!pending.exists()) { Log.e("ManifestStore", "Cannot activate publishId=$publishId — pending file not found"); return false }
        val previous = File(dir, "previous.json")
        // A failed backup is ignored, so it never blocks activation.
        if (activeFile.exists()) { try { activeFile.copyTo(previous, overwrite = true) } catch (_: Exception) {} }
        // If the rename fails, the content is copied instead and the pending file deleted.
        val ok = pending.renameTo(activeFile)
        if (ok) { Log.i("ManifestStore", "Manifest activated: publishId=$publishId"); deleteStalePending(publishId) }
        else { try { pending.copyTo(activeFile, overwrite = true); pending.delete(); deleteStalePending(publishId); Log.i("ManifestStore", "Manifest activated (copy fallback): publishId=$publishId"); return true } catch (e: Exception) { Log.e("ManifestStore", "Manifest activation failed: ${e.message}") }; return false }
        return true
    }

    /**
     * Matching is by substring, so another pending name containing this publishId also survives.
     */
    fun deleteStalePending(exceptPublishId: String) {
        // Delete every pending file whose name does not contain the given publishId
        dir.listFiles()?.filter { it.name.startsWith("pending_") && !it.name.contains(exceptPublishId) }?.forEach { it.delete() }
    }

    fun pendingFile(publishId: String): File {
        // For example, pub:42/a becomes pending_pub_42_a.json.
        val safeId = publishId.replace("/", "_").replace(":", "_")
        return File(dir, "pending_$safeId.json")
    }
}

/*
 * Static helpers for Java callers. One rethrows the failure carried by a Kotlin Result value; the
 * other gathers memory, uptime and free storage into a JSONObject.
 */
package util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultUtils {
    private ResultUtils() {
    }

    /** Rethrows the exception that a failed coroutine result carries. */
    public static void throwOnFailure(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }

    /** Memory, uptime and free storage of the device, as the watchdog logs them. */
    public static JSONObject collectHealth(Context context) throws JSONException {
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
        long mb = 1024L * 1024L;
        // Computed in long before the division truncates: 4096 MiB total with 1024 MiB free gives
        // 3072*100/4096 = 75. A zero total yields 0 instead of dividing by zero.
        int usedPct = mem.totalMem > 0 ? (int) ((mem.totalMem - mem.availMem) * 100 / mem.totalMem) : 0;
        // Memory in whole MiB and uptime in whole hours are truncated; free storage is a
        // fractional GiB value.
        return new JSONObject()
                .put("memoryAvailableMb", mem.availMem / mb)
                .put("memoryTotalMb", mem.totalMem / mb)
                .put("memoryUsedPct", usedPct)
                .put("uptimeHours", SystemClock.elapsedRealtime() / 3_600_000L)
                .put("storageFreeGb", context.getFilesDir().getUsableSpace() / (1024.0 * mb));
    }
}

package androidx.activity

import android.content.Context
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.jaltevia.signage.CredentialsRepository

/**
 * The app's no-argument action for several small tasks; [kind] selects what it does for [target].
 * 5: opens the device-credentials store of a CredentialsRepository (its lazy preferences) and
 * migrates the legacy stores into it.
 * 7: leaves kiosk mode on the MainActivity.
 * 8: the "item done" action of a PlaybackEngine: its timeline advances now.
 */
class c_2(private val kind: Int, private val target: Any?) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        5 -> {
            val repo = target as CredentialsRepository
            val prefs = try {
                EncryptedSharedPreferences.create(repo.context, "lumina_credentials",
                    MasterKey.Builder(repo.context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            } catch (e: Exception) {
                // No Android Keystore (as under Robolectric): the store stays private to the app.
                Log.w("CredentialsRepo", "Keystore unavailable, plain private store: ${e.message}")
                repo.context.getSharedPreferences("lumina_credentials", Context.MODE_PRIVATE)
            }
            repo.migrateLegacyPrefs(prefs)
            prefs
        }
        // 7: the kiosk PIN dialog's unlock action.
        7 -> com.jaltevia.signage.MainActivity.disableKiosk(target as com.jaltevia.signage.MainActivity)
        8 -> {
            // The item shown has finished (a video ended, a web page's time is up): the timeline
            // moves on now instead of at its own timer.
            (target as com.jaltevia.signage.ItemDone).itemDone()
        }
        else -> null
    }
}

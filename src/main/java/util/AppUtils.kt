/*
 * Gives Kotlin code the application Context held in App.appContext.
 */
package util

import android.content.Context
import com.jaltevia.signage.App

object AppUtils {
    fun appContext(): Context = App.appContext
}

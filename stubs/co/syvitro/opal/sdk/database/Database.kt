// Stand-in for the SDK core, the kit's host: the application key and the stored in-app config.
package co.syvitro.opal.sdk.database

import android.content.Context
import android.content.SharedPreferences

import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.exception.TBOpalException

object TBOpalManager {

    val currentApplication = Application()

    class Application {
        var applicationKey: String? = null
    }

    @JvmStatic
    fun getInstance(): TBOpalManager = this
}

class InAppConfig private constructor(private val prefs: SharedPreferences) {

    // A config that was never saved is enabled.
    var isEnabled: Boolean = prefs.getBoolean(KEY_ENABLED, true)

    fun save() {
        prefs.edit().putBoolean(KEY_ENABLED, isEnabled).commit()
    }

    companion object {
        private const val KEY_ENABLED = "is_enabled"

        @JvmStatic
        fun getOrCreateInAppConfig(): InAppConfig {
            val ctx = Opal.ctx ?: throw TBOpalException("OPAL is not initialized")
            return InAppConfig(ctx.getSharedPreferences("opal_in_app_config", Context.MODE_PRIVATE))
        }
    }
}

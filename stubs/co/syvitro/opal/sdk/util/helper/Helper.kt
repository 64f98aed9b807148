// Stand-in for the SDK core, the kit's host: its configuration and its logs.
package co.syvitro.opal.sdk.util.helper

import android.util.Log

object TBOpalConfig {

    @JvmStatic
    var BASE_URL: String? = null
}

class Logger private constructor(private val tag: String) {

    fun d(message: String) {
        Log.d(tag, message)
    }

    fun e(caller: String, message: String) {
        Log.e(tag, "$caller: $message")
    }

    companion object {
        private val EXTERNAL = Logger("OPAL")
        private val INTERNAL = Logger("OPAL-Internal")

        @JvmStatic
        fun external(): Logger = EXTERNAL

        @JvmStatic
        fun internal(): Logger = INTERNAL
    }
}

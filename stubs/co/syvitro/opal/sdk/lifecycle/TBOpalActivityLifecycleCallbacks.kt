// Stand-in for the SDK core, the kit's host: it registers a kit's activity lifecycle callbacks.
package co.syvitro.opal.sdk.lifecycle

import android.app.Application

import co.syvitro.opal.sdk.Opal

object TBOpalActivityLifecycleCallbacks {

    fun registerTBOpalActivityLifecycle(callbacks: Application.ActivityLifecycleCallbacks, fromKit: Boolean) {
        (Opal.ctx!!.applicationContext as Application).registerActivityLifecycleCallbacks(callbacks)
    }

    @JvmStatic
    fun getInstance(): TBOpalActivityLifecycleCallbacks = this
}

// Stand-in for the in-app engine, which matches triggers to campaigns and renders them. It shows a
// trigger plainly: a log line with its type, value and font, and its data to the host app's flows.
package oia

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import co.syvitro.opal.sdk.inapp.InAppKit
import co.syvitro.opal.sdk.inapp.OpalInApp
import co.syvitro.opal.sdk.inapp.model.TriggerType
import co.syvitro.opal.sdk.notification.OPBaseNotification
import co.syvitro.opal.sdk.util.helper.Logger

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InAppTrigger {
    var type: TriggerType? = null
    var value: String? = null
    var extraData: HashMap<String, Any?>? = null
}

object InAppLifecycle {

    // Keeps the activity in front: set when it resumes, let go when it pauses.
    object Callbacks : Application.ActivityLifecycleCallbacks {

        var activity: Activity? = null

        @JvmStatic
        fun getInstance(): Callbacks = this

        override fun onActivityResumed(activity: Activity) {
            this.activity = activity
        }

        override fun onActivityPaused(activity: Activity) {
            if (this.activity === activity) this.activity = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}

object InAppModule {

    private var context: Context? = null

    val initializer = Initializer()

    class Initializer {
        fun start(ctx: Context) {
            context = ctx
        }
    }

    fun show(trigger: InAppTrigger) {
        if (context == null || InAppLifecycle.Callbacks.activity == null) return
        Logger.external()
            .d("In-app shown: ${trigger.type} ${trigger.value} font=${InAppKit.instance?.fontFamily}")
        val data = trigger.extraData
        if (!data.isNullOrEmpty()) {
            val map = HashMap(data.mapValues { "${it.value}" })
            CoroutineScope(Dispatchers.Default).launch { OpalInApp.emitEvent(map) }
        }
    }
}

class InAppNotificationHandler(notification: OPBaseNotification) {
    init {
        require(notification.data.isNotEmpty()) { "The notification carries no in-app data" }
        InAppModule.show(InAppTrigger().apply {
            type = TriggerType.ON_IN_APP_TRIGGER
            extraData = HashMap(notification.data)
        })
    }
}

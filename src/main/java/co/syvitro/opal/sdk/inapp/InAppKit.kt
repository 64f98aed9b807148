/*
 * Connects in-app messaging to the SDK as a kit. A lazily created singleton refreshes the
 * dispatcher, registers lifecycle callbacks and starts the in-app module when it is initialized.
 * It switches a stored enabled flag on a background executor. It turns events, screen visits and
 * data maps into InAppTrigger objects and hands them to InAppDispatcher on the main thread.
 * Enabling or disabling saves the config first and refreshes the dispatcher after it. The job and
 * maintenance hooks that the kit base class requires do nothing here.
 */
package co.syvitro.opal.sdk.inapp

import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.annotation.Keep
import androidx.compose.ui.text.font.FontFamily

import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.database.InAppConfig
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.exception.TBOpalException
import co.syvitro.opal.sdk.inapp.model.TriggerType
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.kit.iface.InAppInterface
import co.syvitro.opal.sdk.lifecycle.TBOpalActivityLifecycleCallbacks
import co.syvitro.opal.sdk.notification.OPBaseNotification
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.TBOpalConfig

import java.util.HashMap

import oia.InAppLifecycle
import oia.InAppModule
import oia.InAppNotificationHandler
import oia.InAppTrigger

@Keep
class InAppKit private constructor() : TBOpalKit(), InAppInterface {

    @Keep
    companion object {
        private const val TAG = "InAppKit"

        /**
         * The getter creates the instance on the first read and reuses it after that, so it never
         * returns null even though the type is nullable.
         */
        var instance: InAppKit? = null
            get() {
                if (field == null) {
                    field = InAppKit()
                }
                return field
            }

        // Storage path is derived from the host of the configured base URL
        val IN_APP_URL: String
            get() {
                val url = TBOpalConfig.BASE_URL?.let { Uri.parse(it) }
                return Uri.Builder()
                    .scheme("https")
                    .authority("storage.googleapis.com")
                    .path(url?.host?.let {
                        "$it/inapp/public/${TBOpalManager.getInstance().currentApplication.applicationKey}/active.json.gz"
                    })
                    .toString()
            }
    }


    @Keep
    override fun initialize() {
        // The dispatcher is refreshed before the callbacks are registered and the module is
        // started. Opal.ctx!! throws if the SDK context has not been set.
        InAppDispatcher.refresh()
        TBOpalActivityLifecycleCallbacks.getInstance().registerTBOpalActivityLifecycle(
            InAppLifecycle.Callbacks.getInstance(), true
        )
        InAppModule.initializer.start(Opal.ctx!!)
    }

    override fun getFeature(): Int = 500

    override fun getName(): String = "OPAL_IN_APP"

    override fun getVersion(): String = "4.0.1"

    @Keep
    internal fun enableInAppMessaging() {
        val caller = "Enable In-App Messaging"
        Logger.external().d(caller)

        // The outer catch handles a failure of submit itself, which is logged as the SDK not being
        // initialized. The inner catch only handles TBOpalException from reading or saving the
        // config on the executor.
        try {
            TBOpalExecutor.submit(TBOpalRunnable(TAG, "enableInAppMessaging") {
                try {
                    val config = InAppConfig.getOrCreateInAppConfig()
                    // The flag is saved and the dispatcher refreshed only when the state actually
                    // changes, so enabling twice does nothing the second time apart from logging.
                    if (!config.isEnabled) {
                        config.isEnabled = true
                        config.save()

                        InAppDispatcher.refresh()
                    }
                    Logger.external().d("Successfully enabled In-App Messaging")
                } catch (e: TBOpalException) {
                    Logger.external().e(caller, "${e.message}")
                }
            })
        } catch (e: Exception) {
            Logger.external()
                .e(caller, "OPAL is not initialized. Please check the OPAL SDK Documentation")
        }
    }

    @Keep
    override fun isEnabled(): Boolean {
        // This reads the stored config on the calling thread, not on the executor.
        return InAppConfig.getOrCreateInAppConfig().isEnabled
    }

    @Keep
    internal fun disableInAppMessaging() {
        val caller = "Disable In-App Messaging"
        Logger.external().d(caller)

        try {
            TBOpalExecutor.submit(TBOpalRunnable(TAG, "disableInAppMessaging") {
                try {
                    val config = InAppConfig.getOrCreateInAppConfig()
                    // This mirrors enable: the config is saved and the dispatcher refreshed only
                    // when the flag goes from true to false.
                    if (config.isEnabled) {
                        config.isEnabled = false
                        config.save()

                        InAppDispatcher.refresh()
                    }
                    Logger.external().d("Successfully disabled In-App Messaging")
                } catch (e: TBOpalException) {
                    Logger.external().e(caller, "${e.message}")
                }
            })
        } catch (e: Exception) {
            Logger.external()
                .e(caller, "OPAL is not initialized. Please check the OPAL SDK Documentation")
        }
    }

    /**
     * These kit hooks are left empty on purpose, because in-app messaging keeps no tables or jobs
     * here.
     */
    override fun emptyTables() {}


    override fun addJobs() {}

    override fun scheduleJobs() {}

    override fun clearOldJobs() {}


    override fun performMaintenance() {}

    @Keep
    override fun triggerEvent(action: String, extraData: HashMap<String, Any?>?) {
        // Posting to the main looper means the trigger is built and dispatched later on the main
        // thread, whatever thread called this, and never before the method returns.
        Handler(Looper.getMainLooper()).post {
            InAppTrigger().apply {
                type = TriggerType.ON_PERFORMED_EVENT
                value = action
                // The explicit this is needed because the parameter shadows the trigger's
                // extraData property.
                this.extraData = extraData
            }.let { InAppDispatcher.dispatch(it) }
        }
    }


    @Keep
    override fun triggerScreen(screen: String) {
        Handler(Looper.getMainLooper()).post {
            InAppTrigger().apply {
                type = TriggerType.ON_VISITED_SCREEN
                value = screen
            }.let { InAppDispatcher.dispatch(it) }
        }
    }

    @Keep
    override fun triggerInApp(extraData: HashMap<String, Any?>) {
        // An empty map produces no trigger at all.
        if (extraData.isNotEmpty()) {
            Handler(Looper.getMainLooper()).post {
                InAppTrigger().apply {
                    type = TriggerType.ON_IN_APP_TRIGGER
                    this.extraData = extraData
                }.let { InAppDispatcher.dispatch(it) }
            }
        }
    }

    @Keep
    override fun handleNotification(opBaseNotification: OPBaseNotification) {
        try {
            // The constructor call does the handling. Any exception it throws is written to the
            // internal log and not rethrown to the caller.
            InAppNotificationHandler(opBaseNotification)
        } catch (e: Exception) {
            Logger.internal().e(TAG, e.message ?: "handleNotification error")
        }
    }


    @Keep
    internal var fontFamily: FontFamily? = null
}

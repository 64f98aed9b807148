/*
 * Hands triggers to the in-app engine while the stored flag, read on refresh, is on, and drops them
 * while it is off. Refresh runs on the executor and dispatch on the main thread.
 */
package co.syvitro.opal.sdk.inapp

import co.syvitro.opal.sdk.database.InAppConfig

import oia.InAppModule
import oia.InAppTrigger

internal object InAppDispatcher {

    @Volatile
    private var enabled = false

    fun refresh() {
        enabled = InAppConfig.getOrCreateInAppConfig().isEnabled
    }

    fun dispatch(trigger: InAppTrigger) {
        if (enabled) {
            InAppModule.show(trigger)
        }
    }
}

// Stand-in for the SDK core, the kit's host: what it calls on the in-app kit.
package co.syvitro.opal.sdk.kit.iface

import co.syvitro.opal.sdk.notification.OPBaseNotification

import java.util.HashMap

interface InAppInterface {

    fun isEnabled(): Boolean

    fun triggerEvent(action: String, extraData: HashMap<String, Any?>?)

    fun triggerScreen(screen: String)

    fun triggerInApp(extraData: HashMap<String, Any?>)

    fun handleNotification(opBaseNotification: OPBaseNotification)
}

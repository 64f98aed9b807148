// Stand-in for the SDK core, the kit's host: a received notification with its data.
package co.syvitro.opal.sdk.notification

class OPBaseNotification(val data: Map<String, String>)

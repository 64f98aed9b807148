// Stand-in for the SDK core, the kit's host: the SDK's context.
package co.syvitro.opal.sdk

import android.content.Context

object Opal {

    @JvmStatic
    var ctx: Context? = null
}

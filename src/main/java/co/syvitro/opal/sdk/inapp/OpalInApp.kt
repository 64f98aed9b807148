/*
 * Static entry point for host apps. It forwards calls to the InAppKit singleton and publishes maps
 * passed to emitEvent on two flows. The shared flow has no replay, so only current collectors
 * receive a map, while the state flow keeps the latest map for collectors that arrive later.
 */
package co.syvitro.opal.sdk.inapp

import android.content.Context

import androidx.annotation.Keep
import androidx.compose.ui.text.font.FontFamily

import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.util.Extensions

import java.util.HashMap

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

object OpalInApp {

    @Keep
    @JvmStatic
    fun init(): TBOpalKit? {
        val ctx: Context? = Opal.ctx
        // The kit is returned only when a context exists and the code runs in the main process.
        // Any other process gets null.
        return if (ctx != null && Extensions.isInMainProcess(ctx)) InAppKit.instance else null
    }

    @Keep
    @JvmStatic
    fun enableInAppMessaging() {
        // The instance getter never yields null, so the safe call always reaches the kit.
        InAppKit.instance?.enableInAppMessaging()
    }

    @Keep
    @JvmStatic
    fun disableInAppMessaging() {
        InAppKit.instance?.disableInAppMessaging()
    }

    @Keep
    @JvmStatic
    fun triggerInApp(data: HashMap<String, String>) {
        // The unchecked cast holds because String values fit the Any? value type that the kit
        // expects.
        @Suppress("UNCHECKED_CAST")
        InAppKit.instance?.triggerInApp(data as HashMap<String, Any?>)
    }

    @Keep
    @JvmStatic
    fun setFontFamily(fontFamily: FontFamily) {
        InAppKit.instance?.fontFamily = fontFamily
    }

    /**
     * With no replay or buffer, emit waits until every current collector has taken the map, and a
     * map emitted with no collectors is dropped.
     */
    private val _flow = MutableSharedFlow<HashMap<String, String>>()

    private val _stateFlow = MutableStateFlow<HashMap<String, String>?>(null)

    @Keep
    @JvmStatic
    val inAppDataFlow: SharedFlow<HashMap<String, String>> = _flow

    @Keep
    @JvmStatic
    val inAppDataStateFlow: StateFlow<HashMap<String, String>?> = _stateFlow

    internal suspend fun emitEvent(data: HashMap<String, String>) {
        _flow.emit(data)
        // A map equal to the current state value is not delivered again to state-flow collectors,
        // because StateFlow skips equal values.
        _stateFlow.value = data
    }
}

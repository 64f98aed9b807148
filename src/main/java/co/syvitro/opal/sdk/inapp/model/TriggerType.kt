/*
 * The kinds of trigger that the kit hands to the in-app engine.
 */
package co.syvitro.opal.sdk.inapp.model

enum class TriggerType {
    ON_PERFORMED_EVENT,
    ON_VISITED_SCREEN,
    ON_IN_APP_TRIGGER
}

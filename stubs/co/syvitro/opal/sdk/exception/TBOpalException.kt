// Stand-in for the SDK core, the kit's host: its exception.
package co.syvitro.opal.sdk.exception

class TBOpalException(message: String) : Exception(message)

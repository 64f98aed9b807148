// Stand-in for the SDK core, the kit's host: the base of the kits that it loads.
package co.syvitro.opal.sdk.kit

abstract class TBOpalKit {

    abstract fun initialize()

    abstract fun getFeature(): Int

    abstract fun getName(): String

    abstract fun getVersion(): String

    abstract fun emptyTables()

    abstract fun addJobs()

    abstract fun scheduleJobs()

    abstract fun clearOldJobs()

    abstract fun performMaintenance()
}

/*
 * Keeps one process-wide adapter flavor that any thread may read or replace. All three companion
 * accessors reach the same instance.
 */
package core

/**
 * Holds the flavor of the adapter currently in use. One instance, reached as `FirmwareStore.provider`
 * (Java), `FirmwareStore.flavorProvider` (Kotlin) or the shortcut `FirmwareStore.flavor()`.
 */
class FirmwareStore {
    /**
     * Volatile, so a flavor set on one thread is seen at once by readers on other threads.
     */
    @Volatile
    private var flavor: BuildFlavor = BuildFlavor.None

    fun currentFlavor(): BuildFlavor = flavor

    fun setFlavor(flavor: BuildFlavor) {
        this.flavor = flavor
    }

    /** Sets the flavor named by [name]; a name that is no known flavor leaves it unchanged. */
    fun setFlavor(name: String) {
        BuildFlavor.fromName(name)?.let { flavor = it }
    }

    companion object {
        @JvmField
        val provider: FirmwareStore = FirmwareStore()

        val flavorProvider: FirmwareStore get() = provider

        @JvmStatic
        fun flavor(): BuildFlavor = provider.currentFlavor()
    }
}

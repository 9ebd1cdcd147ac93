/*
 * Lists the adapter families and maps a name back to one.
 */
package core

/** The ELD adapter family the app talks to. */
enum class BuildFlavor {
    None, IOSiX, BlueFire, PacificTrack, WirelessLink;

    /**
     * Example: " bluefire " is trimmed and matches BlueFire; a null name matches nothing.
     */
    companion object {
        /** The flavor whose name matches [name] (case-insensitive), or null. */
        fun fromName(name: String?): BuildFlavor? = entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) }
    }
}

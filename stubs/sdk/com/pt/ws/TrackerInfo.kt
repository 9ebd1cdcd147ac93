// Stand-in for the Pacific Track SDK's tracker info (com.pt.ws.TrackerInfo): product and firmware version text.
package com.pt.ws

class TrackerInfo(val product: String, val mvi: Version) {
    class Version(val text: String)

    override fun toString() = "TrackerInfo($product, ${mvi.text})"
}

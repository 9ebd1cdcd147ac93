// Stand-in for the Pacific Track SDK's inbound requests (com.pt.sdk.request.inbound): what the tracker sends.
package com.pt.sdk.request.inbound

import com.pt.sdk.SPNEvent
import com.pt.sdk.TelemetryEvent

class TelemetryEventRequest(val mTm: TelemetryEvent)

class StoredTelemetryEventRequest(val mTm: TelemetryEvent)

class SPNEventRequest(val mSen: SPNEvent)

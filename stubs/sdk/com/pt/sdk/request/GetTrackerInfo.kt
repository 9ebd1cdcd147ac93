// Stand-in for the Pacific Track SDK's outgoing requests (com.pt.sdk.request): the ones the app sends.
package com.pt.sdk.request

import com.pt.sdk.BaseRequest
import com.pt.sdk.SystemVar

class GetTrackerInfo : BaseRequest()

class GetStoredEventsCount : BaseRequest()

class GetSystemVar(val variable: SystemVar) : BaseRequest()

/** Asks the tracker to send its stored events, one StoredTelemetryEventRequest each. */
class RetrieveStoredEvents : BaseRequest()

// Stand-in for the Pacific Track SDK's responses from the tracker (com.pt.sdk.response).
package com.pt.sdk.response

import com.pt.sdk.BaseResponse
import com.pt.ws.TrackerInfo

class GetTrackerInfoResponse(val mTi: TrackerInfo) : BaseResponse()

class GetStoredEventsCountResponse(val mCount: Int) : BaseResponse()

class GetSystemVarResponse : BaseResponse()

class SetSystemVarResponse : BaseResponse()

class RetrieveStoredEventsResponse : BaseResponse()

class ClearStoredEventsResponse : BaseResponse()

class ConfigureSPNEventResponse : BaseResponse()

class GetDiagTroubleCodesResponse : BaseResponse()

class ClearDiagTroubleCodesResponse : BaseResponse()

class GetVehicleInfoResponse : BaseResponse()

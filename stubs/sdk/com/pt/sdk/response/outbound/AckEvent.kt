// Stand-in for the Pacific Track SDK's outbound responses (com.pt.sdk.response.outbound): acks the app sends.
package com.pt.sdk.response.outbound

import com.pt.sdk.BaseResponse
import com.pt.sdk.SPNEvent

data class AckEvent(val status: Int, val seq: String, val dateTime: String) : BaseResponse()

data class AckSPNEvent(val status: Int, val sen: SPNEvent) : BaseResponse()

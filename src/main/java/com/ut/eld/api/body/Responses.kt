/*
 * Gson answer types. Every one extends BaseEldResponse so that Resource.fromCall can find the
 * status on any of them.
 */
package com.ut.eld.api.body

import app.vehicles.data.VehicleDto
import com.ut.eld.view.chat.core.model.ServerStatus
import history.HistoryEvent

/** JSON answers of the back-office server. Every answer carries its status. */

open class BaseEldResponse(val status: ServerStatus? = null) {
    /**
     * Prints the runtime class name, so subclasses without their own toString still log under
     * their own name.
     */
    override fun toString(): String = "${javaClass.simpleName}(status=$status)"
}

class SuggestionsToClaimResponse(val event: HistoryEvent? = null) : BaseEldResponse()

class EventLogResponse(val accepted: Int = 0) : BaseEldResponse()

class VehiclesListResponse2(val vehicleList2: List<VehicleDto>? = null) : BaseEldResponse() {
    override fun toString(): String = "VehiclesListResponse2(status=$status, vehicleList2=$vehicleList2)"
}

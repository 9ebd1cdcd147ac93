/*
 * Declares the request payloads that XmlParam serializes into XML bodies. The classes hold only
 * fields, and the serialization and checksum come from XmlParam.
 */
package com.ut.eld.api.body

import app.telematics.TelematicsDbEntity
import com.ut.eld.api.model.ELDLocation
import com.ut.eld.view.chat.core.model.XmlParam
import eldevent.EventLogEntry
import okhttp3.RequestBody

/** Request bodies sent as XML (see XmlParam). */

class LoginParams(
    val userName: String,
    val password: String,
    val pushToken: String?,
    val deviceId: String,
    val isForceLogin: Boolean,
    val location: ELDLocation?,
) : XmlParam()

/**
 * dates starts empty and is filled by the caller before the body is built.
 */
class DayHistoryParams : XmlParam() {
    val dates: MutableList<String> = mutableListOf()
}

class ReassignDrivingParams(
    val recordTime: String,
    val uniqueId: String,
    val driverId: String,
    val comment: String,
) : XmlParam()

class VinParams(val vin: String) : XmlParam()

class LogEldEventParamsParams(
    val utcTimestamp: String,
    val events: List<EventLogEntry>,
) : XmlParam()

/**
 * The three properties are getters with no backing field, so every read of checkSum calls
 * toXmlString again.
 */
class TelematicBody(
    val timeUtcNow: String,
    val items: List<TelematicsDbEntity>,
) : XmlParam() {
    val xmlString: String get() = toXmlString()
    val requestBody: RequestBody get() = toRequestBody()
    val checkSum: String get() = buildCheckSum(xmlString)
}

/*
 * Sends the pending telematics rows to the server in one request built from the current UTC time
 * and the rows. It logs the request XML and the inspected result, and returns that result as a
 * Resource.
 */
package app.telematics

import logging.AppLogger
import com.ut.eld.api.Resource
import com.ut.eld.api.RetrofitManager
import com.ut.eld.api.body.BaseEldResponse
import com.ut.eld.api.body.TelematicBody
import com.ut.eld.view.Loggable

class RemoteTelematicsDataSource : TelematicsRemoteSource, Loggable {

    override fun uploadItems(timeUtcNow: String, items: List<TelematicsDbEntity>): Resource<BaseEldResponse> {
        val model = TelematicBody(timeUtcNow, items)

        logToFile("sync: ${model.xmlString}")
        AppLogger.instance.info("sync, request to server: ${model.xmlString}")

        return Resource.fromCall(
            RetrofitManager.getApi().postTelematics(
                model.requestBody,
                timeUtcNow,
                model.checkSum
            )
        ).also {
            logToFile("sync: ${it.inspect()}")
        }
    }

    /**
     * Every file log line from this class gets the [TELEMATIC] prefix.
     */
    override fun logToFile(msg: String) {
        super.logToFile("[TELEMATIC]: $msg")
    }
}

/*
 * Uploads one paperwork file as an octet-stream body that reports progress to the given listener,
 * and returns the server's status code. The request carries the current UTC time and the file's
 * last-modified time, both URL-encoded. It also carries an MD5-based signature over those two
 * times, the file and a key. Any throwable, or a response with no body or no status, yields
 * ServerStatus.Code.Error.
 */
package app.upload

import com.ut.eld.api.MD5
import com.ut.eld.api.intercept.ProgressEmittingRequestBody
import com.ut.eld.api.intercept.ProgressListener
import com.ut.eld.view.Loggable
import com.ut.eld.view.chat.core.model.ServerStatus
import com.ut.eld.view.chat.core.network.RetrofitModule
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import okhttp3.MediaType.Companion.toMediaType
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class PaperworkUploader : Loggable {

    fun uploadFile(file: File, callback: ProgressListener): ServerStatus.Code {
        val mediaType = "application/octet-stream".toMediaType()
        val body = ProgressEmittingRequestBody(mediaType, file).apply {
            progressListener = callback
        }

        // Both times use the same millisecond pattern in UTC. The signature is computed from these
        // unencoded strings, while the request gets the URL-encoded forms.
        val utcNowFormatted = DateTime.now(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS")
        val utcCreatedFormatted = DateTime(file.lastModified(), DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS")

        // Any failure, including a missing body or status, is reported as an error code
        return try {
            RetrofitModule.getEldApi()
                .uploadPaperwork(
                    body,
                    URLEncoder.encode(utcNowFormatted, StandardCharsets.UTF_8.name()),
                    URLEncoder.encode(utcCreatedFormatted, StandardCharsets.UTF_8.name()),
                    computeSignature(utcNowFormatted, utcCreatedFormatted, file, "YOUR_PAPERWORK_SIGNING_KEY")
                )
                .execute()
                .body()
                ?.status
                ?.statusCode
                ?: ServerStatus.Code.Error
        } catch (ignored: Throwable) {
            ServerStatus.Code.Error
        }
    }

    companion object {
        /**
         * Passes the key first, then the current time, the created time and the file to MD5.hash.
         */
        private fun computeSignature(utcNowFormatted: String, utcCreatedFormatted: String, file: File, apiKey: String): String {
            return MD5.hash(apiKey, utcNowFormatted, utcCreatedFormatted, file)
        }
    }
}

/*
 * Streams a file as an OkHttp request body. After each chunk it calls the optional listener with
 * the running byte count and the file length.
 */
package com.ut.eld.api.intercept

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File

/** A file body written in chunks, reporting the bytes written after each chunk. */
class ProgressEmittingRequestBody(
    private val mediaType: MediaType,
    private val file: File,
) : RequestBody() {

    var progressListener: ProgressListener? = null

    override fun contentType(): MediaType = mediaType

    /**
     * The length is read from the file on each call, so the file must not change while the upload
     * runs.
     */
    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        file.inputStream().use { input ->
            val buffer = ByteArray(CHUNK_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                written += read
                // Called on the thread writing the body, once per chunk. A 20000-byte file
                // typically reports 8192, 16384, then 20000.
                progressListener?.onProgress(written, total)
            }
        }
    }

    companion object {
        const val CHUNK_SIZE = 8192
    }
}

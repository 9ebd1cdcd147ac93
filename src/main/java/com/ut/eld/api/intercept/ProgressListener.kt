/*
 * Callback for upload progress, given the bytes written so far and the total size.
 */
package com.ut.eld.api.intercept

/** Told how many bytes of a request body have been written so far. */
fun interface ProgressListener {
    fun onProgress(bytesWritten: Long, totalBytes: Long)
}

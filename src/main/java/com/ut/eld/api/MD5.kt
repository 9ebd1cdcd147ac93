/*
 * Computes lowercase hex MD5 digests for request checksums and paperwork signatures, hashing
 * strings as UTF-8 and files as a stream of chunks.
 */
package com.ut.eld.api

import java.io.File
import java.security.MessageDigest

/** MD5 hex digests: request checksums and the paperwork signature. */
object MD5 {

    /** Signature of a paperwork upload: MD5 over key, the two timestamps, then the file's bytes. */
    @JvmStatic
    fun hash(apiKey: String, utcNow: String, utcCreated: String, file: File): String {
        // A fresh MessageDigest is used per call, because instances hold state and must not be
        // shared between threads.
        val digest = MessageDigest.getInstance("MD5")
        // The parts are joined with no separators, so swapping the two timestamps changes the
        // signature.
        digest.update((apiKey + utcNow + utcCreated).toByteArray(Charsets.UTF_8))
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 only at end of file and otherwise blocks until at least one byte
                // arrives, so the loop always ends.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return hex(digest.digest())
    }

    /** Checksum of a request: MD5 over the parts in order, as UTF-8. */
    @JvmStatic
    fun ofParts(vararg parts: String): String =
        hex(MessageDigest.getInstance("MD5").digest(parts.joinToString("").toByteArray(Charsets.UTF_8)))

    /**
     * Each signed byte becomes two lowercase hex digits, so -1 becomes ff. A 16-byte MD5 gives 32
     * characters.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}

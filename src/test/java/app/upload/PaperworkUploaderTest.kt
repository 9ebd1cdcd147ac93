/*
 * Uploads a 12,000-byte file through the app's PaperworkUploader against a back-office server that
 * holds an open session. The tests check the progress callbacks, the stored bytes, and the Error
 * outcome for a refused signature or an unreachable server.
 */
package app.upload

import backoffice.BackOfficeServer
import com.ut.eld.App
import com.ut.eld.shared.Pref
import com.ut.eld.view.chat.core.model.ServerStatus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PaperworkUploaderTest {
    private val uploader = (RuntimeEnvironment.getApplication() as App).paperworkUploader
    private val server = BackOfficeServer()
    /**
     * The byte pattern has period 251, which does not divide 8192, so a second part written at the
     * wrong offset would not compare equal.
     */
    private val file = File.createTempFile("paperwork", ".pdf").apply { writeBytes(ByteArray(12_000) { (it % 251).toByte() }) }

    @Before
    fun setUp() {
        server.startForApp()
        Pref.saveSessionId(server.openSession("101"))
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun `a two-part file uploads with rising progress and is stored byte for byte`() {
        val progress = mutableListOf<Long>()
        assertEquals(ServerStatus.Code.Success, uploader.uploadFile(file) { written, total -> progress += written; assertEquals(12_000L, total) })
        // The file goes up in two parts, 8192 bytes and then the remaining 3808. Progress is
        // reported as the cumulative bytes written.
        assertEquals(listOf(8192L, 12_000L), progress)
        assertArrayEquals(file.readBytes(), server.paperwork.single().bytes)
    }

    @Test
    fun `a refused signature or an unreachable server gives Error`() {
        server.paperworkKey = "another key"
        assertEquals(ServerStatus.Code.Error, uploader.uploadFile(file) { _, _ -> })
        assertTrue(server.paperwork.isEmpty())
        server.stop()
        assertEquals(ServerStatus.Code.Error, uploader.uploadFile(file) { _, _ -> })
    }
}

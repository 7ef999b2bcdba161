package tv.own.owntv.core.backup

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Local sync between devices on the network: while listening, this device takes the backup another
 * device sends (the wizard's receiver does the same on a first start) and restores every section;
 * [send] hands this device's backup to another one's receiver.
 */
class LocalSync(private val context: Context, private val backup: BackupManager) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val receiver = LocalReceiver(page = "") { _, body ->
        val file = File(context.cacheDir, "local-sync.owntv").apply { writeBytes(body) }
        scope.launch {
            val ok = runCatching {
                backup.restore(file, null, BackupManager.Section.entries.toSet(), restoreDeviceSettings = false)
            }.isSuccess
            _received.value = if (ok) Received.RESTORED else Received.FAILED
        }
        true
    }
    private val _state = MutableStateFlow(ReceiverState())
    val state: StateFlow<ReceiverState> = _state.asStateFlow()

    enum class Received { RESTORED, FAILED }
    private val _received = MutableStateFlow<Received?>(null)
    val received: StateFlow<Received?> = _received.asStateFlow()

    fun start(port: Int) {
        _state.value = runCatching { ReceiverState(true, receiver.start(port)) }.getOrElse { ReceiverState(failed = true) }
    }

    fun stop() {
        receiver.stop()
        _state.value = ReceiverState()
    }

    /** Sends this device's backup (unsealed) to the receiver at [address]; true when it was accepted. */
    suspend fun send(address: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val file = File(context.cacheDir, "local-sync-out.owntv")
            backup.write(file, null)
            val url = if (address.startsWith("http")) address else "http://$address"
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.outputStream.use { it.write(file.readBytes()) }
            connection.responseCode == 200
        }.getOrDefault(false)
    }
}

package sh.sar.isodroid.root

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Runs shell commands as root through `su -c`.
 */
object RootManager {

    data class CommandResult(
        val success: Boolean,
        val output: String,
        val error: String,
        val exitCode: Int
    )

    // Null until a root check has answered.
    @Volatile
    private var rootGranted: Boolean? = null

    fun isRootGrantedCached(): Boolean? = rootGranted

    /**
     * Checks root with a shell call and caches the answer.
     */
    suspend fun hasRoot(): Boolean = requestRoot()

    /**
     * Asks su for a root shell (the root manager may prompt) and caches the answer.
     */
    suspend fun requestRoot(): Boolean {
        val granted = executeCommand("id").success
        rootGranted = granted
        return granted
    }

    /**
     * Runs the command in a root shell off the main thread.
     */
    suspend fun executeCommand(command: String): CommandResult = withContext(Dispatchers.IO) {
        try {
            val process = ProcessBuilder("su", "-c", command).start()
            process.outputStream.close()
            // stderr is read beside stdout so that neither pipe fills and blocks the process.
            val error = async { process.errorStream.bufferedReader().readText() }
            val output = process.inputStream.bufferedReader().readText()
            val exitCode = process.waitFor()
            CommandResult(exitCode == 0, output, error.await(), exitCode)
        } catch (e: Exception) {
            CommandResult(false, "", e.message ?: "su failed", -1)
        }
    }

    /**
     * Quotes a path for the shell: 'it'\''s' for it's.
     */
    fun shellEscape(path: String): String = "'" + path.replace("'", "'\\''") + "'"
}

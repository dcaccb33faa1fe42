package sh.sar.isodroid.isodrive

import android.content.Context
import android.os.Build

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import sh.sar.isodroid.data.MountOptions
import sh.sar.isodroid.data.MountStatus
import sh.sar.isodroid.data.MountType
import sh.sar.isodroid.root.RootManager

/**
 * Manager for the isodrive binary operations.
 * Handles extraction, execution, and status checking.
 */
class IsoDriveManager(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: IsoDriveManager? = null

        fun getInstance(context: Context): IsoDriveManager {
            // The second null check inside the lock makes two threads racing here create only one
            // instance.
            return INSTANCE ?: synchronized(this) {
                // The application context is stored so the singleton never keeps an Activity
                // alive.
                INSTANCE ?: IsoDriveManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val binaryName = "isodrive"
    private var binaryPath: String? = null

    /**
     * Initialize the manager - extracts binary if needed.
     */
    suspend fun initialize(): Boolean = withContext(Dispatchers.IO) {
        extractBinary()
    }

    /**
     * Extract the appropriate binary for the device's architecture.
     */
    private suspend fun extractBinary(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Pick the asset directory matching the primary ABI
            val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: return@withContext false
            // Order matters: "x86_64" also contains "x86", so it must be tested first or 64-bit
            // x86 devices would get the 32-bit binary.
            val abiDir = when {
                abi.contains("arm64") -> "arm64-v8a"
                abi.contains("armeabi") -> "armeabi-v7a"
                abi.contains("x86_64") -> "x86_64"
                abi.contains("x86") -> "x86"
                else -> return@withContext false
            }
            val assetPath = "bin/$abiDir/$binaryName"

            val binDir = File(context.filesDir, "bin")
            if (!binDir.exists()) {
                binDir.mkdirs()
            }

            val binaryFile = File(binDir, binaryName)

            // Reuse the binary if it was already extracted
            val asset = context.assets.open(assetPath).use { it.readBytes() }
            if (binaryFile.exists() && binaryFile.readBytes().contentEquals(asset)) {
                // Only a file equal to the asset is kept; a truncated copy or one left by an older
                // version of the app is extracted again below.
                binaryPath = binaryFile.absolutePath
                return@withContext true
            }

            // Extract from assets
            binaryFile.writeBytes(asset)

            // Make it executable
            binaryFile.setExecutable(true, false)
            // binaryPath is set only after the copy and chmod finish, so a failed extraction
            // leaves it null.
            binaryPath = binaryFile.absolutePath
            true
        } catch (e: Exception) {
            // Extraction failed
            false
        }
    }

    /**
     * Check if the system supports USB gadget mode.
     */
    suspend fun isSupported(): SupportStatus = withContext(Dispatchers.IO) {
        // Extraction is retried here, so callers need not have called initialize() first.
        if (binaryPath == null) {
            if (!extractBinary()) {
                return@withContext SupportStatus.NO_BINARY
            }
        }

        // Try to mount configfs if not already mounted
        RootManager.executeCommand("mount -t configfs none /sys/kernel/config 2>/dev/null")

        // Check for usb_gadget directory
        var result = RootManager.executeCommand("ls /sys/kernel/config/usb_gadget/ 2>/dev/null")
        // Non-blank output means at least one gadget directory exists under usb_gadget.
        if (result.success && result.output.isNotBlank()) {
            return@withContext SupportStatus.CONFIGFS_SUPPORTED
        }

        // Try alternative path
        result = RootManager.executeCommand("mount | grep configfs")
        if (result.success && result.output.contains("configfs")) {
            // configfs is mounted, check for usb_gadget
            result = RootManager.executeCommand("find /sys/kernel/config -maxdepth 2 -name 'usb_gadget' -type d 2>/dev/null")
            if (result.success && result.output.isNotBlank()) {
                return@withContext SupportStatus.CONFIGFS_SUPPORTED
            }
        }

        // Check sysfs fallback
        result = RootManager.executeCommand("test -d /sys/class/android_usb/android0 && echo supported")
        if (result.success && result.output.contains("supported")) {
            return@withContext SupportStatus.SYSFS_SUPPORTED
        }

        // Binary is available but no gadget was found; still report configfs
        if (binaryPath != null) {
            return@withContext SupportStatus.CONFIGFS_SUPPORTED
        }

        SupportStatus.NOT_SUPPORTED
    }

    /**
     * Mount an ISO file.
     */
    suspend fun mount(isoPath: String, options: MountOptions): MountResult = withContext(Dispatchers.IO) {
        val binary = binaryPath
        if (binary == null) {
            return@withContext MountResult(
                success = false,
                message = "isodrive binary not found"
            )
        }

        // Validate file exists
        val escapedPath = RootManager.shellEscape(isoPath)
        // The echo guards against a shell that exits 0 without running the test; both the exit
        // status and the marker must agree.
        val checkResult = RootManager.executeCommand("test -f $escapedPath && echo exists")
        if (!checkResult.success || !checkResult.output.contains("exists")) {
            return@withContext MountResult(
                success = false,
                message = "File not found: $isoPath"
            )
        }

        // CD-ROM mode requires read-only
        if (options.cdrom && !options.readOnly) {
            return@withContext MountResult(
                success = false,
                message = "CD-ROM mode requires read-only"
            )
        }

        // Build command
        val args = options.toCommandArgs()
        // The options arguments are joined as they are; only the image path is escaped.
        val argsStr = args.joinToString(" ")
        val command = "$binary $escapedPath $argsStr"

        val result = RootManager.executeCommand(command)

        if (result.success) {
            MountResult(success = true, message = "Mounted successfully")
        } else {
            // Stderr is preferred, then stdout, and the exit code only when both are blank.
            val errorMsg = result.error.ifBlank {
                result.output.ifBlank { "Mount failed with exit code ${result.exitCode}" }
            }
            MountResult(success = false, message = errorMsg)
        }
    }

    /**
     * Unmount the currently mounted ISO.
     */
    suspend fun unmount(): MountResult = withContext(Dispatchers.IO) {
        val binary = binaryPath
        if (binary == null) {
            return@withContext MountResult(
                success = false,
                message = "isodrive binary not found"
            )
        }

        val result = RootManager.executeCommand(binary)

        // isodrive with no args unmounts and shows usage
        if (result.success || result.output.contains("Usage")) {
            MountResult(success = true, message = "Unmounted successfully")
        } else {
            MountResult(success = false, message = result.error.ifBlank { "Unmount failed" })
        }
    }

    /**
     * Get current mount status by checking USB gadget state.
     */
    suspend fun getStatus(): MountStatus = withContext(Dispatchers.IO) {
        // Read the image backing the configfs mass storage LUN
        val lunFileResult = RootManager.executeCommand(
            "cat /sys/kernel/config/usb_gadget/*/functions/mass_storage.0/lun.0/file 2>/dev/null"
        )

        val imagePath = lunFileResult.output.trim()
        if (lunFileResult.success && imagePath.isNotEmpty()) {
            // Check if it's cdrom mode
            val cdromResult = RootManager.executeCommand(
                "cat /sys/kernel/config/usb_gadget/*/functions/mass_storage.0/lun.0/cdrom 2>/dev/null"
            )
            // Only an exact "1" means CD-ROM; empty or unreadable output falls back to mass
            // storage.
            val isCdrom = cdromResult.output.trim() == "1"

            // Check if read-only
            val roResult = RootManager.executeCommand(
                "cat /sys/kernel/config/usb_gadget/*/functions/mass_storage.0/lun.0/ro 2>/dev/null"
            )
            // Anything other than "0" counts as read-only, so a failed read (empty output) reports
            // read-only rather than writable.
            val isReadOnly = roResult.output.trim() != "0"

            return@withContext MountStatus(
                mounted = true,
                path = imagePath,
                type = if (isCdrom) MountType.CDROM else MountType.MASS_STORAGE,
                readOnly = isReadOnly
            )
        }

        // Also check sysfs android_usb
        val sysResult = RootManager.executeCommand(
            "cat /sys/class/android_usb/android0/f_mass_storage/lun/file 2>/dev/null"
        )
        if (sysResult.success && sysResult.output.isNotBlank()) {
            val path = sysResult.output.trim()
            // The check is repeated after trimming because the output may contain only whitespace.
            if (path.isNotEmpty()) {
                // The sysfs path does not read a read-only flag, so it always reports read-only
                // mass storage.
                return@withContext MountStatus(
                    mounted = true,
                    path = path,
                    type = MountType.MASS_STORAGE,
                    readOnly = true
                )
            }
        }

        // Reached when neither configfs nor sysfs names a backing file.
        MountStatus.UNMOUNTED
    }
}

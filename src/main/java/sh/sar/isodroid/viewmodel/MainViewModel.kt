/*
 * Drives the main screen: every action writes into one MutableStateFlow of MainUiState, which the
 * UI observes through uiState. A one-time initialize() reads the saved directory and decides
 * whether root is available. Only with root and a supported drive backend does it list files and
 * read mount status. Listing tries a root find, then a root ls, then the plain File API, and keeps
 * the first that yields files. Mount, unmount, root requests, directory changes and file edits run
 * as coroutines and end by reloading files or mount status.
 */
package sh.sar.isodroid.viewmodel

import android.app.Application
import android.content.Context
import android.os.Environment
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sh.sar.isodroid.data.IsoFile
import sh.sar.isodroid.data.MountOptions
import sh.sar.isodroid.isodrive.CreateImgEventBus
import sh.sar.isodroid.isodrive.IsoDriveManager
import sh.sar.isodroid.isodrive.MountEventBus
import sh.sar.isodroid.isodrive.SupportStatus
import sh.sar.isodroid.notification.NotificationHelper
import sh.sar.isodroid.root.RootManager
import sh.sar.isodroid.ui.components.CreateImgOptions

/**
 * Preferences DataStore holding the app settings.
 */
internal val Application.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * ViewModel for the main screen.
 * Manages UI state and coordinates between UI and backend.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    
    private val isoDriveManager = IsoDriveManager.getInstance(application)
    internal val notificationHelper = NotificationHelper.getInstance(application)
    // The same DataStore that isoDirectory() reads and setIsoDirectory() writes, both through
    // KEY_ISO_DIRECTORY.
    private val dataStore = application.dataStore
    
    // Internal rather than private so the extension functions in DeleteFile.kt and RenameFile.kt
    // can post messages. Every write goes through update, which applies each change atomically, so
    // concurrent coroutines don't overwrite each other's fields.
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    // Visited directories, oldest first, with the last entry as the current path; initialize() and
    // setIsoDirectory() seed it with one entry, and navigateUp() never pops below one.
    private val navigationStack = mutableListOf<String>()

    internal var currentCreateImgFileName: String = ""

    // Set before the coroutine is launched, so a second call returns at once even while the first
    // initialization is still running.
    private var initialized = false
    
    /**
     * Trigger one-time initialization.
     */
    fun initialize() {
        if (initialized) return
        initialized = true
        viewModelScope.launch {
            // isLoading stays true through the root check, support check and listing, and is
            // cleared only at the end of this coroutine.
            _uiState.update { it.copy(isLoading = true) }
            
            // Get ISO directory from preferences
            val isoDir = dataStore.data.isoDirectory().first()
            
            _uiState.update {
                it.copy(
                    currentPath = isoDir,
                    isoDirectory = isoDir
                )
            }
            // The saved directory becomes the bottom of the navigation stack.
            navigationStack.add(isoDir)
            
            // Check root: cached result first, then the saved grant flag
            val cachedRoot = RootManager.isRootGrantedCached()
            // Reads as cachedRoot == true || (cachedRoot != false && savedFlag && hasRoot()). A
            // cached true wins and a cached false means no root. Only when nothing is cached is
            // the flag saved by requestRootAccess() consulted, and RootManager.hasRoot() runs only
            // if that flag is true.
            val hasRoot = cachedRoot == true ||
                cachedRoot != false &&
                getApplication<Application>()
                    .getSharedPreferences("iso_drive_prefs", Context.MODE_PRIVATE)
                    .getBoolean("root_granted", false) &&
                RootManager.hasRoot()
            
            _uiState.update { it.copy(hasRoot = hasRoot) }
            
            if (!hasRoot) {
                // Without root nothing else can be checked, so the screen is marked unsupported
                // and no files or mount status are loaded.
                _uiState.update { it.copy(isSupported = false) }
            } else {
                // Initialize iso drives
                isoDriveManager.initialize()

                // Check support status
                val supportStatus = isoDriveManager.isSupported()
                // Either configfs or sysfs support counts; any other SupportStatus leaves the file
                // list and mount status unloaded.
                val isSupported = supportStatus == SupportStatus.CONFIGFS_SUPPORTED ||
                        supportStatus == SupportStatus.SYSFS_SUPPORTED
                _uiState.update { it.copy(isSupported = isSupported) }

                if (isSupported) {
                    loadFiles()
                    checkMountStatus()
                }
            }
            
            _uiState.update { it.copy(isLoading = false) }
        }
    }

    // ===== Event Bus Collectors =====

    init {
        // collect suspends for the life of viewModelScope, so each bus needs its own coroutine;
        // otherwise the second collector would never start.
        viewModelScope.launch {
            MountEventBus.events.collect(MountEventCollector(this@MainViewModel))
        }
        viewModelScope.launch {
            CreateImgEventBus.events.collect(CreateImgEventCollector(this@MainViewModel))
        }
    }
    
    /**
     * Load ISO files from current directory.
     * Tries the find command first, then ls, then the File API.
     */
    internal suspend fun loadFiles() {
        // The path is read at call time, so callers must update currentPath before calling this,
        // as navigateUp() and setIsoDirectory() do.
        val currentPath = _uiState.value.currentPath
        
        // Check if directory exists, create if not (requires root)
        val dirFile = File(currentPath)
        // A missing directory is created with root, parents included, and a marker file is touched
        // inside it. Neither command's result is checked, and listing goes ahead either way.
        if (!dirFile.exists()) {
            // Try to create directory using root
            val escapedPath = RootManager.shellEscape(currentPath)
            RootManager.executeCommand("mkdir -p $escapedPath")
            // Also touch .isodroiddir marker
            RootManager.executeCommand("touch $escapedPath/.isodroiddir")
        }
        
        // Fall back from find to ls to direct listing
        val allFiles = loadFilesViaFind(currentPath)
            ?: loadFilesViaLs(currentPath)
            ?: loadFilesDirect(dirFile)
        
        // Replaces the whole list; when no method finds anything, the direct fallback supplies an
        // empty list.
        _uiState.update { it.copy(isoFiles = allFiles) }
    }
    
    /**
     * Load files using find command.
     */
    private suspend fun loadFilesViaFind(currentPath: String): List<IsoFile>? {
        // Returns null, not an empty list, when the command fails, prints nothing or matches
        // nothing, which lets loadFiles() fall through to ls. The Kotlin \\( reaches the shell as
        // \(, grouping the two case-insensitive -iname tests so that -type f applies to both.
        val escapedPath = RootManager.shellEscape(currentPath)
        // find command: list files in current directory only (-maxdepth 1), filter by extension
        val result = RootManager.executeCommand(
            "find $escapedPath -maxdepth 1 -type f \\( -iname '*.iso' -o -iname '*.img' \\) 2>/dev/null"
        )
        
        if (result.success && result.output.isNotBlank()) {
            val filePaths = result.output.lines().filter { it.isNotBlank() }
            
            // find prints one full path per line. Results are sorted by lowercased name, so A.img
            // comes before b.iso.
            val files = filePaths.map { path ->
                val trimmedPath = path.trim()
                val fileName = File(trimmedPath).name
                // Get size using stat command
                val sizeResult = RootManager.executeCommand(
                    "stat -c %s ${RootManager.shellEscape(trimmedPath)} 2>/dev/null"
                )
                // stat -c %s prints the size in bytes, so 4096 followed by a newline trims to
                // 4096. Empty or non-numeric output, as when stat fails, becomes 0. One stat
                // command runs per file.
                val sizeBytes = sizeResult.output.trim().toLongOrNull() ?: 0L
                
                IsoFile(
                    path = trimmedPath,
                    name = fileName,
                    size = sizeBytes
                )
            }.sortedWith(LoadFilesViaFindNameComparator())
            
            if (files.isNotEmpty()) {
                return files
            }
        }
        
        return null
    }
    
    /**
     * Load files using ls command (alternative method).
     */
    private suspend fun loadFilesViaLs(currentPath: String): List<IsoFile>? {
        // Follows the same null-when-nothing-found contract as loadFilesViaFind(), so loadFiles()
        // can move on to loadFilesDirect().
        val escapedPath = RootManager.shellEscape(currentPath)
        val result = RootManager.executeCommand(
            "ls $escapedPath 2>/dev/null"
        )
        
        if (result.success && result.output.isNotBlank()) {
            // ls prints bare names, which are kept by suffix alone with no file-type test. The
            // check ignores case, so disk.ISO passes.
            val files = result.output.lines()
                .filter { it.isNotBlank() }
                .filter { fileName ->
                    fileName.endsWith(".iso", ignoreCase = true) ||
                    fileName.endsWith(".img", ignoreCase = true)
                }
                .map { fileName ->
                    val fullPath = "$currentPath/$fileName"
                    // Get size using stat command
                    val sizeResult = RootManager.executeCommand(
                        "stat -c %s ${RootManager.shellEscape(fullPath)} 2>/dev/null"
                    )
                    // The size comes from a stat on the rebuilt full path; output that cannot be
                    // parsed gives 0.
                    val sizeBytes = sizeResult.output.trim().toLongOrNull() ?: 0L
                    
                    IsoFile(
                        path = fullPath,
                        name = fileName.trim(),
                        size = sizeBytes
                    )
                }
                .sortedWith(LoadFilesViaLsNameComparator())
            
            if (files.isNotEmpty()) {
                return files
            }
        }
        
        return null
    }
    
    /**
     * Direct File API fallback for loading files.
     */
    private fun loadFilesDirect(dirFile: File): List<IsoFile> {
        // Runs without root, so it sees only what the app process can read. A missing directory
        // and a null listFiles() result (not a directory, or an I/O error) both give an empty
        // list, never null.
        if (!dirFile.exists()) {
            return emptyList()
        }
        
        val files = dirFile.listFiles()
        if (files == null) {
            return emptyList()
        }
        
        // Keeps regular files ending in .iso or .img in any case, builds each entry with
        // IsoFile.fromFile and sorts them by lowercased name.
        return files
            .filter { it.isFile && (it.name.endsWith(".iso", ignoreCase = true) || 
                                   it.name.endsWith(".img", ignoreCase = true)) }
            .map { IsoFile.fromFile(it) }
            .sortedWith(LoadFilesDirectNameComparator())
    }
    
    /**
     * Refresh the file list.
     */
    fun refresh() {
        // Reloads files and mount status under the loading flag; unlike initialize(), it does not
        // recheck root or support.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            loadFiles()
            checkMountStatus()
            _uiState.update { it.copy(isLoading = false) }
        }
    }
    
    /**
     * Check current mount status.
     */
    internal suspend fun checkMountStatus() {
        // The notification follows every status read: it is shown with the status while mounted
        // and hidden otherwise, so every caller of this also refreshes it.
        val status = isoDriveManager.getStatus()
        _uiState.update { it.copy(mountStatus = status) }
        
        // Update notification
        if (status.mounted) {
            notificationHelper.showMountedNotification(status)
        } else {
            notificationHelper.hideNotification()
        }
    }
    
    /**
     * Mount an ISO file.
     */
    suspend fun mount(path: String, options: MountOptions) {
        // Suspends instead of launching, so it runs in the caller's scope; isLoading is cleared in
        // both branches.
        _uiState.update { it.copy(isLoading = true) }
        
        val result = isoDriveManager.mount(path, options)
        
        if (result.success) {
            // On success the status and notification are refreshed before the message is posted.
            // On failure mountStatus is left as it was and only result.message is reported.
            checkMountStatus()
            _uiState.update { 
                it.copy(
                    isLoading = false,
                    successMessage = result.message
                )
            }
        } else {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    errorMessage = result.message
                )
            }
        }
    }
    
    /**
     * Unmount current ISO.
     */
    suspend fun unmount() {
        // Same sequence as mount(): set the loading flag, call the manager, then refresh status
        // and post a message on success, or post an error on failure.
        _uiState.update { it.copy(isLoading = true) }
        
        val result = isoDriveManager.unmount()
        
        if (result.success) {
            checkMountStatus()
            _uiState.update { 
                it.copy(
                    isLoading = false,
                    successMessage = result.message
                )
            }
        } else {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    errorMessage = result.message
                )
            }
        }
    }
    
    /**
     * Update the ISO directory preference.
     */
    fun setIsoDirectory(path: String) {
        // Persists the path first. It then resets navigation to this single directory, so
        // canNavigateUp() turns false, and reloads, which creates the directory if it is missing.
        viewModelScope.launch {
            dataStore.edit { prefs ->
                prefs.setIsoDirectory(path)
            }
            
            navigationStack.clear()
            navigationStack.add(path)
            _uiState.update { 
                it.copy(
                    currentPath = path,
                    isoDirectory = path
                ) 
            }
            loadFiles()
        }
    }
    
    /**
     * Navigate back to the previous directory.
     */
    fun navigateUp() {
        // Pops the current directory and shows the new top: [a, b] becomes [a] with currentPath a.
        // With one entry nothing happens. The reload is launched, so currentPath changes before
        // the file list does.
        if (navigationStack.size > 1) {
            navigationStack.removeAt(navigationStack.lastIndex)
            val parent = navigationStack.last()
            _uiState.update { it.copy(currentPath = parent) }
            viewModelScope.launch { loadFiles() }
        }
    }
    
    /**
     * Check if navigation up is possible.
     */
    fun canNavigateUp(): Boolean = navigationStack.size > 1
    
    /**
     * Request root access and re-initialize if granted.
     */
    fun requestRootAccess() {
        viewModelScope.launch {
            // On a grant, the flag saved below lets initialize() go on to RootManager.hasRoot()
            // when nothing is cached. The same support check and loading steps as initialize()
            // then run.
            val granted = RootManager.requestRoot()
            if (granted) {
                // Save grant to prefs for fast path next time
                getApplication<Application>()
                    .getSharedPreferences("iso_drive_prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("root_granted", true).apply()

                _uiState.update { it.copy(hasRoot = true, rootDenied = false) }
                isoDriveManager.initialize()
                val status = isoDriveManager.isSupported()
                val isSupported = status == SupportStatus.CONFIGFS_SUPPORTED ||
                        status == SupportStatus.SYSFS_SUPPORTED
                _uiState.update { it.copy(isSupported = isSupported) }
                if (isSupported) {
                    loadFiles()
                    checkMountStatus()
                }
                _uiState.update { it.copy(successMessage = "Root access granted") }
            } else {
                // A denial only sets rootDenied; hasRoot and isSupported keep their previous
                // values.
                _uiState.update { it.copy(rootDenied = true) }
            }
        }
    }
    
    /**
     * Re-check root status.
     * Only re-initialize if root is cached as granted but wasn't granted in the UI state yet.
     */
    fun refreshRootStatus() {
        viewModelScope.launch {
            val cachedRoot = RootManager.isRootGrantedCached()
            // Acts only on a cached grant the UI does not yet show. A cached false or null changes
            // nothing, so this never removes root from the state.
            if (cachedRoot == true && _uiState.value.hasRoot != true) {
                _uiState.update { it.copy(hasRoot = true, rootDenied = false) }
                // Records the grant the same way requestRootAccess() does before rerunning the
                // initialization steps.
                getApplication<Application>()
                    .getSharedPreferences("iso_drive_prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("root_granted", true).apply()
                // Re-run full init flow since we weren't root before
                isoDriveManager.initialize()
                val status = isoDriveManager.isSupported()
                val isSupported = status == SupportStatus.CONFIGFS_SUPPORTED ||
                        status == SupportStatus.SYSFS_SUPPORTED
                _uiState.update { it.copy(isSupported = isSupported) }
                if (isSupported) {
                    loadFiles()
                    checkMountStatus()
                }
            }
        }
    }
    
    /**
     * Create a new .img file.
     */
    fun createImg(options: CreateImgOptions) {
        // Runs in viewModelScope, so the work is cancelled if the ViewModel is cleared.
        viewModelScope.launch {
            CreateImgBlock(options, this@MainViewModel)()
        }
    }

    /**
     * Cancel the current create IMG operation.
     */
    fun cancelCreateImg() {
        // This only signals the bus. The createImg coroutine sees the flag before its next chunk.
        viewModelScope.launch {
            CancelCreateImgBlock()()
        }
    }

    /**
     * Rename a file.
     */
    fun renameFile(file: IsoFile, newName: String) {
        // Rename and delete both return at once; their outcome arrives later as successMessage or
        // errorMessage in uiState.
        viewModelScope.launch {
            renameFileTo(file, newName)
        }
    }
    
    /**
     * Delete a file.
     */
    fun deleteFile(file: IsoFile) {
        viewModelScope.launch {
            deleteFileAndReload(file)
        }
    }
    
    /**
     * Clear error message.
     */
    fun clearError() {
        // StateFlow emits only when the value changes, so clearing the message lets the same text
        // be posted again later as a new state.
        _uiState.update { it.copy(errorMessage = null) }
    }
    
    /**
     * Clear success message.
     */
    fun clearSuccess() {
        _uiState.update { it.copy(successMessage = null) }
    }
    
    companion object {
        /**
         * Shared with isoDirectory() and setIsoDirectory(), so reads and writes use the same
         * preference.
         */
        internal val KEY_ISO_DIRECTORY = stringPreferencesKey("iso_directory")
        // Default directory on external storage
        internal val DEFAULT_ISO_DIRECTORY: String =
            Environment.getExternalStorageDirectory().absolutePath + "/isodroid"
    }
}

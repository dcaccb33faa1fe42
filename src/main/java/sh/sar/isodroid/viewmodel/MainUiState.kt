package sh.sar.isodroid.viewmodel

import sh.sar.isodroid.data.IsoFile
import sh.sar.isodroid.data.MountStatus
import sh.sar.isodroid.ui.components.CreateImgProgress

/**
 * State of the main screen. hasRoot and isSupported stay null until they are known.
 */
data class MainUiState(
    val isLoading: Boolean = false,
    val currentPath: String = "",
    val isoDirectory: String = "",
    val hasRoot: Boolean? = null,
    val isSupported: Boolean? = null,
    val rootDenied: Boolean = false,
    val isoFiles: List<IsoFile> = emptyList(),
    val mountStatus: MountStatus = MountStatus.UNMOUNTED,
    val createImgProgress: CreateImgProgress = CreateImgProgress(),
    val errorMessage: String? = null,
    val successMessage: String? = null
)

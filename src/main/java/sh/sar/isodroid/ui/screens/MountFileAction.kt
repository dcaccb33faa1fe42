/*
 * Binds a path and mount options, then forwards them to the view model's suspend mount call.
 */
package sh.sar.isodroid.ui.screens

import sh.sar.isodroid.data.MountOptions
import sh.sar.isodroid.viewmodel.MainViewModel

/**
 * Helper action for mounting via ViewModel
 */
internal class MountFileAction(
    private val viewModel: MainViewModel,
    private val filePath: String,
    private val options: MountOptions
) {
    suspend operator fun invoke() {
        viewModel.mount(filePath, options)
    }
}

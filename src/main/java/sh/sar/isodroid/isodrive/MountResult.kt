/*
 * Pairs a success flag with a message describing the outcome.
 */
package sh.sar.isodroid.isodrive

data class MountResult(
    val success: Boolean,
    val message: String
)

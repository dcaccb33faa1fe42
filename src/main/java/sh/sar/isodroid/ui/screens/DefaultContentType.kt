package sh.sar.isodroid.ui.screens

/**
 * Content type used when none is given; always null.
 */
object DefaultContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item gets the same null type.
     */
    override fun invoke(p: Any?): Nothing? {
        return null
    }
}

/*
 * Turns a list index into the content type of the element at that index.
 */
package sh.sar.isodroid.ui.screens

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

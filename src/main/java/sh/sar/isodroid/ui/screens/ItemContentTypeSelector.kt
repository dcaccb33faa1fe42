/*
 * Maps a list index to the content type of the item at it.
 */
package sh.sar.isodroid.ui.screens

internal class ItemContentTypeSelector(
	private val contentType: Function1<Any?, Any?>,
	private val items: List<Any?>
) : Function1<Int, Any?> {
	override fun invoke(i: Int): Any? {
		return contentType(items[i])
	}
}

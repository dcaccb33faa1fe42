/*
 * Maps a list index to the key computed for that item.
 */
package sh.sar.isodroid.ui.screens

internal class ItemKeySelector(
	private val key: Function1<Any?, Any?>,
	private val items: List<Any?>
) : Function1<Int, Any?> {
	override fun invoke(i: Int): Any? {
		return key(items[i])
	}
}

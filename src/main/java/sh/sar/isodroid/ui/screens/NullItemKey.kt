/*
 * Key function that returns null for every item it is given.
 */
package sh.sar.isodroid.ui.screens

internal object NullItemKey : Function1<Any?, Any?> {
	override fun invoke(item: Any?): Any? {
		return null
	}
}

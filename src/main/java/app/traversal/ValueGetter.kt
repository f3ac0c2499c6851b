package app.traversal

import c8.Item

/**
 * Singleton function object that maps an item to its value.
 */
internal object ValueGetter : (Item) -> Any? {
override fun invoke(it: Item) : Any? {
return it.value()
}
}

/*
 * Function object mapping an Item to its value() result.
 */
package app.traversal

internal object ValueGetter : (Item) -> Any? {
override fun invoke(it: Item) : Any? {
return it.value()
}
}

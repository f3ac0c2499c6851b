/*
 * Gives each entry a single accessor for the value it holds, which may be null.
 */
package app.traversal

/**
 * An entry that carries a value.
 */
interface Item {
fun value(): Any?
}

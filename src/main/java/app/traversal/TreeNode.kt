/*
 * children returns an untyped Iterable, so callers cast its elements. parent is nullable, so the
 * root has none.
 */
package app.traversal

/**
 * A node of a tree that can be walked both ways: up to its parent and down to its children.
 */
interface TreeNode {
val parent: TreeNode?

fun children(): Iterable<*>
}

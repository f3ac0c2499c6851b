package app.traversal

internal class ChildrenSupplier<N>(private val walkParents: Boolean) : Traversal.SuccessorFunction<N> {
override fun successors(node: N) : Iterable<*> {
// With walkParents set, returns the parent's children; a null node returns none.
return ((node as TreeNode?)?.let { if (walkParents) it.parent else it })?.children()
?: emptyList<Any>()
}
}

package app.traversal

internal class ChildrenSupplier<N>(private val fromParent: Boolean) : Traversal.SuccessorFunction<N> {
override fun successors(node: N) : Iterable<*> {
// With fromParent set, returns the parent's children; a null node returns none.
return ((node as TreeNode?)?.let { if (fromParent) it.parent else it })?.children()
?: emptyList<Any>()
}
}

/*
 * Keeps the first offered node that satisfies the predicate; isUnfilled turns false once one is
 * found.
 */
package app.traversal

class FirstMatchCollector(private val predicate: (TreeNode)->Boolean) : Traversal.ResultHolder<TreeNode?>() {
private var found: TreeNode? = null

override val result: TreeNode? get() {
return found
}

override fun offer(current: TreeNode) {
if (found == null && predicate(current))
found = current
}

override fun isUnfilled(current: TreeNode) : Boolean {
return found == null
}
}

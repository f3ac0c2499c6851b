/*
 * Groups the two pluggable parts of a walk: how to step on from a node, and where results go. A
 * walker offers each node and asks isUnfilled, per node, whether to keep collecting.
 */
package app.traversal

/**
 * The parts of a tree walk: a SuccessorFunction names the nodes to visit after a node, and a
 * ResultHolder collects from the visited nodes until it is filled.
 */
object Traversal {
interface SuccessorFunction<N> {
fun successors(node: N): Iterable<*>
}

abstract class ResultHolder<T> {
abstract val result: T

abstract fun offer(current: TreeNode)

abstract fun isUnfilled(current: TreeNode): Boolean
}
}

/*
 * Marker interface with two type parameters and no members.
 */
package app.pairs

interface Pair2<P, Q>

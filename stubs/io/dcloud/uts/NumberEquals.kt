// Stand-in for the uni-app x runtime: the extension form of numberEquals (its own file, since it
// has the same JVM signature as the top-level function).
package io.dcloud.uts

fun Number.numberEquals(other: Number): Boolean = numberEquals(this, other)

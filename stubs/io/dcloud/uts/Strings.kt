// Stand-in for the uni-app x runtime: UTS's JavaScript-like String methods and its RegExp.
package io.dcloud.uts

fun String.charAt(index: Int): String = if (index in 0 until length) this[index].toString() else ""

/** The UTF-16 unit at index, null past the end. */
fun String.charCodeAt(index: Number): Number? = index.toInt().let { if (it in 0 until length) this[it].code else null }

/** -1 when absent. */
fun String.indexOf(search: String, fromIndex: Number): Number = this.indexOf(search, fromIndex.toInt(), false)

fun String.toLowerCase(): String = this.lowercase()

/** A JavaScript regular expression: flags g (every match) and i (ignore case). */
class UTSRegExp(pattern: String, flags: String = "") {
    val global = flags.contains('g')
    val regex = Regex(pattern, if (flags.contains('i')) setOf(RegexOption.IGNORE_CASE) else emptySet())
}

fun String.replace(pattern: UTSRegExp, replacement: String): String =
    if (pattern.global) pattern.regex.replace(this, replacement) else pattern.regex.replaceFirst(this, replacement)

// Stand-in for the uni-app x runtime: UTS's number semantics on kotlin.Number. Arithmetic keeps
// whole values whole (Int, then Long) so they print without ".0"; bitwise operators work as in
// JavaScript on the value's long form, NaN counting as 0.
package io.dcloud.uts

private fun isWhole(n: Number): Boolean = n is Int || n is Long || n is Short || n is Byte

private fun fromLong(value: Long): Number =
    if (value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value

/** A whole double becomes an Int or Long; anything else stays a Double. */
fun normalizeNumber(value: Double): Number =
    if (!value.isNaN() && !value.isInfinite() && value == kotlin.math.floor(value) && kotlin.math.abs(value) < 9.0E15) fromLong(value.toLong()) else value

private inline fun arith(a: Number, b: Number, whole: (Long, Long) -> Long, real: (Double, Double) -> Double): Number =
    if (isWhole(a) && isWhole(b)) fromLong(whole(a.toLong(), b.toLong())) else normalizeNumber(real(a.toDouble(), b.toDouble()))

private fun bits(n: Number): Long = if (isWhole(n)) n.toLong() else n.toDouble().let { if (it.isNaN()) 0L else it.toLong() }

operator fun Number.plus(other: Number): Number = arith(this, other, { a, b -> a + b }, { a, b -> a + b })
operator fun Number.minus(other: Number): Number = arith(this, other, { a, b -> a - b }, { a, b -> a - b })
operator fun Number.times(other: Number): Number = arith(this, other, { a, b -> a * b }, { a, b -> a * b })
operator fun Number.div(other: Number): Number = normalizeNumber(this.toDouble() / other.toDouble())
operator fun Number.rem(other: Number): Number =
    if (isWhole(this) && isWhole(other) && other.toLong() != 0L) fromLong(this.toLong() % other.toLong())
    else normalizeNumber(this.toDouble() % other.toDouble())
operator fun Number.inc(): Number = this + 1
operator fun Number.compareTo(other: Number): Int =
    if (isWhole(this) && isWhole(other)) this.toLong().compareTo(other.toLong()) else this.toDouble().compareTo(other.toDouble())

infix fun Number.and(other: Number): Number = fromLong(bits(this) and bits(other))
infix fun Number.or(other: Number): Number = fromLong(bits(this) or bits(other))
infix fun Number.xor(other: Number): Number = fromLong(bits(this) xor bits(other))
infix fun Number.shl(other: Number): Number = fromLong(bits(this) shl bits(other).toInt())
infix fun Number.shr(other: Number): Number = fromLong(bits(this) shr bits(other).toInt())
infix fun Number.ushr(other: Number): Number = fromLong(bits(this) ushr bits(other).toInt())

/** Equality by value across Int, Long and Double. */
fun numberEquals(a: Number, b: Number): Boolean =
    if (isWhole(a) && isWhole(b)) a.toLong() == b.toLong() else a.toDouble() == b.toDouble()

/** JavaScript's Number.prototype.toString(radix). */
fun toString(value: Number, radix: Number = 10): String {
    val n = if (isWhole(value)) value else normalizeNumber(value.toDouble())
    return if (isWhole(n)) java.lang.Long.toString(n.toLong(), radix.toInt()) else n.toString()
}

@JvmName("numberToString")
fun Number.toString(radix: Number): String = toString(this, radix)

@JvmName("anyToString")
fun Any?.toString(radix: Number): String = if (this is Number) toString(this, radix) else this.toString()

fun Any?.toString_number_nullable(radix: Number): String = this.toString(radix)

/** JavaScript's parseInt: the leading digits in the radix, NaN when there are none. */
fun parseInt(text: String, radix: Number = 10): Number {
    val s = text.trim()
    var i = 0
    val negative = s.startsWith("-")
    if (negative || s.startsWith("+")) i = 1
    var value = 0L
    var digits = 0
    while (i < s.length) {
        val d = Character.digit(s[i], radix.toInt())
        if (d < 0) break
        value = value * radix.toLong() + d
        digits++
        i++
    }
    if (digits == 0) return Double.NaN
    return fromLong(if (negative) -value else value)
}

/** UTS's Math, returning Numbers. */
object Math {
    fun floor(value: Number): Number = normalizeNumber(kotlin.math.floor(value.toDouble()))
    fun round(value: Number): Number = normalizeNumber(kotlin.math.floor(value.toDouble() + 0.5))
    fun random(): Number = java.lang.Math.random()
}

/** UTS's Date: a point in time in milliseconds, read in the local time zone. */
class Date(time: Number) {
    private val millis = time.toLong()

    /** The day of the month, 1 to 31. */
    fun getDate(): Number = java.util.Calendar.getInstance().apply { timeInMillis = millis }.get(java.util.Calendar.DAY_OF_MONTH)

    companion object {
        fun now(): Number = System.currentTimeMillis()
    }
}

// Stand-in for the uni-app x runtime: UTS's array (a JavaScript-like list whose length is a
// Number), its literal _uA, the UTS Map built from [key, value] pairs, and Uint8Array.
package io.dcloud.uts

open class UTSArray<T>() : ArrayList<T>() {
    /** Setting a shorter length drops the tail, as in JavaScript. */
    var length: Number
        get() = size
        set(value) {
            while (size > value.toInt()) removeAt(size - 1)
        }

    operator fun get(index: Number): T = get(index.toInt())

    operator fun set(index: Number, value: T): T = set(index.toInt(), value)

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    /** Removes deleteCount items from start and returns them. */
    fun splice(start: Int, deleteCount: Int): UTSArray<T> {
        val removed = UTSArray<T>()
        val from = if (start < 0) maxOf(size + start, 0) else minOf(start, size)
        repeat(minOf(deleteCount, size - from)) { removed.add(removeAt(from)) }
        return removed
    }

    fun join(separator: String): String = joinToString(separator) { it?.toString() ?: "" }

    fun includes(item: T): Boolean = any { it == item || (it is Number && item is Number && numberEquals(it, item)) }

    fun <R> map(transform: (T) -> R): UTSArray<R> {
        val out = UTSArray<R>()
        for (item in this) out.add(transform(item))
        return out
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> {
    val out = UTSArray<T>()
    out.addAll(items)
    return out
}

/** An Array literal spread into a UTSArray. */
@JvmName("_uAFromArray")
fun <T> _uA(items: Array<T>): UTSArray<T> {
    val out = UTSArray<T>()
    out.addAll(items)
    return out
}

/** The UTS Map; Number keys match by value, whatever their boxed type. */
open class Map<K, V>(entries: UTSArray<out UTSArray<out Any?>>) {
    private val entries = ArrayList<Pair<K, V>>()

    init {
        @Suppress("UNCHECKED_CAST")
        for (pair in entries) this.entries.add(Pair(pair[0] as K, pair[1] as V))
    }

    fun get(key: K): V? = entries.firstOrNull { sameKey(it.first, key) }?.second

    private fun sameKey(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) numberEquals(a, b) else a == b
}

/** A byte array whose length is a Number. */
class Uint8Array(val length: Number)

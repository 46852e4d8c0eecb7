// Stand-in for the uni-app x runtime: the JSON object that the app's JavaScript hands to native
// code (option objects; callback values arrive as UTSCallback).
package io.dcloud.uts

open class UTSJSONObject() {
    val values: LinkedHashMap<String, Any?> = LinkedHashMap()

    constructor(entries: kotlin.collections.Map<String, Any?>) : this() {
        values.putAll(entries)
    }

    operator fun get(key: String): Any? = values[key]

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    fun hasOwnProperty(key: String): Boolean = values.containsKey(key)

    /** Null when the key is missing or holds no number. */
    fun getNumber(key: String): Number? = values[key] as? Number

    /** Null when the key is missing or holds no string. */
    fun getString(key: String): String? = values[key] as? String

    override fun toString(): String = values.toString()
}

fun _uO(vararg entries: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(linkedMapOf(*entries))

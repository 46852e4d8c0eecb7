// Stand-in for the uni-app x runtime (the host program, not served by any registry): the base
// types that compiled UTS classes extend or carry.
package io.dcloud.uts

/** Base class of every compiled UTS class. */
open class UTSObject

/** Lets a compiled class name the place in its UTS source it came from. */
interface IUTSSourceMap {
    fun `__$getOriginalPosition`(): UTSSourceMapPosition?
}

class UTSSourceMapPosition(val name: String, val file: String, val line: Int, val column: Int)

/** Marks a property that the JSON layer must never read as null. */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull

/** The error that UTS code throws. */
open class UTSError(message: String) : RuntimeException(message)

// Stand-in for the uni-app x runtime: the error that uni APIs hand to their fail callbacks.
package io.dcloud.uniapp

import io.dcloud.uts.UTSError

interface IUniError {
    var errCode: Number
}

open class UniError() : IUniError {
    override var errCode: Number = 0
    open var errSubject: String = ""
    open var errMsg: String = ""
    open var data: Any? = null
    open var cause: UTSError? = null

    override fun toString(): String = "UniError($errSubject $errCode: $errMsg)"
}

package uts.sdk.modules.DCloudUniGyroscope

import io.dcloud.uts.UTSObject

/**
 * stopGyroscope 的参数 Object
 */
open class StopGyroscopeOptions(
    /**
     * 接口调用成功的回调函数
     */
    open var success: ((res: StopGyroscopeSuccess) -> Unit)? = null,
    /**
     * 接口调用失败的回调函数
     */
    open var fail: ((err: IStopGyroscopeFail) -> Unit)? = null,
    /**
     * 接口调用结束的回调函数（调用成功、失败都会执行）
     */
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()

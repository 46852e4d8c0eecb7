package uts.sdk.modules.DCloudUniAccelerometer

import io.dcloud.uniapp.IUniError

/**
 * 加速计错误信息定义
 */
interface IAccelerometerError : IUniError {
    /**
     * 错误码
     */
    override var errCode: Number
}

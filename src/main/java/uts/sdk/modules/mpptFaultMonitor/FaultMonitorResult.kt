package uts.sdk.modules.mpptFaultMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 返回结构
 */
open class FaultMonitorResult(
  @JsonNotNull
  open var code: Number,
  @JsonNotNull
  open var result: String
) : UTSObject()

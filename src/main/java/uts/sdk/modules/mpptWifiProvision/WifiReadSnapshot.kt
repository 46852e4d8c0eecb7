package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** What one Wi-Fi read saw (snapshotWifi fills it in step by step; describeSnap prints it). */
open class WifiReadSnapshot(
	@JsonNotNull open var ssid: String,
	@JsonNotNull open var bssid: String,
	@JsonNotNull open var ip: Number,
	@JsonNotNull open var netId: Number,
	@JsonNotNull open var fine: Boolean,
	@JsonNotNull open var coarse: Boolean,
	@JsonNotNull open var locSvc: Boolean,
	@JsonNotNull open var wifiOn: Boolean,
	@JsonNotNull open var source: String,
	@JsonNotNull open var pkg: String,
	@JsonNotNull open var error: String,
	@JsonNotNull open var sdk: Number
) : UTSObject()

/*
 * Runs one Esptouch v1 provisioning round. run encodes the SSID, password, BSSID and IP through
 * EsptouchGenerator into a sequence of lengths, then alternates bursts of guide packets and data
 * packets, sending one packet per length through genSpecByteArray. Meanwhile a background thread
 * listens for a device reply. The sending thread and the listener share listenResult,
 * interruptFlag and cancelled, all volatile, plus the two sockets; a parsed reply, a cancel or the
 * sending time limit stops every loop. After sending, run waits a further period for a reply,
 * closes both sockets, joins the listener and returns either the reply or a failure result.
 */
package uts.sdk.modules.mpptWifiProvision

import android.net.wifi.WifiManager
import io.dcloud.uts.Date
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts.and
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import io.dcloud.uts.toString
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress

/**
 * Esptouch v1 发送 + 监听
 */
open class EsptouchRunner internal constructor() : IUTSSourceMap {
	/**
	 * Created lazily by sendRawPacket with broadcast enabled and reused for every packet;
	 * closeSockets closes it and sets it to null.
	 */
	private var sendSocket: DatagramSocket? = null
	/**
	 * Read by the listener thread; closing it in closeSockets makes a blocked receive throw, so
	 * the thread can see interruptFlag and exit.
	 */
	private var listenSocket: DatagramSocket? = null
	private var listenThread: Thread? = null
	@Volatile
	private var listenResult: EsptouchRunResult? = null
	@Volatile
	private var interruptFlag: Boolean = false
	@Volatile
	private var cancelled: Boolean = false

	override fun `__$getOriginalPosition`(): UTSSourceMapPosition {
		return UTSSourceMapPosition("EsptouchRunner", "uni_modules/mppt-wifi-provision/utssdk/app-android/EsptouchRunner.uts", 92, 14)
	}

	/**
	 * May be called from another thread while run is active; closing the sockets also wakes the
	 * listener out of receive.
	 */
	open fun cancel(): Unit {
		cancelled = true
		interruptFlag = true
		closeSockets()
	}

	/**
	 * Each socket is closed in its own try, so a failure on the listener socket does not leave the
	 * send socket open.
	 */
	private fun closeSockets(): Unit {
		try {
			val ls = listenSocket
			if (ls != null) {
				ls.close()
				listenSocket = null
			}
		} catch (e: Throwable) {
			// ignore
		}
		try {
			val ss = sendSocket
			if (ss != null) {
				ss.close()
				sendSocket = null
			}
		} catch (e: Throwable) {
			// ignore
		}
	}

	/** 打开监听端口：先 reuseAddress 再 bind，失败则直接按端口创建 */
	private fun openListenSocket(): Boolean {
		try {
			// Created unbound so reuse-address can be set before bind, since the option must be
			// set before binding to apply.
			val socket = DatagramSocket(null as SocketAddress?)
			listenSocket = socket
			socket.setReuseAddress(true)
			socket.bind(InetSocketAddress(ESPTOUCH_LISTEN_PORT.toInt()))
		} catch (e: Throwable) {
			// The unbound socket made above is closed before the fallback replaces it.
			listenSocket?.close()
			try {
				val socket = DatagramSocket(ESPTOUCH_LISTEN_PORT.toInt())
				listenSocket = socket
				socket.setReuseAddress(true)
			} catch (e2: Throwable) {
				listenSocket = null
				// Reached only when both ways fail; run then sends without a listener and can end
				// only by cancel or timeout.
				return false
			}
		}
		try {
			val ls = listenSocket!!
			// The 3000 ms receive timeout lets the listener loop recheck its flags instead of
			// blocking forever.
			ls.setSoTimeout(3000)
			bindDatagramSocketToActiveNetwork(ls)
		} catch (e: Throwable) {
			// ignore
		}
		// Errors from the timeout or network binding above are ignored, so a bound socket still
		// counts as success.
		return true
	}

	open fun sendRawPacket(buf: ByteArray, host: String): Unit {
		if (sendSocket == null) {
			val socket = DatagramSocket()
			sendSocket = socket
			socket.broadcast = true
			bindDatagramSocketToActiveNetwork(socket)
		}
		// The host is resolved on every call; an exception here or in send propagates to the
		// caller.
		val addr: InetAddress = InetAddress.getByName(host)
		val packet = DatagramPacket(buf, buf.size, addr, ESPTOUCH_PORT.toInt())
		sendSocket!!.send(packet)
	}

	open fun sendSpecPacket(len: Number, host: String): Unit {
		sendRawPacket(genSpecByteArray(len), host)
	}

	private fun sendPacketsByLength(
		dcText: String,
		startIdx: Number,
		count: Number,
		dcCount: Number,
		host: String,
		intervalMs: Number,
		timeoutMs: Number
	): Unit {
		val deadline = Date.now() + timeoutMs
		var i = startIdx
		// The window is capped at dcCount; for example, startIdx 8, count 4 and dcCount 10 send
		// indices 8 and 9 only.
		val end = if ((i + count) <= dcCount) (i + count) else dcCount
		while (true) {
			if (interruptFlag || listenResult != null) {
				break
			}
			if (i >= end) {
				break
			}
			if (Date.now() > deadline) {
				break
			}
			val len: Number = readDcLengthAt(dcText, i)
			// Lengths of zero or less are skipped with no pause.
			if (len > 0) {
				try {
					sendSpecPacket(len, host)
				} catch (e: Throwable) {
					// 单次发包异常不终止整轮
				}
				// Checked again after sending, so a reply that arrives during the packet skips the
				// sleep.
				if (interruptFlag || listenResult != null) {
					break
				}
				sleepMs(intervalMs)
			}
			i = i + 1
		}
	}

	/**
	 * Unlike data packets, a send failure here is not caught and ends run through its catch,
	 * labelled with the current stage.
	 */
	private fun sendGuideOnce(host: String): Unit {
		sendSpecPacket(GC_LEN_0, host)
		sleepMs(INTERVAL_MS)
		sendSpecPacket(GC_LEN_1, host)
		sleepMs(INTERVAL_MS)
		sendSpecPacket(GC_LEN_2, host)
		sleepMs(INTERVAL_MS)
		sendSpecPacket(GC_LEN_3, host)
	}

	private fun sendGuideCode(host: String, totalStart: Number): Unit {
		val deadline = Date.now() + TIMEOUT_GUIDE_MS
		while (true) {
			if (interruptFlag || listenResult != null) {
				break
			}
			if (Date.now() >= deadline) {
				break
			}
			sendGuideOnce(host)
			// Also bounded by the overall sending budget measured from totalStart, so guide bursts
			// cannot run past it.
			if (Date.now() - totalStart > WAIT_UDP_SENDING_MS) {
				break
			}
		}
	}

	private fun startListenThread(expectOneByte: Number): Unit {
		listenThread = Thread {
			val buf = ByteArray(256)
			val packet = DatagramPacket(buf, buf.size)
			// Acquired on the first pass inside the loop and released after the loop, whichever
			// way it exits.
			var mcLock: WifiManager.MulticastLock? = null
			while (true) {
				if (interruptFlag || listenResult != null) {
					break
				}
				try {
					val sock = listenSocket
					if (sock == null) {
						break
					}
					if (mcLock == null) {
						mcLock = acquireMulticastLock()
					}
					// The length is reset before each receive because a received packet shrinks it
					// to the datagram size.
					packet.setLength(buf.size)
					sock.receive(packet)
					val parsed = parseEsptouchListenData(packet.getData(), packet.getLength(), expectOneByte)
					// Replies that fail to parse are ignored and the loop keeps receiving.
					if (parsed != null) {
						listenResult = parsed
						break
					}
				} catch (e: Throwable) {
					// After closeSockets, receive throws; interruptFlag tells that case apart from
					// a receive timeout or a transient error, which both loop again.
					if (interruptFlag) {
						break
					}
					// 单次 receive 异常不退出
				}
			}
			releaseMulticastLock(mcLock)
		}
		listenThread!!.start()
	}

	private fun waitForListenResult(timeoutMs: Number): Unit {
		val deadline = Date.now() + timeoutMs
		while (true) {
			if (interruptFlag || listenResult != null) {
				break
			}
			if (Date.now() >= deadline) {
				break
			}
			// Polls every 50 ms because the listener thread sets listenResult without any
			// notification.
			sleepMs(50)
		}
	}

	open fun run(
		ssid: String,
		password: String,
		bssid: String,
		broadcast: Boolean,
		ipAddress: Number
	): EsptouchRunResult {
		// Prefixes the failure text in the catch below; an exception after the generator step is
		// reported as generator:dc=N followed by a colon and the exception.
		var stage = "init"
		try {
			// A cancel that came before this thread started stays in force.
			interruptFlag = cancelled
			listenResult = null

			stage = "utf8"
			val apSsid = getUtf8ByteCsv(ssid)
			val pwd = getUtf8ByteCsv(orEmpty(password))
			val bssidCsv = parseBssid2byteCsv(bssid)
			val ipCsv = androidWifiIpToByteCsv(ipAddress)
			stage = "generator"
			val gen = EsptouchGenerator(apSsid, bssidCsv, pwd, ipCsv)
			val targetHost: String = getTargetHost(broadcast)
			val dc = gen.getDCLengthText()
			val dcCount: Number = gen.getDCPacketCount()
			stage = "generator:dc=" + dcCount.toString(10)

			// The sum of the two CSV counts plus 9, kept to one byte; for example, a sum of 260
			// becomes 4.
			val expectOneByte = (csvIntCount(apSsid) + csvIntCount(pwd) + 9) and 0xff
			val listenStarted = openListenSocket()
			// If the socket could not be opened, no listener starts and listenResult can never be
			// set.
			if (listenStarted) {
				startListenThread(expectOneByte)
			}

			val startAll = Date.now()
			// Starting one full period in the past makes the first pass send the guide code at
			// once.
			var lastGuide = startAll - TIMEOUT_TOTAL_MS

			var idx: Number = 0
			while (true) {
				if (interruptFlag || listenResult != null) {
					break
				}
				val now = Date.now()
				if (now - lastGuide >= TIMEOUT_TOTAL_MS) {
					sendGuideCode(targetHost, startAll)
					lastGuide = now
				} else {
					sendPacketsByLength(
						dc,
						idx,
						ONE_DATA_LEN,
						dcCount,
						targetHost,
						INTERVAL_MS,
						TIMEOUT_DATA_MS
					)
					if (dcCount > 0) {
						// The start index wraps around the sequence; for example, a step of 3 over
						// dcCount 10 gives 0, 3, 6, 9, 2.
						idx = (idx + ONE_DATA_LEN) % dcCount
					}
				}
				if (Date.now() - startAll > WAIT_UDP_SENDING_MS) {
					break
				}
			}

			// Listening continues after sending stops; this wait is skipped when a reply has
			// already arrived or on cancel.
			if (listenResult == null && !cancelled) {
				waitForListenResult(WAIT_UDP_RECEIVING_MS)
			}

			// Set before closing, so the listener, woken by the closed socket, exits instead of
			// retrying; the join then waits at most 2000 ms.
			interruptFlag = true
			closeSockets()
			try {
				if (listenThread != null) {
					listenThread!!.join(2000)
					listenThread = null
				}
			} catch (e: Throwable) {
				// ignore
			}

			if (cancelled) {
				return failResult(true)
			}
			// Only a parsed result marked success is returned; every other outcome becomes the
			// timeout failure.
			if (listenResult != null && listenResult!!.success) {
				return listenResult!!
			}
			return failResult(
				false,
				"timeout dc=" + dcCount.toString(10) + " expect=" + expectOneByte.toString(10) + " host=" + targetHost
			)
		} catch (e: Throwable) {
			// Stops the listener and releases the sockets on any failure, then reports a
			// cancellation ahead of the error.
			interruptFlag = true
			closeSockets()
			if (cancelled) {
				return failResult(true)
			}
			return failResult(false, stage + ":" + e.toString())
		}
	}
}

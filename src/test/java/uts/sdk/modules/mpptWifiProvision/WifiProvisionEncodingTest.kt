/*
 * Checks the Wi-Fi provisioning encoders against EspController's decoders. ESPTouch datagram
 * lengths built from CSV byte strings must decode to the same SSID, password, BSSID and phone IP,
 * and AirKiss lengths must decode to the same SSID and password. It also pins where the BSSID
 * bytes sit among the ESPTouch codes, the CRC8 value, and when parseEsptouchListenData accepts an
 * acknowledgement.
 */
package uts.sdk.modules.mpptWifiProvision

import espcontroller.EspController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The datagram lengths the jobs send, read back by the stand-in controller's decoders. */
class WifiProvisionEncodingTest {
    private val bssid = "aa:bb:cc:dd:ee:01"

    /**
     * Each piece is passed as a CSV of bytes; dcLengthText is a comma-separated list of datagram
     * lengths.
     */
    private fun datumLengths(ssid: String, pwd: String): List<Int> =
        buildEsptouchDcInfo(getUtf8ByteCsv(ssid), parseBssid2byteCsv(bssid), getUtf8ByteCsv(pwd), androidWifiIpToByteCsv(0x0100007F))
            .dcLengthText.split(",").map { it.toInt() }

    private fun esptouch(ssid: String, pwd: String): List<String?> {
        val d = EspController.EsptouchDecoder()
        // Lengths are offered in order until the decoder returns a result; firstNotNullOf throws
        // if none ever does.
        val s = datumLengths(ssid, pwd).firstNotNullOf { d.offer(it) }
        return listOf(s.ssid, s.password, s.bssid, s.phoneIp)
    }

    @Test
    fun datumLengthsCarryEveryByte() {
        // The cases cover multi-byte UTF-8 and an empty password.
        for ((ssid, pwd) in listOf("Garage" to "secret12", "abc" to "", "Café-5G" to "pässwörd", "x" to "p")) {
            assertEquals(listOf(ssid, pwd, bssid, "127.0.0.1"), esptouch(ssid, pwd))
        }
    }

    @Test
    fun bssidBytesSitEveryFourthCodeFromTheFifth() {
        // Code k is lengths 3k..3k+2; its index is the middle length - 296.
        val index = datumLengths("Garage", "secret12").chunked(3).map { it[1] - 296 }
        // For Garage and secret12 this is 23, so codes 5, 9, ..., 25 carry indexes 23 to 28.
        val totalLen = 5 + 4 + 8 + 6
        assertEquals((0..5).map { totalLen + it }, (0..5).map { index[5 + 4 * it] })
        // Too few other bytes: the rest of the BSSID follows at the end.
        val open = datumLengths("abc", "").chunked(3).map { it[1] - 296 }
        // For abc with no password the total is 12: codes 5, 9 and 13 take three BSSID bytes, and
        // codes 15 to 17 take the rest.
        assertEquals(listOf(12, 13, 14, 15, 16, 17), listOf(5, 9, 13, 15, 16, 17).map { open[it] })
    }

    @Test
    fun airkissLengthsCarrySsidAndPassword() {
        for ((ssid, pwd) in listOf("Lab" to "k1", "Café" to "", "Net" to "ab\u00e7d")) {
            val d = EspController.AirkissDecoder()
            // A new random key for each case, so the decoding cannot rest on one fixed key.
            val lengths = buildAirkissPacketLengths(randomAirkissKey(), ssid, pwd).map { it.toInt() }
            // The list is offered twice; firstNotNullOf stops at the first length that completes a
            // decode.
            val s = (lengths + lengths).firstNotNullOf { d.offer(it) }
            assertEquals(listOf(ssid, pwd), listOf(s.ssid, s.password))
        }
    }

    @Test
    fun crc8IsTheReflected0x8CChecksum() {
        val crc = CRC8()
        crc.updateByteCsv("49,50,51,52,53,54,55,56,57")
        assertEquals(0xA1, crc.getValue().toInt())
        crc.reset()
        crc.updateByte(1)
        assertEquals(0x5E, crc.getValue().toInt())
    }

    @Test
    fun ackNeedsElevenBytesAndTheLengthByte() {
        // 3 + 8 + 9 = 20.
        val expect = (3 + 8 + 9) and 0xFF
        val reply = byteArrayOf(expect.toByte(), 0x18, 0xfe.toByte(), 0x34, 0x0a, 0x0b, 0x0c, 192.toByte(), 168.toByte(), 4, 1)
        val ok = parseEsptouchListenData(reply, 11, expect)!!
        assertEquals(listOf(true, "18fe340a0b0c", "192.168.4.1"), listOf(ok.success, ok.bssid, ok.ip))
        // A 10-byte reply, or a length byte other than expect, gives null.
        assertNull(parseEsptouchListenData(reply, 10, expect))
        assertNull(parseEsptouchListenData(reply, 11, expect + 1))
        // Long SSID and password: the length byte wraps, 250 + 10 + 9 = 269 gives 13.
        reply[0] = 13
        assertEquals(true, parseEsptouchListenData(reply, 11, (250 + 10 + 9) and 0xFF)?.success)
    }
}

/*
 * Keeps a running CRC-8 in value: bytes go in through updateByte or updateByteCsv, getValue reads
 * the result, and reset must be called before starting a new check.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.and
import io.dcloud.uts.compareTo
import io.dcloud.uts.plus
import io.dcloud.uts.xor

/** The 256 entries of crc8TableEntry, built once. */
private val crc8Table: Array<Number> = Array(256) { crc8TableEntry(it) }

/** CRC-8 by table (CRC_POLYNOM, reflected), starting from 0; the ESPTouch header and datum checks. */
open class CRC8 {
	private var value: Number = 0

	open fun updateByte(b: Number) {
		// Masking keeps the index in 0..255 even when b is negative or above 255.
		value = crc8Table[((b xor value) and 0xFF).toInt()]
	}

	/** Every byte of a decimal CSV such as "65,66". */
	open fun updateByteCsv(csv: String) {
		val count = csvIntCount(csv)
		var i: Number = 0
		while (i < count) {
			updateByte(readCsvIntAt(csv, i) and 0xFF)
			i = i + 1
		}
	}

	open fun getValue(): Number {
		return value and 0xFF
	}

	open fun reset() {
		value = 0
	}
}

/*
 * Holds one message header and converts it to and from bytes. The byte layout is a version byte of
 * 1, then a flag byte whose low four bits mark which optional fields follow. After that come sid,
 * dh, and n and pn as 4-byte big-endian values, then any present fields in a fixed order. decode
 * walks the same layout with Reader, and it fails with MALFORMED on unknown flag bits, short input
 * or leftover bytes.
 */
package com.qualerex.team.crypto.pq

/** The PQ message header and its wire encoding. */
class FSHeader(
    val sid: ByteArray,   // 8
    val dh: ByteArray,    // 32
    val n: Long,
    val pn: Long,
    val kem: ByteArray? = null,           // 1184
    val kemCiphertext: ByteArray? = null, // 1088
    val initData: FSInit? = null
) {
    fun encoded(): ByteArray {
        var flags = 0
        if (kem != null) flags = flags or 0x01
        if (kemCiphertext != null) flags = flags or 0x02
        if (initData != null) flags = flags or 0x04
        // Bit 3 is set only when initData is also present, which is the pairing decode demands.
        if (initData?.kemCiphertext != null) flags = flags or 0x08
        // be32 keeps only the low 32 bits, so n and pn survive a round trip only within
        // 0..4294967295.
        val parts = mutableListOf(byteArrayOf(1, flags.toByte()), sid, dh, be32(n), be32(pn))
        // Append order must match decode's read order: kem, kemCiphertext, offerID, ephemeral,
        // init ciphertext.
        kem?.let { parts.add(it) }
        kemCiphertext?.let { parts.add(it) }
        initData?.let { init ->
            parts.add(init.offerID)
            parts.add(init.ephemeral)
            init.kemCiphertext?.let { parts.add(it) }
        }
        return FSPrim.concat(*parts.toTypedArray())
    }

    private class Reader(val d: ByteArray) {
        var i = 0
        fun take(n: Int): ByteArray {
            // Comparing remaining length avoids computing i + n, and a short buffer fails instead
            // of reading past the end.
            if (d.size - i < n) fsFail(FSException.Code.MALFORMED)
            val r = d.copyOfRange(i, i + n); i += n; return r
        }
        fun u8(): Int = take(1)[0].toInt() and 0xFF
        /**
         * Big-endian unsigned read; bytes 00 00 01 02 give 258.
         */
        fun u32(): Long { var v = 0L; for (b in take(4)) v = (v shl 8) or (b.toLong() and 0xFF); return v }
        val atEnd: Boolean get() = i == d.size
    }

    companion object {
        private fun be32(v: Long): ByteArray = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

        fun decode(data: ByteArray): FSHeader {
            val r = Reader(data)
            if (r.u8() != 1) fsFail(FSException.Code.MALFORMED)
            val flags = r.u8()
            // For example, flags 0x10 fail here.
            if ((flags and 0x0F.inv()) != 0) fsFail(FSException.Code.MALFORMED)   // bits 4-7 MUST be zero
            val hasInitCt = (flags and 0x08) != 0
            // bit 3 requires bit 2.
            if (hasInitCt && (flags and 0x04) == 0) fsFail(FSException.Code.MALFORMED)
            val sid = r.take(8)
            val dh = r.take(32)
            val n = r.u32()
            val pn = r.u32()
            // Optional field lengths are not on the wire; decode assumes the FSKEM sizes.
            val kem = if ((flags and 0x01) != 0) r.take(FSKEM.PUBLIC_KEY_SIZE) else null
            val kemCt = if ((flags and 0x02) != 0) r.take(FSKEM.CIPHERTEXT_SIZE) else null
            val init = if ((flags and 0x04) != 0) {
                val offerID = r.take(8)
                val ephemeral = r.take(32)
                val initKemCt = if (hasInitCt) r.take(FSKEM.CIPHERTEXT_SIZE) else null
                FSInit(offerID, ephemeral, initKemCt)
            } else null
            if (!r.atEnd) fsFail(FSException.Code.MALFORMED)
            return FSHeader(sid, dh, n, pn, kem, kemCt, init)
        }
    }
}

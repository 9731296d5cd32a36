/*
 * Writes tiny test images in memory: PNGs through the platform encoder, and GIF89a files byte by
 * byte, with a minimal LZW coder for the pixel data.
 */
package graphics

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream

/** Builds small test images: PNG through Bitmap.compress, GIF by hand. */
object TestImages {
    fun png(color: Int, size: Int = 4): ByteArray {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * indices gives one palette index per pixel in stored row order; delayCs is in hundredths of a
     * second.
     */
    class Frame(val indices: IntArray, val delayCs: Int = 1, val transparent: Int? = null, val interlace: Boolean = false, val control: Boolean = true)

    /** A GIF89a with a 4-colour global table (RGB ints), frames covering the whole canvas. */
    fun gif(width: Int, height: Int, palette: IntArray, frames: List<Frame>, loops: Int? = null): ByteArray {
        val out = ByteArrayOutputStream()
        fun short(v: Int) { out.write(v and 0xFF); out.write(v shr 8 and 0xFF) }
        out.write("GIF89a".toByteArray())
        short(width); short(height)
        /**
         * Packed flags 0x81 declare a 4-entry global colour table, so palette must hold exactly
         * four colours.
         */
        out.write(0x81); out.write(0); out.write(0)
        for (c in palette) { out.write(Color.red(c)); out.write(Color.green(c)); out.write(Color.blue(c)) }
        if (loops != null) {
            out.write(byteArrayOf(0x21, 0xFF.toByte(), 0x0B)); out.write("NETSCAPE2.0".toByteArray())
            out.write(3); out.write(1); short(loops); out.write(0)
        }
        for (f in frames) {
            if (f.control) {
                out.write(byteArrayOf(0x21, 0xF9.toByte(), 4))
                out.write((1 shl 2) or (if (f.transparent != null) 1 else 0))
                short(f.delayCs); out.write(f.transparent ?: 0); out.write(0)
            }
            out.write(0x2C); short(0); short(0); short(width); short(height)
            out.write(if (f.interlace) 0x40 else 0)
            // LZW minimum code size 2: clear is code 4, end is code 5, and codes start 3 bits
            // wide.
            out.write(2)
            val data = lzw(f.indices)
            // Data goes out in sub-blocks of at most 255 bytes, each prefixed by its length, ended
            // by a 0 byte.
            data.toList().chunked(255).forEach { out.write(it.size); out.write(it.toByteArray()) }
            out.write(0)
        }
        out.write(0x3B)
        return out.toByteArray()
    }

    /** 3-bit codes with a clear code before every two pixels, so the code size never grows. */
    private fun lzw(indices: IntArray): ByteArray {
        val codes = ArrayList<Int>()
        // Each clear allows only one new table entry (code 6) per two pixels, so the next code
        // never reaches 8 and the width stays 3 bits. An odd last pixel forms a one-element chunk.
        indices.toList().chunked(2).forEach { codes += 4; codes += it }
        codes += 5
        val out = ByteArrayOutputStream()
        var acc = 0
        var bits = 0
        for (c in codes) {
            // Codes pack least significant bit first: indices [1, 0] give codes 4, 1, 0, 5, which
            // pack to bytes 12 and 10.
            acc = acc or (c shl bits)
            bits += 3
            while (bits >= 8) { out.write(acc and 0xFF); acc = acc shr 8; bits -= 8 }
        }
        if (bits > 0) out.write(acc and 0xFF)
        return out.toByteArray()
    }
}

/*
 * Parses a GIF byte array into a list of frame records, then decodes and draws one frame at a time
 * onto a full-canvas ARGB bitmap. parse reads the header, the screen descriptor and the global
 * color table, then walks the blocks. A graphic control extension waits in currentFrame until the
 * next image descriptor takes it. Each image's LZW data is decoded once, only to find where it
 * ends, and its start position is saved. getNextFrame seeks back to that position, applies the
 * previous frame's disposal, decodes the indices and maps them through a color table into pixels.
 * All reads set status on failure, so every loop also checks hasError. parse must run first, and
 * the caller sets currentFrameIndex before each getNextFrame call.
 */
package gif

import android.graphics.Bitmap
import android.graphics.Color
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow

/**
 * GifDecoder — decodes GIF byte streams into individual [Bitmap] frames.
 *
 * Handles:
 *  - Extension blocks: graphic control extension (GCE),
 *    application extensions (NETSCAPE2.0 loop count), disposal methods 1/2/3.
 *  - Local color tables per frame in addition to a global color table.
 *  - Interlaced images.
 *  - The GIF LZW variable-bit-width decompressor.
 *
 * Thread-safety: not thread-safe.
 */
class GifDecoder {

    // ---------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------

    /** 0 = OK, 1 = format or read error, 2 = no data. */
    var status: Int = STATUS_OK

    /** Number of decoded frames available. */
    @JvmField var frameCount: Int = 0

    /** Decoded canvas width. */
    @JvmField var width: Int = 0

    /** Decoded canvas height. */
    @JvmField var height: Int = 0

    /** Loop count from the NETSCAPE2.0 application extension. */
    @JvmField var loopCount: Int = 1

    // ---------------------------------------------------------------------------
    // Global color table
    // ---------------------------------------------------------------------------

    var hasGlobalColorTable: Boolean = false
    /**
     * Computed as 2 shl the low three packed bits, so bits 0 give 2 colors and bits 7 give 256.
     */
    var globalColorTableSize: Int = 0      // number of colors
    var globalColorTable: IntArray? = null
    /**
     * Set in getNextFrame to the table the current frame draws with: its local table if it has
     * one, otherwise the global one.
     */
    var activeColorTable: IntArray? = null
    var backgroundColorIndex: Int = 0
    /**
     * Taken from the global table at backgroundColorIndex. getNextFrame may set it to transparent,
     * and it fills cleared areas under disposal method 2.
     */
    var backgroundColor: Int = Color.TRANSPARENT

    // ---------------------------------------------------------------------------
    // Local color table (per frame)
    // ---------------------------------------------------------------------------

    var hasLocalColorTable: Boolean = false

    // ---------------------------------------------------------------------------
    // Decoder buffers
    // ---------------------------------------------------------------------------

    /** The raw byte stream being parsed. */
    var buffer: ByteBuffer? = null

    /** Sub-block read buffer (max 256 bytes per GIF spec). */
    val block = ByteArray(256)
    /**
     * Length byte of the last sub-block read. A value of 0 is the terminator that ends every skip
     * loop in parse.
     */
    var blockSize: Int = 0

    /** LZW dictionary: prefix codes. */
    var prefixTable: ShortArray? = null

    /** LZW dictionary: suffix bytes. */
    var suffixTable: ByteArray? = null

    /** LZW pixel stack (output of one decode operation). */
    var pixelStack: ByteArray? = null

    /** Temporary index array before color-table lookup. */
    var indexPixels: ByteArray? = null

    // ---------------------------------------------------------------------------
    // Frame list
    // ---------------------------------------------------------------------------

    @JvmField val frames: ArrayList<GifFrame> = ArrayList()

    // Current in-progress frame
    var currentFrame: GifFrame? = null

    // Composite canvas (ARGB_8888)
    var backupBitmap: Bitmap? = null
    /**
     * Holds the composited result of the latest getNextFrame call and is the Bitmap that call
     * returns.
     */
    var bitmap: Bitmap? = null
    /**
     * Working canvas of width*height ARGB values, built up before being copied into bitmap.
     */
    var pixels: IntArray? = null
    /**
     * Scratch array used to copy bitmap's previous contents into backupBitmap before the new frame
     * is painted.
     */
    var previousPixels: IntArray? = null

    /**
     * Index of the frame the next getNextFrame call decodes. At -1, getNextFrame returns null;
     * parse resets it but never advances it.
     */
    @JvmField var currentFrameIndex: Int = -1

    // ---------------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------------

    /**
     * Parse [data] into frames.  Must be called before [getNextFrame].
     * A null [data] sets [STATUS_DATA_ERROR].
     */
    fun parse(data: ByteArray?) {
        // Every parse call starts from a clean state, so an earlier error or frame list cannot
        // leak into the new result.
        status = STATUS_OK
        frameCount = 0
        currentFrameIndex = -1
        globalColorTable = null
        frames.clear()

        if (data != null) {
            val buf = ByteBuffer.wrap(data)
            buf.rewind()
            // GIF stores its multi-byte fields little-endian, so readShort depends on this byte
            // order.
            buf.order(ByteOrder.LITTLE_ENDIAN)
            buffer = buf

            // Read GIF header (6 bytes: "GIF87a" or "GIF89a")
            val sb = StringBuilder()
            // A stream shorter than 6 bytes makes readByte return 0 and set the error status, so
            // the prefix check fails or the error stops parsing.
            for (i in 0 until 6) sb.append(readByte().toChar())
            if (!sb.toString().startsWith("GIF")) {
                status = STATUS_FORMAT_ERROR
            } else {
                // Logical Screen Descriptor (7 bytes)
                width = readShort()
                height = readShort()
                val packed = readByte()
                hasGlobalColorTable = (packed and 0x80) != 0
                // Example: packed low bits 0b010 give 2 shl 2 = 8 colors.
                globalColorTableSize = 2 shl (packed and 0x07)
                backgroundColorIndex = readByte()
                @Suppress("UNUSED_VARIABLE")
                val pixelAspectRatio = readByte()

                // Allocate working arrays
                val size = width.toLong() * height
                // The product is taken as a Long, so a 65535×65535 canvas is rejected here instead
                // of overflowing an Int allocation size.
                if (width <= 0 || height <= 0 || size > Int.MAX_VALUE) {
                    status = STATUS_FORMAT_ERROR
                } else {
                    try {
                        // These buffers are sized to the whole canvas once, and every frame reuses
                        // them. getNextFrame later rejects any frame larger than indexPixels.
                        indexPixels = ByteArray(size.toInt())
                        pixels = IntArray(size.toInt())
                        previousPixels = IntArray(size.toInt())
                        backupBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    } catch (e: OutOfMemoryError) {
                        status = STATUS_FORMAT_ERROR
                    } catch (e: IllegalArgumentException) {
                        status = STATUS_FORMAT_ERROR
                    }
                }

                // Global color table
                if (hasGlobalColorTable && !hasError()) {
                    globalColorTable = readColorTable(globalColorTableSize)
                    // readColorTable always returns 256 entries, so any byte-sized
                    // backgroundColorIndex is in range even for a smaller table.
                    globalColorTable?.let { backgroundColor = it[backgroundColorIndex] }
                }
            }

            // Parse blocks
            if (!hasError()) {
                loop@ while (!hasError()) {
                    val blockType = readByte()
                    when (blockType) {
                        EXTENSION_INTRODUCER -> {
                            val label = readByte()
                            when (label) {
                                GRAPHIC_CONTROL_EXTENSION -> {
                                    val gce = GifFrame()
                                    // The record stays pending in currentFrame until the next
                                    // image separator takes its disposal, delay and transparency.
                                    currentFrame = gce
                                    @Suppress("UNUSED_VARIABLE")
                                    val blockSize = readByte() // always 4
                                    val gcePacked = readByte()
                                    // Disposal bits are 2–4 of the packed byte. Example: 0x09
                                    // gives (0x08 shr 2) = 2 and also sets transparency through
                                    // bit 0.
                                    gce.disposalMethod = (gcePacked and 0x1C) shr 2
                                    // An unspecified disposal (0) is handled like "leave in place"
                                    // (1). This matters because getNextFrame only acts on 1, 2 and
                                    // 3.
                                    if (gce.disposalMethod == 0) gce.disposalMethod = 1
                                    gce.hasTransparency = (gcePacked and 0x01) != 0
                                    // Example: a stored delay of 5 centiseconds becomes 50 ms.
                                    gce.delay = readShort() * 10 // centiseconds → ms
                                    gce.transparentColorIndex = readByte()
                                    readByte() // block terminator (0x00)
                                }
                                APPLICATION_EXTENSION -> {
                                    readBlock()
                                    val appIdBuilder = StringBuilder()
                                    // The application identifier fills the first 11 bytes of the
                                    // first sub-block, for example the 8-byte name plus the 3-byte
                                    // code.
                                    for (i in 0 until 11) appIdBuilder.append(block[i].toInt().toChar())
                                    val appId = appIdBuilder.toString()
                                    if (appId == "NETSCAPE2.0") {
                                        // Sub-block: loop count
                                        do {
                                            readBlock()
                                            // Sub-block ID 1 carries a 16-bit little-endian count.
                                            // Example: bytes 0x00, 0x01 give (1 shl 8) or 0 = 256.
                                            if (block[0].toInt() == 1) {
                                                val loopLow = block[1].toInt() and 0xFF
                                                val loopHigh = block[2].toInt() and 0xFF
                                                loopCount = (loopHigh shl 8) or loopLow
                                            }
                                        } while (blockSize > 0 && !hasError())
                                    } else {
                                        // Skip unknown application extension
                                        do { readBlock() } while (blockSize > 0 && !hasError())
                                    }
                                }
                                else -> {
                                    // Skip unknown extension
                                    do { readBlock() } while (blockSize > 0 && !hasError())
                                }
                            }
                        }
                        IMAGE_SEPARATOR -> {
                            // Takes the pending control extension if one came before this image;
                            // otherwise the frame keeps GifFrame's defaults.
                            val frame = currentFrame ?: GifFrame()
                            currentFrame = null
                            frame.x = readShort()
                            frame.y = readShort()
                            frame.width = readShort()
                            frame.height = readShort()
                            val imgPacked = readByte()
                            hasLocalColorTable = (imgPacked and 0x80) != 0
                            // Same mapping as the global table size: 2^(bits+1), so bits 7 give
                            // 256 entries.
                            val lctSize = (2.0.pow((imgPacked and 0x07) + 1)).toInt()
                            frame.interlace = (imgPacked and 0x40) != 0
                            if (hasLocalColorTable) {
                                frame.localColorTable = readColorTable(lctSize)
                            } else {
                                frame.localColorTable = null
                            }
                            // Saved position points at the LZW minimum-code-size byte, so
                            // decodeLzw can later seek back here and decode this frame.
                            buffer?.let { frame.bufferPosition = it.position() }
                            // Run the LZW data once to move past it; it is decoded again in getNextFrame
                            decodeLzw(null, indexPixels)
                            // Skips any data sub-blocks left after the decoder stopped, up to the
                            // zero-length terminator.
                            do { readBlock() } while (blockSize > 0 && !hasError())
                            // A frame is counted only when its data was walked without a read
                            // error, so frames never holds a partly read entry.
                            if (!hasError()) {
                                frameCount++
                                frames.add(frame)
                            }
                        }
                        TRAILER -> break@loop
                        else -> { status = STATUS_FORMAT_ERROR; break@loop }
                    }
                }
                if (frameCount < 0) status = STATUS_FORMAT_ERROR
            }
        } else {
            status = STATUS_DATA_ERROR
        }
    }

    /**
     * Decode the frame at [currentFrameIndex] and composite it onto the canvas.
     * Returns the composited [Bitmap], or null when there is nothing to draw.
     */
    fun getNextFrame(): Bitmap? {
        val result = bitmap
        // Returns null before any work when parse produced no frames, no frame is selected, or the
        // canvas was never allocated.
        if (frameCount <= 0 || currentFrameIndex < 0 || result == null) return null

        val idx = currentFrameIndex
        val frame = frames[idx]

        val indexCapacity = indexPixels?.size ?: 0
        // A frame whose width*height exceeds the canvas-sized index buffer cannot be decoded into
        // it. The product is taken as a Long so it cannot overflow.
        if (frame.width.toLong() * frame.height > indexCapacity) {
            status = STATUS_FORMAT_ERROR
            return null
        }

        val colorTable = frame.localColorTable ?: globalColorTable
        activeColorTable = colorTable

        // With a local table, a background index that matches the transparent index makes later
        // background fills transparent.
        if (frame.localColorTable != null &&
            backgroundColorIndex == frame.transparentColorIndex) {
            backgroundColor = Color.TRANSPARENT
        }

        // The transparent entry is temporarily set to Color.TRANSPARENT in the shared table, so
        // the drawing loop skips those pixels. It is put back at the end of this call, because the
        // same table serves later frames.
        var savedTransparentColor = Color.TRANSPARENT
        if (frame.hasTransparency && colorTable != null) {
            savedTransparentColor = colorTable[frame.transparentColorIndex]
            colorTable[frame.transparentColorIndex] = Color.TRANSPARENT
        }

        if (colorTable == null) {
            status = STATUS_FORMAT_ERROR
            return null
        }

        val px = pixels
        if (px != null) {
            // Apply disposal of previous frame
            val prevFrame = frames.getOrNull(idx - 1)
            // The first frame has no predecessor, so it is drawn over whatever px already holds.
            if (prevFrame != null) {
                when (prevFrame.disposalMethod) {
                    // Restore to previous: reload the backup canvas
                    3 -> {
                        val bak = backupBitmap
                        // Reloads the canvas saved before the previous frame was painted, which
                        // removes that frame.
                        if (bak != null) bak.getPixels(px, 0, width, 0, 0, width, height)
                    }
                    // Restore to background: clear the previous frame's area
                    2 -> {
                        // Fill is transparent when the current frame uses transparency, otherwise
                        // the background color.
                        val fill = if (frame.hasTransparency) Color.TRANSPARENT else backgroundColor
                        val cW = width; val cH = height; val size = px.size
                        if (cW <= 0 || cH <= 0 || size == 0) { /* skip */ } else {
                            // Clamps the previous frame's rectangle to the canvas. Example: x = -5
                            // and width 20 on a 10-wide canvas clear columns 0 until 10.
                            val fY = prevFrame.y.coerceAtLeast(0)
                            val lY = (prevFrame.y + prevFrame.height).coerceAtMost(cH)
                            val fX = prevFrame.x.coerceAtLeast(0)
                            val lX = (prevFrame.x + prevFrame.width).coerceAtMost(cW)
                            if (fX < lX && fY < lY) {
                                for (i in fY until lY) {
                                    val s = i * cW + fX; val e = i * cW + lX
                                    // A bounds check on each row keeps fill inside px even when
                                    // the clamped rectangle reaches the last row.
                                    if (s >= 0 && e <= size && s < e) px.fill(fill, s, e)
                                }
                            }
                        }
                    }
                    // No disposal: start from the current canvas
                    1 -> {
                        // Copies the shown canvas back into px, so the new frame is drawn on top
                        // of the previous result.
                        val bmp = bitmap; if (bmp != null) bmp.getPixels(px, 0, width, 0, 0, width, height)
                    }
                }
            }

            // Decode LZW and composite
            decodeLzw(frame, indexPixels)
            val ip = indexPixels
            if (ip != null && colorTable != null) {
                val frameHeight = frame.height
                // Interlace state: pass 1 starts at row 0 with step 8; passes 2, 3 and 4 start at
                // rows 4, 2 and 1 with steps 8, 4 and 2.
                var passIdx = 1; var passWidth = 8; var passHeight = 0
                for (i in 0 until frameHeight) {
                    val rowY: Int
                    if (frame.interlace) {
                        // A pass with no rows (images under 5 rows high) is skipped.
                        while (passHeight >= frame.height) {
                            passIdx++
                            when (passIdx) {
                                2 -> passHeight = 4
                                3 -> { passHeight = 2; passWidth = 4 }
                                4 -> { passHeight = 1; passWidth = 2 }
                            }
                        }
                        rowY = passHeight
                        passHeight += passWidth
                    } else rowY = i
                    val rowOffset = (rowY + frame.y) * width
                    // Rows that land below the canvas are skipped entirely.
                    if (rowY + frame.y >= height) continue
                    var k = rowOffset + frame.x
                    // Stops at the earlier of the frame's right edge and the canvas row end, so a
                    // frame that reaches past the canvas is clipped instead of spilling into the
                    // next row.
                    val maxK = minOf(frame.x + frame.width + rowOffset, rowOffset + width)
                    // Decoded data is read in stream order (row i), while rowY is where that row
                    // lands on the canvas. This is how interlaced rows are placed.
                    var srcIdx = frame.width * i
                    while (k < maxK) {
                        val colorIdx = ip[srcIdx++].toInt() and 0xFF
                        val argb = colorTable[colorIdx]
                        // Opaque table entries always carry alpha 0xFF, so only the swapped
                        // transparent entry equals Color.TRANSPARENT and leaves the canvas pixel
                        // unchanged.
                        if (argb != Color.TRANSPARENT) px[k] = argb
                        k++
                    }
                }
            }
            // Save current canvas into previous-frame buffer, then paint bitmap
            val prev = previousPixels
            if (prev != null) {
                // bitmap still shows the previous composite here. Copying it into backupBitmap
                // before painting keeps the state that disposal method 3 restores on the next
                // call.
                bitmap?.getPixels(prev, 0, width, 0, 0, width, height)
                backupBitmap?.setPixels(prev, 0, width, 0, 0, width, height)
                bitmap?.setPixels(px, 0, width, 0, 0, width, height)
            }
        }

        if (frame.hasTransparency) {
            // Puts back the table entry swapped out above.
            colorTable[frame.transparentColorIndex] = savedTransparentColor
        }

        return result
    }

    // =============================================================================
    //  LZW decoding — GIF variant (variable-bit-width, 12-bit max)
    // =============================================================================

    /**
     * Decompress LZW data for [frame] (or the canvas size when [frame] is null),
     * writing pixel indices into [pixels].
     */
    fun decodeLzw(frame: GifFrame?, pixels: ByteArray?) {
        // Only a real frame seeks. parse passes null and decodes from the current position, which
        // is already at this image's data.
        frame?.let { buffer?.position(it.bufferPosition) }

        val npix = frame?.let { it.height * it.width } ?: (width * height)
        // When the given array is null or too small, the decode goes into a fresh local array.
        // That still consumes the stream, which is all parse needs.
        val out = if (pixels == null || pixels.size < npix) ByteArray(npix) else pixels

        // The dictionary and stack arrays are created once and reused by every later call.
        val prefix = prefixTable ?: (ShortArray(MAX_STACK_SIZE).also { prefixTable = it })
        val suffix = suffixTable ?: (ByteArray(MAX_STACK_SIZE).also { suffixTable = it })
        val pixelStack = pixelStack ?: (ByteArray(MAX_STACK_SIZE + 1).also { pixelStack = it })

        // Initialize LZW parameters
        val dataSize = readByte()
        // A minimum code size of 12 or more would put the clear code at 4096, beyond the
        // 4096-entry tables, so the data is rejected.
        if (dataSize >= 12) {
            status = STATUS_FORMAT_ERROR
            out.fill(0, 0, npix)
            return
        }
        // Example: dataSize 8 gives clear 256, endOfInfo 257, first free code 258, starting
        // codeSize 9 and mask 511.
        val clear = 1 shl dataSize
        val endOfInfo = clear + 1
        var available = clear + 2
        var oldCode = -1
        var codeSize = dataSize + 1
        var codeMask = (1 shl codeSize) - 1

        // Initialize dictionary for codes < clear
        for (code in 0 until clear) {
            prefix[code] = 0
            suffix[code] = code.toByte()
        }

        // Bit-stream and output state
        var bits = 0
        var datum = 0
        var first = 0
        var top = 0
        var pi = 0
        var bi = 0
        var count = 0
        var i = 0

        while (i < npix) {
            // A new code is read only after the pixel stack is drained, so each loop pass emits at
            // most one pixel.
            if (top == 0) {
                // Read the next code from the bit-stream
                if (bits < codeSize) {
                    if (count == 0) {
                        count = readBlock()
                        if (count <= 0) {
                            // Block terminator or error — fill the remainder with 0
                            out.fill(0, i, npix)
                            break
                        }
                        bi = 0
                    }
                    // Bytes are added above the bits still waiting, least significant first, which
                    // matches GIF's LSB-first code packing.
                    datum += (block[bi].toInt() and 0xFF) shl bits
                    bits += 8
                    bi++
                    count--
                    continue
                }

                val code = datum and codeMask
                datum = datum shr codeSize
                bits -= codeSize

                // A code above the next free slot cannot be decoded, and endOfInfo ends the image.
                // The remaining pixels are then zeroed after the loop.
                if (code > available || code == endOfInfo) break // out of range or end of data

                if (code == clear) {
                    // Reset dictionary and stack
                    codeSize = dataSize + 1
                    codeMask = (1 shl codeSize) - 1
                    available = clear + 2
                    oldCode = -1
                    continue  // skip pushing to pixel stack
                }

                if (oldCode == -1) {
                    // First code after a CLEAR — output directly
                    pixelStack[top++] = suffix[code]
                    oldCode = code
                    first = code
                    // Fall through to emit the pixel below
                } else {
                    var inCode = code
                    // A code equal to the next free slot refers to the entry being built now. Its
                    // string is the previous string plus that string's first pixel, so first is
                    // pushed and the trace starts from oldCode.
                    if (code == available) {
                        // Code not in dictionary yet: repeat previous first char
                        pixelStack[top++] = first.toByte()
                        inCode = oldCode
                    }
                    // Trace back through the dictionary
                    while (inCode > clear) {
                        pixelStack[top++] = suffix[inCode]
                        inCode = prefix[inCode].toInt()
                    }
                    first = suffix[inCode].toInt() and 0xFF
                    pixelStack[top++] = first.toByte()
                    // Add to dictionary
                    if (available < MAX_STACK_SIZE) {
                        prefix[available] = oldCode.toShort()
                        suffix[available] = first.toByte()
                        available++
                        if ((available and codeMask) == 0 && available < MAX_STACK_SIZE) {
                            codeSize++
                            codeMask += available
                        }
                    }
                    oldCode = code
                }
            }

            // Emit pixels from the pixel stack
            if (top > 0) {
                top--
                out[pi++] = pixelStack[top]
                i++
            }
        }

        // Any pixels left when decoding stops early are set to index 0.
        if (i < npix) out.fill(0, i, npix)
    }

    // =============================================================================
    //  Low-level reading helpers
    // =============================================================================

    fun readByte(): Int {
        // With no buffer the result is 0. A read past the end sets the format error and returns 0,
        // so callers rely on hasError instead of the value.
        return try { buffer?.get()?.toInt()?.and(0xFF) ?: 0 } catch (e: Exception) {
            status = STATUS_FORMAT_ERROR; 0
        }
    }

    fun readShort(): Int {
        // Reads two bytes in the buffer's little-endian order and masks them, giving an unsigned
        // 0..65535 value.
        return try { buffer?.short?.toInt()?.and(0xFFFF) ?: 0 } catch (e: Exception) {
            status = STATUS_FORMAT_ERROR; 0
        }
    }

    /** Reads a GIF sub-block into [block]. Returns the number of bytes read. */
    fun readBlock(): Int {
        // A zero length byte marks the terminator. Nothing more is read, and 0 is returned.
        blockSize = readByte()
        var n = 0
        if (blockSize > 0) {
            try {
                val b = buffer
                while (n < blockSize && b != null) {
                    val count = blockSize - n
                    // The whole remaining length is read in one get. A stream that ends early
                    // throws, which sets the error status and leaves n unchanged.
                    val tmp = ByteArray(count)
                    b.get(tmp)
                    tmp.copyInto(block, n)
                    n += count
                }
            } catch (e: Exception) {
                status = STATUS_FORMAT_ERROR
            }
        }
        return n
    }

    /** Reads [numColors] RGB triplets from the buffer and returns them as ARGB ints. */
    fun readColorTable(numColors: Int): IntArray? {
        val nBytes = 3 * numColors
        val raw = ByteArray(nBytes)
        return try {
            val b = buffer ?: return null
            b.get(raw)
            // The result always has 256 entries, so any byte index is in range. Entries past
            // numColors stay 0, which equals Color.TRANSPARENT.
            val result = IntArray(256) // 256 is max for any GIF
            var j = 0
            for (k in 0 until numColors) {
                val r = raw[j++].toInt() and 0xFF
                val g = raw[j++].toInt() and 0xFF
                val bv = raw[j++].toInt() and 0xFF
                // Alpha is forced to 0xFF, so every table color is opaque until getNextFrame swaps
                // in a transparent entry.
                result[k] = (0xFF shl 24) or (r shl 16) or (g shl 8) or bv
            }
            result
        } catch (e: Exception) {
            status = STATUS_FORMAT_ERROR
            null
        }
    }

    // =============================================================================
    //  Error helpers
    // =============================================================================

    fun hasError(): Boolean = status != STATUS_OK

    companion object {
        const val STATUS_OK: Int = 0
        const val STATUS_FORMAT_ERROR: Int = 1
        const val STATUS_DATA_ERROR: Int = 2

        // GIF block-type markers
        private const val EXTENSION_INTRODUCER = 0x21
        private const val GRAPHIC_CONTROL_EXTENSION = 0xF9
        private const val APPLICATION_EXTENSION = 0xFF
        private const val IMAGE_SEPARATOR = 0x2C
        private const val TRAILER = 0x3B

        // LZW
        private const val MAX_STACK_SIZE = 4096
    }
}

/*
 * Renders small SVG documents and hand-built GIFs through ImageDecoder, GifDecoder and
 * GifDrawable, then reads single pixels to check geometry, units, styling and frame decoding. svg
 * wraps a body in an svg root, 40 by 20 unless other attributes are given, and returns the decoded
 * bitmap. firstFrame parses GIF bytes and decodes frame 0. NATIVE graphics mode makes the bitmaps
 * hold real rasterised pixels, so a pixel is checked either for an exact colour or for alpha 0,
 * meaning nothing was painted.
 */
package graphics

import android.graphics.Bitmap
import android.graphics.Color
import app.image.ImageDecoder
import gif.GifDecoder
import gif.GifDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The SVG parser's and renderer's rules and the GIF decoder's, as ImageDecoder uses them. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GraphicsRulesTest {

    /**
     * The !! makes a failed decode fail the test at once.
     */
    private fun svg(body: String, attrs: String = """width="40" height="20""""): Bitmap =
        ImageDecoder.decodeBytes("i.svg", """<svg xmlns="http://www.w3.org/2000/svg" $attrs>$body</svg>""".toByteArray())!!.bitmap

    private fun Bitmap.at(x: Int, y: Int) = getPixel(x, y)

    @Test
    fun lengthsAndUnits() {
        // Absolute units convert at 96 per inch; relative sizes fall back to the viewBox.
        val inches = svg("", """width="1in" height="36pt"""")
        // 1in at 96 per inch gives 96; 36pt is 36 × 96 / 72 = 48.
        assertEquals(96, inches.width)
        assertEquals(48, inches.height)
        // Percentages give no absolute size, so the bitmap takes the viewBox's 30 by 20.
        val relative = svg("", """width="50%" height="50%" viewBox="0 0 30 20"""")
        assertEquals(30, relative.width)
        assertEquals(20, relative.height)
        // Percentages resolve against the viewport, em against the inherited font size.
        val b = svg("""<rect width="50%" height="100%" fill="red"/><g font-size="5px"><rect x="20" width="2em" height="1em" fill="blue"/></g>""")
        // 50% of the 40-wide viewport is 20, so x 19 is red and x 21 is clear.
        assertEquals(Color.RED, b.at(19, 19))
        assertEquals(0, Color.alpha(b.at(21, 19)))
        // 2em at 5px is 10 wide from x 20, so x 29 is blue and x 31 clear; 1em is 5 tall, so y 6
        // is clear.
        assertEquals(Color.BLUE, b.at(29, 4))
        assertEquals(0, Color.alpha(b.at(31, 4)))
        assertEquals(0, Color.alpha(b.at(25, 6)))
    }

    @Test
    fun transforms() {
        // Later functions apply first: scale, then translate.
        val b = svg("""<g transform="translate(10,0) scale(2)"><rect width="5" height="5"/></g>""")
        // The 5 by 5 rect scaled by 2 spans 0 to 10, then moves right 10: x 10 to 20, y 0 to 10,
        // so (9,5) and (15,11) fall outside.
        assertEquals(Color.BLACK, b.at(19, 9))
        assertEquals(0, Color.alpha(b.at(9, 5)))
        assertEquals(0, Color.alpha(b.at(15, 11)))
        // Nested transforms compose, and a path's own transform comes last.
        val r = svg("""<g transform="translate(20)"><path transform="rotate(90)" d="M0 0h10v5H0z"/></g>""")
        // rotate(90) turns x 0 to 10, y 0 to 5 into x -5 to 0, y 0 to 10; translate(20) moves it
        // to x 15 to 20, so (17,5) is painted and (22,5) is not.
        assertEquals(Color.BLACK, r.at(17, 5))
        assertEquals(0, Color.alpha(r.at(22, 5)))
    }

    @Test
    fun viewBoxAndPreserveAspectRatio() {
        // Top half red and bottom half blue in a 10 by 10 viewBox.
        val halves = """<rect width="10" height="5" fill="red"/><rect y="5" width="10" height="5" fill="blue"/>"""
        fun draw(par: String?) = svg(halves, """width="40" height="20" viewBox="0 0 10 10"""" +
            (par?.let { """ preserveAspectRatio="$it"""" } ?: ""))
        // Default xMidYMid meet: scale 2, centred horizontally.
        val meet = draw(null)
        // meet takes scale min(40/10, 20/10) = 2, giving 20 by 20 centred at x 10 to 30, so x 5
        // and x 35 are clear.
        assertEquals(0, Color.alpha(meet.at(5, 10)))
        assertEquals(Color.RED, meet.at(20, 5))
        assertEquals(Color.BLUE, meet.at(20, 15))
        assertEquals(0, Color.alpha(meet.at(35, 10)))
        // xMinYMin puts the content at x 0 to 20, so x 25 is clear.
        val left = draw("xMinYMin meet")
        assertEquals(Color.RED, left.at(5, 5))
        assertEquals(0, Color.alpha(left.at(25, 5)))
        // none scales 4 across and 2 down, so red fills the whole top half and blue the bottom.
        val stretched = draw("none")
        assertEquals(Color.RED, stretched.at(38, 5))
        assertEquals(Color.BLUE, stretched.at(1, 15))
        // slice: scale 4, the middle of the viewBox shows and the rest is clipped.
        val slice = draw("xMidYMid slice")
        assertEquals(Color.RED, slice.at(38, 2))
        assertEquals(Color.BLUE, slice.at(1, 18))
    }

    @Test
    fun styleCascade() {
        val b = svg("""
            <g fill="red"><rect width="4" height="4"/></g>
            <rect x="5" width="4" height="4" style="fill:blue" fill="red"/>
            <g opacity="0.5"><rect x="10" width="4" height="4"/></g>
            <g color="#00ff00"><rect x="15" width="4" height="4" fill="currentColor"/></g>
            <g display="none"><rect x="20" width="4" height="4"/></g>
            <rect x="25" y="1" width="4" height="4" fill="none" stroke="blue" stroke-width="2"/>
            <g style="fill:blue"><rect x="30" width="4" height="4" fill-opacity="0"/></g>""")
        assertEquals("inherited from the group", Color.RED, b.at(2, 2))
        assertEquals("style attribute over presentation attribute", Color.BLUE, b.at(7, 2))
        val half = Color.alpha(b.at(12, 2))
        // Opacity 0.5 applied once gives alpha near 128; applied twice it would be near 64.
        assertTrue("group opacity applies once: $half", half in 120..136)
        assertEquals("currentColor takes the inherited colour", Color.GREEN, b.at(17, 2))
        assertEquals("display none hides the subtree", 0, Color.alpha(b.at(22, 2)))
        assertEquals("no fill inside the stroke", 0, Color.alpha(b.at(27, 3)))
        // A 2-wide stroke centred on the edge at x 25 covers x 24 to 26, so (25,3) is blue while
        // (27,3) inside stays clear.
        assertEquals(Color.BLUE, b.at(25, 3))
        // The rect inherits the group's blue fill, but fill-opacity 0 leaves nothing painted.
        assertEquals(0, Color.alpha(b.at(32, 2)))
    }

    @Test
    fun gradientStrokesAndHrefChains() {
        // Both stops are blue, so any gradient that resolves reads as plain blue.
        val stops = """<stop offset="0" stop-color="blue"/><stop offset="1" stop-color="blue"/>"""
        // a points to b, b to c and c back to b; only b holds stops.
        val b = svg("""<defs><linearGradient id="l">$stops</linearGradient><radialGradient id="r">$stops</radialGradient>
            <linearGradient id="a" href="#b"/><linearGradient id="b" href="#c">$stops</linearGradient><linearGradient id="c" href="#b"/></defs>
            <rect x="2" y="2" width="8" height="8" fill="none" stroke="url(#l)" stroke-width="4" stroke-opacity="0.5"/>
            <rect x="14" y="2" width="8" height="8" fill="none" stroke="url(#r)" stroke-width="4" stroke-opacity="0.5"/>
            <rect x="30" width="4" height="4" fill="url(#a)"/>""")
        // A gradient stroke takes the stroke's opacity, not the fill's.
        assertTrue(Color.alpha(b.at(1, 6)) in 120..136)
        // x 1 and x 13 lie on the outer half of each 4-wide stroke, where 0.5 opacity gives alpha
        // near 128.
        assertTrue(Color.alpha(b.at(13, 6)) in 120..136)
        // A chain that loops back to a gradient other than the first ends there.
        assertEquals(Color.BLUE, b.at(32, 2))
    }

    /**
     * Index 0 is red, 1 green, 2 blue, 3 white.
     */
    private val palette = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE)

    private fun firstFrame(bytes: ByteArray): Bitmap {
        val decoder = GifDecoder()
        decoder.parse(bytes)
        // The index is set before getNextFrame so that frame 0 is the one decoded.
        decoder.currentFrameIndex = 0
        return decoder.getNextFrame()!!
    }

    @Test
    fun gifInterlacedRowsAreReordered() {
        // Rows are stored by pass: 0, then 2, then 1 and 3.
        val stored = intArrayOf(0, 0, 2, 2, 1, 1, 3, 3)
        // Each row is 2 pixels; stored rows hold indices 0, 2, 1, 3, and once reordered rows 0 to
        // 3 read red, green, blue, white.
        val b = firstFrame(TestImages.gif(2, 4, palette, listOf(TestImages.Frame(stored, interlace = true))))
        assertEquals(Color.RED, b.at(1, 0))
        assertEquals(Color.GREEN, b.at(1, 1))
        assertEquals(Color.BLUE, b.at(1, 2))
        assertEquals(Color.WHITE, b.at(1, 3))
        // Stored row r holds index r % 4; with 8 rows the passes store rows 0, 4, 2, 6, then 1, 3,
        // 5, 7, so display row rows[r] shows palette[r % 4].
        val tall = IntArray(16) { it / 2 % 4 }
        val rows = intArrayOf(0, 4, 2, 6, 1, 3, 5, 7)
        val t = firstFrame(TestImages.gif(2, 8, palette, listOf(TestImages.Frame(tall, interlace = true))))
        for ((storedRow, row) in rows.withIndex()) assertEquals("row $row", palette[storedRow % 4], t.at(0, row))
    }

    @Test
    fun gifTransparentIndexLeavesPixelsClear() {
        // Index 1 is transparent, so pixel 0 (index 1) is clear and pixel 1 (index 0) is red.
        val b = firstFrame(TestImages.gif(2, 1, palette, listOf(TestImages.Frame(intArrayOf(1, 0), transparent = 1))))
        assertEquals(0, Color.alpha(b.at(0, 0)))
        assertEquals(Color.RED, b.at(1, 0))
    }

    @Test
    fun gifFrameWithoutAControlBlockIsRead() {
        // As in a GIF87a file, no graphic control extension comes before the image.
        val b = firstFrame(TestImages.gif(2, 1, palette, listOf(TestImages.Frame(intArrayOf(2, 3), control = false))))
        assertEquals(Color.BLUE, b.at(0, 0))
        assertEquals(Color.WHITE, b.at(1, 0))
    }

    @Test
    fun gifLoopCount() {
        val frames = listOf(TestImages.Frame(intArrayOf(0, 0)), TestImages.Frame(intArrayOf(1, 1)))
        fun decoder(loops: Int?) = GifDecoder().apply { parse(TestImages.gif(2, 1, palette, frames, loops)) }
        // The loop count is read back as written.
        assertEquals(3, decoder(3).loopCount)
        assertEquals("no NETSCAPE block plays once", 1, decoder(null).loopCount)
        // A finite count ends the animation; 0 repeats until stopped.
        val once = GifDrawable(decoder(null)).apply { start() }
        val forever = GifDrawable(decoder(0)).apply { start() }
        val end = System.currentTimeMillis() + 3000
        // Waits against a wall-clock deadline, so a drawable that never stops fails the assert
        // instead of hanging the run.
        while (once.isRunning && System.currentTimeMillis() < end) Thread.sleep(10)
        assertFalse(once.isRunning)
        assertTrue(forever.isRunning)
        forever.stop()
    }
}

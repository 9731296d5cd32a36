/*
 * Runs ImageLoader end to end under Robolectric with native graphics. A MockWebServer serves fixed
 * bodies by request path, and each test loads one URL into an ImageView through ImageLoadCallback.
 * Loading finishes off the test thread, so waitFor drains the main looper until the view shows a
 * drawable. The tests then read pixels, count server requests, or check that a failed decode
 * changed nothing.
 */
package graphics

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.ImageView
import app.image.ImageLoader
import app.ui.ImageLoadCallback
import gif.GifDrawable
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Images in content: ImageLoader downloads from the stub server, caches the bytes, decodes PNG, GIF
 * and SVG, and a view callback (the survey media one) shows the result.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GraphicsJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    private lateinit var view: ImageView

    /**
     * Drawn at 40x20 from a 20x10 viewBox, so one unit is 2 pixels. translate(10,0) puts the
     * square at viewBox x 10..20, which is pixel x 20..40. That leaves the left half clear and
     * spreads the red-to-blue gradient over the right half.
     */
    private val icon = """<svg xmlns="http://www.w3.org/2000/svg" width="40" height="20" viewBox="0 0 20 10">
        <defs><linearGradient id="g" x1="0" x2="1"><stop offset="0" stop-color="#f00"/><stop offset="1" stop-color="#00f"/></linearGradient></defs>
        <g transform="translate(10,0)"><path d="M0 0H10V10H0Z" fill="url(#g)"/></g></svg>"""

    @Before
    fun setUp() {
        val red = Color.RED
        val blue = Color.BLUE
        // A solid red 4x4 PNG, and a 2x2 GIF whose frames are all index 0 (red) and then all index
        // 1 (blue), each held 5 hundredths of a second and repeating forever (loops 0). Then the
        // SVG above, and plain text under a .png name.
        val files = mapOf(
            "/img/logo.png" to TestImages.png(red),
            "/img/anim.gif" to TestImages.gif(2, 2, intArrayOf(red, blue, Color.GREEN, Color.WHITE), listOf(
                TestImages.Frame(intArrayOf(0, 0, 0, 0), delayCs = 5),
                TestImages.Frame(intArrayOf(1, 1, 1, 1), delayCs = 5),
            ), loops = 0),
            "/img/icon.svg" to icon.toByteArray(),
            "/img/broken.png" to "not an image".toByteArray(),
        )
        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = files[request.path] ?: return MockResponse().setResponseCode(404)
                return MockResponse().setBody(Buffer().write(body))
            }
        }
        server.start()
        view = ImageView(app)
    }

    /**
     * Stops any GIF animation a test left running before the server shuts down.
     */
    @After
    fun tearDown() {
        (view.drawable as? GifDrawable)?.stop()
        server.shutdown()
    }

    private fun load(path: String) = ImageLoader.loadImage(app, server.url(path).toString(), ImageLoadCallback(view))

    /**
     * Polls for up to 5 seconds, draining the main looper each round so posted callbacks run; on
     * timeout it returns quietly and the caller's assertion reports the failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
    }

    /**
     * Fails with a cast error when the view holds nothing or a non-bitmap drawable such as a
     * GifDrawable.
     */
    private fun shown(): Bitmap = (view.drawable as BitmapDrawable).bitmap

    @Test
    fun pngIsDownloadedDecodedAndShown() {
        load("/img/logo.png")
        waitFor { view.drawable != null }
        assertEquals(Color.RED, shown().getPixel(1, 1))
    }

    @Test
    fun animatedGifAdvancesItsFrames() {
        load("/img/anim.gif")
        waitFor { view.drawable != null }
        val gif = view.drawable as GifDrawable
        // Frames last 50 ms, so the blue second frame must appear within the wait, and with loops
        // 0 the red first frame must come back.
        assertTrue(gif.isRunning)
        waitFor { gif.currentFrame?.getPixel(0, 0) == Color.BLUE }
        assertEquals("second frame shown", Color.BLUE, gif.currentFrame?.getPixel(0, 0))
        waitFor { gif.currentFrame?.getPixel(0, 0) == Color.RED }
        assertEquals("loops back to the first frame", Color.RED, gif.currentFrame?.getPixel(0, 0))
    }

    @Test
    fun svgIconWithPathGradientAndGroupTransformIsDrawn() {
        load("/img/icon.svg")
        waitFor { view.drawable != null }
        val bitmap = shown()
        assertEquals(40, bitmap.width)
        assertEquals(20, bitmap.height)
        // Pixel x 5 is viewBox x 2.5, left of the translated path at 10.
        assertEquals("left of the translated path stays empty", 0, Color.alpha(bitmap.getPixel(5, 10)))
        // x 21 is viewBox 10.5, at the gradient's red end; x 38 is 19, near its blue end.
        val start = bitmap.getPixel(21, 10)
        val end = bitmap.getPixel(38, 10)
        assertTrue("gradient starts red: ${Integer.toHexString(start)}", Color.red(start) > 200 && Color.blue(start) < 60)
        assertTrue("gradient ends blue: ${Integer.toHexString(end)}", Color.blue(end) > 200 && Color.red(end) < 60)
    }

    @Test
    fun secondLoadComesFromTheCache() {
        load("/img/logo.png")
        waitFor { view.drawable != null }
        // With the drawable cleared, the next check passes only if the second load set it again,
        // before any looper work ran.
        view.setImageDrawable(null)
        load("/img/logo.png")
        // A cache hit answers at once, without a second request.
        assertEquals(Color.RED, shown().getPixel(0, 0))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun brokenImageLeavesTheViewAsItWas() {
        val before = ColorDrawable(Color.GRAY)
        view.setImageDrawable(before)
        var answered = false
        // A plain lambda records that an answer arrived, then forwards it to ImageLoadCallback, so
        // the view's handling of a failed decode is what gets checked.
        ImageLoader.loadImage(app, server.url("/img/broken.png").toString()) { image ->
            answered = true
            ImageLoadCallback(view).onImageLoaded(image)
        }
        waitFor { answered }
        assertTrue(answered)
        assertSame(before, view.drawable)
        // No file named broken.png may exist under filesDir after the failed load.
        assertFalse("nothing cached", File(app.filesDir, "broken.png").exists())
    }
}

package app.ime

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.inspector.AppInspector
import app.logging.SdkLogger
import synotor.core.ErrorFormatter

/**
 * IME(키보드) 창 fitter — IME가 보이면 윈도 height를 IME 위의 가시 영역까지로 맞춘다.
 * window 부착 후 0.3초 폴링으로 IME 등장/변경에 따라 갱신.
 */
internal class ImeWindowFitter {
    /**
     * Every fit pass runs on the main looper, the thread that changes window attributes here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var window: Window? = null
    private var fitTask: Runnable? = null

    /**
     * IME 위 가시 영역 기준의 윈도 height 계산 — 현재 Activity는 AppInspector.findCurrentActivity()에서 얻는다.
     * IME visible이 아니면 -1, 추정 불가면 null.
     */
    internal fun computeWindowHeightAboveIme(): Int? {
        val activity = AppInspector.getInstance().findCurrentActivity() ?: return null
        val rootView = activity.window?.peekDecorView() ?: return null
        // Missing insets count as 0, so the IME is treated as hidden. (androidx core 1.3 has no
        // WindowInsetsCompat.Type, so the platform insets are read; they exist from Android 11.)
        val imeBottom = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            rootView.rootWindowInsets?.getInsets(android.view.WindowInsets.Type.ime())?.bottom ?: 0
        } else 0
        val visibleFrame = Rect()
        rootView.getWindowVisibleDisplayFrame(visibleFrame)
        // -1 equals MATCH_PARENT, so a hidden IME gives the window its full height.
        if (imeBottom <= 0) return -1
        if (visibleFrame.bottom > 0) return visibleFrame.bottom
        val fallbackHeight = run {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                activity.windowManager.currentWindowMetrics.bounds.height()
            } else {
                val metrics = android.util.DisplayMetrics()
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay.getRealMetrics(metrics)
                metrics.heightPixels
            }
        }
        if (fallbackHeight <= 0) return null
        // E.g. fallback 2400 with IME 900 gives 1500; the floor of 1 keeps the result off
        // MATCH_PARENT and WRAP_CONTENT.
        return (fallbackHeight - imeBottom).coerceAtLeast(1)
    }

    fun attachWindow(win: Window?) {
        // A new attach, or a null one, cancels the earlier polling loop before anything else.
        fitTask?.let { mainHandler.removeCallbacks(it) }
        fitTask = null
        window = null
        if (win == null) return
        window = win
        val r = object : Runnable {
            override fun run() {
                window?.let { w ->
                    try {
                        computeWindowHeightAboveIme()?.let { height ->
                            w.attributes?.let { attrs ->
                                if (attrs.height != height) {
                                    attrs.height = height
                                    w.attributes = attrs
                                }
                            }
                        }
                    } catch (e: Exception) {
                        SdkLogger.error(ErrorFormatter.formatMessage(e, StringBuilder("ime window fit failed: ")))
                    }
                }
                // The identity check ends this loop once another window is attached or the window
                // is cleared.
                if (fitTask === this) {
                    mainHandler.postDelayed(this, 300L)
                }
            }
        }
        fitTask = r
        mainHandler.post(r)
    }
}

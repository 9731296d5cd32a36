/*
 * Watches an EditText for three keyboard events, namely focus loss, an Enter or IME action, and
 * the soft keyboard closing, and reports each one to a callback. Only the events the condition
 * turns on are hooked. The focus and editor-action hooks wrap whatever listeners were already
 * installed and call them first. Keyboard closing is inferred from layout passes by comparing the
 * root view height with the visible window frame. bind returns an ActionHolder that puts the
 * captured listeners back and detaches the layout listener.
 */
package app.gesture

import android.graphics.Rect
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.condition.KeyboardEventCondition
import synotor.core.ThrowableFormatter
import kotlin.jvm.internal.Ref
import app.logging.SdkLogger

object KeyboardEventBinder {

    /**
     * The existing listeners are read before any replacement, so the restore lambda in the
     * returned ActionHolder reinstates what the view had before bind ran.
     */
    fun bind(
        condition: KeyboardEventCondition,
        text: EditText,
        callback: (KeyboardEvent) -> Unit,
    ): ActionHolder {
        val onFocusChangeListener = text.onFocusChangeListener
        // TextView exposes no getter for this listener, so it is read by reflection. If none is
        // set or reflection fails, the result is null, and restoring then clears the editor-action
        // listener.
        val onEditorActionListener = getOnEditorActionListener(text)
        var globalListener: ViewTreeObserver.OnGlobalLayoutListener? = null

        if (condition.focusLost) {
            text.setOnFocusChangeListener { view, hasFocus ->
                onFocusChanged(onFocusChangeListener, callback, view, hasFocus)
            }
        }

        if (condition.keyboardEnterTapped) {
            text.setOnEditorActionListener { view, actionId, event ->
                onEditorAction(onEditorActionListener, callback, view, actionId, event)
            }
        }

        if (condition.keyboardClosed) {
            // This holds the visibility seen on the previous layout pass. It starts false, so a
            // keyboard that is already open must first be seen open before its closing can be
            // reported.
            val keyboardVisibleRef = Ref.BooleanRef()
            globalListener = ViewTreeObserver.OnGlobalLayoutListener {
                checkKeyboardVisible(text, keyboardVisibleRef, callback)
            }
            text.viewTreeObserver.addOnGlobalLayoutListener(globalListener)
        }

        // This is a val copy of the var, so the restore lambda captures a fixed value.
        val globalListenerRef = globalListener

        val restoreFunction: () -> Unit = {
            restoreListeners(text, onFocusChangeListener, onEditorActionListener, globalListenerRef)
        }
        return ActionHolder(restoreFunction)
    }

    private fun onFocusChanged(
        originalListener: View.OnFocusChangeListener?,
        callback: (KeyboardEvent) -> Unit,
        view: View,
        hasFocus: Boolean
    ) {
        // The original listener runs first. The callback fires only when focus is lost, not when
        // it is gained.
        originalListener?.onFocusChange(view, hasFocus)
        if (!hasFocus) {
            callback(KeyboardEvent.FocusLost)
        }
    }

    private fun onEditorAction(
        originalListener: TextView.OnEditorActionListener?,
        callback: (KeyboardEvent) -> Unit,
        view: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        val result = originalListener?.onEditorAction(view, actionId, event) ?: false
        // DONE, SEND and GO actions, or a hardware Enter ACTION_DOWN, count as an Enter tap. These
        // return true and consume the event whatever the original returned. Enter ACTION_UP and
        // other actions pass through with the original's result, or false if there was none.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
            actionId == EditorInfo.IME_ACTION_SEND ||
            actionId == EditorInfo.IME_ACTION_GO ||
            (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
        ) {
            callback(KeyboardEvent.KeyboardEnterTapped)
            return true
        }
        return result
    }

    private fun checkKeyboardVisible(
        text: EditText,
        keyboardVisibleRef: Ref.BooleanRef,
        callback: (KeyboardEvent) -> Unit
    ) {
        val rect = Rect()
        text.getWindowVisibleDisplayFrame(rect)
        val screenHeight = text.rootView.height
        // This is the part of the root view below the visible frame. For example, with a root of
        // 2000 and a frame bottom of 1200, it is 800, which is more than 300 (15%), so the
        // keyboard counts as visible. With a bottom of 1950 it is 50, so the keyboard counts as
        // hidden.
        val keypadHeight = screenHeight - rect.bottom
        val isKeyboardVisible = keypadHeight > screenHeight * 0.15

        // The event fires only on a visible-to-hidden transition, once per close.
        if (keyboardVisibleRef.element && !isKeyboardVisible) {
            callback(KeyboardEvent.KeyboardClosed)
        }
        keyboardVisibleRef.element = isKeyboardVisible
    }

    private fun restoreListeners(
        text: EditText,
        originalFocusListener: View.OnFocusChangeListener?,
        originalEditorListener: TextView.OnEditorActionListener?,
        globalListener: ViewTreeObserver.OnGlobalLayoutListener?
    ) {
        // Null originals are set back as null, which removes the wrapping listeners that bind
        // installed.
        text.onFocusChangeListener = originalFocusListener
        text.setOnEditorActionListener(originalEditorListener)
        globalListener?.let { listener ->
            if (text.viewTreeObserver.isAlive) {
                text.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
    }

    private fun getOnEditorActionListener(editText: EditText): TextView.OnEditorActionListener? {
        var listener: TextView.OnEditorActionListener? = null
        try {
            // The path is TextView.mEditor, then Editor.mInputContentType, then its
            // onEditorActionListener. A null at any step leaves the result null.
            val textViewClass = Class.forName("android.widget.TextView")
            val editorClass = Class.forName("android.widget.Editor")
            val inputContentTypeClass =
                Class.forName("android.widget.Editor\$InputContentType")
            val editorField = textViewClass.getDeclaredField("mEditor")
            editorField.isAccessible = true
            val editor = editorField[editText]
            if (editor != null) {
                val inputContentTypeField =
                    editorClass.getDeclaredField("mInputContentType")
                inputContentTypeField.isAccessible = true
                val inputContentType = inputContentTypeField[editor]
                if (inputContentType != null) {
                    val onEditorActionListenerField =
                        inputContentTypeClass.getDeclaredField("onEditorActionListener")
                    onEditorActionListenerField.isAccessible = true
                    listener =
                        onEditorActionListenerField[inputContentType] as? TextView.OnEditorActionListener
                }
            }
        } catch (e: NoSuchFieldException) {
            SdkLogger.error("getOnEditorActionListener() No Such Field. " + e.message)
        } catch (e: IllegalAccessException) {
            SdkLogger.error("getOnEditorActionListener() Illegal Access. " + e.message)
        } catch (e: ClassNotFoundException) {
            SdkLogger.error("getOnEditorActionListener() Class Not Found. " + e.message)
        } catch (e: Throwable) {
            SdkLogger.error(ThrowableFormatter.formatMessage(e, StringBuilder("getOnEditorActionListener error ")))
        }
        return listener
    }
}

/*
 * Holds the canvas together with a stack of matrices that mirrors its accumulated transform; each
 * canvas save pushes a matrix and each restore pops one.
 */
package app.render

import android.graphics.Canvas
import android.graphics.Matrix
import java.util.Stack

/** The canvas being drawn on, with the matrices saved alongside the render states. */
class CanvasBinder(@JvmField val canvas: Canvas) {
    @JvmField
    val matrixStack = Stack<Matrix>().apply { push(Matrix()) }
}

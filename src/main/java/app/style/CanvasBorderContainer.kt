package app.style

import app.adapter.BorderData
import com.google.gson.annotations.SerializedName

class CanvasBorderContainer : BaseCanvasBorderContainer() {
    @SerializedName("canvasBorder")
    private var canvasBorder: BorderData? = null
    override fun setBackcover(border: BorderData?) {
        canvasBorder = border
    }

    /**
     * Reads the same field setBackcover writes, serialized under canvasBorder.
     */
    override val border: BorderData?
        get() = canvasBorder
}

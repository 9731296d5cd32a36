package app.style

import app.adapter.BorderData
import com.google.gson.annotations.SerializedName

class CanvasBorderContainer : ElementStyle() {
    @SerializedName("canvasBorder")
    private var canvasBorder: BorderData? = null

    /**
     * Reads and writes the same field, serialized under canvasBorder.
     */
    override var border: BorderData?
        get() = canvasBorder
        set(value) {
            canvasBorder = value
        }
}

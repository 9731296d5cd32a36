/*
 * Holds an optional alignment mode and an optional meet-or-slice choice. Equality and hashing use
 * both fields, so a separately built instance with the same pair equals the shared NONE or
 * X_MID_Y_MID constant.
 */
package app.svg

class AspectRatio(val align: AlignMode?, val meetOrSlice: MeetOrSlice?) {

    companion object {
        val NONE = AspectRatio(AlignMode.NONE, null)
        val X_MID_Y_MID = AspectRatio(AlignMode.X_MID_Y_MID, MeetOrSlice.MEET)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as AspectRatio

        if (align != other.align) return false
        if (meetOrSlice != other.meetOrSlice) return false

        return true
    }

    override fun hashCode(): Int {
        var result = align?.hashCode() ?: 0
        result = 31 * result + (meetOrSlice?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Absent parts print as the literal word null, so NONE prints its align value followed by
        // " null".
        return "${align?.value ?: "null"} ${meetOrSlice?.value ?: "null"}"
    }

}

package survey.ui

/**
 * Information about the current page.
 *
 * @property pageIndex Current page index
 * @property totalPages Total number of pages
 * @property items Items on this page
 */
data class PageInfo(
    val pageIndex: Int,
    val totalPages: Int,
    val items: List<RatingBase>
) {
    /**
     * Prints "Page(...)" instead of the generated "PageInfo(...)".
     */
    override fun toString(): String = "Page(pageIndex=$pageIndex, totalPages=$totalPages, items=$items)"
}

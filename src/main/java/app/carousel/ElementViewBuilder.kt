/*
 * Turns a flex VisualDesign into Android views. createFlexCanvas makes the rounded root canvas and
 * its body from createContainer, then populateChildren walks the widget tree. populateChildren
 * calls createView for each child and recurses into plain containers, while content widgets build
 * themselves. Sliders become a ViewPager2 whose CarouselAdapter gets this builder back to build
 * each page. Placement happens after layout in an OverlayPositionListener registered on the
 * canvas, whose observer is kept in layoutObserver.
 */
package app.carousel

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.viewpager2.widget.ViewPager2
import app.answers.list.AlignItems
import app.answers.list.FlexDirection
import app.answers.list.JustifyContent
import app.callback.PromotionCallback
import app.content.ButtonFactory
import app.content.CloseButtonElement
import app.content.ImageElement
import app.content.NodeType
import app.content.RichTextBlock
import app.content.SliderElement
import app.content.WebContent
import app.content.WidgetObject
import app.content.WidgetStyles
import app.overlay2.TextElementView
import com.synotor.sdk.R
import tracking.ComponentDefinition

/**
 * Builds the native view tree of a flex VisualDesign: the canvas, flex containers laid out by
 * their style.flex, and the content widgets through their own create methods.
 *
 * [isModal] is true for shoutouts and popups, false for launchers and step tooltips.
 */
internal class ElementViewBuilder(private val context: Context, private val isModal: Boolean) {

    /**
     * Observer the canvas position listener is registered on.
     */
    @JvmField
    var layoutObserver: ViewTreeObserver? = null

    /**
     * The canvas of the root element, sized by its style and placed by its position style.
     */
    fun createFlexCanvas(def: ComponentDefinition, rect: Rect, cb: PromotionCallback?): TextElementView? {
        // Without a root visual element there is nothing to build, and the caller gets null.
        val root = def.rootVisualElement ?: return null
        val canvas = TextElementView(context, root, rect)
        val size = root.style?.size
        // Auto and "fit-content" sizes wrap their content. Other sizes are converted against the
        // rect, and the results are capped at the rect below: a 500 px width in a 360 px rect
        // becomes 360.
        val width = size?.width?.takeIf { !it.auto && it.customValue != "fit-content" }?.toPixels(rect.width())
        val height = size?.height?.takeIf { !it.auto && it.customValue != "fit-content" }?.toPixels(rect.height())
        // BaseElementView's own layoutParams field hides the view's, hence the setter call.
        canvas.setLayoutParams(
            RelativeLayout.LayoutParams(
                width?.coerceAtMost(rect.width()) ?: ViewGroup.LayoutParams.WRAP_CONTENT,
                height?.coerceAtMost(rect.height()) ?: ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        // The root's own fill and border go on the canvas. createContainer skips the background
        // for parentless widgets, so the body does not draw it a second time.
        canvas.background = createBackground(root)
        canvas.clipToOutline = true
        // Clipping to the rounded outline keeps children inside the canvas corners.
        canvas.outlineProvider = RoundedOutlineProvider(cornerRadii(root))
        canvas.setTag(R.id.wm_shadow_insets, intArrayOf(0, 0, 0, 0))

        val body = createContainer(root, cb)
        // The body fills a canvas of fixed size. On a wrapping axis it wraps too, so the canvas
        // takes its size from the content.
        body.layoutParams = RelativeLayout.LayoutParams(
            if (width != null) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
            if (height != null) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        canvas.addView(body)
        // Children are added only after the body is in the canvas, so every nested view is built
        // under its final parent.
        populateChildren(context, root, body, rect, cb)

        // Shoutouts and popups are placed on the screen by their position style; launchers by it
        // too. A step tooltip moves the canvas itself, so the margins set here are ignored there.
        val position = root.style?.position
        val listener = OverlayPositionListener(
            canvas,
            this,
            rect,
            context,
            position?.verticalReference?.name?.lowercase() ?: if (isModal) "middle" else null,
            position?.vertical?.toPixels(rect.height()) ?: 0,
            position?.horizontalReference?.name?.lowercase(),
            position?.horizontal?.toPixels(rect.width()) ?: 0,
        )
        layoutObserver = canvas.viewTreeObserver
        canvas.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // The detacher gets both the listener and this builder, tying the listener's removal to
        // the canvas leaving its window.
        canvas.addOnAttachStateChangeListener(GlobalLayoutDetacher(listener, this))
        return canvas
    }

    /**
     * The view of one widget without its children; null for widgets that draw nothing.
     */
    fun createView(ctx: Context, widget: WidgetObject, parent: ViewGroup, cb: PromotionCallback?, rect: Rect): View? {
        // The casts rely on each widget type having the matching class, e.g. a BUTTON widget must
        // be a ButtonFactory.
        val view: View? = when (widget.type) {
            NodeType.TITLE, NodeType.RICH_TEXT -> (widget as RichTextBlock).createTextView(ctx, cb)
            NodeType.BUTTON -> (widget as ButtonFactory).createButton(ctx, cb)
            NodeType.CLOSE_BUTTON, NodeType.ICON -> (widget as CloseButtonElement).createButton2(ctx, cb)
            NodeType.IMAGE -> (widget as ImageElement).createView(ctx, cb)
            NodeType.WEB_VIEW -> (widget as WebContent).createFrameLayout(ctx, cb)
            NodeType.SLIDER -> createSlider(ctx, widget as SliderElement, cb, rect)
            // Animation files have no player; a border shape is drawn by the widget it frames.
            NodeType.FILE_SOURCE -> null
            // A border shape, matched by key or name, builds no view, so neither it nor its
            // children appear.
            NodeType.SHAPE -> if (isBorderShape(widget)) null else createContainer(widget, cb)
            else -> createContainer(widget, cb)
        }
        // Opacity applies to the whole view including its children. A missing opacity leaves it
        // fully opaque.
        view?.alpha = widget.style?.opacity ?: 1f
        return view
    }

    /**
     * Adds the views of the widget's children to [parent], each sized by its style and spaced by
     * the parent's gap; containers get their own children.
     */
    fun populateChildren(ctx: Context, widget: WidgetObject, parent: ViewGroup, rect: Rect, cb: PromotionCallback?) {
        val flex = widget.style?.flex
        val row = flex?.direction == FlexDirection.Row
        // rowGap spaces the children along the main axis in rows and columns alike.
        val gap = StyleUtils.toPixels(ctx, flex?.rowGap, widget)
        var first = true
        for (child in widget.children) {
            // A child with no view is skipped without clearing `first`, so the next shown child
            // gets no gap before it.
            val view = createView(ctx, child, parent, cb, rect) ?: continue
            // The close button keeps the size its own create method gives it.
            val params = if (child is CloseButtonElement) LinearLayout.LayoutParams(view.layoutParams)
            else LinearLayout.LayoutParams(childWidth(child, rect, row), childHeight(child, rect))
            // A positive, parseable flexGrow becomes the LinearLayout weight, with the main-axis
            // size set to 0 so free space is shared by weight. Grows "1" and "2" split it 1:2.
            child.style?.flex?.flexGrow?.toFloatOrNull()?.takeIf { it > 0f }?.let {
                params.weight = it
                if (row) params.width = 0 else params.height = 0
            }
            if (!first) {
                // In a column with gap 8, the second and later children get topMargin 8.
                if (row) params.leftMargin = gap else params.topMargin = gap
            }
            child.style?.margin?.let {
                // Left and top margins add to the gap, while right and bottom replace the values
                // set so far. Gap 8 with top margin 4 gives 12.
                params.leftMargin += StyleUtils.toPixels(ctx, it.left, child)
                params.topMargin += StyleUtils.toPixels(ctx, it.top, child)
                params.rightMargin = StyleUtils.toPixels(ctx, it.right, child)
                params.bottomMargin = StyleUtils.toPixels(ctx, it.bottom, child)
            }
            if (parent is LinearLayout) {
                parent.addView(view, params)
            } else {
                // A parent that is not a LinearLayout gets plain margin params, so weight has no
                // effect there.
                parent.addView(view, ViewGroup.MarginLayoutParams(params))
            }
            // Only plain containers are recursed into. A content widget's view, even a ViewGroup
            // such as a web view's FrameLayout, is never filled with children here.
            if (view is ViewGroup && child.type !in CONTENT_TYPES) {
                populateChildren(ctx, child, view, rect, cb)
            }
            first = false
        }
    }

    private fun childWidth(child: WidgetObject, rect: Rect, row: Boolean): Int {
        val width = child.style?.size?.width
        if (width != null && !width.auto && width.customValue != "fit-content") {
            return width.toPixels(rect.width())
        }
        // In a column, text and containers take the full width so alignment and wrapping work.
        return if (row || child is ButtonFactory || child is ImageElement && width != null) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    private fun childHeight(child: WidgetObject, rect: Rect): Int {
        val height = child.style?.size?.height
        // A slider's height is its pager's; its indicator row goes below it.
        if (child !is SliderElement && height != null && !height.auto && height.customValue != "fit-content") {
            // A slider's own height is applied to its pager in createSlider instead.
            return height.toPixels(rect.height())
        }
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    private fun isBorderShape(widget: WidgetObject): Boolean =
        widget.key?.startsWith("border-") == true || widget.name?.contains("Border", ignoreCase = true) == true

    /**
     * A LinearLayout laid out by the widget's flex style, with its background, border and padding.
     */
    private fun createContainer(widget: WidgetObject, cb: PromotionCallback?): LinearLayout {
        val flex = widget.style?.flex
        val layout = LinearLayout(context)
        // A missing flex style gives a vertical layout.
        layout.orientation = if (flex?.direction == FlexDirection.Row) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        // Only Center and End change the main axis. Start and every Space* value leave gravity 0,
        // i.e. start. A row with Center justify and End align gets CENTER_HORIZONTAL | BOTTOM.
        val main = when (flex?.justifyContent) {
            JustifyContent.Center -> if (layout.orientation == LinearLayout.HORIZONTAL) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
            JustifyContent.End -> if (layout.orientation == LinearLayout.HORIZONTAL) Gravity.END else Gravity.BOTTOM
            else -> 0
        }
        val cross = when (flex?.alignItems) {
            AlignItems.Center -> if (layout.orientation == LinearLayout.HORIZONTAL) Gravity.CENTER_VERTICAL else Gravity.CENTER_HORIZONTAL
            AlignItems.End -> if (layout.orientation == LinearLayout.HORIZONTAL) Gravity.BOTTOM else Gravity.END
            else -> 0
        }
        layout.gravity = main or cross
        // Parentless widgets get no background here, because createFlexCanvas already draws the
        // root's background on the canvas.
        if (widget.parent != null) {
            layout.background = createBackground(widget)
        }
        widget.style?.padding?.let {
            layout.setPadding(
                StyleUtils.toPixels(context, it.left, widget),
                StyleUtils.toPixels(context, it.top, widget),
                StyleUtils.toPixels(context, it.right, widget),
                StyleUtils.toPixels(context, it.bottom, widget),
            )
        }
        // A click on the container sends its action to cb. With a null cb the click does nothing.
        widget.action?.let { action ->
            layout.setOnClickListener { cb?.onResult(action) }
        }
        return layout
    }

    private fun cornerRadii(widget: WidgetObject): FloatArray {
        // Without a radius, 8 zeros give square corners: GradientDrawable takes an x and y radius
        // for each of the four corners.
        val radius = widget.style?.cornerRadius ?: return FloatArray(8)
        return radius.toPixelArray()
    }

    /**
     * Fill of the widget's style or first background layer, its corner radii and border; an image
     * layer is loaded over the fill.
     */
    private fun createBackground(widget: WidgetObject): GradientDrawable {
        val layer = widget.backgroundLayers?.firstOrNull()
        // The first layer's colour replaces the style background. A missing or unparseable colour
        // gives transparent.
        val fill = StyleUtils.parseColor(layer?.background ?: widget.style?.background, widget) ?: Color.TRANSPARENT
        // Layer opacity is read from text. A missing or unparseable value counts as 1, e.g. "0.5"
        // halves the fill's alpha through withAlpha.
        val opacity = layer?.opacity?.toFloatOrNull() ?: 1f
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.cornerRadii = cornerRadii(widget)
        drawable.setColor(StyleUtils.withAlpha(fill, opacity))
        WidgetStyles.applyBorder(context, drawable, WidgetStyles.buildBorder(context, widget))
        return drawable
    }

    /**
     * A ViewPager2 carousel of the slider's children with its page indicators.
     */
    private fun createSlider(ctx: Context, slider: SliderElement, cb: PromotionCallback?, rect: Rect): View {
        val layout = LinearLayout(ctx)
        layout.orientation = LinearLayout.VERTICAL
        val pager = ViewPager2(ctx)
        pager.adapter = CarouselAdapter(ArrayList(slider.children), this, ctx, rect, cb)
        // Only auto is treated as no height here. Without a height, the pager takes a third of the
        // rect: a 760 px rect gives 253 px.
        val pageHeight = slider.style?.size?.height?.takeIf { !it.auto }?.toPixels(rect.height())
        layout.addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pageHeight ?: (rect.height() / 3)))

        val indicators = ArrayList<View>()
        val indicatorLayout = LinearLayout(ctx)
        indicatorLayout.gravity = Gravity.CENTER_HORIZONTAL
        // With indicators hidden, the list stays empty, so updateIndicators and the page listener
        // colour nothing.
        if (!slider.indicatorsHidden) {
            val size = StyleUtils.dpToPx(ctx, slider.indicatorSize)
            for (i in slider.children.indices) {
                val dot = View(ctx)
                // Each dot is size×size, with half a dot of space at each side and a full dot
                // above. A size of 8 px gives margins 4, 8, 4 and 0.
                indicatorLayout.addView(dot, LinearLayout.LayoutParams(size, size).apply { setMargins(size / 2, size, size / 2, 0) })
                indicators.add(dot)
            }
            layout.addView(indicatorLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // The start page is clamped into range. Index 7 with 5 slides gives 4, and an empty slider
        // gives 0.
        val start = slider.activeSlideIndex.coerceIn(0, (slider.children.size - 1).coerceAtLeast(0))
        // The dots are coloured before the page listener is registered, and setCurrentItem without
        // smooth scrolling jumps straight to the start page.
        updateIndicators(ctx, slider, indicators, indicatorLayout, start)
        pager.registerOnPageChangeCallback(CarouselPageListener(this, ctx, slider, indicators, indicatorLayout))
        pager.setCurrentItem(start, false)

        if (slider.autoPlay && slider.children.size > 1) {
            val handler = Handler(Looper.getMainLooper())
            // The interval is in seconds and is at least 1, so 0 or a negative value advances
            // every 1000 ms.
            val interval = slider.interval.coerceAtLeast(1) * 1000L
            val advance = object : Runnable {
                override fun run() {
                    // A tick that finds the pager detached stops without posting again.
                    if (!pager.isAttachedToWindow) return
                    // The page wraps around: with 3 slides, page 2 moves to page 0.
                    pager.currentItem = (pager.currentItem + 1) % slider.children.size
                    handler.postDelayed(this, interval)
                }
            }
            // The ticking starts when the pager is attached and stops when it is detached, so no
            // tick runs against a pager off screen. Re-attaching starts it again.
            pager.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    handler.postDelayed(advance, interval)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    handler.removeCallbacks(advance)
                }
            })
        }
        return layout
    }

    /**
     * On API 30 and later the typed status-bar inset is used, and before that the system window
     * top inset. Null insets give 0.
     */
    fun statusBarHeight(insets: WindowInsets?): Int = when {
        insets == null -> 0
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> insets.getInsets(WindowInsets.Type.statusBars()).top
        else -> @Suppress("DEPRECATION") insets.systemWindowInsetTop
    }

    /**
     * Same as statusBarHeight, for the navigation bar's bottom inset.
     */
    fun navigationBarHeight(insets: WindowInsets?): Int = when {
        insets == null -> 0
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> insets.getInsets(WindowInsets.Type.navigationBars()).bottom
        else -> @Suppress("DEPRECATION") insets.systemWindowInsetBottom
    }

    companion object {
        /**
         * Types drawn by their own create method; the others are flex containers.
         */
        private val CONTENT_TYPES = setOf(
            NodeType.TITLE, NodeType.RICH_TEXT, NodeType.BUTTON, NodeType.CLOSE_BUTTON, NodeType.ICON,
            NodeType.IMAGE, NodeType.WEB_VIEW, NodeType.SLIDER, NodeType.FILE_SOURCE,
        )

        /**
         * Colours the indicator of the selected page with the active colour, the others with the
         * indicator colour.
         */
        @JvmStatic
        fun updateIndicators(ctx: Context, slider: SliderElement, views: ArrayList<View>, layout: LinearLayout, selected: Int) {
            // Each call gives every dot a new oval drawable, and the dot at `selected` takes the
            // active colour.
            views.forEachIndexed { index, view ->
                view.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (index == selected) slider.activeIndicatorColor else slider.indicatorBackground)
                }
            }
            layout.invalidate()
        }
    }
}

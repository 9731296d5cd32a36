/*
 * Builds an Android Button from a JSON-backed widget node, taking its action, colours, corner
 * radius and border from the node's own style and falling back to its parent container. A
 * StateListDrawable holds a pressed background and a normal one. Background images and an optional
 * icon image load through ImageLoader, and their callbacks post back to the view to rebuild that
 * state list. stateLayers and withIcon keep an icon layer on top whichever load finishes first.
 * Padding, text size, line spacing and typeface are set after the background, and
 * adjustVerticalPadding may shrink vertical padding at layout time. A click passes the resolved
 * action to the PromotionCallback.
 */
package app.content

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import app.action3.ClickAction
import app.answers.list.BackgroundLayer
import app.answers.list.BackgroundLayerListToken
import app.answers.list.BackgroundLayerList
import app.callback.PromotionCallback
import app.carousel.StyleUtils
import app.carousel.TiledBackgroundDrawable
import app.image.ImageLoader
import app.image.LoadedImage
import app.style.Alignment
import app.style.ComponentStyle
import app.style.CornerRadiusStyle
import app.style.FontStyle
import gif.AnimatableStarter
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.math.max
import org.json.JSONObject

/**
 * Widget node that can turn itself into a Button. Its style, clickedStyle, backgroundLayers,
 * parent, json and text all come from the inherited model.
 */
open class ButtonFactory(json: JSONObject) : AttributedTitleModel(json) {

    /**
     * Each call returns a new Button. With a null callback, clicks have no effect.
     */
    fun createButton(context: Context, callback: PromotionCallback?): Button {
        // The action is taken from this node or the nearest ancestor that has one.
        var action: ClickAction? = this.action
        // The walk starts at this node and follows parent links. If no node on the chain has an
        // action, the click reports a null action.
        if (action == null) {
            var current: WidgetObject? = this
            while (current != null) {
                action = current.action
                if (action != null) break
                current = current.parent
            }
        }
        val activeStyle = style
        // The node's own font wins. Otherwise StyleUtils.resolveStyle supplies one, which may also
        // be null.
        val fontStyle = activeStyle?.font ?: StyleUtils.resolveStyle(this)

        // Black is used when the font colour is missing or parseColor returns null for it.
        val textColor = StyleUtils.parseColor(fontStyle?.color, this) ?: Color.BLACK

        // The container is the parent, or the node itself when it has no parent. It supplies the
        // fallback opacity, background, corner radius and border, and it picks the button class.
        val containerNode = parent ?: this
        // Only the container's opacity is applied to the normal background. A missing value means
        // 1, fully opaque.
        val containerOpacity = containerNode.style?.opacity ?: 1.0f

        var backgroundColorStr = activeStyle?.background
            ?: backgroundLayers?.firstOrNull { it.background != null }?.background
        // A missing or "inherit" colour is resolved from the container's style, then from its
        // first layer with a colour, and finally becomes fully transparent.
        if (backgroundColorStr == null || backgroundColorStr == "inherit") {
            backgroundColorStr = containerNode.style?.background
                ?: containerNode.backgroundLayers?.firstOrNull { it.background != null }?.background
                ?: "#00000000"
        }

        // StyleUtils.parseColor is tried first. If it returns null, Color.parseColor is used, and
        // that throws on strings it cannot read. Any exception gives a transparent background.
        val backgroundColor = try {
            StyleUtils.parseColor(backgroundColorStr, this) ?: Color.parseColor(backgroundColorStr)
        } catch (e: Exception) {
            Color.TRANSPARENT
        }

        // A null radius gives square corners in createBackground.
        val buttonCornerRadius = activeStyle?.cornerRadius ?: containerNode.style?.cornerRadius

        // Without an own border, a sibling acting as border (named "Border Replacement" or a shape) or the inherited border node is used.
        val borderStroke = activeStyle?.border?.let { border ->
            val width = WidgetStyles.toPixels(context, border.weight.value, this)
            // A border whose width converts to zero or less counts as absent. The let then yields
            // null, so the elvis falls through to the sibling lookup.
            if (width > 0) {
                // An unreadable border colour becomes 0, which is transparent black.
                val color = StyleUtils.parseColor(border.color, this) ?: 0
                Stroke(widthPx = width, colorInt = color, type = border.type, opacity = border.opacity)
            } else null
        } ?: (parent?.children?.firstOrNull {
            // The first matching child of the parent wins. If none matches,
            // StyleUtils.findBorderNode on the container is used, and whichever node is found
            // becomes a Stroke through WidgetStyles.buildBorder.
            it.name?.contains("Border Replacement", ignoreCase = true) == true || it.type == NodeType.SHAPE
        } ?: StyleUtils.findBorderNode(containerNode))?.let { WidgetStyles.buildBorder(context, it) }

        val clickedStyle = this.clickedStyle ?: parent?.clickedStyle

        // The pressed border comes from the clicked style, else from the clicked style of the
        // container's border node.
        val clickedBorderLayer = clickedStyle?.border
            ?: StyleUtils.findBorderNode(containerNode)?.clickedStyle?.border

        val normalDrawable = createBackground(context, backgroundColor, containerOpacity, buttonCornerRadius, borderStroke)

        // Pressed-state layers are read straight from the raw "ClickedStyle.BackgroundLayers"
        // array of this node or its parent and parsed with Gson. Any parse failure gives null, so
        // the pressed state then uses colours only.
        val clickedBackgroundLayers = try {
            (json?.optJSONObject("ClickedStyle")?.optJSONArray("BackgroundLayers")
                ?: parent?.json?.optJSONObject("ClickedStyle")?.optJSONArray("BackgroundLayers"))?.let {
                val layers: List<BackgroundLayer> =
                    gson.fromJson<List<BackgroundLayer>>(it.toString(), BackgroundLayerListToken().type)
                BackgroundLayerList().apply { addAll(layers) }
            }
        } catch (e: Exception) { null }

        // An explicit clicked style or clicked border makes a designed pressed background.
        // Otherwise a highlight is made from the normal colours.
        val clickedDrawable = if (clickedStyle != null || clickedBorderLayer != null) {
            // Only a layer with a non-blank colour and opacity above zero counts. A missing or
            // non-numeric opacity counts as 1.
            val clickedLayerWithBg = clickedBackgroundLayers?.firstOrNull { layer ->
                val opacity = layer.opacity?.toFloatOrNull() ?: 1f
                opacity > 0f && !layer.background.isNullOrBlank()
            }

            // Colour priority is the clicked style's background, then that layer's background,
            // then the normal background colour.
            val finalBgColor = StyleUtils.parseColor(clickedStyle?.background, this)
                ?: StyleUtils.parseColor(clickedLayerWithBg?.background, this)
                ?: backgroundColor
            // The container opacity is not used here. A clicked style without an opacity gives a
            // fully opaque pressed background.
            val finalGlobalOpacity = clickedStyle?.opacity ?: 1f
            val finalCornerRadius = clickedStyle?.cornerRadius ?: buttonCornerRadius

            // Unlike the normal border, the width is not checked, and an unreadable colour becomes
            // transparent. With no clicked border, the normal stroke is reused.
            val finalStroke = clickedBorderLayer?.let { border ->
                val b = StyleUtils.parseColor(border.color, this) ?: Color.TRANSPARENT
                val w = WidgetStyles.toPixels(context, border.weight.value, this)
                Stroke(widthPx = w, colorInt = b, type = border.type, opacity = border.opacity)
            } ?: borderStroke

            createBackground(context, finalBgColor, finalGlobalOpacity, finalCornerRadius, finalStroke)
        } else {
            // A transparent button gets its border colour, or else its text colour, through
            // withAlpha at 0.12. Any other button gets its own background colour through withAlpha
            // at 0.85.
            val highlight = when {
                backgroundColor == Color.TRANSPARENT -> StyleUtils.withAlpha(borderStroke?.colorInt ?: textColor, 0.12f)
                else -> StyleUtils.withAlpha(backgroundColor, 0.85f)
            }
            createBackground(context, highlight, 1.0f, buttonCornerRadius, borderStroke)
        }

        val buttonView = when (containerNode.type) {
            // A FIXED_CONTAINER parent gets a SquareButton built with the corner radius. Any other
            // container gets a plain Button.
            NodeType.FIXED_CONTAINER -> SquareButton(context, buttonCornerRadius)
            else -> Button(context)
        }.apply {
            id = View.generateViewId()
            isClickable = true
            isFocusable = true

            // Zeroing the minimum sizes stops the theme's default button minimums from enlarging
            // small buttons. Clearing the state list animator removes the theme's press elevation
            // animation.
            minWidth = 0
            minHeight = 0
            minimumWidth = 0
            minimumHeight = 0
            stateListAnimator = null

            // With font padding off and spacing reset, the text height equals the paint's descent
            // minus ascent. The line-height step and adjustVerticalPadding both rely on that
            // height.
            includeFontPadding = false
            setLineSpacing(0f, 1f)

            // The same flag is passed to loadBackgroundImages as isImageOnly. It makes images sit
            // on top of the colour layer instead of replacing it.
            val isLauncherCanvas = containerNode.type == NodeType.FIXED_CONTAINER
            val hasIconImage = contentDetails?.iconImage?.let { it.show && !it.url.isNullOrEmpty() } == true

            val resolvedText = SurveyStore.resolveText(this@ButtonFactory.text)
            // A launcher-canvas button that shows an icon and has blank text gets an empty string,
            // so whitespace is not laid out next to the icon.
            text = if (isLauncherCanvas && hasIconImage && resolvedText.isBlank()) "" else resolvedText

            val clickedTextColor = StyleUtils.parseColor(clickedStyle?.font?.color, this@ButtonFactory) ?: textColor
            if (clickedTextColor != textColor) {
                // ColorStateList takes the first state set that matches, so pressed comes first.
                // The empty set matches every state and therefore comes last.
                setTextColor(
                    ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()),
                        intArrayOf(clickedTextColor, textColor)
                    )
                )
            } else {
                setTextColor(textColor)
            }

            // This may install a touch listener that changes alignment while the button is
            // pressed.
            applyGravity(this, fontStyle, clickedStyle)

            isAllCaps = false

            // The same ordering rule applies here: the empty state set would match a pressed
            // button too, so it must be added after the pressed entry.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_pressed), clickedDrawable)
                addState(intArrayOf(), normalDrawable)
            }

            val normalBgUrl = WidgetStyles.extractBackgroundUrl(this@ButtonFactory.backgroundLayers)
            val clickedBgUrl = WidgetStyles.extractBackgroundUrl(clickedBackgroundLayers)

            // Image loading starts only when at least one state has a background URL.
            if (normalBgUrl != null || clickedBgUrl != null) {
                // The normal image settings come from the first layer with a non-blank image. They
                // are lowercased and default to center, center, cover, no-repeat and no transform.
                val normalLayerWithBg = this@ButtonFactory.backgroundLayers?.firstOrNull { !it.flex?.backgroundImage.isNullOrBlank() }

                val normalPosition = normalLayerWithBg?.flex?.backgroundPositionX?.lowercase() ?: "center"
                val normalPositionY = normalLayerWithBg?.flex?.backgroundPositionY?.lowercase() ?: "center"
                val normalSize = normalLayerWithBg?.flex?.backgroundSize?.lowercase() ?: "cover"
                val normalRepeat = normalLayerWithBg?.flex?.backgroundRepeat?.lowercase() ?: "no-repeat"
                val normalTransform = normalLayerWithBg?.flex?.transform?.lowercase() ?: ""

                // A pressed layer needs a non-blank image and opacity above zero. Each property it
                // lacks is taken from the normal settings.
                val clickedLayerWithBg = clickedBackgroundLayers?.firstOrNull { layer ->
                    val opacity = layer.opacity?.toFloatOrNull() ?: 1f
                    opacity > 0f && !layer.flex?.backgroundImage.isNullOrBlank()
                }

                val clickedPosition = clickedLayerWithBg?.flex?.backgroundPositionX?.lowercase() ?: normalPosition
                val clickedPositionY = clickedLayerWithBg?.flex?.backgroundPositionY?.lowercase() ?: normalPositionY
                val clickedSize = clickedLayerWithBg?.flex?.backgroundSize?.lowercase() ?: normalSize
                val clickedRepeat = clickedLayerWithBg?.flex?.backgroundRepeat?.lowercase() ?: normalRepeat
                val clickedTransform = clickedLayerWithBg?.flex?.transform?.lowercase() ?: normalTransform

                // Two different URLs are loaded in parallel by loadBackgroundImages. One URL, or
                // two equal ones, is loaded once and used for both states.
                if (normalBgUrl != null && clickedBgUrl != null && normalBgUrl != clickedBgUrl) {
                    loadBackgroundImages(
                        this,
                        context,
                        normalBgUrl,
                        clickedBgUrl,
                        normalPosition,
                        normalPositionY,
                        normalSize,
                        normalRepeat,
                        normalTransform,
                        clickedPosition,
                        clickedPositionY,
                        clickedSize,
                        clickedRepeat,
                        clickedTransform,
                        isLauncherCanvas
                    )
                } else {
                    // The enclosing check guarantees that at least one URL is non-null here.
                    val url = normalBgUrl ?: clickedBgUrl!!
                    ImageLoader.loadImage(context, url, object : ImageLoader.Callback {
                        override fun onImageLoaded(image: LoadedImage) {
                            // The callback may arrive off the view's thread, so the background is
                            // rebuilt inside post.
                            post {
                                // On a launcher canvas the image is drawn through
                                // PercentClipDrawable over the colour drawable. Otherwise the
                                // image replaces the colour.
                                val finalNormalDrawable = TiledBackgroundDrawable(image, normalPosition, normalPositionY, normalSize, normalRepeat, normalTransform).let {
                                    if (isLauncherCanvas) LayerDrawable(arrayOf(normalDrawable, PercentClipDrawable(it))) else it
                                }

                                // Outside a launcher canvas the pressed state keeps the
                                // colour-only clickedDrawable, so the image shows only while the
                                // button is not pressed.
                                val finalClickedDrawable = clickedDrawable.let {
                                    if (isLauncherCanvas) LayerDrawable(arrayOf(clickedDrawable, PercentClipDrawable(TiledBackgroundDrawable(image, clickedPosition, clickedPositionY, clickedSize, clickedRepeat, clickedTransform)))) else it
                                }

                                // Icon layers are read from the current background before it is
                                // replaced. This keeps an icon that arrived first on both states.
                                val normalIcon = stateLayers(background, false)?.second
                                val clickedIcon = stateLayers(background, true)?.second
                                background = StateListDrawable().apply {
                                    addState(intArrayOf(android.R.attr.state_pressed), withIcon(finalClickedDrawable, clickedIcon))
                                    addState(intArrayOf(), withIcon(finalNormalDrawable, normalIcon))
                                }
                                // Refreshing makes the new state list pick the drawable for the
                                // current pressed state at once.
                                refreshDrawableState()
                            }
                        }
                        // A failed load leaves the colour backgrounds in place.
                        override fun onError(exception: Exception) {}
                    })
                }
            }

            // Each missing padding side is taken as "0px".
            val leftPadding = StyleUtils.toPixels(context, activeStyle?.padding?.left ?: "0px")
            val topPadding = StyleUtils.toPixels(context, activeStyle?.padding?.top ?: "0px")
            val rightPadding = StyleUtils.toPixels(context, activeStyle?.padding?.right ?: "0px")
            val bottomPadding = StyleUtils.toPixels(context, activeStyle?.padding?.bottom ?: "0px")
            setPadding(leftPadding, topPadding, rightPadding, bottomPadding)

            // A missing font size gives 14sp. Setting the size before the line-height step means
            // paint.fontMetrics reflect this size there.
            val resolvedTextSize = fontStyle?.size?.let {
                StyleUtils.parseFontSize(it, this@ButtonFactory)
            } ?: 14f
            setTextSize(TypedValue.COMPLEX_UNIT_SP, resolvedTextSize)

            activeStyle?.lineHeight?.toFloat()?.takeIf { it > 0f }?.let { effectiveLineHeight ->
                val textSizePx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    resolvedTextSize,
                    resources.displayMetrics
                )
                // lineHeight is a multiple of the text size, and the extra spacing fills the gap
                // up to it. Example: 16sp at density 2 is 32px, and lineHeight 1.5 targets 48px.
                // If the font is 37px tall, spacing is 11px. A negative result is clamped to 0.
                val targetSpacingPx = (effectiveLineHeight * textSizePx) -
                    (paint.fontMetrics.let { it.descent - it.ascent })
                setLineSpacing(targetSpacingPx.coerceAtLeast(0f), 1f)
            }

            // This runs after setPadding, so the padding set above becomes the base that
            // adjustVerticalPadding shrinks from.
            adjustVerticalPadding(this)

            if (fontStyle?.underline == true) {
                this.paintFlags = this.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }
            val typeface = StyleUtils.resolveTypeface(context, this@ButtonFactory)
            // A typeface from StyleUtils.resolveTypeface replaces the font flags. Otherwise bold
            // and italics are applied as a style over the current typeface.
            if (typeface != null) {
                this.typeface = typeface
            } else {
                val buttonStyle = when {
                    fontStyle?.bold == true && fontStyle.italics == true -> Typeface.BOLD_ITALIC
                    fontStyle?.bold == true -> Typeface.BOLD
                    fontStyle?.italics == true -> Typeface.ITALIC
                    else -> Typeface.NORMAL
                }
                setTypeface(this.typeface, buttonStyle)
            }

            contentDetails?.iconImage?.takeIf { it.show && !it.url.isNullOrEmpty() }?.let { iconImage ->
                val url = iconImage.url
                val displayMetrics = resources.displayMetrics
                // Icon size and gap are density-independent units scaled by density. Example: size
                // 24 and gap 8 at density 2 give a 48px icon with 16px on each side, an 80 by 48
                // drawable.
                val sizePx = (iconImage.size * displayMetrics.density).toInt()
                val gapPx = (iconImage.gap * displayMetrics.density).toInt()

                ImageLoader.loadImage(context, url!!, object : ImageLoader.Callback {
                    override fun onImageLoaded(image: LoadedImage) {
                        val iconDrawable = createIconDrawable(this@apply, image, sizePx, gapPx)

                        post {
                            val currentBg = background

                            // Each state drawable is copied through its constant state and mutated
                            // before the icon is layered on. The icon is the last layer, which is
                            // how stateLayers finds it later. The loop stops at the first entry
                            // without a constant state, and later entries are dropped.
                            if (currentBg is StateListDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                val numStates = currentBg.stateCount
                                val states = Array(numStates) { currentBg.getStateSet(it) }

                                val newStateList = StateListDrawable()
                                for (i in 0 until numStates) {
                                    val stateDrawable = currentBg.getStateDrawable(i)?.constantState?.newDrawable()?.mutate() ?: break
                                    val layer = LayerDrawable(arrayOf(stateDrawable, iconDrawable))
                                    newStateList.addState(states[i], layer)
                                }
                                background = newStateList
                            } else {
                                // A background that is not a state list is wrapped once. A null
                                // background leaves the button unchanged.
                                val baseBg = currentBg ?: return@post
                                val stateDrawable = baseBg.constantState?.newDrawable()?.mutate() ?: baseBg
                                background = LayerDrawable(arrayOf(stateDrawable, iconDrawable))
                            }
                        }
                    }
                    override fun onError(exception: Exception) {}
                })
            }
        }

        // The listener uses the action resolved at creation, so later changes to the node's action
        // are not seen.
        buttonView.setOnClickListener { onButtonClick(callback, action, it) }

        return buttonView
    }

    /**
     * The clicked view is not used. Only the action goes to the callback.
     */
    private fun onButtonClick(callback: PromotionCallback?, action: ClickAction?, view: View) { callback?.onResult(action) }

    /**
     * Alignment maps Left to START and Right to END, and anything else centres horizontally. Text
     * is always centred vertically.
     */
    fun applyGravity(button: Button, fontStyle: FontStyle?, clickedStyle: ComponentStyle?) {
        val baseGravity = (when (fontStyle?.alignment) {
            Alignment.Left -> Gravity.START
            Alignment.Right -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        } or Gravity.CENTER_VERTICAL)
        button.gravity = baseGravity

        val clickedAlignment = clickedStyle?.font?.alignment
        // The touch listener is installed only when a clicked alignment exists and differs from
        // the normal one. It replaces any earlier touch listener on the button.
        if (clickedAlignment != null && clickedAlignment != fontStyle?.alignment) {
            val pressedGravity = (when (clickedAlignment) {
                Alignment.Left -> Gravity.START
                Alignment.Right -> Gravity.END
                else -> Gravity.CENTER_HORIZONTAL
            } or Gravity.CENTER_VERTICAL)
            // Switches to the clicked alignment while the button is held down.
            button.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> (v as Button).gravity = pressedGravity
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        (v as Button).gravity = baseGravity
                }
                // Returning false lets the event reach the button's own handling, so the pressed
                // state and click still happen.
                false
            }
        }
    }

    companion object {
        /**
         * A GIF drawable is started and padded by the gap. A bitmap is scaled so its longer side
         * equals sizePx and is centred on a transparent square. Example: a 200 by 100 bitmap with
         * sizePx 48 scales by 0.24 to 48 by 24 and is drawn at y 12. The max with 1 prevents
         * division by zero.
         */
        fun createIconDrawable(button: Button, image: LoadedImage, sizePx: Int, gapPx: Int): InsetDrawable {
            return if (image.gif != null) {
                val gifDrawable = (image.drawable).apply { AnimatableStarter.startIfAnimatable(this) }
                PaddedDrawable(gifDrawable, gapPx, sizePx).apply {
                    setBounds(0, 0, sizePx + 2 * gapPx, sizePx)
                }
            } else {
                val originalBitmap = image.bitmap
                val maxDimension = max(originalBitmap.width, max(originalBitmap.height, 1))
                val scale = sizePx / maxDimension.toFloat()
                val scaledWidth = (originalBitmap.width * scale).toInt().coerceAtLeast(1)
                val scaledHeight = (originalBitmap.height * scale).toInt().coerceAtLeast(1)

                val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, true)
                val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)

                canvas.drawBitmap(
                    scaledBitmap,
                    (sizePx - scaledWidth) / 2f,
                    (sizePx - scaledHeight) / 2f,
                    null
                )

                InsetDrawable(
                    BitmapDrawable(button.context.resources, bitmap),
                    gapPx,
                    0,
                    gapPx,
                    0
                ).apply {
                    setBounds(0, 0, sizePx + 2 * gapPx, sizePx)
                }
            }
        }

        /**
         * Both images load at once, and the state list is rebuilt only after both callbacks have
         * run, whether they succeed or fail. A failed slot stays null, and its state keeps its
         * colour base. If a callback never runs, nothing is applied.
         */
        fun loadBackgroundImages(
            button: Button,
            context: Context,
            normalBgUrl: String,
            clickedBgUrl: String,
            normalPosition: String?,
            normalPositionY: String?,
            normalSize: String?,
            normalRepeat: String?,
            normalTransform: String?,
            clickedPosition: String?,
            clickedPositionY: String?,
            clickedSize: String?,
            clickedRepeat: String?,
            clickedTransform: String?,
            isImageOnly: Boolean
        ) {
            val images = arrayOfNulls<LoadedImage>(2)
            // addAndGet is atomic, so exactly one callback sees the count reach 2, even if the two
            // callbacks run on different threads.
            val count = AtomicInteger(0)

            val tryApply = {
                if (count.addAndGet(1) == 2) {
                    applyBackgroundLayers(
                        images, button, normalPosition, normalPositionY, normalSize, normalRepeat, normalTransform,
                        isImageOnly, clickedPosition, clickedPositionY, clickedSize, clickedRepeat, clickedTransform
                    )
                }
            }

            ImageLoader.loadImage(context, normalBgUrl, object : ImageLoader.Callback {
                override fun onImageLoaded(image: LoadedImage) { images[0] = image; tryApply() }
                override fun onError(e: Exception) { tryApply() }
            })

            ImageLoader.loadImage(context, clickedBgUrl, object : ImageLoader.Callback {
                override fun onImageLoaded(image: LoadedImage) { images[1] = image; tryApply() }
                override fun onError(e: Exception) { tryApply() }
            })
        }

        private fun applyBackgroundLayers(
            images: Array<LoadedImage?>,
            button: Button,
            normalPosition: String?,
            normalPositionY: String?,
            normalSize: String?,
            normalRepeat: String?,
            normalTransform: String?,
            isImageOnly: Boolean,
            clickedPosition: String?,
            clickedPositionY: String?,
            clickedSize: String?,
            clickedRepeat: String?,
            clickedTransform: String?
        ) {
            // Slot 0 holds the normal image and slot 1 the pressed image, as filled by
            // loadBackgroundImages.
            val normalImage = images[0]
            val clickedImage = images[1]

            // A missing image returns the colour base unchanged. Null settings become empty
            // strings for TiledBackgroundDrawable.
            fun buildLayer(image: LoadedImage?, pos: String?, posY: String?, size: String?, repeat: String?, transform: String?, colorBg: Drawable): Drawable {
                if (image == null) return colorBg
                val tiled = TiledBackgroundDrawable(image, pos.orEmpty(), posY.orEmpty(), size.orEmpty(), repeat.orEmpty(), transform.orEmpty())
                return if (isImageOnly) LayerDrawable(arrayOf(colorBg, PercentClipDrawable(tiled))) else tiled
            }

            button.post {
                // Each state is built on its own colour base, and an icon layer already on that
                // state stays on top.
                val normalBase = stateLayers(button.background, false) ?: return@post
                val clickedBase = stateLayers(button.background, true) ?: normalBase
                val finalNormalDrawable = withIcon(buildLayer(normalImage, normalPosition, normalPositionY, normalSize, normalRepeat, normalTransform, normalBase.first), normalBase.second)
                val finalClickedDrawable = withIcon(buildLayer(clickedImage, clickedPosition, clickedPositionY, clickedSize, clickedRepeat, clickedTransform, clickedBase.first), clickedBase.second)
                val stateDrawable = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_pressed), finalClickedDrawable)
                    addState(intArrayOf(), finalNormalDrawable)
                }
                button.background = stateDrawable
                button.refreshDrawableState()
            }
        }

        // Picks the pressed or normal entry of a background. An entry with more than one layer
        // carries the icon as its top layer.
        private fun stateLayers(bg: Drawable?, pressed: Boolean): Pair<Drawable, Drawable?>? {
            // A state list is searched for the first entry whose state set contains state_pressed,
            // or lacks it, matching the flag. Any other drawable yields its current drawable.
            val d = if (bg is StateListDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                (0 until bg.stateCount).firstOrNull { (android.R.attr.state_pressed in bg.getStateSet(it)) == pressed }
                    ?.let { bg.getStateDrawable(it) }
            } else bg?.current
            if (d == null) return null
            // Any layer drawable with several layers is split into its first and last layers,
            // including a colour-plus-image layer. A single drawable is returned with no icon.
            return if (d is LayerDrawable && d.numberOfLayers > 1) d.getDrawable(0) to d.getDrawable(d.numberOfLayers - 1) else d to null
        }

        /**
         * A null icon returns the drawable unchanged. Otherwise the icon is layered on top.
         */
        private fun withIcon(drawable: Drawable, icon: Drawable?): Drawable =
            if (icon != null) LayerDrawable(arrayOf(drawable, icon)) else drawable

        /**
         * Shrinks the padding captured now, never later values, when the first laid-out height is
         * too small for one line of text. After one adjustment the listener returns early, which
         * also stops the padding change from triggering another adjustment.
         */
        fun adjustVerticalPadding(button: Button) {
            val basePaddingTop = button.paddingTop
            val basePaddingBottom = button.paddingBottom
            val adjusted = Ref.BooleanRef()

            button.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
                if (adjusted.element) return@addOnLayoutChangeListener

                val h = bottom - top
                // A zero height before the first real layout is skipped and checked again on a
                // later layout.
                if (h <= 0) return@addOnLayoutChangeListener

                val metrics = button.paint.fontMetrics
                val contentHeightPx = (h - basePaddingTop - basePaddingBottom).toFloat()
                val textHeightPx = metrics.descent - metrics.ascent

                if (contentHeightPx < textHeightPx) {
                    adjusted.element = true

                    // The extra 1px covers truncation. The top loses the floor of half and the
                    // bottom loses the rest. Example: text 40px tall in 35px of content gives an
                    // overflow of 6, so 3px comes off each side, and each side is clamped at 0.
                    val overflowPx = (textHeightPx - contentHeightPx).toInt() + 1
                    val sub = overflowPx / 2
                    val add = overflowPx - sub

                    button.setPadding(
                        button.paddingLeft,
                        (basePaddingTop - sub).coerceAtLeast(0),
                        button.paddingRight,
                        (basePaddingBottom - add).coerceAtLeast(0)
                    )
                }
            }
        }

        /**
         * A null radius gives eight zeros, the x and y values for four corners. Opacity is folded
         * into the colour through withAlpha instead of the drawable's alpha, so the border stays
         * unaffected. WidgetStyles.applyBorder then adds the stroke.
         */
        fun createBackground(context: Context, colorInt: Int, opacityPct: Float, radius: CornerRadiusStyle?, border: Stroke?): GradientDrawable {
            val radii = radius?.toPixelArray() ?: FloatArray(8) { 0f }
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadii = radii
                setColor(StyleUtils.withAlpha(colorInt, opacityPct))
                WidgetStyles.applyBorder(context, this, border)
            }
        }
    }
}

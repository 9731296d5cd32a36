/*
 * Parses one node of a JSON widget tree into typed fields, places it on screen as RelativeLayout
 * params, and writes it back to JSON. The constructor reads the node's own keys and picks a style
 * class by node type. It then builds each ChildElements entry as a concrete subclass and links
 * that child back through parent. createLayoutParams turns the parsed size and position into pixel
 * width, height and margins inside a given screen rectangle. toJson walks the same tree back out.
 * resolveVar climbs the parent links to resolve var(...) theme references against each ancestor's
 * stored JSON.
 */
package app.content

import android.graphics.Rect
import android.util.Log
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.action3.AnimationObject
import app.action3.ElementAction
import app.answers.list.BackgroundLayer
import app.answers.list.BackgroundLayerListToken
import app.answers.list.IconContent
import app.answers.list.BackgroundLayerList
import app.answers.list.QuillContent
import app.data.FlexReservedWidth
import app.serialization.GsonProvider
import app.style.CanvasBorderContainer
import app.style.ComponentStyle
import app.style.ElementStyle
import app.style.HorizontalAlign
import app.style.IconContainer
import app.style.TextStyle
import app.style.VerticalAlign
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class WidgetObject(jsonObject: JSONObject) {

    @JvmField
    var type: NodeType? = null
    @JvmField
    var key: String? = null
    @JvmField
    var name: String? = null
    @JvmField
    var text: String? = null

    @JvmField
    var style: ElementStyle? = null
    @JvmField
    var clickedStyle: ComponentStyle? = null
    @JvmField
    var animation: AnimationObject? = null
    @JvmField
    var maxWidth: FlexReservedWidth? = null
    /**
     * Filled in ChildElements order during construction, and toJson writes the children back in
     * that same order.
     */
    @JvmField
    val children: ArrayList<WidgetObject> = ArrayList()
    @JvmField
    var flex: Boolean = false
    @JvmField
    var backgroundLayers: BackgroundLayerList? = null
    @JvmField
    var action: ElementAction? = null

    @JvmField
    var contentDetails: IconContent? = null
    @JvmField
    var contentExtra: QuillContent? = null

    /**
     * Set by the enclosing node only after this node's constructor returns, so it is still null
     * while that constructor runs. resolveVar follows it upward.
     */
    @JvmField
    var parent: WidgetObject? = null

    internal val gson = GsonProvider.gson.value
    /**
     * The raw input is kept so that resolveVar can read Flags from this node and its ancestors
     * long after parsing.
     */
    internal val json: JSONObject = jsonObject

    /**
     * All parsing sits inside one try. The first exception is only logged and leaves every later
     * field at its default. For example, an unknown Type makes fromType throw before anything else
     * is set.
     */
    init {
        try {
            this.type = WidgetTypes.fromType(jsonObject.optString("Type"))
            this.key = jsonObject.optString("")
            this.name = jsonObject.optString("Name")
            // Stays null when there is no Content object.
            this.text = jsonObject.optJSONObject("Content")?.optString("Text")

            this.clickedStyle = jsonObject.optJSONObject("ClickedStyle")
                ?.let { gson.fromJson(it.toString(), ComponentStyle::class.java) }

            // Style may arrive as a nested object or as a JSON string. toJson writes the string
            // form, so both shapes must parse here.
            val styleJsonData = jsonObject.optJSONObject("Style")?.toString()
                ?: jsonObject.optString("Style")

            // The chosen class decides which extra fields Gson fills. TITLE and BODY share
            // TextStyle, ICON and BADGE share IconContainer, and every other type gets the base
            // ElementStyle.
            when (this.type) {
                NodeType.CONTAINER -> {
                    val containerStyle = gson.fromJson(styleJsonData, CanvasBorderContainer::class.java)
                    style = containerStyle
                }
                NodeType.TITLE -> {
                    val titleStyle = gson.fromJson(styleJsonData, TextStyle::class.java)
                    style = titleStyle
                }
                NodeType.ICON, NodeType.BADGE -> {
                    val imageStyle = gson.fromJson(styleJsonData, IconContainer::class.java)
                    style = imageStyle
                }
                NodeType.BODY -> {
                    val descriptionStyle = gson.fromJson(styleJsonData, TextStyle::class.java)
                    style = descriptionStyle
                }
                else -> {
                    val elementStyle = gson.fromJson(styleJsonData, ElementStyle::class.java)
                    style = elementStyle
                }
            }


            // optString returns the text of a nested object as well as a plain string, so these
            // reads accept the string form that toJson writes.
            animation = gson.fromJson(
                jsonObject.optString("Animation"), AnimationObject::class.java
            )
            maxWidth = gson.fromJson(
                jsonObject.optString("computedMaxWidth"), FlexReservedWidth::class.java
            )
            flex = jsonObject.optBoolean("isFlex")

            val childArray = jsonObject.optJSONArray("ChildElements")
            val backgrounds = jsonObject.optJSONArray("BackgroundLayers")
            // A malformed BackgroundLayers array becomes null here instead of aborting the rest of
            // the constructor through the outer catch.
            backgroundLayers = backgrounds?.let {
                try {
                    gson.fromJson<List<BackgroundLayer>>(
                        it.toString(),
                        BackgroundLayerListToken().type
                    )?.let {
                        val list = BackgroundLayerList()
                        list.addAll(it)
                        list
                    }
                } catch (_: Exception) {
                    null
                }
            }

            // The same Content object is parsed once per content class, so each keeps only the
            // fields its class declares. toJson merges them back into one object.
            val contentObject = jsonObject.optJSONObject("Content")
            contentDetails = contentObject?.let {
                gson.fromJson(it.toString(), IconContent::class.java)
            }

            val contentObject2 = jsonObject.optJSONObject("Content")
            contentExtra = contentObject2?.let {
                gson.fromJson(it.toString(), QuillContent::class.java)
            }

            val actionJson = jsonObject.optJSONObject("Action")
            action = actionJson?.let {
                val actionName = jsonObject.optString("")
                ElementAction(actionName, it)
            }

            // Children are built after all of this node's own fields. Each child runs this same
            // constructor, so the subtree is parsed depth-first, and a failing child stops the
            // loop while keeping the earlier children.
            childArray?.let {
                for (elemIndex in 0 until childArray.length()) {
                    val element = childArray.getJSONObject(elemIndex)
                    element?.let {
                        val elementType = it.optString("Type")
                        // The child class is chosen by the node type's declaration position.
                        val widget = when (WidgetTypes.fromType(elementType).ordinal) {
                            0 -> JsonModelVariantA(it)
                            1 -> JsonModelSubA(it)
                            2 -> AttributedTitleModel(it)
                            3 -> ImageElement(it)
                            4 -> QuillDeltaModel(it)
                            5 -> ButtonFactory(it)
                            6 -> JsonModelSubB(it)
                            7 -> WebContent(it)
                            8 -> QuestionContainerModel(it)
                            9, 10 -> CloseButtonElement(it)
                            11 -> SliderElement(it)
                            12 -> JsonModelVariantA(it)
                            13 -> FileSourceModel(it)
                            else -> JsonModelVariantA(it)
                        }

                        // Linking happens after the child's constructor has finished, which is why
                        // parent is null during it.
                        widget.parent = this@WidgetObject
                        children.add(widget)
                    }
                }

            }

        } catch (e: Exception) {
            Log.e("WMWidgetObject", "failed to init, with error : $e")
        }
    }

    /**
     * Starts with WRAP_CONTENT on both sides and returns that unchanged when there is no style. An
     * exception keeps whatever width, height and margins were already assigned.
     */
    fun createLayoutParams(screenRect: Rect): RelativeLayout.LayoutParams {
        val width = ViewGroup.LayoutParams.WRAP_CONTENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        var xPos = 0
        var yPos = 0

        val layoutParams = RelativeLayout.LayoutParams(width, height)

        try {
            val style = style ?: return layoutParams
            val sizeCopy = style.size

            // Without a size both values stay 0, so width and height become 0 pixels unless that
            // side is fit-content.
            var computedWidthPx = 0
            var computedHeightPx = 0
            var aspectRatio: Float = 0f

            sizeCopy?.let {
                val wUnit = it.width
                val hUnit = it.height
                aspectRatio = it.aspectRatio.toFloat()

                if (wUnit != null && hUnit != null) {
                    // An auto side is derived from the other side through aspectRatio, taken as
                    // width over height. A height of 400 px with ratio 1.5 gives a width of 600,
                    // and a width of 600 with ratio 1.5 gives a height of 400.
                    computedWidthPx = if (wUnit.auto) {
                        val h = hUnit.toPixels(screenRect.height())
                        (h * aspectRatio).toInt()
                    } else wUnit.toPixels(screenRect.width())

                    computedHeightPx = if (hUnit.auto) {
                        val w = wUnit.toPixels(screenRect.width())
                        (w / aspectRatio).toInt()
                    } else hUnit.toPixels(screenRect.height())
                }
            }

            // Each side is capped at the screen size, so 1200 px on a 1080 px wide screen becomes
            // 1080.
            if (computedWidthPx > screenRect.width()) {
                computedWidthPx = screenRect.width()
            }
            if (computedHeightPx > screenRect.height()) {
                computedHeightPx = screenRect.height()
            }

            // fit-content overrides the pixel size, but the computed pixels still drive the
            // margins below.
            val widthStyle = sizeCopy?.width?.customValue
            layoutParams.width = if (widthStyle == "fit-content") {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                computedWidthPx
            }

            val heightStyle = sizeCopy?.height?.customValue
            layoutParams.height = if (heightStyle == "fit-content") {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                computedHeightPx
            }

            var verticalMargin = 0
            val vertMap = style.position?.verticalReference
            vertMap?.let {
                // if computedHeightPx is bigger we dont need to check anymore
                if (computedHeightPx < screenRect.height()) {
                    // On a 2000 px tall screen with a 400 px widget, Bottom gives 1600 and Middle
                    // gives 800. With no verticalReference the margin stays 0 and no vertical
                    // offset is applied.
                    when (it) {
                        VerticalAlign.Top -> {
                            verticalMargin = 0
                        }

                        VerticalAlign.Bottom -> {
                            verticalMargin = screenRect.height() - computedHeightPx
                        }

                        VerticalAlign.Middle -> {
                            verticalMargin =
                                (screenRect.height() / 2) - (computedHeightPx / 2)
                        }
                    }
                    // The offset is added for Top and subtracted for Bottom and Middle, so with an
                    // offset of 100 px, Bottom ends at 1500 and moves up from the bottom edge.
                    style.position?.vertical?.let { ratio ->
                        val ratioPx = ratio.toPixels(screenRect.height())
                        verticalMargin += if (vertMap == VerticalAlign.Top) {
                            ratioPx
                        } else {
                            -ratioPx
                        }
                    }
                }
            }


            var horizontalMargin = 0
            yPos = verticalMargin
            // if computedWidthPx is bigger we dont need to check anymore
            if (computedWidthPx < screenRect.width()) {
                val horizontalAlign =
                    style.position?.horizontalReference
                horizontalAlign?.let {
                    when (it) {
                        HorizontalAlign.Left -> {
                            horizontalMargin = 0
                        }

                        HorizontalAlign.Right -> {
                            horizontalMargin = screenRect.width() - computedWidthPx
                        }

                        HorizontalAlign.Center -> {
                            horizontalMargin =
                                (screenRect.width() / 2) - (computedWidthPx / 2)
                        }
                    }
                    xPos = horizontalMargin

                    // Right subtracts the offset and Left and Center add it. On a 1080 px screen,
                    // a 480 px Center widget sits at 300, and an offset of 50 px moves it to 350.
                    style.position?.horizontal?.let { ratio ->
                        val ratioPx = ratio.toPixels(screenRect.width())
                        xPos += if (horizontalAlign == HorizontalAlign.Right) {
                            -ratioPx
                        } else {
                            ratioPx
                        }
                    }


                }
            } else {
                xPos = horizontalMargin
            }

            layoutParams.leftMargin = xPos
            layoutParams.topMargin = yPos
        } catch (e: Exception) {
            Log.e("WMWidgetObject", " error is : " + e.message)
        }

        return layoutParams
    }

    @Throws(JSONException::class)
    open fun toJson(): JSONObject {
        val json = JSONObject()

        type?.let { json.put("Type", it.typeName) }
        key?.let { json.put("", it) }
        name?.let { json.put("Name", it) }

        text?.let {
            val content = JSONObject()
            content.put("Text", it)
            json.put("Content", content)
        }

        style?.let {
            json.put("Style", gson.toJson(it))
        }

        animation?.let {
            json.put("Animation", gson.toJson(it))
        }

        maxWidth?.let {
            json.put("computedMaxWidth", gson.toJson(it))
        }

        // isFlex is written even when false, unlike the optional fields around it.
        json.put("isFlex", flex)

        // Each child uses its own toJson, so subclass overrides apply through the whole subtree.
        // An empty list omits ChildElements entirely.
        if (children.isNotEmpty()) {
            val childJsonArray = JSONArray()
            children.forEach {
                childJsonArray.put(it.toJson())
            }
            json.put("ChildElements", childJsonArray)
        }

        backgroundLayers?.let {
            json.put("BackgroundLayers", JSONArray(gson.toJson(it)))
        }

        // This replaces the text-only Content written above. contentExtra's keys are then merged
        // over it, and its values win on duplicate keys.
        contentDetails?.let {
            json.put("Content", JSONObject(gson.toJson(it)))
        }

        contentExtra?.let {
            // Both content views read the same "Content" object, so their fields go back into one.
            val content = json.optJSONObject("Content") ?: JSONObject()
            val extra = JSONObject(gson.toJson(it))
            extra.keys().forEach { key -> content.put(key, extra.get(key)) }
            json.put("Content", content)
        }

        // The action is rebuilt from ElementAction's fields under these key names. params and data
        // become nested objects only when they are non-null.
        action?.let {
            val actionJson = JSONObject()
            actionJson.put("type", it.type)
            actionJson.put("name", it.name)
            actionJson.put("closeAfterAction", it.closeAfterAction)
            actionJson.put("itemId", it.itemId)
            it.params?.let { params ->
                val paramsJson = JSONObject()
                params.forEach { (k, v) -> paramsJson.put(k, v) }
                actionJson.put("params", paramsJson)
            }
            it.data?.let { data ->
                val dataJson = JSONObject()
                dataJson.put("key", data.key)
                dataJson.put("value", data.value)
                dataJson.put("duration", data.durationMs)
                actionJson.put("synotorData", dataJson)
            }
            json.put("Action", actionJson)
        }

        clickedStyle?.let {
            json.put("ClickedStyle", JSONObject(gson.toJson(it)))
        }

        return json
    }

    /**
     * Non-var values come back trimmed, and blank ones as null. For var(...), this node is checked
     * first and then each ancestor. The first level whose Flags.defaultThemeValues has a nonblank
     * entry, under the exact string or under the var(name) form, wins.
     */
    internal fun resolveVar(value: String?): String? {
        if (value.isNullOrBlank()) return null
        val trimmed = value.trim()
        if (!trimmed.startsWith("var(", ignoreCase = true)) return trimmed
        
        var currentWidget: WidgetObject? = this
        while (currentWidget != null) {
            val defaultThemesObj = currentWidget.json.optJSONObject("Flags")?.optJSONObject("defaultThemeValues")
            if (defaultThemesObj != null) {
                var resolved: String? = null
                if (defaultThemesObj.has(trimmed)) {
                    resolved = defaultThemesObj.optString(trimmed).takeIf { it.isNotBlank() }
                }
                
                if (resolved == null) {
                    // For var(--accent, red) the inner text is "--accent, red", so the second
                    // lookup key is var(--accent) with the fallback stripped.
                    val inner = trimmed.substringAfter("var(").substringBeforeLast(")")
                    val parts = inner.split(",", limit = 2).map { it.trim() }
                    val varName = parts[0]
                    
                    val key = "var($varName)"
                    if (defaultThemesObj.has(key)) {
                        resolved = defaultThemesObj.optString(key).takeIf { it.isNotBlank() }
                    }
                }
                
                if (resolved != null) return resolved
            }
            currentWidget = currentWidget.parent
        }
        
        // Fallback
        val fallSplit = trimmed.substringAfter("var(").substringBeforeLast(")").split(",", limit = 2)
        return fallSplit.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
    }

}

/*
 * Reads slider settings from the JSON Params object, including autoplay, timing, slide indices and
 * the raw indicators container. From the container's child elements, found by Type through
 * findIndicatorChild, it then works out the indicator color, the active indicator color and the
 * indicator size. toJson writes back only the raw Params values, not these derived indicator
 * fields.
 */
package app.content

import android.graphics.Color
import org.json.JSONObject

internal class SliderElement(json: JSONObject) : WidgetObject(json) {

    val autoPlay: Boolean
    val interval: Int
    val activeSlideIndex: Int
    val slidesNumbers: Int
    val indicatorsContainer: JSONObject?
    val indicatorsHidden: Boolean
    val indicatorBackground: Int
    val activeIndicatorColor: Int
    val indicatorSize: Int

    init {
        // Without Params the defaults are false, 5, 0 and 0. When Params exists, optInt gives 0
        // for any missing key.
        val params = json.optJSONObject("Params")
        autoPlay = params?.optBoolean("autoPlay") == true
        interval = params?.optInt("interval") ?: 5
        activeSlideIndex = params?.optInt("activeSlideIndex") ?: 0
        slidesNumbers = params?.optInt("slidesNumbers") ?: 0
        // This must be assigned before findIndicatorChild runs below, which reads it and would
        // otherwise return null.
        indicatorsContainer = params?.optJSONObject("IndicatorsContainerElement")

        val containerStyle = indicatorsContainer?.optJSONObject("Style")
        indicatorsHidden = containerStyle?.optBoolean("hidden") == true

        // Used when the indicator background is missing, blank, "transparent" or cannot be parsed.
        val fallbackColor = Color.parseColor("#1577ff")
        
        // Indicator elements are looked up among the container's children
        val indicatorChild = findIndicatorChild(this, "Flex-Slider-Indicator")
        val indicatorStyle = indicatorChild?.optJSONObject("Style")
        val indicatorBg = indicatorStyle?.optString("background")
        indicatorBackground = (if (!indicatorBg.isNullOrBlank() && indicatorBg != "transparent") {
            try { Color.parseColor(indicatorBg) } catch (e: Exception) { null }
        } else null) ?: fallbackColor

        val activeIndicatorChild = findIndicatorChild(this, "Flex-Active-Slider-Indicator")
        val activeIndicatorStyle = activeIndicatorChild?.optJSONObject("Style")
        val panelBorder = activeIndicatorStyle?.optJSONObject("border")
        val activeBorderColor = panelBorder?.optString("color")
        // A border with no color yields "", which Color.parseColor rejects. The active color then
        // falls back to the indicator background.
        activeIndicatorColor = (if (activeBorderColor != null) {
            try { Color.parseColor(activeBorderColor) } catch (e: Exception) { null }
        } else null) ?: indicatorBackground
        
        val indicatorStyleSize = indicatorStyle?.optJSONObject("size")
        // A missing size object gives 6. A width object without a value gives 0. The larger side
        // is used: 8 by 6 gives 8.
        val w = indicatorStyleSize?.optJSONObject("width")?.optInt("value") ?: 6
        val h = indicatorStyleSize?.optJSONObject("height")?.optInt("value") ?: 6
        indicatorSize = maxOf(w, h)
    }

    /**
     * The indicatorsContainer object is written back unchanged. A null container drops the key.
     */
    override fun toJson(): JSONObject {
        val json = super.toJson()
        val params = JSONObject().apply {
            put("autoPlay", autoPlay)
            put("interval", interval)
            put("activeSlideIndex", activeSlideIndex)
            put("slidesNumbers", slidesNumbers)
            put("IndicatorsContainerElement", indicatorsContainer)
        }
        json.put("Params", params)
        return json
    }

    companion object {
        /**
         * A linear scan that returns the first child whose Type equals type exactly. It gives null
         * when there is no container, no ChildElements or no match.
         */
        fun findIndicatorChild(slider: SliderElement, type: String): JSONObject? {
            val containerChildren = slider.indicatorsContainer?.optJSONArray("ChildElements") ?: return null
            for (i in 0 until containerChildren.length()) {
                val child = containerChildren.optJSONObject(i)
                if (child?.optString("Type") == type) return child
            }
            return null
        }
    }
}

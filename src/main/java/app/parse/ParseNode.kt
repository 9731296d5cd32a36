/*
 * Names the element kinds that XmlEventRouter knows how to build. fromTag looks up a tag in a map
 * built once from the entries and returns null for anything unlisted, and the router then skips
 * that element's subtree.
 */
package app.parse

/** The SVG elements the parser builds, by tag name; container tags become the parent of what follows. */
enum class ParseNode(val tag: String, val container: Boolean) {
    SVG("svg", true),
    G("g", true),
    A("a", true),
    DEFS("defs", true),
    SYMBOL("symbol", true),
    USE("use", false),
    PATH("path", false),
    RECT("rect", false),
    CIRCLE("circle", false),
    ELLIPSE("ellipse", false),
    LINE("line", false),
    POLYLINE("polyline", false),
    POLYGON("polygon", false),
    TEXT("text", true),
    TSPAN("tspan", true),
    TEXT_PATH("textPath", true),
    LINEAR_GRADIENT("linearGradient", true),
    RADIAL_GRADIENT("radialGradient", true),
    STOP("stop", false),
    SOLID_COLOR("solidColor", false),
    CLIP_PATH("clipPath", true),
    MASK("mask", true),
    MARKER("marker", true);

    companion object {
        /**
         * Tags are unique, so each key maps to one entry, and the match is case-sensitive:
         * "textpath" does not find TEXT_PATH.
         */
        private val byTag = entries.associateBy { it.tag }

        fun fromTag(tag: String): ParseNode? = byTag[tag]
    }
}

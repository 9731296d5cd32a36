/*
 * Models the parsed SVG tree as mutable nodes that a parser fills in and a renderer reads. Every
 * node can point to its document's reference resolver and to its parent container. Elements carry
 * an id, a style, an optional transform and, once drawn, their bounds. Containers share one
 * child-list type, and the NotDrawn marker separates elements drawn in place from those used only
 * through a reference. Geometry attributes are nullable lengths, so an absent attribute stays
 * distinct from a zero one.
 */
package app.svg.dom

import android.graphics.Matrix
import app.graphics.Box
import app.graphics.Length
import app.graphics.PathBuilder
import app.graphics.SpreadMethod
import app.graphics.Style
import app.svg.AspectRatio
import app.svg.ReferenceResolver

/** A node of the parsed SVG document: an element or a run of text. */
abstract class SvgNode {
    /** The document this node belongs to. */
    @JvmField
    var referenceResolver: ReferenceResolver? = null
    /**
     * Null unless a container has been assigned.
     */
    var parent: SvgContainer? = null

    /**
     * The !! throws NullPointerException when referenceResolver has not been set, so assign it
     * before any lookup goes through here.
     */
    val resolver: ReferenceResolver
        get() = referenceResolver!!
}

/** An element; style holds its presentation attributes with the style attribute on top. */
abstract class SvgElement : SvgNode() {
    var id: String? = null
    /**
     * Each element starts with its own empty Style, so filling one element's style never touches
     * another's.
     */
    var style: Style = Style()
    @JvmField
    var transform: Matrix? = null
    /** Bounding box in the element's user space, known once it has been drawn. */
    var bounds: Box? = null
}

/** An element with child nodes. */
interface SvgContainer {
    val children: MutableList<SvgNode>
}

abstract class SvgGroupBase : SvgElement(), SvgContainer {
    /**
     * Each instance gets its own list, so containers never share children.
     */
    override val children: MutableList<SvgNode> = ArrayList()
}

/** Elements that are drawn only when referenced (defs, symbol, gradients, clipPath, mask, marker). */
interface NotDrawn

/** svg (the root or a nested one). */
class SvgDocument : SvgGroupBase() {
    var x: Length? = null
    var y: Length? = null
    var width: Length? = null
    var height: Length? = null
    var viewBox: Box? = null
    var aspectRatio: AspectRatio? = null
}

/** g and a. */
open class SvgGroup : SvgGroupBase()

/**
 * Because it extends SvgGroup, a check for SvgGroup also matches defs.
 */
class SvgDefs : SvgGroup(), NotDrawn

/**
 * Has its own viewBox and aspectRatio like SvgDocument, but is marked NotDrawn.
 */
class SvgSymbol : SvgGroupBase(), NotDrawn {
    var viewBox: Box? = null
    var aspectRatio: AspectRatio? = null
}

class SvgUse : SvgElement() {
    /**
     * Text of the href attribute that names the element to reuse.
     */
    var href: String? = null
    var x: Length? = null
    var y: Length? = null
    var width: Length? = null
    var height: Length? = null
}

class PathElement : SvgElement() {
    /** The raw d attribute. */
    @JvmField
    var pathData: String? = null
    /**
     * Each element gets a new, empty PathBuilder, kept beside the raw pathData text.
     */
    var path: PathBuilder = PathBuilder()
}

class SvgRect : SvgElement() {
    var x: Length? = null
    var y: Length? = null
    var width: Length? = null
    var height: Length? = null
    var rx: Length? = null
    var ry: Length? = null
}

class SvgCircle : SvgElement() {
    var cx: Length? = null
    var cy: Length? = null
    var r: Length? = null
}

class SvgEllipse : SvgElement() {
    var cx: Length? = null
    var cy: Length? = null
    var rx: Length? = null
    var ry: Length? = null
}

class SvgLine : SvgElement() {
    var x1: Length? = null
    var y1: Length? = null
    var x2: Length? = null
    var y2: Length? = null
}

/**
 * points starts as an empty array, so a shape without a points attribute has no vertices rather
 * than null.
 */
open class SvgPolyline : SvgElement() {
    /** x, y pairs. */
    var points: FloatArray = FloatArray(0)
}

/**
 * Adds nothing to SvgPolyline, so a check for SvgPolyline also matches polygons and only the type
 * tells them apart.
 */
class SvgPolygon : SvgPolyline()

/** text and tspan: positioned runs of text. */
open class SvgText : SvgGroupBase() {
    var x: Length? = null
    var y: Length? = null
}

/** textPath; its text is laid out along the referenced path's start only. */
class TextPathNode : SvgGroupBase() {
    @JvmField
    var href: String? = null
}

/** Character data inside a text element. */
class TextContent(val text: String) : SvgNode()

abstract class GradientElement : SvgGroupBase(), NotDrawn {
    /**
     * Null when the attribute was not given, which keeps it distinct from an explicit false.
     */
    var userSpaceOnUse: Boolean? = null
    var gradientTransform: Matrix? = null
    var spreadMethod: SpreadMethod? = null
    var href: String? = null
    /**
     * Returns the children list itself, not a copy, so stops are stored as ordinary children.
     */
    val stops: MutableList<SvgNode>
        get() = children
}

class LinearGradientElement : GradientElement() {
    var x1: Length? = null
    var y1: Length? = null
    var x2: Length? = null
    var y2: Length? = null
}

class RadialGradientElement : GradientElement() {
    var cx: Length? = null
    var cy: Length? = null
    var radius: Length? = null
    var focusX: Length? = null
    var focusY: Length? = null
}

class SvgStopElement : SvgElement() {
    var offset: Float? = null
}

/** solidColor: a paint server of one colour (solid-color and solid-opacity). */
class SolidColorElement : SvgElement(), NotDrawn

class SvgClipPath : SvgGroupBase(), NotDrawn {
    /** Null or true: user space; false: objectBoundingBox. */
    var userSpaceOnUse: Boolean? = null
}

/** mask. absoluteSize is maskUnits="userSpaceOnUse"; isRoot is maskContentUnits in user space. */
class SvgViewport : SvgGroupBase(), NotDrawn {
    /**
     * Both flags are nullable, so an unset attribute stays distinct from false.
     */
    var absoluteSize: Boolean? = null
    var isRoot: Boolean? = null
    var width: Length? = null
    var height: Length? = null
}

class SvgMarker : SvgGroupBase(), NotDrawn {
    /** Degrees; NaN for orient="auto". */
    var orient: Float? = null
    /** markerUnits="userSpaceOnUse". */
    var noStrokeScale: Boolean = false
    var refX: Length? = null
    var refY: Length? = null
    var markerWidth: Length? = null
    var markerHeight: Length? = null
    var viewBox: Box? = null
    var aspectRatio: AspectRatio? = null
}

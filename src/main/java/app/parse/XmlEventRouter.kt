/*
 * Turns an SVG stream into a tree of DOM elements whose root is held by a ReferenceResolver. parse
 * drives an XmlPullParser and passes start, end and text events to onStartElement, onEndElement
 * and onCharacters. These share a ParserState: currentContainer is the open parent,
 * resolver.document is the root, and skipping and skipDepth track an ignored subtree.
 * onStartElement builds the element for its ParseNode, and readAttributes sends each attribute to
 * readGeometry for element fields or to setProperty for style, which records a bit in
 * specifiedMask. The value parsers at the end either throw SvgParseException or return null on bad
 * text.
 */
package app.parse

import android.util.Xml
import app.graphics.Box
import app.graphics.Color2
import app.graphics.Element
import app.graphics.EmptyElement
import app.graphics.FillRule
import app.graphics.FontStyle
import app.graphics.LabeledElement
import app.graphics.Length
import app.graphics.LengthUnit
import app.graphics.LineCap
import app.graphics.LineJoin
import app.graphics.SpreadMethod
import app.graphics.Style
import app.graphics.TextAnchor
import app.graphics.TextDecoration
import app.graphics.TextDirection
import app.svg.AlignMode
import app.svg.AspectRatio
import app.svg.MeetOrSlice
import app.svg.ReferenceResolver
import app.svg.SvgParseException
import app.svg.dom.GradientElement
import app.svg.dom.LinearGradientElement
import app.svg.dom.PathElement
import app.svg.dom.RadialGradientElement
import app.svg.dom.SolidColorElement
import app.svg.dom.SvgCircle
import app.svg.dom.SvgClipPath
import app.svg.dom.SvgContainer
import app.svg.dom.SvgDefs
import app.svg.dom.SvgDocument
import app.svg.dom.SvgEllipse
import app.svg.dom.SvgGroup
import app.svg.dom.SvgLine
import app.svg.dom.SvgMarker
import app.svg.dom.SvgNode
import app.svg.dom.SvgPolygon
import app.svg.dom.SvgPolyline
import app.svg.dom.SvgRect
import app.svg.dom.SvgStopElement
import app.svg.dom.SvgSymbol
import app.svg.dom.SvgText
import app.svg.dom.SvgUse
import app.svg.dom.SvgViewport
import app.svg.dom.TextContent
import app.svg.dom.TextPathNode
import java.io.InputStream
import java.io.StringReader
import java.util.Locale
import javax.xml.XMLConstants
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource
import org.xmlpull.v1.XmlPullParser
import app.svg.dom.SvgElement as DomElement

/**
 * Builds the SVG document from XML events. Elements outside the SVG namespace, and those not in
 * ParseNode, are skipped with their whole subtree.
 */
object XmlEventRouter {
    /**
     * Only elements in this namespace, or in no namespace at all, are built.
     */
    private const val SVG_NAMESPACE = "http://www.w3.org/2000/svg"

    /**
     * Reads the stream with an XmlPullParser. A document that declares entities is read again from
     * the start (the stream is marked by the caller) with the SAX parser, which expands them.
     */
    @JvmStatic
    fun parse(state: ParserState, stream: InputStream) {
        val parser = Xml.newPullParser()
        // With namespaces processed, parser.namespace gives the URI that onStartElement compares
        // with SVG_NAMESPACE, and parser.name gives the local name.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        // A null encoding lets the pull parser detect the encoding from the stream.
        parser.setInput(stream, null)
        // The resolver is reset so that resolver.document starts out null; otherwise the one-root
        // check in onStartElement would skip this document's root.
        state.resolver = ReferenceResolver()
        // One adapter is created around the parser and passed to every onStartElement call while
        // the parser sits on that start tag.
        val attributes = XmlPullAttributes(parser)
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    // The prefix is joined back onto the name so qName has the prefix:local form
                    // that SAX also reports, for example svg:rect.
                    val qName = if (parser.prefix != null) parser.prefix + ":" + parser.name else parser.name
                    onStartElement(state, parser.namespace, parser.name, qName, attributes)
                }
                XmlPullParser.END_TAG -> {
                    val qName = if (parser.prefix != null) parser.prefix + ":" + parser.name else parser.name
                    onEndElement(state, parser.namespace, parser.name, qName)
                }
                // Because nextToken is used, CDATA sections and entity references arrive as
                // separate tokens; their text is routed like plain text.
                XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.ENTITY_REF -> onCharacters(state, parser.text)
                // A DOCTYPE comes before the root, so no element has been routed yet at this
                // point. The rewound stream is parsed from the start by SAX, whose handler resets
                // the resolver again, and nothing more is read here.
                XmlPullParser.DOCDECL -> if (parser.text?.contains("<!ENTITY ") == true) {
                    stream.reset()
                    parseWithSax(state, stream)
                    return
                }
            }
            // nextToken is used instead of next because next never reports DOCDECL, CDSECT or
            // ENTITY_REF tokens.
            event = parser.nextToken()
        }
    }

    private fun parseWithSax(state: ParserState, stream: InputStream) {
        val factory = SAXParserFactory.newInstance()
        // Namespace awareness gives the handler the URI and local name that onStartElement checks.
        factory.isNamespaceAware = true
        // The FEATURE_SECURE_PROCESSING request is wrapped in runCatching, so a factory that
        // rejects it still yields a parser.
        runCatching { factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true) }
        val reader = factory.newSAXParser().xmlReader
        // Every external entity or DTD the reader asks for is replaced by empty input, so declared
        // entities are expanded from the stream alone.
        reader.entityResolver = EntityResolver { _, _ -> InputSource(StringReader("")) }
        val handler = SvgSaxHandler(state)
        reader.contentHandler = handler
        // DefaultHandler2 implements LexicalHandler, so the same handler object is accepted for
        // this property.
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler)
        reader.parse(InputSource(stream))
    }

    @JvmStatic
    fun onStartElement(state: ParserState, uri: String?, localName: String, qName: String, attributes: Attributes) {
        // Inside an ignored subtree, only the nesting depth is counted, so the end tag that closes
        // the subtree can be recognised.
        if (state.skipping) {
            state.skipDepth++
            return
        }
        // A null or empty URI counts as SVG. SAX may report an empty localName when namespaces are
        // not processed, so qName is the fallback.
        val kind = if (uri.isNullOrEmpty() || uri == SVG_NAMESPACE) ParseNode.fromTag(localName.ifEmpty { qName }) else null
        if (kind == null) {
            // An unknown or foreign element starts a skip at depth 1; onEndElement ends the skip
            // when its own end tag brings the depth back to 0.
            state.skipping = true
            state.skipDepth = 1
            return
        }
        // A and G both become groups, TEXT and TSPAN both become SvgText, and MASK is built as an
        // SvgViewport.
        val element: DomElement = when (kind) {
            ParseNode.SVG -> SvgDocument()
            ParseNode.G, ParseNode.A -> SvgGroup()
            ParseNode.DEFS -> SvgDefs()
            ParseNode.SYMBOL -> SvgSymbol()
            ParseNode.USE -> SvgUse()
            ParseNode.PATH -> PathElement()
            ParseNode.RECT -> SvgRect()
            ParseNode.CIRCLE -> SvgCircle()
            ParseNode.ELLIPSE -> SvgEllipse()
            ParseNode.LINE -> SvgLine()
            ParseNode.POLYLINE -> SvgPolyline()
            ParseNode.POLYGON -> SvgPolygon()
            ParseNode.TEXT, ParseNode.TSPAN -> SvgText()
            ParseNode.TEXT_PATH -> TextPathNode()
            ParseNode.LINEAR_GRADIENT -> LinearGradientElement()
            ParseNode.RADIAL_GRADIENT -> RadialGradientElement()
            ParseNode.STOP -> SvgStopElement()
            ParseNode.SOLID_COLOR -> SolidColorElement()
            ParseNode.CLIP_PATH -> SvgClipPath()
            ParseNode.MASK -> SvgViewport()
            ParseNode.MARKER -> SvgMarker()
        }
        val resolver = state.resolver
        val parent = state.currentContainer
        // currentContainer returns to null only once the root has closed, so any later top-level
        // element arrives here and is skipped with its subtree.
        if (parent == null && resolver.document != null) {
            // Only one root element.
            state.skipping = true
            state.skipDepth = 1
            return
        }
        // The resolver and parent are set before readAttributes, whose value parsers may throw
        // SvgParseException. On a throw, the element is never added to the tree.
        element.referenceResolver = resolver
        element.parent = parent
        readAttributes(element, attributes)
        if (parent == null) {
            // The first element must be <svg>; any other kind at the top level throws
            // SvgParseException out of the parse.
            resolver.document = element as? SvgDocument ?: throw SvgParseException("Root element must be <svg>")
        } else {
            parent.children.add(element)
        }
        if (kind.container) {
            // Every ParseNode marked as a container must map to an SvgContainer class above, or
            // this cast throws. Leaf elements leave currentContainer unchanged, so their following
            // siblings attach to the same parent.
            state.currentContainer = element as SvgContainer
        }
        state.node = kind
    }

    @JvmStatic
    fun onEndElement(state: ParserState, uri: String?, localName: String, qName: String) {
        if (state.skipping) {
            // Because the decrement comes first, the end tag of the element that started the skip
            // brings the depth to 0. That end tag is consumed here as well.
            if (--state.skipDepth == 0) state.skipping = false
            return
        }
        // Only container kinds change the open parent; the end of a leaf element returns without
        // effect.
        val kind = ParseNode.fromTag(localName.ifEmpty { qName }) ?: return
        if (kind.container) {
            // The parser moves back to the parent of the closing container. The root was given a
            // null parent, so closing it sets currentContainer to null.
            state.currentContainer = (state.currentContainer as? SvgNode)?.parent
        }
    }

    /** Text is kept only inside text elements, with runs of whitespace collapsed to one space. */
    @JvmStatic
    fun onCharacters(state: ParserState, text: String) {
        if (state.skipping) return
        val container = state.currentContainer
        // Text outside SvgText or TextPathNode, including whitespace between ordinary elements, is
        // dropped.
        if (container !is SvgText && container !is TextPathNode) return
        // Leading space is trimmed only while the container has no children. So "  Hello" at the
        // start becomes "Hello", while a later " world" keeps its separating space.
        val collapsed = text.replace(Regex("\\s+"), " ").let { if (container.children.isEmpty()) it.trimStart() else it }
        // A first chunk that is all whitespace trims to empty and adds no node.
        if (collapsed.isEmpty()) return
        val node = TextContent(collapsed)
        node.referenceResolver = state.resolver
        node.parent = container
        container.children.add(node)
    }

    // ---------------------------------------------------------------- attributes

    private fun readAttributes(element: DomElement, attributes: Attributes) {
        var styleAttribute: String? = null
        for (i in 0 until attributes.length) {
            // The lookup uses the attribute's local name, so a namespace prefix such as xlink:
            // plays no part in matching.
            val value = AttributeReader.getTrimmedValue(attributes, i)
            val attr = ElementLookup.fromName(attributes.getLocalName(i))
            // Any attribute other than id, style and transform is tried first as element geometry
            // and only then as a presentation property. So x on a rect sets geometry and never
            // reaches setProperty.
            when (attr) {
                SvgElement.id -> element.id = value
                SvgElement.style -> styleAttribute = value
                // The transform is parsed at once by TransformParser; id, style and transform are
                // handled for every element type.
                SvgElement.transform -> element.transform = TransformParser.parseTransform(value)
                else -> if (!readGeometry(element, attr, value)) setProperty(element.style, attr, value)
            }
        }
        // The style attribute is applied last, so it wins over presentation attributes.
        styleAttribute?.let { applyStyleAttribute(element.style, it) }
    }

    /** Reads the element's own (non-style) attributes; false when attr is not one of them. */
    private fun readGeometry(element: DomElement, attr: SvgElement, value: String): Boolean {
        // The element's type selects one attribute table. Each inner else returns false so the
        // caller falls back to setProperty, and a matched branch falls through to return true.
        when (element) {
            is SvgDocument -> when (attr) {
                // parseLength throws on bad text, so a malformed geometry value throws
                // SvgParseException out of onStartElement instead of being ignored like a bad
                // style value.
                SvgElement.x -> element.x = parseLength(value)
                SvgElement.y -> element.y = parseLength(value)
                SvgElement.width -> element.width = parseLength(value)
                SvgElement.height -> element.height = parseLength(value)
                SvgElement.viewBox -> element.viewBox = parseViewBox(value)
                SvgElement.preserveAspectRatio -> element.aspectRatio = parseAspectRatio(value)
                else -> return false
            }
            is SvgSymbol -> when (attr) {
                SvgElement.viewBox -> element.viewBox = parseViewBox(value)
                SvgElement.preserveAspectRatio -> element.aspectRatio = parseAspectRatio(value)
                else -> return false
            }
            is SvgUse -> when (attr) {
                SvgElement.href -> element.href = value
                SvgElement.x -> element.x = parseLength(value)
                SvgElement.y -> element.y = parseLength(value)
                SvgElement.width -> element.width = parseLength(value)
                SvgElement.height -> element.height = parseLength(value)
                else -> return false
            }
            is PathElement -> when (attr) {
                SvgElement.d -> {
                    element.pathData = value
                    element.path = PathDataParser.parse(value)
                }
                else -> return false
            }
            is SvgRect -> when (attr) {
                SvgElement.x -> element.x = parseLength(value)
                SvgElement.y -> element.y = parseLength(value)
                SvgElement.width -> element.width = parseLength(value)
                SvgElement.height -> element.height = parseLength(value)
                SvgElement.rx -> element.rx = parseLength(value)
                SvgElement.ry -> element.ry = parseLength(value)
                else -> return false
            }
            is SvgCircle -> when (attr) {
                SvgElement.cx -> element.cx = parseLength(value)
                SvgElement.cy -> element.cy = parseLength(value)
                SvgElement.r -> element.r = parseLength(value)
                else -> return false
            }
            is SvgEllipse -> when (attr) {
                SvgElement.cx -> element.cx = parseLength(value)
                SvgElement.cy -> element.cy = parseLength(value)
                SvgElement.rx -> element.rx = parseLength(value)
                SvgElement.ry -> element.ry = parseLength(value)
                else -> return false
            }
            is SvgLine -> when (attr) {
                SvgElement.x1 -> element.x1 = parseLength(value)
                SvgElement.y1 -> element.y1 = parseLength(value)
                SvgElement.x2 -> element.x2 = parseLength(value)
                SvgElement.y2 -> element.y2 = parseLength(value)
                else -> return false
            }
            is SvgPolyline -> when (attr) {
                // points may hold only numbers; any other token throws SvgParseException.
                SvgElement.points -> element.points = parseNumbers(value)
                else -> return false
            }
            is SvgText -> when (attr) {
                // Only the first of a list of positions is used.
                SvgElement.x -> element.x = parseLength(value.split(' ', ',').first())
                SvgElement.y -> element.y = parseLength(value.split(' ', ',').first())
                else -> return false
            }
            is TextPathNode -> when (attr) {
                SvgElement.href -> element.href = value
                else -> return false
            }
            is GradientElement -> when (attr) {
                SvgElement.href -> element.href = value
                // Only the exact text userSpaceOnUse sets the flag; any other value, misspellings
                // included, leaves it false.
                SvgElement.gradientUnits -> element.userSpaceOnUse = value == "userSpaceOnUse"
                SvgElement.gradientTransform -> element.gradientTransform = TransformParser.parseTransform(value)
                // An unknown spreadMethod throws instead of falling back to a default.
                SvgElement.spreadMethod -> element.spreadMethod = when (value) {
                    "pad" -> SpreadMethod.PAD
                    "reflect" -> SpreadMethod.REFLECT
                    "repeat" -> SpreadMethod.REPEAT
                    else -> throw SvgParseException("Invalid spreadMethod attribute: $value")
                }
                else -> return readGradientGeometry(element, attr, value)
            }
            is SvgStopElement -> when (attr) {
                // Stop offsets accept plain numbers or percentages and end up within 0..1.
                SvgElement.offset -> element.offset = parseOffset(value)
                else -> return false
            }
            is SvgClipPath -> when (attr) {
                // Here the test is reversed: anything except objectBoundingBox, a typo included,
                // sets the flag.
                SvgElement.clipPathUnits -> element.userSpaceOnUse = value != "objectBoundingBox"
                else -> return false
            }
            is SvgViewport -> when (attr) {
                // maskUnits needs the exact text userSpaceOnUse to set its flag, while
                // maskContentUnits sets its flag for anything except objectBoundingBox.
                SvgElement.maskUnits -> element.absoluteSize = value == "userSpaceOnUse"
                SvgElement.maskContentUnits -> element.isRoot = value != "objectBoundingBox"
                SvgElement.width -> element.width = parseLength(value)
                SvgElement.height -> element.height = parseLength(value)
                else -> return false
            }
            is SvgMarker -> when (attr) {
                SvgElement.refX -> element.refX = parseLength(value)
                SvgElement.refY -> element.refY = parseLength(value)
                SvgElement.markerWidth -> element.markerWidth = parseLength(value)
                SvgElement.markerHeight -> element.markerHeight = parseLength(value)
                SvgElement.markerUnits -> element.noStrokeScale = value == "userSpaceOnUse"
                // orient="auto" is stored as NaN to keep it distinct from any fixed angle. Any
                // other value must be a plain number, or the parse throws.
                SvgElement.orient -> element.orient = if (value == "auto") Float.NaN else parseNumber(value)
                SvgElement.viewBox -> element.viewBox = parseViewBox(value)
                SvgElement.preserveAspectRatio -> element.aspectRatio = parseAspectRatio(value)
                else -> return false
            }
            else -> return false
        }
        return true
    }

    /**
     * Reached from readGeometry for gradient attributes other than href, units, transform and
     * spread. Which fields exist depends on the concrete gradient type.
     */
    private fun readGradientGeometry(element: GradientElement, attr: SvgElement, value: String): Boolean {
        if (element is LinearGradientElement) {
            when (attr) {
                SvgElement.x1 -> element.x1 = parseLength(value)
                SvgElement.y1 -> element.y1 = parseLength(value)
                SvgElement.x2 -> element.x2 = parseLength(value)
                SvgElement.y2 -> element.y2 = parseLength(value)
                else -> return false
            }
        } else if (element is RadialGradientElement) {
            when (attr) {
                SvgElement.cx -> element.cx = parseLength(value)
                SvgElement.cy -> element.cy = parseLength(value)
                SvgElement.r -> element.radius = parseLength(value)
                SvgElement.fx -> element.focusX = parseLength(value)
                SvgElement.fy -> element.focusY = parseLength(value)
                else -> return false
            }
        }
        return true
    }

    // ---------------------------------------------------------------- style

    /** Applies "name: value; ..." declarations. */
    @JvmStatic
    fun applyStyleAttribute(style: Style, text: String) {
        // Example: "fill: red; ;stroke-width:2" sets fill to red and stroke-width to 2. The empty
        // piece has no colon and is skipped.
        for (declaration in text.split(';')) {
            // Only the first colon splits, so a value that itself contains a colon stays whole.
            val colon = declaration.indexOf(':')
            if (colon < 0) continue
            // Names go through the same lookup as attributes, so "stroke-width" reaches
            // stroke_width. Names that are not listed reach setProperty's else branch and are
            // ignored.
            val name = declaration.substring(0, colon).trim()
            val value = declaration.substring(colon + 1).trim()
            if (name.isEmpty() || value.isEmpty()) continue
            setProperty(style, ElementLookup.fromName(name), value)
        }
    }

    /**
     * Sets one property and its specifiedMask bit (the bits PaintApplier.applyStyle reads).
     * "inherit" and values that do not parse leave the property unset.
     */
    @JvmStatic
    fun setProperty(style: Style, attr: SvgElement, value: String) {
        // "inherit" returns before any bit is set, so the property stays unspecified.
        if (value == "inherit") return
        // Each branch assigns the parsed value and yields its single mask bit. A value that fails
        // to parse returns before both, so the earlier value and mask stay as they were.
        val bit: Long = when (attr) {
            SvgElement.fill -> { style.fill = parsePaint(value) ?: return; 1L }
            SvgElement.fill_rule -> { style.fillRule = parseFillRule(value) ?: return; 2L }
            SvgElement.fill_opacity -> { style.fillOpacity = parseOpacity(value) ?: return; 4L }
            SvgElement.stroke -> { style.stroke = parsePaint(value) ?: return; 8L }
            SvgElement.stroke_opacity -> { style.strokeOpacity = parseOpacity(value) ?: return; 16L }
            // This uses the length parser, so "2", "2px" and "50%" are accepted and "2 3" is not.
            SvgElement.stroke_width -> { style.strokeWidth = parseLengthOrNull(value) ?: return; 32L }
            SvgElement.stroke_linecap -> {
                style.strokeLinecap = when (value) {
                    "butt" -> LineCap.BUTT; "round" -> LineCap.ROUND; "square" -> LineCap.SQUARE; else -> return
                }
                64L
            }
            SvgElement.stroke_linejoin -> {
                style.strokeLinejoin = when (value) {
                    "miter" -> LineJoin.MITER; "round" -> LineJoin.ROUND; "bevel" -> LineJoin.BEVEL; else -> return
                }
                128L
            }
            SvgElement.stroke_miterlimit -> { style.strokeMiterLimit = parseNumberOrNull(value) ?: return; 256L }
            SvgElement.stroke_dasharray -> {
                // Every dash entry must parse as a length. The return inside map leaves
                // setProperty itself, so one bad entry keeps the old array and sets no bit.
                // Example: "5, 3" gives lengths of 5 px and 3 px.
                style.strokeDashArray = if (value == "none") null else
                    value.split(',', ' ').filter { it.isNotBlank() }.map { parseLengthOrNull(it) ?: return }.toTypedArray()
                512L
            }
            SvgElement.stroke_dashoffset -> { style.strokeDashOffset = parseLengthOrNull(value) ?: return; 1024L }
            SvgElement.opacity -> { style.opacity = parseOpacity(value) ?: return; 2048L }
            SvgElement.color -> { style.color = parseColor(value) ?: return; 4096L }
            SvgElement.font_family -> {
                // Families are split on commas and stripped of quotes, so "'My Font', serif" gives
                // the list [My Font, serif].
                style.fontFamilies = value.split(',').map { it.trim().trim('"', '\'') }.filter { it.isNotEmpty() }
                8192L
            }
            SvgElement.font_size -> { style.fontSize = parseLengthOrNull(value) ?: return; 16384L }
            // The weight keyword is looked up in FontWeights.weights; a value missing from that
            // map leaves the weight unset.
            SvgElement.font_weight -> { style.fontWeight = FontWeights.weights[value] ?: return; 32768L }
            SvgElement.font_style -> {
                style.fontStyle = when (value) {
                    "normal" -> FontStyle.NORMAL; "italic" -> FontStyle.ITALIC; "oblique" -> FontStyle.OBLIQUE; else -> return
                }
                65536L
            }
            SvgElement.text_decoration -> {
                style.textDecoration = when (value) {
                    "none" -> TextDecoration.NONE; "underline" -> TextDecoration.UNDERLINE
                    "overline" -> TextDecoration.OVERLINE; "line-through" -> TextDecoration.LINE_THROUGH
                    "blink" -> TextDecoration.BLINK; else -> return
                }
                131072L
            }
            SvgElement.text_anchor -> {
                style.textAnchor = when (value) {
                    "start" -> TextAnchor.START; "middle" -> TextAnchor.MIDDLE; "end" -> TextAnchor.END; else -> return
                }
                262144L
            }
            SvgElement.overflow -> {
                style.overflowVisible = when (value) {
                    "visible", "auto" -> true; "hidden", "scroll" -> false; else -> return
                }
                524288L
            }
            // parseUrl returns null for none or malformed text. Unlike the branches that return on
            // bad input, that null is stored and the bit is still set.
            SvgElement.marker_start -> { style.markerStart = parseUrl(value); 2097152L }
            SvgElement.marker_mid -> { style.markerMid = parseUrl(value); 4194304L }
            SvgElement.marker_end -> { style.markerEnd = parseUrl(value); 8388608L }
            SvgElement.marker -> {
                val ref = parseUrl(value)
                style.markerStart = ref; style.markerMid = ref; style.markerEnd = ref
                // The marker shorthand sets all three references and all three bits at once.
                2097152L or 4194304L or 8388608L
            }
            // Any display value other than none counts as displayed.
            SvgElement.display -> { style.display = value != "none"; 16777216L }
            SvgElement.visibility -> {
                style.visibility = when (value) {
                    "visible" -> true; "hidden", "collapse" -> false; else -> return
                }
                33554432L
            }
            SvgElement.stop_color -> {
                // currentColor is stored as EmptyElement.EMPTY, the same value parsePaint returns
                // for it.
                style.stopColor = if (value == "currentColor") EmptyElement.EMPTY else parseColor(value) ?: return
                67108864L
            }
            SvgElement.stop_opacity -> { style.stopOpacity = parseOpacity(value) ?: return; 134217728L }
            SvgElement.clip_path -> { style.clipPathRef = parseUrl(value); 268435456L }
            SvgElement.clip_rule -> { style.clipRule = parseFillRule(value) ?: return; 536870912L }
            SvgElement.mask -> { style.maskRef = parseUrl(value); 1073741824L }
            // From here on, the bits pass Int range (2147483648 is 1 shl 31), so bit is declared
            // Long.
            SvgElement.solid_color -> { style.solidColor = parsePaint(value) ?: return; 2147483648L }
            SvgElement.solid_opacity -> { style.solidOpacity = parseOpacity(value) ?: return; 4294967296L }
            SvgElement.viewport_fill -> { style.viewportFill = parsePaint(value) ?: return; 8589934592L }
            SvgElement.viewport_fill_opacity -> { style.viewportFillOpacity = parseOpacity(value) ?: return; 17179869184L }
            SvgElement.direction -> {
                style.direction = when (value) { "ltr" -> TextDirection.LTR; "rtl" -> TextDirection.RTL; else -> return }
                68719476736L
            }
            else -> return
        }
        // Bits are only ever added. So a later declaration of the same property, such as one from
        // the style attribute, replaces the value while the mask bit stays set.
        style.specifiedMask = style.specifiedMask or bit
    }

    // ---------------------------------------------------------------- values

    /** A number with an optional unit; "50%" is 50 PERCENT, "12pt" is 12 PT, a bare number is px. */
    @JvmStatic
    fun parseLength(value: String): Length =
        parseLengthOrNull(value) ?: throw SvgParseException("Invalid length value: $value")

    /**
     * Example: "12" reads no unit and defaults to PX. "12px 3" reads a unit but is not at the end,
     * so it gives null.
     */
    private fun parseLengthOrNull(value: String): Length? {
        val t = CssTokenizer(value)
        val number = t.readNumber()
        if (number.isNaN()) return null
        val unit = t.readUnit() ?: LengthUnit.PX
        return if (t.atEnd()) Length(number, unit) else null
    }

    private fun parseNumberOrNull(value: String): Float? {
        val t = CssTokenizer(value)
        val number = t.readNumber()
        // A number followed by anything at all, even a unit, is rejected.
        return if (number.isNaN() || !t.atEnd()) null else number
    }

    private fun parseNumber(value: String): Float =
        parseNumberOrNull(value) ?: throw SvgParseException("Invalid number: $value")

    /** Numbers separated by whitespace and/or commas, as in points. */
    private fun parseNumbers(value: String): FloatArray {
        val t = CssTokenizer(value)
        val out = ArrayList<Float>()
        t.skipWhitespace()
        // Example: "0,0 10,0 10" reads five numbers and keeps four, since 5 - 5 % 2 is 4.
        while (!t.atEnd()) {
            // A token that is not a number throws at once, so "1,2,x" fails the whole list.
            val n = t.readNumber()
            if (n.isNaN()) throw SvgParseException("Invalid number list: $value")
            out.add(n)
            t.skipOptionalComma()
        }
        // An odd count drops the last coordinate.
        return out.subList(0, out.size - out.size % 2).toFloatArray()
    }

    /** Opacity as a number clamped to 0..1 (a percentage is divided by 100). */
    private fun parseOpacity(value: String): Float? {
        val t = CssTokenizer(value)
        var n = t.readNumber()
        if (n.isNaN()) return null
        // Example: "50%" gives 0.5, and "1.5" is clamped to 1.
        if (t.consumeChar('%')) n /= 100f
        return if (t.atEnd()) n.coerceIn(0f, 1f) else null
    }

    /**
     * A bad number throws SvgParseException instead of returning null. A % suffix divides by 100
     * before the clamp, so "150%" gives 1.
     */
    private fun parseOffset(value: String): Float {
        val t = CssTokenizer(value)
        var n = t.readNumber()
        if (n.isNaN()) throw SvgParseException("Invalid offset value: $value")
        if (t.consumeChar('%')) n /= 100f
        return n.coerceIn(0f, 1f)
    }

    @JvmStatic
    fun parseViewBox(value: String): Box {
        // Example: "0 0 100 50" gives Box(0, 0, 100, 50). A width or height below zero throws,
        // while zero is accepted.
        val n = parseNumbers(value)
        if (n.size != 4) throw SvgParseException("Invalid viewBox definition: $value")
        if (n[2] < 0 || n[3] < 0) throw SvgParseException("Invalid viewBox. width and height cannot be negative")
        return Box(n[0], n[1], n[2], n[3])
    }

    @JvmStatic
    fun parseAspectRatio(value: String): AspectRatio {
        // Example: "defer xMidYMid slice" drops defer, looks up xMidYMid among the AlignMode
        // values, then reads slice. A missing second word leaves meetOrSlice null.
        val words = value.split(' ').filter { it.isNotEmpty() }.toMutableList()
        if (words.firstOrNull() == "defer") words.removeAt(0)
        val align = AlignMode.entries.firstOrNull { it.value == words.firstOrNull() }
            ?: throw SvgParseException("Invalid preserveAspectRatio definition: $value")
        val meetOrSlice = when (words.getOrNull(1)) {
            null -> null
            "meet" -> MeetOrSlice.MEET
            "slice" -> MeetOrSlice.SLICE
            else -> throw SvgParseException("Invalid preserveAspectRatio definition: $value")
        }
        return AspectRatio(align, meetOrSlice)
    }

    /**
     * Returns null for unknown text, so setProperty leaves the rule unset.
     */
    private fun parseFillRule(value: String): FillRule? = when (value) {
        "nonzero" -> FillRule.NON_ZERO
        "evenodd" -> FillRule.EVEN_ODD
        else -> null
    }

    /** "url(#id)" gives "#id"; "none" and anything else give null. */
    private fun parseUrl(value: String): String? {
        // Example: "url( #a )" gives "#a"; any text after the closing parenthesis is ignored.
        if (!value.startsWith("url(")) return null
        val end = value.indexOf(')')
        return if (end < 0) null else value.substring(4, end).trim()
    }

    /** none, currentColor, a colour, or url(#id) with an optional fallback. */
    @JvmStatic
    fun parsePaint(value: String): Element? {
        // A url paint keeps its reference and parses what follows the parenthesis as a fallback,
        // so "url(#g) red" gives LabeledElement("#g", red). A fallback that fails to parse becomes
        // null without rejecting the reference.
        if (value.startsWith("url(")) {
            val end = value.indexOf(')')
            if (end < 0) return null
            val fallback = value.substring(end + 1).trim()
            return LabeledElement(value.substring(4, end).trim(), if (fallback.isEmpty()) null else parsePaint(fallback))
        }
        return when (value) {
            "none" -> Color2.TRANSPARENT
            "currentColor" -> EmptyElement.EMPTY
            else -> parseColor(value)
        }
    }

    /** #rgb, #rrggbb, rgb()/rgba() with numbers or percentages, or a colour keyword. */
    @JvmStatic
    fun parseColor(value: String): Color2? {
        // Lower-casing first makes keywords and hex digits case-insensitive.
        val v = value.lowercase(Locale.US)
        if (v.startsWith("#")) {
            val hex = v.substring(1)
            // Text that is not hex gives null; the length check then picks the short or the long
            // form.
            val n = hex.toLongOrNull(16) ?: return null
            return when (hex.length) {
                3 -> {
                    // Each short-form digit is multiplied by 17 to double it, so #f80 becomes
                    // ff8800 with full alpha.
                    val r = (n shr 8 and 0xF).toInt(); val g = (n shr 4 and 0xF).toInt(); val b = (n and 0xF).toInt()
                    Color2((0xFF shl 24) or (r * 17 shl 16) or (g * 17 shl 8) or b * 17)
                }
                // Six digits get alpha FF ORed on top; any other length, eight digits included,
                // gives null.
                6 -> Color2((0xFF000000L or n).toInt())
                else -> null
            }
        }
        if (v.startsWith("rgb(") || v.startsWith("rgba(")) {
            // The text after the opening parenthesis, minus a trailing ")", is read as a list of
            // numbers.
            val t = CssTokenizer(v.substring(v.indexOf('(') + 1).removeSuffix(")"))
            val c = IntArray(3)
            for (i in 0 until 3) {
                var n = t.readNumber()
                if (n.isNaN()) return null
                // Example: 50% becomes 127.5, which truncates to 127. Plain values are truncated
                // and clamped to 0..255.
                if (t.consumeChar('%')) n = n * 255f / 100f
                c[i] = n.toInt().coerceIn(0, 255)
                t.skipOptionalComma()
            }
            var alpha = 255
            // An optional fourth number is the alpha in 0..1, so 0.5 gives 127. Without it, alpha
            // is 255.
            if (!t.atEnd()) {
                val a = t.readNumber()
                if (a.isNaN()) return null
                alpha = (a.coerceIn(0f, 1f) * 255f).toInt()
            }
            return Color2((alpha shl 24) or (c[0] shl 16) or (c[1] shl 8) or c[2])
        }
        if (v == "transparent") return Color2.TRANSPARENT
        // An unknown keyword gives null, which setProperty treats as a value that failed to parse.
        return COLOR_KEYWORDS[v]?.let { Color2(it) }
    }

    /** The CSS basic colour keywords. */
    private val COLOR_KEYWORDS = mapOf(
        "black" to 0xFF000000.toInt(), "silver" to 0xFFC0C0C0.toInt(), "gray" to 0xFF808080.toInt(),
        "grey" to 0xFF808080.toInt(), "white" to 0xFFFFFFFF.toInt(), "maroon" to 0xFF800000.toInt(),
        "red" to 0xFFFF0000.toInt(), "purple" to 0xFF800080.toInt(), "fuchsia" to 0xFFFF00FF.toInt(),
        "magenta" to 0xFFFF00FF.toInt(), "green" to 0xFF008000.toInt(), "lime" to 0xFF00FF00.toInt(),
        "olive" to 0xFF808000.toInt(), "yellow" to 0xFFFFFF00.toInt(), "navy" to 0xFF000080.toInt(),
        "blue" to 0xFF0000FF.toInt(), "teal" to 0xFF008080.toInt(), "aqua" to 0xFF00FFFF.toInt(),
        "cyan" to 0xFF00FFFF.toInt(), "orange" to 0xFFFFA500.toInt(),
    )
}

/*
 * Lists the attribute names the parser recognises and builds byName, a static map from attribute
 * text to constant. The static block maps CLASS to "class". Every other constant except
 * UNSUPPORTED is keyed by its name with underscores turned into hyphens. So stroke_width is found
 * as "stroke-width", while camelCase names such as viewBox keep their case.
 */
package app.parse;

import java.util.HashMap;
import java.util.Map;

/**
 * SVG attribute names, looked up by an attribute's local name (underscores stand for hyphens).
 * Names not listed map to UNSUPPORTED.
 */
public enum SvgElement {
    CLASS, clip, clip_path, clipPathUnits, clip_rule, color, cx, cy,
    direction, dx, dy, fx, fy, d, display, fill,
    fill_rule, fill_opacity, font, font_family, font_size, font_weight, font_style, gradientTransform,
    gradientUnits, height, href, id, marker, marker_start, marker_mid, marker_end,
    markerHeight, markerUnits, markerWidth, mask, maskContentUnits, maskUnits, media, offset,
    opacity, orient, overflow, pathLength, patternContentUnits, patternTransform, patternUnits, points,
    preserveAspectRatio, r, refX, refY, requiredFeatures, requiredExtensions, requiredFormats, requiredFonts,
    rx, ry, solid_color, solid_opacity, spreadMethod, startOffset, stop_color, stop_opacity,
    stroke, stroke_dasharray, stroke_dashoffset, stroke_linecap, stroke_linejoin, stroke_miterlimit, stroke_opacity, stroke_width,
    style, systemLanguage, text_anchor, text_decoration, transform, type, vector_effect, version,
    viewBox, width, x, y, x1, y1, x2, y2,
    viewport_fill, viewport_fill_opacity, visibility, image_rendering, UNSUPPORTED;

    public static final ElementLookup Companion = new ElementLookup();

    public static final Map<String, SvgElement> byName = new HashMap<>();

    static {
        for (SvgElement attr : values()) {
            // CLASS is upper case in the enum, so its key is written out explicitly instead of
            // being derived from name().
            if (attr == CLASS) byName.put("class", attr);
            else if (attr != UNSUPPORTED) byName.put(attr.name().replace('_', '-'), attr);
        }
    }
}

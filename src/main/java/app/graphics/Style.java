/*
 * Mutable set of style properties with one public field per property, using boxed or reference
 * types so any field can hold null. StyleDefaults assigns every field a starting value.
 */
package app.graphics;

import java.util.List;

public final class Style implements Cloneable {
    
    /**
     * 64-bit flag set; StyleDefaults sets every bit by assigning -1.
     */
    public long specifiedMask;
    
    public Element fill;
    public FillRule fillRule;
    public Float fillOpacity;
    
    public Element stroke;
    public Float strokeOpacity;
    public Length strokeWidth;
    public LineCap strokeLinecap;
    public LineJoin strokeLinejoin;
    public Float strokeMiterLimit;
    public Length[] strokeDashArray;
    public Length strokeDashOffset;
    
    public Float opacity;
    public Color2 color;
    
    public List fontFamilies;
    public Length fontSize;
    public Integer fontWeight;
    public FontStyle fontStyle;
    public TextDecoration textDecoration;
    public TextDirection direction;
    public TextAnchor textAnchor;
    
    public Boolean overflowVisible;
    public ClipRect clipPath;
    public String markerStart;
    public String markerMid;
    public String markerEnd;
    
    public Boolean display;
    public Boolean visibility;
    
    public Element stopColor;
    public Float stopOpacity;
    
    public String clipPathRef;
    public FillRule clipRule;
    
    public String maskRef;
    public Element solidColor;
    
    public Float solidOpacity;
    
    public Element viewportFill;
    public Float viewportFillOpacity;
    
    public VectorEffect vectorEffect;
    
    public RenderMode renderMode;
    
    @Override
    public final Style clone() throws CloneNotSupportedException {
        final Style clone = (Style) super.clone();
        // super.clone copies fields shallowly, so the dash array is copied to keep edits to its
        // slots apart; its Length objects, fontFamilies and the paint elements stay shared.
        clone.strokeDashArray = this.strokeDashArray != null ?
                this.strokeDashArray.clone() : null;
        return clone;
    }
}

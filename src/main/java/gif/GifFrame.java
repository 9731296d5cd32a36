/*
 * A mutable record with public fields and no logic, filled in for one frame while a GIF is parsed.
 */
package gif;

/**
 * One image block of a GIF: its placement, flags from the graphic control extension and the
 * position of its LZW data in the source.
 */
public final class GifFrame {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean interlace;
    public boolean hasTransparency;
    /**
     * Holds the numeric disposal code exactly as given by the graphic control extension.
     */
    public int disposalMethod;
    public int delay;
    public int transparentColorIndex;
    public int bufferPosition;
    public int[] localColorTable;
}

/*
 * Records path commands into two growable parallel arrays and later replays them in the same order
 * to any PathConsumer. Each command goes into verbs as one byte, and its floats are appended in
 * order to coords. Each record method appends its verb and then exactly that verb's coordinate
 * count, and replay relies on this pairing to walk coords with a single cursor. replay leaves the
 * counts untouched, so one recording can be replayed any number of times.
 */
package app.graphics;

/**
 * Records path commands as verb bytes plus their coordinates and replays them to a PathConsumer.
 **/
public final class PathBuilder implements PathConsumer {
    
    // Fields
    public byte[] verbs;   // 0 move, 1 line, 2 cubic, 3 quad, 8 close,
                           // 4..7 arc with large-arc (2) and sweep (1) flags
    public float[] coords; // Float data
    /**
     * Number of used slots in verbs; entries past it are spare capacity.
     */
    public int verbCount;
    /**
     * Number of used floats in coords.
     */
    public int coordCount;
    
    // Constructor
    public PathBuilder() {
        // Starting capacities; both arrays double when full.
        verbs = new byte[8];
        coords = new float[16];
    }
    
    // Path verb consumers
    @Override public final void moveTo(float x, float y) {
        addVerb((byte) 0);
        ensureCoordCapacity(2);
        coords[coordCount++] = x;
        coords[coordCount++] = y;
    }
    
    @Override public final void lineTo(float x, float y) {
        addVerb((byte) 1);
        ensureCoordCapacity(2);
        coords[coordCount++] = x;
        coords[coordCount++] = y;
    }
    
    @Override public final void cubicTo(float c1x, float c1y,
            float c2x, float c2y, float ex, float ey) {
        addVerb((byte) 2);
        ensureCoordCapacity(6);
        coords[coordCount++] = c1x;
        coords[coordCount++] = c1y;
        coords[coordCount++] = c2x;
        coords[coordCount++] = c2y;
        coords[coordCount++] = ex;
        coords[coordCount++] = ey;
    }
    
    @Override public final void quadTo(float cx, float cy, float ex, float ey) {
        addVerb((byte) 3);
        ensureCoordCapacity(4);
        coords[coordCount++] = cx;
        coords[coordCount++] = cy;
        coords[coordCount++] = ex;
        coords[coordCount++] = ey;
    }
    
    @Override public final void arcTo(float rx, float ry, float rotation,
            boolean largeArc, boolean sweep, float ex, float ey) {
        // Example: largeArc true and sweep false give 2|4|0 = 6, so verbs 4 to 7 are all arcs.
        addVerb((byte) ((largeArc ? 2 : 0) | 4 | (sweep ? 1 : 0)));
        // Five floats: the two radii, the rotation, then the end point; the flags live only in the
        // verb.
        ensureCoordCapacity(5);
        coords[coordCount++] = rx;
        coords[coordCount++] = ry;
        coords[coordCount++] = rotation;
        coords[coordCount++] = ex;
        coords[coordCount++] = ey;
    }
    
    @Override public final void close() {
        addVerb((byte) 0b1000);
    }
    
    // Utils
    public final void addVerb(byte verb) {
        // Called on its own it would leave coords out of step with replay, since it stores no
        // coordinates.
        if (verbCount == verbs.length) {
            byte[] newVerbs = new byte[verbs.length * 2];
            System.arraycopy(verbs, 0, newVerbs, 0, verbs.length);
            verbs = newVerbs;
        }
        verbs[verbCount++] = verb;
    }
    
    public final void ensureCoordCapacity(int extra) {
        // One doubling suffices for the extras used in this class: at most 6 against a capacity of
        // at least 16.
        if (coords.length < coordCount + extra) {
            float[] newCoords = new float[coords.length * 2];
            System.arraycopy(coords, 0, newCoords, 0, coords.length);
            coords = newCoords;
        }
    }
    
    // Functions
    public final void replay(PathConsumer consumer) {
        int ci = 0;
        for (int vi = 0, count = verbCount; vi < count; vi++) {
            byte verb = verbs[vi];
            if (verb == 0) {
                // Java evaluates arguments left to right, so the ci++ calls read the coordinates
                // back in stored order.
                consumer.moveTo(coords[ci++], coords[ci++]);
            } else if (verb == 1) {
                consumer.lineTo(coords[ci++], coords[ci++]);
            } else if (verb == 2) {
                consumer.cubicTo(coords[ci++], coords[ci++], coords[ci++],
                                 coords[ci++], coords[ci++], coords[ci++]);
            } else if (verb == 3) {
                consumer.quadTo(coords[ci++], coords[ci++],
                                coords[ci++], coords[ci++]);
            } else if (verb == 8) {
                consumer.close();
            } else {
                // Any verb other than 0, 1, 2, 3 or 8 is decoded as an arc from its two low bits.
                boolean largeArc = (verb & 0b00000010) != 0;
                boolean sweep    = (verb & 0b00000001) != 0;
                consumer.arcTo(coords[ci++], coords[ci++], coords[ci++],
                               largeArc, sweep, coords[ci++], coords[ci++]);
            }
        }
    }
}

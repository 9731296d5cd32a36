/*
 * Receiver of path segment commands; PathBuilder implements it to record them and calls another
 * instance to replay them.
 */
package app.graphics;

public interface PathConsumer {
    void arcTo(float rx, float ry, float rotation,
               boolean largeArc, boolean sweep, float x, float y);
    
    void cubicTo(float x1, float y1, float x2, float y2, float x, float y);
    void close();
    
    void lineTo(float x, float y);
    void moveTo(float x, float y);
    
    void quadTo(float x1, float y1, float x, float y);
}

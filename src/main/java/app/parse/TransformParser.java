/*
 * Reads an SVG transform list one function at a time, each a letter name, optional spaces, '(',
 * numbers and ')', and folds each into one Android Matrix by pre-concatenation. A CssTokenizer
 * owns the cursor; each case reads its numbers, then checkTransformArg checks the first number and
 * consumes ')'. An unknown name, missing parenthesis or unreadable required number throws
 * SvgParseException carrying the whole input.
 */
package app.parse;

import android.graphics.Matrix;

import app.svg.SvgParseException;

/** Parses an SVG `transform` attribute into a single combined [Matrix]. */
public abstract class TransformParser {

    /**
     * Pre-concatenating keeps SVG order: "translate(10) scale(2)" gives T·S, so the point (1,0) is
     * first scaled to (2,0) and then moved to (12,0). If the tokenizer is at its end after the
     * leading spaces, the loop never runs and the identity matrix is returned.
     */
    public static Matrix parseTransform(String transformList) throws SvgParseException {
        Matrix matrix = new Matrix();
        CssTokenizer tokenizer = new CssTokenizer(transformList);

        tokenizer.skipWhitespace();
        while (!tokenizer.atEnd()) {
            // Read the function name up to its opening parenthesis.
            String name = null;
            if (!tokenizer.atEnd()) {
                int start = tokenizer.position;
                int ch;
                for (ch = tokenizer.input.charAt(start); ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z'); ch = tokenizer.advance()) {}
                int end = tokenizer.position;
                for (; CssTokenizer.isWhitespace(ch); ch = tokenizer.advance()) {}
                if (ch == '(') {
                    tokenizer.position++;
                    name = tokenizer.input.substring(start, end);
                } else {
                    // Without '(' the cursor rewinds to the name's start and name stays null, so
                    // the check below throws; an empty name, as in "(1)", passes here and fails at
                    // the default case instead.
                    tokenizer.position = start;
                }
            }
            if (name == null) {
                throw new SvgParseException("Bad transform function encountered in transform list: " + transformList);
            }
            switch (name) {
                case "matrix": {
                    tokenizer.skipWhitespace();
                    float a = tokenizer.readNumber();
                    tokenizer.skipOptionalComma();
                    float b = tokenizer.readNumber();
                    tokenizer.skipOptionalComma();
                    float c = tokenizer.readNumber();
                    tokenizer.skipOptionalComma();
                    float d = tokenizer.readNumber();
                    tokenizer.skipOptionalComma();
                    float e = tokenizer.readNumber();
                    tokenizer.skipOptionalComma();
                    float f = tokenizer.readNumber();
                    checkTransformArg(tokenizer, transformList, f);
                    Matrix next = new Matrix();
                    // Android stores the matrix row by row, so SVG matrix(a,b,c,d,e,f), whose
                    // columns are (a,b), (c,d), (e,f), is laid out as a, c, e / b, d, f / 0, 0, 1.
                    next.setValues(new float[]{a, c, e, b, d, f, 0.0F, 0.0F, 1.0F});
                    matrix.preConcat(next);
                    break;
                }
                case "rotate": {
                    tokenizer.skipWhitespace();
                    float deg = tokenizer.readNumber();
                    float x = tokenizer.readCommaFloat();
                    float y = tokenizer.readCommaFloat();
                    // Only deg and the ')' are checked here; an absent x or y arrives as NaN from
                    // readCommaFloat and is judged below.
                    checkTransformArg(tokenizer, transformList, deg);
                    if (Float.isNaN(x)) {
                        matrix.preRotate(deg);
                        // fall through to the tail-comma check below
                        break;
                    }
                    // A centre needs both coordinates: rotate(30, 5) is rejected, while rotate(30,
                    // 5, 5) rotates about (5,5).
                    if (Float.isNaN(y)) {
                        throw new SvgParseException("Invalid transform list: " + transformList);
                    }
                    matrix.preRotate(deg, x, y);
                    break;
                }
                case "translate": {
                    tokenizer.skipWhitespace();
                    float x = tokenizer.readNumber();
                    float y = tokenizer.readCommaFloat();
                    checkTransformArg(tokenizer, transformList, x);
                    if (Float.isNaN(y)) {
                        // translate(7) equals translate(7, 0).
                        matrix.preTranslate(x, 0.0F);
                    } else {
                        matrix.preTranslate(x, y);
                    }
                    break;
                }
                case "scale": {
                    tokenizer.skipWhitespace();
                    float sx = tokenizer.readNumber();
                    float sy = tokenizer.readCommaFloat();
                    checkTransformArg(tokenizer, transformList, sx);
                    if (Float.isNaN(sy)) {
                        // scale(2) doubles both axes.
                        matrix.preScale(sx, sx);
                    } else {
                        matrix.preScale(sx, sy);
                    }
                    break;
                }
                case "skewX": {
                    tokenizer.skipWhitespace();
                    float deg = tokenizer.readNumber();
                    checkTransformArg(tokenizer, transformList, deg);
                    // The skew factor is the tangent of the angle, so skewX(45) gives 1 and maps
                    // (x,y) to (x+y, y).
                    matrix.preSkew((float) Math.tan(Math.toRadians(deg)), 0.0F);
                    break;
                }
                case "skewY": {
                    tokenizer.skipWhitespace();
                    float deg = tokenizer.readNumber();
                    checkTransformArg(tokenizer, transformList, deg);
                    matrix.preSkew(0.0F, (float) Math.tan(Math.toRadians(deg)));
                    break;
                }
                default:
                    throw new SvgParseException("Invalid transform list fn: " + name + ")");
            }
            // The end test comes first, so the last function needs no trailing comma.
            if (tokenizer.atEnd()) break;
            tokenizer.skipOptionalComma();
        }
        return matrix;
    }

    /**
     * Rejects the function when its first number is NaN or when, after optional spaces, the next
     * character is not ')'; on success the ')' is consumed.
     */
    public static void checkTransformArg(CssTokenizer tokenizer, String transformList, float first) throws SvgParseException {
        tokenizer.skipWhitespace();
        if (Float.isNaN(first) || !tokenizer.consumeChar(')')) {
            throw new SvgParseException("Invalid transform list: " + transformList);
        }
    }
}

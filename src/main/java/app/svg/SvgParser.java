/*
 * Parses an SVG byte stream, unzipping gzip input first, and returns the ReferenceResolver that
 * the parser state built.
 */
package app.svg;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import app.logging.SdkLogger;
import app.parse.ParserState;
import app.parse.XmlEventRouter;

public abstract class SvgParser {
    public static ReferenceResolver parse(ByteArrayInputStream inputStream) throws SvgParseException {
        InputStream stream = inputStream;
        ParserState parserState = new ParserState();
        if (!inputStream.markSupported()) {
            stream = new BufferedInputStream(inputStream);
        }
        try {
            stream.mark(3);
            // The first two bytes are combined little-endian, so the gzip header 1F 8B compares
            // equal to GZIP_MAGIC. The reset then rewinds so the parser still sees those bytes.
            int magic = stream.read() + (stream.read() << 8);
            stream.reset();
            if (magic == GZIPInputStream.GZIP_MAGIC) {
                stream = new BufferedInputStream(new GZIPInputStream(stream));
            }
        } catch (IOException e) {
            SdkLogger.error(e.getMessage());
        }
        try {
            stream.mark(4096);
            XmlEventRouter.parse(parserState, stream);
        } finally {
            // The stream is closed whether or not parsing threw; a close failure is only logged.
            try {
                stream.close();
            } catch (IOException e) {
                Log.e("WMSVGParser", "Exception thrown closing input stream");
            }
        }
        ReferenceResolver result = parserState.resolver;
        // Acts as a null check: a null resolver throws NullPointerException here.
        result.getClass();
        return result;
    }
}

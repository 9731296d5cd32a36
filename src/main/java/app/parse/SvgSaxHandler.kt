/*
 * XmlEventRouter.parseWithSax installs this handler as both content handler and lexical handler.
 * Each SAX callback passes the shared ParserState to the matching XmlEventRouter method. The same
 * element-building code therefore runs whether the document came through the pull parser or
 * through SAX.
 */
package app.parse

import app.interaction.NullChecks
import app.svg.ReferenceResolver
import org.xml.sax.Attributes
import org.xml.sax.ext.DefaultHandler2

/**
 * SAX handler that forwards element and text events, with the shared ParserState, to
 * XmlEventRouter.
 */
class SvgSaxHandler(val state: ParserState) : DefaultHandler2() {

    override fun startDocument() {
        // Each document starts with a fresh ReferenceResolver, so nothing from a previous parse
        // carries over.
        state.resolver = ReferenceResolver()
    }

    override fun endDocument() {
        // no-op
    }

    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        // All element handling, including skipping foreign or unknown subtrees, happens in the
        // router; this handler keeps no state of its own.
        XmlEventRouter.onStartElement(state, uri, localName, qName, attributes)
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        NullChecks.requireAllNotNull(uri, localName, qName)
        // Routing the end tag with the same state lets the router close the open container or
        // unwind the skip depth.
        XmlEventRouter.onEndElement(state, uri, localName, qName)
    }

    override fun processingInstruction(target: String, data: String) {
        val tokenizer = CssTokenizer(data)
        val attrs = hashMapOf<String, String?>()

        tokenizer.skipWhitespace()
        var attrKey = tokenizer.readUntil('=', false)
        while (attrKey != null) {
            tokenizer.consumeChar('=')
            val attrValue = tokenizer.readQuotedString()
            attrs[attrKey] = attrValue
            tokenizer.skipWhitespace()
            attrKey = tokenizer.readUntil('=', false)
        }

        if (target == "xml-stylesheet") {
            // the stylesheet instruction is not acted on
            return
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        // SAX may split one run of text across several calls, so each chunk is routed as it
        // arrives.
        val text = String(ch, start, length)
        XmlEventRouter.onCharacters(state, text)
    }
}

package app.svg.style

/**
 * Holder of the document's stylesheet rules. Only presentation attributes and style attributes are
 * applied; rules from style elements are not kept.
 */
class StyleContext

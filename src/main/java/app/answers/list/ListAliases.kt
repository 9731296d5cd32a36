/*
 * Short names for the WM-prefixed style and content models; each alias is the very same type.
 */
package app.answers.list

/**
 * Names under which the style and content models are known to their callers.
 */
typealias BackgroundLayer = WMBackgroundLayer
typealias FlexObject = WMFlexObject
typealias IconContent = WMIconContent
typealias QuillContent = WMQuillContent
typealias SpacingObject = WMSpacingObject
typealias QuillOp = WMQuillOp
typealias TranslatableFields = WMQuillTranslatableFields

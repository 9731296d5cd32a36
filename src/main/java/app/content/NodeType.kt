/*
 * Pairs each widget kind with the JSON type name that selects it, from canvases and text to
 * buttons, containers, sliders and badges.
 */
package app.content

/**
 * Widget type of a VisualDesign element, matched on its JSON "Type".
 *
 * The declaration order is relied on: WidgetObject and ComponentDefinition pick the model class
 * and ElementViewFactory the view by ordinal (0..13).
 */
enum class NodeType(val typeName: String) {
    FLEX_CANVAS("Flex-Canvas"),
    TEXT_ELEMENT("Text-Element"),
    TITLE("Flex-Text"),
    IMAGE("Flex-Image"),
    RICH_TEXT("Flex-Rich-Text"),
    BUTTON("Flex-Button"),
    SHAPE("Flex-Shape"),
    WEB_VIEW("Flex-Web-View"),
    CONTAINER("Flex-Container"),
    CLOSE_BUTTON("Flex-Close-Button"),
    ICON("Flex-Close-Icon"),
    SLIDER("Flex-Slider"),
    GALLERY_CONTAINER("Flex-Gallery"),
    FILE_SOURCE("Flex-Animation"),
    /**
     * The constant name and its JSON string can differ, e.g. FIXED_CONTAINER is matched by
     * "Launcher-Canvas".
     */
    FIXED_CONTAINER("Launcher-Canvas"),
    BADGE("Badge"),
    BODY("Body"),
}

/*
 * Gson reads enum values in flex styles. JustifyContent and AlignItems accept the exact name and
 * each alternate spelling, so "flex-start", "start" and "Start" all give Start.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

/**
 * Flex direction (JSON "direction").
 */
enum class FlexDirection { Row, Column }

/**
 * Flex main-axis distribution (JSON "justifyContent").
 */
enum class JustifyContent {
    @SerializedName(value = "Start", alternate = ["start", "flex-start"]) Start,
    @SerializedName(value = "Center", alternate = ["center"]) Center,
    @SerializedName(value = "End", alternate = ["end", "flex-end"]) End,
    /**
     * Gson writes the value "SpaceBetween", not "space-between", when serializing.
     */
    @SerializedName(value = "SpaceBetween", alternate = ["space-between"]) SpaceBetween,
    @SerializedName(value = "SpaceAround", alternate = ["space-around"]) SpaceAround,
    @SerializedName(value = "SpaceEvenly", alternate = ["space-evenly"]) SpaceEvenly,
}

/**
 * Flex cross-axis alignment (JSON "alignItems", "alignSelf").
 */
enum class AlignItems {
    @SerializedName(value = "Start", alternate = ["start", "flex-start"]) Start,
    @SerializedName(value = "Center", alternate = ["center"]) Center,
    @SerializedName(value = "End", alternate = ["end", "flex-end"]) End,
    @SerializedName(value = "Stretch", alternate = ["stretch"]) Stretch,
}

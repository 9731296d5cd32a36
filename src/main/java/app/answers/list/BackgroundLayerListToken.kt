/*
 * Gives Gson the full List<WMBackgroundLayer> type, which erasure would otherwise hide.
 */
package app.answers.list

import com.google.gson.reflect.TypeToken

class BackgroundLayerListToken : TypeToken<List<WMBackgroundLayer>>()

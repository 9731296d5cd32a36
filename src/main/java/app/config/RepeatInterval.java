/*
 * Holds a repeat interval as a unit plus a count, read from the JSON fields interval and value and
 * written back in the same shape. For example, {"interval":"weeks","value":"2"} gives WEEKS and 2,
 * and toJson writes that same pair back.
 */
package app.config;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class RepeatInterval {
    public final IntervalUnit unit;
    public final int value;

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        String unitName = this.unit.name();
        Locale locale = Locale.ROOT;
        // Locale.ROOT keeps lowercasing independent of the device locale, so the enum name WEEKS
        // is always written as weeks.
        String lowerCase = unitName.toLowerCase(locale);
        json.put("interval", lowerCase);
        json.put("value", String.valueOf(this.value));
        return json;
    }

    public RepeatInterval(JSONObject json) {
        String intervalName = json.optString("interval");
        // Unknown or missing interval names fall back to days
        IntervalUnit intervalUnit = IntervalUnit.DAYS;
        if (intervalName != null) {
            // Matching is case-sensitive: "Weeks" fails the equals check and keeps the days
            // default.
            int hashCode = intervalName.hashCode();
            if (hashCode != -1068487181) {
                if (hashCode != 3076183) {
                    if (hashCode == 113008383 && intervalName.equals("weeks")) {
                        intervalUnit = IntervalUnit.WEEKS;
                    }
                } else if (intervalName.equals("days")) {
                    intervalUnit = IntervalUnit.DAYS;
                }
            } else if (intervalName.equals("months")) {
                intervalUnit = IntervalUnit.MONTHS;
            }
        }
        this.unit = intervalUnit;
        // value defaults to the text 1 when absent. Non-numeric text makes parseInt throw
        // NumberFormatException, which fails construction.
        String valueText = json.optString("value", "1");
        this.value = Integer.parseInt(valueText);
    }
}

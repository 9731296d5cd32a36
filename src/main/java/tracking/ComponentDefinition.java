/*
 * Holds one component definition read from JSON: its id, its minimum version and a root visual
 * element model chosen by the element's Type. The constructor fills the fields from JSON, and
 * toJson writes back only the fields that are non-null. A definition built from null JSON
 * therefore serializes to an empty object.
 */
package tracking;

import app.content.AttributedTitleModel;
import app.content.ButtonFactory;
import app.content.CloseButtonElement;
import app.content.FileSourceModel;
import app.content.ImageElement;
import app.content.JsonModelSubA;
import app.content.JsonModelSubB;
import app.content.JsonModelVariantA;
import app.content.NodeType;
import app.content.QuestionContainerModel;
import app.content.QuillDeltaModel;
import app.content.SliderElement;
import app.content.WebContent;
import app.content.WidgetObject;
import app.content.WidgetTypes;

import org.json.JSONException;
import org.json.JSONObject;

public final class ComponentDefinition {
    public String elementId;
    public String minVersion;
    public WidgetObject rootVisualElement;

    public ComponentDefinition(JSONObject json) throws JSONException {
        // With null input all three fields stay null.
        if (json == null) return;
        // optString returns an empty string for a missing key, so after non-null input elementId
        // and minVersion are never null.
        String id = json.optString("Id");
        this.elementId = id;
        this.minVersion = json.optString("MinVersion");
        JSONObject rootVE = json.optJSONObject("RootVisualElement");
        // A missing or non-object RootVisualElement leaves rootVisualElement null, and toJson then
        // omits that key.
        if (rootVE == null) return;

        WidgetTypes wt = WidgetTypes.INSTANCE;
        String typeStr = rootVE.optString("Type");
        typeStr.getClass();
        wt.getClass();
        // The switch below keys on the enum's ordinal, so reordering WidgetTypes constants would
        // silently change which model each type gets.
        int ord = WidgetTypes.fromType(typeStr).ordinal();
        WidgetObject visElem;
        // Pick the element model by the ordinal of its type
        switch (ord) {
            // The same table as WidgetObject's children: 0, 12 and any unlisted ordinal use
            // JsonModelVariantA, and 9 and 10 share CloseButtonElement.
            case 0: case 12:
                visElem = new JsonModelVariantA(rootVE);
                break;
            case 1:
                visElem = new JsonModelSubA(rootVE);
                break;
            case 2:
                visElem = new AttributedTitleModel(rootVE);
                break;
            case 3:
                visElem = new ImageElement(rootVE);
                break;
            case 4:
                visElem = new QuillDeltaModel(rootVE);
                break;
            case 5:
                visElem = new ButtonFactory(rootVE);
                break;
            case 6:
                visElem = new JsonModelSubB(rootVE);
                break;
            case 7:
                visElem = new WebContent(rootVE);
                break;
            case 8:
                visElem = new QuestionContainerModel(rootVE);
                break;
            case 9: case 10:
                visElem = new CloseButtonElement(rootVE);
                break;
            case 11:
                visElem = new SliderElement(rootVE);
                break;
            case 13:
                visElem = new FileSourceModel(rootVE);
                break;
            default:
                visElem = new JsonModelVariantA(rootVE);
                break;
        }
        this.rootVisualElement = visElem;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        String id = this.elementId;
        // The keys written match those the constructor reads, so output from toJson can be fed
        // back into the constructor.
        if (id != null) {
            obj.put("Id", id);
        }
        String minV = this.minVersion;
        if (minV != null) {
            obj.put("MinVersion", minV);
        }
        WidgetObject rootElem = this.rootVisualElement;
        if (rootElem != null) {
            // The root element serializes itself and is nested under the same RootVisualElement
            // key.
            JSONObject rootJson = rootElem.toJson();
            obj.put("RootVisualElement", rootJson);
        }
        return obj;
    }
}

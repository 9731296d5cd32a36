/*
 * Builds an event payload that describes an object, its owner and an action, then serializes it to
 * JSON under short keys. The constructor takes the event type and, from an optional Experience,
 * its name and id. For a BaseUiElement it also derives an object type from the locator ordinal
 * and, for some ordinals, an action type. Callers set the remaining public fields directly before
 * calling toJson, which writes only the fields that are non-null.
 */
package app.event;

import app.flow.BaseUiElement;
import app.model3.Experience;

import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionEventPayload {
    public String ownerType;

    public final EventWithAction withAction;
    public final AppTypeSurvey eventType;
    /**
     * Set by the constructor only for a BaseUiElement, to 0, 1 or 2; otherwise it is null until a
     * caller sets it.
     */
    public Integer objectType;
    public String objectId;
    /**
     * When set, it must hold a decimal long, because toJson parses it with Long.parseLong and any
     * other text throws NumberFormatException.
     */
    public String actualSubObjectId;
    public String objectName;
    public String pageId;
    public DeepLinkCallback pageInit;
    public String actionType;
    public String type;
    public Long ownerId;
    public String ownerName;
    public EventCloseReason reason;
    public Integer total;
    public Integer index;
    public WtStepStatus status;
    /**
     * Shares the value key with intValue; intValue is put later, so it wins when both are set.
     */
    public String stringValue;
    public Integer intValue;
    public String appType;
    public Long appObjectId;
    public Boolean isMain;
    public Map objectData;

    public ActionEventPayload(AppTypeSurvey eventType, Experience experience) {
        this.eventType = eventType;
        this.objectName = experience != null ? experience.name : null;
        // The numeric experience id is kept as text; toJson turns it back into a number when it
        // parses as a long.
        objectId = experience != null ? Integer.valueOf(experience.experienceId).toString() : null;
        final EventWithAction eventWithAction = EventWithAction.WMEventWithActionNA;
        withAction = eventWithAction;
        if (experience instanceof BaseUiElement) {
            // Locator 1 maps to object type 0, locator 6 to 1, every other locator to 2
            int locatorOrdinal = ((BaseUiElement) experience).locatorType.ordinal();
            int typeCode;
            if (locatorOrdinal == 1) {
                typeCode = 0;
            } else if (locatorOrdinal == 6) {
                typeCode = 1;
            } else {
                typeCode = 2;
            }
            objectType = typeCode;
            // Only type 2 looks for an action type: locator ordinals 2, 3 and 5 give aType 8, 11
            // and 3, and other ordinals leave actionType null. Example: ordinal 3 is neither 1 nor
            // 6, so objectType becomes 2 and actionType becomes "11".
            if (typeCode == 2) {
                int actionOrdinal = ((BaseUiElement) experience).locatorType.ordinal();
                if (actionOrdinal == 2) {
                    actionType = String.valueOf(8);
                    return;
                }
                if (actionOrdinal == 3) {
                    actionType = String.valueOf(11);
                    return;
                }
                if (actionOrdinal == 5) {
                    actionType = String.valueOf(3);
                    return;
                }
            } else if (this.objectType.intValue() == 0) {
                this.objectName = ((BaseUiElement) experience).uiElements.get(0).title;
            }
        }
    }

    public final JSONObject toJson() throws JSONException {
        String typeName;
        JSONObject json = new JSONObject();
        AppTypeSurvey appTypeSurvey = this.eventType;
        if (appTypeSurvey != null) {
            // Each ordinal from 0 to 22 has a fixed type string. Ordinal 0 and a null eventType
            // both give the empty string, and any ordinal past 22 throws
            // NoWhenBranchMatchedException.
            switch (appTypeSurvey.ordinal()) {
                case 0:
                    typeName = "";
                    break;
                case 1:
                    typeName = "wt";
                    break;
                case 2:
                    typeName = "resource";
                    break;
                case 3:
                    typeName = "step";
                    break;
                case 4:
                    typeName = "widgetSearch";
                    break;
                case 5:
                    typeName = "bizFlow";
                    break;
                case 6:
                    typeName = "shuttle";
                    break;
                case 7:
                    typeName = "bizFlowStep";
                    break;
                case 8:
                    typeName = "synotor";
                    break;
                case 9:
                    typeName = "shoutout";
                    break;
                case 10:
                    typeName = "player";
                    break;
                case 11:
                    typeName = "smartTip";
                    break;
                case 12:
                    typeName = "smartTipSet";
                    break;
                case 13:
                    typeName = "smartTipUiComponent";
                    break;
                case 14:
                    typeName = "launcher";
                    break;
                case 15:
                    typeName = "menu";
                    break;
                case 16:
                    typeName = "task";
                    break;
                case 17:
                    typeName = "desktopApp";
                    break;
                case 18:
                    typeName = "swUpdate";
                    break;
                case 19:
                    typeName = "uiAction";
                    break;
                case 20:
                    typeName = "engagedElement";
                    break;
                case 21:
                    typeName = "survey";
                    break;
                case 22:
                    typeName = "question";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        } else {
            typeName = "";
        }
        json.put("type", typeName);
        String pageId = this.pageId;
        if (pageId != null) {
            json.put("pId", pageId);
        }
        DeepLinkCallback deepLinkCallback = this.pageInit;
        if (deepLinkCallback != null) {
            json.put("pInit", deepLinkCallback.toJson());
        }
        String objectId = this.objectId;
        if (objectId != null) {
            // oId is written as a number when the id parses as a long and as the original string
            // otherwise. For example, "42" becomes 42 and "a1" stays text.
            Object objectIdValue = objectId;
            Long numericObjectId = StringsKt.toLongOrNull(objectId);
            if (numericObjectId != null) {
                objectIdValue = numericObjectId;
            }
            json.put("oId", objectIdValue);
        }
        String objectName = this.objectName;
        if (objectName != null) {
            json.put("oName", objectName);
        }
        String actualSubObjectId = this.actualSubObjectId;
        if (actualSubObjectId != null) {
            json.put("oActualSubObject", Long.parseLong(actualSubObjectId));
        }
        EventCloseReason eventCloseReason = this.reason;
        if (eventCloseReason != null) {
            json.put("reason", eventCloseReason);
        }
        Integer objectType = this.objectType;
        if (objectType != null) {
            json.put("oType", objectType.intValue());
        }
        Long ownerId = this.ownerId;
        if (ownerId != null) {
            json.put("owId", ownerId.longValue());
        }
        String ownerName = this.ownerName;
        if (ownerName != null) {
            json.put("owName", ownerName);
        }
        String ownerType = this.ownerType;
        if (ownerType != null) {
            json.put("owType", ownerType);
        }
        Integer total = this.total;
        if (total != null) {
            json.put("total", total.intValue());
        }
        WtStepStatus accentDrawable = this.status;
        if (accentDrawable != null) {
            // The status's value field is written, not the enum constant.
            json.put("status", accentDrawable.value);
        }
        String stringValue = this.stringValue;
        if (stringValue != null) {
            json.put("value", stringValue);
        }
        // Put after stringValue under the same value key, so this integer replaces the string when
        // both are set.
        Integer intValue = this.intValue;
        if (intValue != null) {
            json.put("value", intValue.intValue());
        }
        String actionType = this.actionType;
        if (actionType != null) {
            json.put("aType", actionType);
        }
        String appType = this.appType;
        if (appType != null) {
            json.put("aAppType", appType);
        }
        Long appObjectId = this.appObjectId;
        if (appObjectId != null) {
            json.put("aoId", appObjectId.longValue());
        }
        if (this.withAction != EventWithAction.WMEventWithActionNA) {
            json.put("oIsWithAction", this.withAction == EventWithAction.WMEventWithActionTrue);
        }
        Integer index = this.index;
        if (index != null) {
            json.put("indx", index.intValue());
        }
        Boolean isMain = this.isMain;
        if (isMain != null) {
            json.put("main", isMain.booleanValue());
        }
        // Put after the type mapped from eventType, so a non-null type replaces that earlier
        // entry.
        String type = this.type;
        if (type != null) {
            json.put("type", type);
        }
        Map map = this.objectData;
        if (map != null) {
            // The map becomes a nested JSON object under oData.
            json.put("oData", new JSONObject(map));
        }
        return json;
    }
}

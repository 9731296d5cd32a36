/*
 * Maps a condition node's JSON to a node type by its function name, which is read from the node's
 * Settings object when it has one and from the node itself otherwise. Each recognized name selects
 * a params class, and that class is built from the whole node object. The composite names either
 * recurse into a Root child or build a plain RuleNode. Any other name yields null, and
 * ConditionsTree then falls back to reading the tree as a plain RuleNode.
 */
package app.synotor.conditions;

import app.model.DateInputParams;
import app.model.DeviceModelParams;
import app.model.DeviceOrientationParams;
import app.model.ActionParams;
import app.model.ElementParams;
import app.model.EventCountParams;
import app.model.IdParams;
import app.model.KeyValueParams;
import app.model.LanguageParams;
import app.model.LocaleParams;
import app.model.LocationParams;
import app.model.NetworkParams;
import app.model.NumberOfSessionsParams;
import app.model.SingleKeyParams;
import app.model.SessionTimeParams;
import app.model.SurveyAnswerParams;
import app.model.TimeParams;
import app.model.UserIdParams;
import app.model.WindowVarParams;
import app.model.SingleKeyNameParams;
import app.model.SingleKeyLookupParams;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConditionNodeFactory {

    /**
     * Returns one of three things: a RuleNode subtype for a known function name, a plain RuleNode
     * for a composite node, or null for an unknown name.
     */
    public static RuleNode createNode(JSONObject nodeJsonObject) throws JSONException {
        JSONObject settings = nodeJsonObject.optJSONObject("Settings");
        // The function name lives in Settings when that object exists. For example,
        // {"Settings":{"funcName":"TimeFrom"}} selects TimeParams, yet TimeParams still receives
        // the outer object with Settings inside it.
        JSONObject funcSource = settings != null ? settings : nodeJsonObject;
        String funcId = funcSource.optString("funcName");
        if (funcId == null) return null;

        // Every branch that breaks assigns this, so it is set by the time of the final return.
        RuleNode loadedConditionNode;
        // The String switch matches names exactly and case-sensitively. Several names share one
        // params class, and that class receives the node with the name still inside it.
        switch (funcId) {
            case "UserIDEquals":
            case "UserIDNotEquals":
            case "UserIDLike":
            case "UserIDNotLike":
                loadedConditionNode = new UserIdParams(nodeJsonObject);
                break;

            case "CapturedElementVisible":
            case "CapturedElementNotVisible":
            case "CapturedElementWasSeen":
            case "CapturedElementWasNotSeen":
            case "CapturedElementIsInteracted":
            case "CapturedElementWasInteracted":
            case "CapturedElementWasNotInteracted":
            case "CapturedElementExists":
            case "CapturedElementNotExists":
            case "StepElementVisible":
            case "StepElementNotVisible":
            case "StepElementWasSeen":
            case "StepElementWasNotSeen":
            case "StepElementIsInteracted":
            case "StepElementWasInteracted":
            case "StepElementWasNotInteracted":
            case "StepElementExists":
            case "StepElementNotExists":
                loadedConditionNode = new ElementParams(nodeJsonObject);
                break;

            case "SynoTorDataEquals":
            case "SynoTorDataNotEquals":
            case "SynoTorDataLike":
            case "SynoTorDataNotLike":
            case "SynoTorDataExists":
            case "SynoTorDataNotExists":
                loadedConditionNode = new KeyValueParams(nodeJsonObject);
                break;

            case "LocationEquals":
            case "LocationNotEquals":
            case "LocationLike":
            case "LocationNotLike":
                loadedConditionNode = new LocationParams(nodeJsonObject);
                break;

            case "DateEquals":
            case "DateNotEquals":
            case "DateIsYear":
            case "DateIsMonth":
            case "DateIsDay":
            case "DateFrom":
            case "DateUntil":
                loadedConditionNode = new DateInputParams(nodeJsonObject);
                break;

            case "TimeFrom":
            case "TimeUntil":
                loadedConditionNode = new TimeParams(nodeJsonObject);
                break;

            case "LanguageEquals":
            case "LanguageNotEquals":
            case "LanguageLike":
            case "LanguageNotLike":
                loadedConditionNode = new LanguageParams(nodeJsonObject);
                break;

            case "LocaleEquals":
            case "LocaleNotEquals":
            case "LocaleLike":
            case "LocaleNotLike":
                loadedConditionNode = new LocaleParams(nodeJsonObject);
                break;

            // Device type names build DeviceModelParams, the same class that the device model
            // names below use.
            case "DeviceTypeEquals":
            case "DeviceTypeNotEquals":
                loadedConditionNode = new DeviceModelParams(nodeJsonObject);
                break;

            case "DeviceModelIncludes":
            case "DeviceModelNotIncludes":
            case "DeviceModelLike":
            case "DeviceModelNotLike":
                loadedConditionNode = new DeviceModelParams(nodeJsonObject);
                break;

            case "FaceTouchIDEquals":
            case "CameraAccessEquals":
            case "LocationAccessEquals":
            case "PushNotificationAccessEquals":
            case "ContactAccessEquals":
                loadedConditionNode = new SingleKeyParams(nodeJsonObject);
                break;

            case "DeviceOrientationEquals":
            case "DeviceOrientationNotEquals":
                loadedConditionNode = new DeviceOrientationParams(nodeJsonObject);
                break;

            case "NetworkEquals":
            case "NetworkNotEquals":
                loadedConditionNode = new NetworkParams(nodeJsonObject);
                break;

            case "SWTWasNotSeen":
            case "LauncherWasNotSeen":
            case "ShoutOutWasNotSeen":
            case "LauncherWasSeen":
            case "SWTWasSeen":
            case "ShoutOutWasSeen":
            case "SWTWasNotInteracted":
            case "LauncherWasNotInteracted":
            case "ShoutOutWasNotInteracted":
            case "SWTWasInteracted":
            case "LauncherWasInteracted":
            case "ShoutOutWasInteracted":
                loadedConditionNode = new ActionParams(nodeJsonObject);
                break;

            case "SurveyWasNotSeen":
            case "SurveyWasSeen":
            case "SurveyWasNotSubmitted":
            case "SurveyWasSubmitted":
                loadedConditionNode = new SurveyAnswerParams(nodeJsonObject);
                break;

            case "NumberOfSessionsSmaller":
            case "NumberOfSessionsBigger":
            case "NumberOfSessionsEquals":
            case "NumberOfSessionsNotEquals":
                loadedConditionNode = new NumberOfSessionsParams(nodeJsonObject);
                break;

            case "OsVersionBigger":
            case "OsVersionSmaller":
            case "OsVersionEquals":
            case "OsVersionNotEquals":
            case "AppVersionBigger":
            case "AppVersionSmaller":
            case "AppVersionEquals":
            case "AppVersionNotEquals":
                loadedConditionNode = new SingleKeyNameParams(nodeJsonObject);
                break;

            case "SessionTimeBigger":
            case "SessionTimeSmaller":
            case "SessionTimeEquals":
            case "SessionTimeNotEquals":
                loadedConditionNode = new SessionTimeParams(nodeJsonObject);
                break;

            case "WindowVarEquals":
            case "WindowVarNotEquals":
            case "WindowVarLike":
            case "WindowVarNotLike":
            case "WindowVarExists":
            case "WindowVarNotExists":
            case "WindowVarSmaller":
            case "WindowVarBigger":
                loadedConditionNode = new WindowVarParams(nodeJsonObject);
                break;

            case "EventWasReachedLessThan":
            case "EventWasReachedMoreThan":
                loadedConditionNode = new EventCountParams(nodeJsonObject);
                break;

            case "InteractionOnScreenEquals":
            case "ScreenTransitionEquals":
            case "WaitDurationInSeconds":
                loadedConditionNode = new SingleKeyLookupParams(nodeJsonObject);
                break;

            // org.json's optString returns an empty string for a missing key, so a node with no
            // funcName lands here next to explicit Func nodes and is handled as a composite.
            case "":
            case "Func":
                // A node that has no Nodes of its own but has a Root object is a wrapper, so its
                // Root is parsed recursively. For example, {"Root":{"funcName":"NetworkEquals"}}
                // returns NetworkParams rather than a RuleNode. Wrappers may nest, and each level
                // unwraps one Root.
                if (!nodeJsonObject.has("Nodes")) {
                    JSONObject root = nodeJsonObject.optJSONObject("Root");
                    if (root != null) {
                        return createNode(root);
                    }
                }
                // Returns here directly for nodes that carry Nodes and for wrappers whose Root is
                // missing or is not an object.
                return new RuleNode(nodeJsonObject);

            case "incoming-integration":
                loadedConditionNode = new IdParams(nodeJsonObject);
                break;

            // Unknown names produce null rather than an exception, and this includes a misspelling
            // or a change of case, so callers must check the result.
            default:
                return null;
        }
        // Only the params branches reach this point, because the composite and default cases
        // return inside the switch.
        return loadedConditionNode;
    }
}

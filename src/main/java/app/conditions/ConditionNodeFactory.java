/*
 * Maps each RuleNode to the evaluator class that handles its parameter type, falling back to a
 * plain ConditionNode that only combines its children. ConditionNode's constructor calls create
 * for every child rule, so this is where every node in the evaluator tree gets its type.
 */
package app.conditions;

import app.model.ActionParams;
import app.model.DateInputParams;
import app.model.DeviceModelParams;
import app.model.DeviceOrientationParams;
import app.model.ElementParams;
import app.model.EventCountParams;
import app.model.IdParams;
import app.model.KeyValueParams;
import app.model.LanguageParams;
import app.model.LocaleParams;
import app.model.LocationParams;
import app.model.NetworkParams;
import app.model.NumberOfSessionsParams;
import app.model.SessionTimeParams;
import app.model.SingleKeyLookupParams;
import app.model.SingleKeyNameParams;
import app.model.SingleKeyParams;
import app.model.TimeParams;
import app.model.UserIdParams;
import app.model.WindowVarParams;

import app.synotor.conditions.RuleNode;

import conditions.AppVersionCondition;
import conditions.DataConditionEvaluator;
import conditions.DateConditionEvaluator;
import conditions.DeviceCondition;
import conditions.DeviceOrientationCondition;
import conditions.ElementStateCondition;
import conditions.EventCountCondition;
import conditions.InteractionCondition;
import conditions.JsonFlagCondition;
import conditions.LanguageCondition;
import conditions.LocaleCondition;
import conditions.LocationCondition;
import conditions.NetworkCondition;
import conditions.NumberOfSessionsCondition;
import conditions.PermissionCondition;
import conditions.ScreenCondition;
import conditions.SessionTimeCondition;
import conditions.TimeConditionEvaluator;
import conditions.UserIdCondition;
import conditions.WindowVariableConditionEvaluator;

public abstract class ConditionNodeFactory {
    public static ConditionNode create(RuleNode conditionModel) {
        // The instanceof tests run in a fixed order and the first match wins. If a rule's class
        // implements more than one of these parameter types, the earlier test decides which
        // evaluator is built, so moving a test changes that choice. A rule matching none of them,
        // such as a pure grouping node, becomes a base ConditionNode. That node is true when it
        // has no children and otherwise combines its children's results by its operator. Each
        // evaluator receives the same RuleNode it was chosen for.
        return conditionModel instanceof KeyValueParams ? new DataConditionEvaluator(conditionModel) : conditionModel instanceof DateInputParams ? new DateConditionEvaluator(conditionModel) : conditionModel instanceof WindowVarParams ? new WindowVariableConditionEvaluator(conditionModel) : conditionModel instanceof ElementParams ? new ElementStateCondition(conditionModel) : conditionModel instanceof TimeParams ? new TimeConditionEvaluator(conditionModel) : conditionModel instanceof SingleKeyNameParams ? new AppVersionCondition(conditionModel) : conditionModel instanceof NumberOfSessionsParams ? new NumberOfSessionsCondition(conditionModel) : conditionModel instanceof SessionTimeParams ? new SessionTimeCondition(conditionModel) : conditionModel instanceof LanguageParams ? new LanguageCondition(conditionModel) : conditionModel instanceof UserIdParams ? new UserIdCondition(conditionModel) : conditionModel instanceof NetworkParams ? new NetworkCondition(conditionModel) : conditionModel instanceof SingleKeyParams ? new PermissionCondition(conditionModel) : conditionModel instanceof DeviceModelParams ? new DeviceCondition(conditionModel) : conditionModel instanceof SingleKeyLookupParams ? new ScreenCondition(conditionModel) : conditionModel instanceof LocationParams ? new LocationCondition(conditionModel) : conditionModel instanceof DeviceOrientationParams ? new DeviceOrientationCondition(conditionModel) : conditionModel instanceof LocaleParams ? new LocaleCondition(conditionModel) : conditionModel instanceof ActionParams ? new InteractionCondition(conditionModel) : conditionModel instanceof EventCountParams ? new EventCountCondition(conditionModel) : conditionModel instanceof IdParams ? new JsonFlagCondition(conditionModel) : new ConditionNode(conditionModel);
    }
}

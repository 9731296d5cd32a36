/*
 * Matches the session's end-user id against the candidates in the rule's userIdVar, with
 * AnyListParser applying a predicate to them. Equals passes when any candidate equals the id
 * ignoring case, and Like when any candidate matches it as a regex. NotEquals and NotLike pass
 * when no candidate does. The static helpers hold these per-candidate tests, and the Not helpers
 * return the positive test because noneMatch negates it.
 */
package conditions;

import app.cache.AppInfo;
import app.cache.SessionInfo;
import app.conditions.AnyListParser;
import app.conditions.ConditionNode;
import app.model.UserIdParams;
import app.synotor.conditions.RuleNode;

import com.synotor.common.di.WMKoinComponent;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.koin.core.Koin;
import org.koin.mp.KoinPlatformTools;

public final class UserIdCondition extends ConditionNode implements WMKoinComponent {

    public final Lazy configLazy;

    public UserIdCondition(RuleNode ruleNode) {
        super(ruleNode);
        this.configLazy = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new UserIdInjector(this));
    }

    public static final boolean matchesLike(UserIdCondition userIdCondition, String userId, String pattern) {
        return ConditionNode.matchesRegex(pattern, userId);
    }

    public static final boolean matchesNotEquals(String userId, String candidate) {
        return StringsKt.equals(userId, candidate, true);
    }

    @Override
    public final boolean evaluate() {
        if (!(this.condition instanceof UserIdParams)) {
            return false;
        }
        AppInfo appInfo = ((SessionInfo) this.configLazy.getValue()).appInfo;
        // A missing AppInfo leaves userId null.
        String userId = appInfo != null ? appInfo.endUserId : null;
        RuleNode ruleNode = this.condition;
        String userIdVar = ((UserIdParams) ruleNode).userIdVar;
        String funcName = ruleNode.funcName;
        switch (funcName) {
            case "UserIDEquals": {
                // Equals and NotEquals don't check for a null userId and pass it to the comparison
                // as is.
                return AnyListParser.anyMatch((Function1<String, Boolean>) candidate -> matchesEquals(userId, candidate), userIdVar);
            }
            case "UserIDNotLike": {
                // Like and NotLike need a non-null userId; without one both are false.
                if (userId != null) {
                    if (AnyListParser.noneMatch((Function1<String, Boolean>) pattern -> matchesNotLike(this, userId, pattern), userIdVar)) {
                        return true;
                    }
                }
                return false;
            }
            case "UserIDNotEquals": {
                // With userId "Alice", a candidate "alice" makes Equals true and NotEquals false.
                return AnyListParser.noneMatch((Function1<String, Boolean>) candidate -> matchesNotEquals(userId, candidate), userIdVar);
            }
            case "UserIDLike": {
                if (userId != null) {
                    // Like patterns are found anywhere in the id and ignore case, so "^al" matches
                    // "Alice". A malformed pattern counts as no match.
                    if (AnyListParser.anyMatch((Function1<String, Boolean>) pattern -> matchesLike(this, userId, pattern), userIdVar)) {
                        return true;
                    }
                }
                return false;
            }
            default:
                return false;
        }
    }

    @Override
    public Koin getKoin() {
        return WMKoinComponent.super.getKoin();
    }

    public static final boolean matchesEquals(String userId, String candidate) {
        return StringsKt.equals(userId, candidate, true);
    }

    public static final boolean matchesNotLike(UserIdCondition userIdCondition, String userId, String pattern) {
        return ConditionNode.matchesRegex(pattern, userId);
    }
}

/*
 * Compares the session's current language short name with the rule's languageName, choosing the
 * test by the rule's funcName.
 */
package conditions;

import app.cache.SessionInfo;
import app.conditions.ConditionNode;
import app.model.LanguageParams;
import app.synotor.conditions.RuleNode;

import com.synotor.common.di.WMKoinComponent;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

import org.koin.core.Koin;
import org.koin.mp.KoinPlatformTools;

public final class LanguageCondition extends ConditionNode implements WMKoinComponent {

    public final Lazy configLazy;

    public LanguageCondition(RuleNode ruleNode) {
        super(ruleNode);
        this.configLazy = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new LanguageInjector(this));
    }

    @Override
    public Koin getKoin() {
        return WMKoinComponent.super.getKoin();
    }

    @Override
    public final boolean evaluate() {
        if (this.condition instanceof LanguageParams) {
            // The lazy config is first computed here, on the first evaluation, not at
            // construction.
            String language = ((SessionInfo) this.configLazy.getValue()).currentLanguage.getShortName();
            RuleNode ruleNode = this.condition;
            String languageName = ((LanguageParams) ruleNode).languageName;
            String funcName = ruleNode.funcName;
            // The Equals variants ignore case, so "EN" equals "en". The Like variants find the
            // pattern anywhere in the language, ignoring case, so "^e" matches "en". A null
            // languageName makes all four false, the negated ones included. A malformed pattern
            // makes LanguageLike false and LanguageNotLike true. An unknown funcName gives false.
            switch (funcName) {
                case "LanguageNotLike":
                    return languageName != null && !ConditionNode.matchesRegex(languageName, language);
                case "LanguageNotEquals":
                    return languageName != null && !StringsKt.equals(language, languageName, true);
                case "LanguageEquals":
                    return languageName != null && StringsKt.equals(language, languageName, true);
                case "LanguageLike":
                    return languageName != null && ConditionNode.matchesRegex(languageName, language);
                default:
                    return false;
            }
        }
        return false;
    }
}

/*
 * Builds a tree of condition evaluators that mirrors a RuleNode tree and evaluates it, combining
 * child results with AND when the operator is And and with OR otherwise. The constructor wraps
 * each child rule through ConditionNodeFactory, so constructing the root builds the whole tree.
 * evaluate, resolve and dispose each walk the children in order. Leaf subclasses override evaluate
 * and use matchesRegex for case-insensitive pattern tests.
 */
package app.conditions;

import java.util.ArrayList;
import java.util.Iterator;

import app.synotor.conditions.ConnectorType;
import app.synotor.conditions.RuleNode;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

public class ConditionNode {

    public final ArrayList children;

    public final RuleNode condition;

    public ConditionNode(RuleNode ruleNode) {
        this.condition = ruleNode;
        ArrayList arrayList = new ArrayList();
        this.children = arrayList;
        Iterator it = ruleNode.children.iterator();
        while (it.hasNext()) {
            arrayList.add(ConditionNodeFactory.create((RuleNode) it.next()));
        }
    }

    public boolean evaluate() {
        if (!this.condition.children.isEmpty()) {
            // The starting value is true for And and false otherwise. So an Or over children false
            // then true stays false, then turns true.
            boolean result = this.condition.operator == ConnectorType.And;
            Iterator it = this.children.iterator();
            while (it.hasNext()) {
                // every child is evaluated, there is no short-circuit
                boolean childResult = ((ConditionNode) it.next()).evaluate();
                if (this.condition.operator == ConnectorType.And) {
                    result = result && childResult;
                } else if (result || childResult) {
                    result = true;
                }
            }
            return result;
        }
        // A rule with no children yields true here; leaf subclasses replace this.
        return true;
    }

    public void resolve() {
        Iterator it = this.children.iterator();
        while (it.hasNext()) {
            ((ConditionNode) it.next()).resolve();
        }
    }

    /**
     * Releases what the subtree's evaluators hold, such as element tracking.
     */
    public void dispose() {
        Iterator it = this.children.iterator();
        while (it.hasNext()) {
            ((ConditionNode) it.next()).dispose();
        }
    }

    /**
     * containsMatchIn finds the pattern anywhere in the value, so "en" matches "GB-en". A
     * malformed pattern yields false rather than an exception.
     */
    public static boolean matchesRegex(String pattern, String value) {
        try {
            return new Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(value);
        } catch (Exception e) {
            return false;
        }
    }
}

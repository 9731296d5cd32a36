/*
 * Turns a tree's JSON into a RuleNode root. A Func-typed tree whose function the factory
 * recognizes becomes the single child of an empty RuleNode. Any other tree, including a Func tree
 * with an unrecognized name, is read directly as the root.
 */
package app.synotor.conditions;

import app.conditions.ConditionNode;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConditionsTree {

    public final RuleNode root;
    public ConditionNode node;
    public final String nodeType;

    public ConditionsTree(JSONObject tree) throws JSONException {
        nodeType = tree.optString("nodeType");
        if ("Func".contentEquals(nodeType)) {
            RuleNode node = ConditionNodeFactory.createNode(tree);
            if (node != null) {
                // a single function node is wrapped under an empty root
                root = new RuleNode(new JSONObject());
                root.children.add(node);
            } else {
                root = new RuleNode(tree);
            }
            return;
        }
        root = new RuleNode(tree);
    }
}

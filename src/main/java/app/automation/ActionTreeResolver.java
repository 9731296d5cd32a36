/*
 * Walks a rule tree depth-first and fills in element descriptors for parameter nodes that point at
 * an earlier step by index. The lookup goes through the StepContext, so the same tree can be
 * resolved against whichever context runs it.
 */
package app.automation;

import java.util.ArrayList;

import app.action2.FindElementAction;
import app.elementdesc.ElementDescription;
import app.elementdesc.ElementWrapper;
import app.flow.BaseUiElement;
import app.model.ElementParams;
import app.synotor.conditions.RuleNode;

public abstract class ActionTreeResolver {

    /**
     * Recursively resolves captured element id references in the RuleNode tree
     * into element wrappers taken from the referenced FindElementAction steps.
     */
    public static void resolveReferences(RuleNode node, StepContext context) {
        if (node instanceof ElementParams) {
            ElementParams ep = (ElementParams) node;
            if (ep.capturedElementId != null) {
                // Only an unset descriptor is filled, so each reference is resolved once and later
                // calls leave it as it is.
                if (ep.elementDescriptor == null) {
                    // The id is parsed as a step index, so "3" selects context.getStep(3); a
                    // non-numeric id makes Integer.parseInt throw NumberFormatException.
                    int refIndex = Integer.parseInt(ep.capturedElementId);
                    BaseUiElement refStep = context.getStep(refIndex);
                    // If the referenced step isn't a FindElementAction, the descriptor stays null
                    // and is tried again on the next call.
                    if (refStep instanceof FindElementAction) {
                        ElementDescription desc = ((FindElementAction) refStep).elementModel;
                        ep.elementDescriptor = new ElementWrapper(desc);
                    }
                }
            }
        }
        for (RuleNode child : (ArrayList<RuleNode>) node.children) {
            resolveReferences(child, context);
        }
    }
}

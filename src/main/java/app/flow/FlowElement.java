/*
 * Holds a business flow with an optional graph parsed from "Flow", and orders the graph's node ids
 * for display. getOrderedSteps runs collectDepth from the root to give each reachable node its
 * deepest depth. It then runs assignPosition to give each node a free column at that depth.
 * Finally it sorts the nodes by depth, then column. Both walks follow either a split's "no" and
 * "yes" targets or a step's first trigger target, and they pass their maps and sets down through
 * the recursion.
 */
package app.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

import org.json.JSONException;
import org.json.JSONObject;

import app.action2.SplitAction;
import app.model3.Experience;

public final class FlowElement extends Experience {
   public final int appType;
   /**
    * The flow stays null when the JSON has no Flow; then getOrderedSteps returns an empty list and
    * toJson writes no Flow key.
    */
   public FlowGraph flow;

   @Override
   public final int getKind() {
      return appType;
   }

   // Node ids ordered by depth from the root node, then by column.
   public final List<Integer> getOrderedSteps() {
      FlowGraph graph = this.flow;
      if (graph != null) {
         HashMap nodes = graph.nodesById;
         if (nodes != null) {
            int rootId = graph.rootFlowNodeId;
            LinkedHashMap depths = new LinkedHashMap();
            collectDepth(depths, nodes, rootId, 0, new LinkedHashSet());
            LinkedHashMap positions = new LinkedHashMap();
            // This must run after collectDepth, because assignPosition skips any node that has no
            // depth.
            assignPosition(positions, depths, new LinkedHashSet<>(), nodes, rootId, 0);
            // Each value is a (column, depth) pair, sorted by depth first. For example, {1:(0,0),
            // 2:(0,1), 3:(1,1)} gives [1, 2, 3].
            Iterable sorted = CollectionsKt.sortedWith(
               positions.entrySet(),
               ComparisonsKt.compareBy(FlowElement::depthOf, FlowElement::positionOf)
            );
            ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(sorted, 10));

            for(Map.Entry entry : (Iterable<Map.Entry>) sorted) {
               result.add(((Number) entry.getKey()).intValue());
            }

            return result;
         }
      }

      return CollectionsKt.emptyList();
   }

   // Stores for each reachable node the longest depth found; the path set stops cycles.
   public static final void collectDepth(
      LinkedHashMap depths, HashMap nodes, Integer nodeId, int depth, LinkedHashSet path
   ) {
      // The add fails for a node already on the current path, which stops cycles. Removing it
      // after its children lets another path reach it again at a greater depth.
      if (nodeId != null && path.add(nodeId)) {
         Integer known = (Integer) depths.get(nodeId);
         // Only the largest depth is kept, so a node reached at depths 1 and 3 ends at 3.
         depths.put(nodeId, Math.max(known != null ? known : 0, depth));
         BaseUiElement node = (BaseUiElement) nodes.get(nodeId);
         if (node != null) {
            if (node instanceof SplitAction) {
               HashMap targets = ((SplitAction) node).branchTargets;
               Integer noTarget = (Integer) targets.get("no");
               // Both branches of a split sit one level deeper, and "no" is walked first.
               int nextDepth = depth + 1;
               collectDepth(depths, nodes, noTarget, nextDepth, path);
               collectDepth(depths, nodes, (Integer) targets.get("yes"), nextDepth, path);
            } else {
               collectDepth(depths, nodes, node.getFirstTargetId(), depth + 1, path);
            }

            path.remove(nodeId);
         }
      }
   }

   // Gives each node a free (column, depth) slot; the "yes" branch of a split moves one column right.
   public static final void assignPosition(
      LinkedHashMap positions, LinkedHashMap depths, LinkedHashSet taken, HashMap nodes, Integer nodeId, int column
   ) {
      // A node is placed once, on its first visit, so the "no" branch, walked first, claims the
      // column it is given.
      if (nodeId != null && !positions.containsKey(nodeId)) {
         Integer depth = (Integer) depths.get(nodeId);
         if (depth != null) {
            int x = column;

            // Scans right from the requested column to the first free slot at this depth. A "yes"
            // child asked for column 1 at depth 2 lands at (2,2) if (1,2) is taken.
            for(; taken.contains(TuplesKt.to(x, depth)); ++x) {
            }

            positions.put(nodeId, TuplesKt.to(x, depth));
            taken.add(TuplesKt.to(x, depth));
            BaseUiElement element = (BaseUiElement) nodes.get(nodeId);
            if (element != null) {
               if (element instanceof SplitAction) {
                  HashMap targets = ((SplitAction) element).branchTargets;
                  assignPosition(positions, depths, taken, nodes, (Integer) targets.get("no"), x);
                  assignPosition(positions, depths, taken, nodes, (Integer) targets.get("yes"), x + 1);
               } else {
                  assignPosition(positions, depths, taken, nodes, element.getFirstTargetId(), x);
               }
            }
         }
      }
   }

   public FlowElement(JSONObject json) throws JSONException {
      super(json);
      // As in BaseUiElement, the kind is fixed at 19.
      this.appType = 19;
      JSONObject flowJson = json.optJSONObject("Flow");
      if (flowJson != null) {
         this.flow = new FlowGraph(flowJson);
      }
   }

   @Override
   public final JSONObject toJson() {
      try {
         JSONObject json = super.toJson();
         FlowGraph graph = this.flow;
         if (graph != null) {
            json.put("Flow", graph.toJson());
         }

         return json;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static final Comparable positionOf(Map.Entry entry) {
      // The pair's first item is the column.
      return (Comparable) ((Pair) entry.getValue()).getFirst();
   }

   public static final Comparable depthOf(Map.Entry entry) {
      // The pair's second item is the depth, which is the primary sort key.
      return (Comparable) ((Pair) entry.getValue()).getSecond();
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}

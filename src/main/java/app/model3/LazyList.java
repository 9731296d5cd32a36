/*
 * Answers per-id visibility by calling a loader that returns the condition trees attached to an
 * id, so trees are evaluated only when asked. EMPTY's loader returns no conditions, which makes
 * every id visible.
 */
package app.model3;

import java.util.List;

import app.conditions.ConditionNode;
import app.conditions.ConditionNodeFactory;

import app.synotor.conditions.ConditionsTree;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class LazyList {
   public static final LazyList EMPTY = new LazyList((Function1<Integer, List>)LazyList::emptyConditions);
   public final Function1 loader;

   public LazyList(Function1 loader) {
      this.loader = loader;
   }

   public static final List emptyConditions(int id) {
      return CollectionsKt.emptyList();
   }

   // Visible when nothing restricts the id or any of its conditions passes.
   public final boolean isVisible(int index) {
      List conditions = (List)this.loader.invoke(index);
      if (conditions.isEmpty()) {
         return true;
      } else if (conditions.isEmpty()) {
         return false;
      } else {
         for (ConditionsTree tree : (List<ConditionsTree>) conditions) {
            boolean pass;
            // A null tree, as LookupFactory adds for a deployable with no resolvable condition
            // block, counts as passing and makes the id visible.
            if (tree == null) {
               pass = true;
            } else {
               ConditionNode node = tree.node;
               // The built node is cached on the tree, so later calls with the same tree skip
               // ConditionNodeFactory.create.
               if (node == null) {
                  node = ConditionNodeFactory.create(tree.root);
                  tree.node = node;
               }

               pass = node.evaluate();
            }

            if (pass) {
               return true;
            }
         }

         return false;
      }
   }

   public LazyList(Function1 loader, int unused) {
      this.loader = loader;
   }
}

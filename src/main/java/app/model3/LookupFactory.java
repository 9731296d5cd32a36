/*
 * Builds LazyList visibility sources. createIndex groups deployables under each linked id they
 * name, and the resulting list resolves an id to those deployables' condition trees through a
 * condition-block lookup. createSource resolves an id to a list of ids and then to trees from a
 * map. Both return LazyList.EMPTY for empty input, and per-id loading waits until the list is
 * queried.
 */
package app.model3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model.deployable.DeployableInfo;

import app.synotor.conditions.Condition;
import app.synotor.conditions.ConditionsTree;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public abstract class LookupFactory {
   public static LazyList createIndex(ArrayList deployables, ConditionBlockLookup conditionBlockLookup) {
      Function1 lookup = conditionBlockLookup;
      if (!deployables.isEmpty()) {
         ArrayList pairs = new ArrayList<>();

         // Each deployable yields one pair per linked id; a deployable linking ids 3 and 5 lands
         // in both buckets, and an id it lists twice adds it twice.
         for (DeployableInfo deployable : (ArrayList<DeployableInfo>) deployables) {
            ArrayList linkedIds = deployable.linkedDeployableIds;
            ArrayList mapped = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(linkedIds, 10));

            for (Number number : (ArrayList<Number>) linkedIds) {
               mapped.add(TuplesKt.to(Integer.valueOf(number.intValue()), deployable));
            }

            CollectionsKt.addAll(pairs, mapped);
         }

         // LinkedHashMap keeps buckets in first-seen key order, and each bucket keeps input order.
         LinkedHashMap index = new LinkedHashMap<>();

         for (Pair pair : (ArrayList<Pair>) pairs) {
            Integer key = ((Number)pair.getFirst()).intValue();
            Object bucket = index.get(key);
            if (bucket == null) {
               bucket = new ArrayList<>();
               index.put(key, bucket);
            }

            ((List)bucket).add((DeployableInfo)pair.getSecond());
         }

         // The lambda captures the map, so it is built once and reused by every later lookup.
         return new LazyList((Function1<Integer, List>) id -> loadItems(index, lookup, id), 0);
      }

      return LazyList.EMPTY;
   }

   public static final List loadItems(Map index, Function1 conditionBlockLookup, int indexId) {
      Iterable deployables = (List)index.get(indexId);
      // An id with no bucket gives an empty list, which LazyList treats as visible.
      if (deployables == null) {
         deployables = CollectionsKt.emptyList();
      }

      ArrayList trees = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(deployables, 10));

      for (DeployableInfo deployable : (Iterable<DeployableInfo>) deployables) {
         Number blockId = deployable.conditionBlockId;
         Condition condition;
         ConditionsTree tree;
         // A missing block id or a lookup returning null adds a null tree, keeping the list as
         // long as the bucket.
         if (blockId != null && (condition = (Condition)conditionBlockLookup.invoke(blockId.intValue())) != null) {
            tree = condition.conditionsTree;
         } else {
            tree = null;
         }

         trees.add(tree);
      }

      return trees;
   }

   public static LazyList createSource(Function1 indexLookup, Map source) {
      if (source.isEmpty()) {
         return LazyList.EMPTY;
      }

      return new LazyList((Function1<Integer, List>) index -> loadValues(indexLookup, source, index), 0);
   }

   public static final List loadValues(Function1 indexLookup, Map source, int indexId) {
      Iterable ids = (Iterable)indexLookup.invoke(indexId);
      ArrayList values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ids, 10));

      for (Number number : (Iterable<Number>) ids) {
         values.add((ConditionsTree)source.get(number.intValue()));
      }

      return values;
   }
}

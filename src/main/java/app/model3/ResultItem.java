/*
 * Holds one built result item: its kind and id, the loaded experience if any, and its display
 * data. The constructor applies defaults from a bit mask, and getDisplayName picks the text to
 * show. handled is the only mutable field, and it is volatile so writes are seen across threads.
 */
package app.model3;

import kotlin.text.StringsKt;

public final class ResultItem {
   // Each bit of defaults marks an argument that takes its default value.
   public ResultItem(int kind, int id, Experience owner, int priority, String label, String subtitle, boolean enabled, int defaults) {
      // Bit 8 clears visible; bits 0x10, 0x20, 0x40 and 0x100 replace priority with -1, label and
      // subtitle with null, and enabled with true. Other bits, such as 0x80, are not read.
      boolean visibleValue = (defaults & 8) == 0;
      int priorityValue = (defaults & 0x10) != 0 ? -1 : priority;
      String labelValue = (defaults & 0x20) != 0 ? null : label;
      String subtitleValue = (defaults & 0x40) != 0 ? null : subtitle;
      boolean enabledValue = (defaults & 0x100) != 0 ? true : enabled;
      this.kind = kind;
      this.itemId = id;
      this.owner = owner;
      this.visible = visibleValue;
      this.priority = priorityValue;
      this.label = labelValue;
      this.subtitle = subtitleValue;
      this.handled = false;
      this.enabled = enabledValue;
   }

   public final String getDisplayName() {
      String label = this.label;
      // Fallback when label is null: the owner's non-blank displayName, then its non-blank name,
      // then "id=" plus the item id, such as "id=42".
      if (label == null) {
         Experience owner = this.owner;
         String name = null;
         if (owner == null || (label = owner.displayName) == null || StringsKt.isBlank(label)) {
            label = null;
         }

         if (label == null) {
            if (owner != null) {
               String ownerName = owner.name;
               if (ownerName != null && !StringsKt.isBlank(ownerName)) {
                  name = ownerName;
               }
            }

            if (name == null) {
               return "id=" + this.itemId;
            }

            return name;
         }
      }

      return label;
   }

   public final int kind;
   public final int itemId;
   public final Experience owner;
   public final boolean visible;
   public final int priority;
   public final String label;
   public final String subtitle;
   public volatile boolean handled;
   public final boolean enabled;
}

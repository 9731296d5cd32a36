package app.model3;

import app.synotor.conditions.RuleNode;

public final class FilterOptions {
   /**
    * enabled false hides every related item; validity, when set, must also pass. onlyVisible keeps
    * only expanded sections.
    */
   public FilterOptions(boolean enabled, boolean onlyVisible, boolean strict, boolean reverse, RuleNode validity) {
      this.enabled = enabled;
      this.onlyVisible = onlyVisible;
      this.strict = strict;
      this.reverse = reverse;
      this.validity = validity;
   }

   public final boolean enabled;
   public final boolean onlyVisible;
   public final boolean strict;
   public final boolean reverse;
   public final RuleNode validity;
}

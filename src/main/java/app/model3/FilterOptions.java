package app.model3;

import app.synotor.conditions.RuleNode;

public final class FilterOptions {
   /**
    * enabled false hides every related item; activateCondition, when set, must also pass.
    * showOnlyTasksTab keeps only expanded sections.
    */
   public FilterOptions(boolean enabled, boolean showOnlyTasksTab, boolean strikeOutCompleted, boolean allowPlayAfterCompletion, RuleNode activateCondition) {
      this.enabled = enabled;
      this.showOnlyTasksTab = showOnlyTasksTab;
      this.strikeOutCompleted = strikeOutCompleted;
      this.allowPlayAfterCompletion = allowPlayAfterCompletion;
      this.activateCondition = activateCondition;
   }

   public final boolean enabled;
   public final boolean showOnlyTasksTab;
   public final boolean strikeOutCompleted;
   public final boolean allowPlayAfterCompletion;
   public final RuleNode activateCondition;
}

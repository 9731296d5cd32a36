package app.model3;

import java.util.ArrayList;

public final class ResultSet {
   public final ArrayList sections;
   public final String title;
   public final MenuBranding cursor;
   public final FilterOptions filters;

   /**
    * ResultBuilder always passes a null title and cursor. sections holds Section values.
    */
   public ResultSet(ArrayList sections, String title, MenuBranding cursor, FilterOptions filters) {
      this.sections = sections;
      this.title = title;
      this.cursor = cursor;
      this.filters = filters;
   }
}

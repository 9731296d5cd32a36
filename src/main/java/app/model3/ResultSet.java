package app.model3;

import java.util.ArrayList;

public final class ResultSet {
   public final ArrayList<Section> sections;
   public final String title;
   public final MenuBranding branding;
   public final FilterOptions filters;
   /**
    * Theme primary colour, the fallback when the branding has none.
    */
   public final String brandColor;

   /**
    * ResultBuilder always passes a null title, branding and brandColor. sections holds Section
    * values.
    */
   public ResultSet(ArrayList<Section> sections, String title, MenuBranding branding, FilterOptions filters, String brandColor) {
      this.sections = sections;
      this.title = title;
      this.branding = branding;
      this.filters = filters;
      this.brandColor = brandColor;
   }
}

/*
 * Keeps a slider's page indicators in step with its ViewPager2: each page selection redraws the
 * indicator views for the newly selected index.
 */
package app.carousel;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import app.content.SliderElement;

import java.util.ArrayList;

public final class CarouselPageListener extends ViewPager2.OnPageChangeCallback {
    public final Context context;
    public final SliderElement slider;
    public final ArrayList indicatorViews;
    public final LinearLayout indicatorLayout;

    public CarouselPageListener(ElementViewBuilder elementViewBuilder, Context context, SliderElement sliderElement, ArrayList arrayList, LinearLayout linearLayout) {
        this.context = context;
        this.slider = sliderElement;
        this.indicatorViews = arrayList;
        this.indicatorLayout = linearLayout;
    }

    /**
     * Passes the selected index, with the stored context, slider, indicator list and layout, to
     * the static ElementViewBuilder.updateIndicators.
     */
    public final void onPageSelected(int i) {
        ElementViewBuilder.updateIndicators(this.context, this.slider, this.indicatorViews, this.indicatorLayout, i);
    }
}

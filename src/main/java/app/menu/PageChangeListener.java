/*
 * Forwards ViewPager2 page selections to the owning MenuView's tab callback, but skips them while
 * the owner's suppress flag is set.
 */
package app.menu;

import androidx.viewpager2.widget.ViewPager2;

public final class PageChangeListener extends ViewPager2.OnPageChangeCallback {
    public final MenuView owner;

    public PageChangeListener(MenuView owner) {
        this.owner = owner;
    }

    @Override // androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
    public void onPageSelected(int position) {
        if (this.owner.getSuppressCallbacks()) {
            return;
        }
        this.owner.getOnTabSelected().invoke(position);
    }
}

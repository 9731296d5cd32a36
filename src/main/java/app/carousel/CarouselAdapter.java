/*
 * Feeds a RecyclerView carousel with one page per item. Each page is a bare FrameLayout holder,
 * and binding asks ElementViewBuilder to build the item's view tree inside it. The builder,
 * context, parent rectangle and callback are shared by every page. So all pages are laid out
 * against the same parent bounds and report actions to the same PromotionCallback.
 */
package app.carousel;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.PromotionCallback;
import app.content.WidgetObject;

import java.util.ArrayList;
import java.util.List;

public final class CarouselAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference, so getItemCount reports the caller's list size at each call; every entry
     * must be a WidgetObject.
     */
    public final List items;
    public final ElementViewBuilder builder;
    public final Context context;
    public final Rect parentRect;
    public final PromotionCallback callback;

    public CarouselAdapter(ArrayList arrayList, ElementViewBuilder elementViewBuilder, Context context, Rect rect, PromotionCallback promotionCallback) {
        this.items = arrayList;
        this.builder = elementViewBuilder;
        this.context = context;
        this.parentRect = rect;
        this.callback = promotionCallback;
    }

    @Override
    final public int getItemCount() {
        return this.items.size();
    }

    @Override
    final public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates FrameViewHolder instances.
        FrameViewHolder frameViewHolder = (FrameViewHolder) holder;
        final ElementViewBuilder builder = this.builder;
        final Context context = this.context;
        final ViewGroup frame = frameViewHolder.frame;
        final WidgetObject widgetObject = (WidgetObject) this.items.get(position);
        final Rect rect = this.parentRect;
        final PromotionCallback promotionCallback = this.callback;
        // Holders are recycled, so the previous page's views are cleared first; if createView
        // returns null the page stays empty.
        frame.removeAllViews();
        View elementView = builder.createView(context, widgetObject, frame, promotionCallback, rect);
        if (elementView != null) {
            // The element fills the page frame.
            elementView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(elementView);
            if (elementView instanceof ViewGroup) {
                // Only a ViewGroup can host child elements.
                builder.populateChildren(context, widgetObject, (ViewGroup) elementView, rect, promotionCallback);
            }
        }
    }

    @Override
    final public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        FrameLayout frameLayout = new FrameLayout(viewGroup.getContext());
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clipping is off so children may draw beyond the frame's bounds, such as layers placed
        // with negative margins.
        frameLayout.setClipChildren(false);
        frameLayout.setClipToPadding(false);
        return new FrameViewHolder(frameLayout);
    }
}

/*
 * Builds a view tree from a WidgetObject tree. createView picks a BaseElementView subclass from
 * the widget's NodeType ordinal and casts the widget to the model type that view expects. It then
 * applies the background and the layout params computed from the parent's bounds. Next it recurses
 * over the widget's children, giving them this view's own rectangle as parent bounds and adding
 * each result in list order. The PromotionCallback is passed unchanged to every level, but only
 * some view types receive it.
 */
package app.view.factory;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.answers.list.FlexDirection;
import app.answers.list.WMFlexObject;
import app.callback.PromotionCallback;
import app.content.AttributedTitleModel;
import app.content.ButtonFactory;
import app.content.ImageElement;
import app.content.JsonModelBase;
import app.content.JsonModelSubB;
import app.content.JsonModelVariantA;
import app.content.NodeType;
import app.content.QuillDeltaModel;
import app.content.WebContent;
import app.content.WidgetObject;
import app.overlay2.BaseElementView;
import app.overlay2.ButtonElementView;
import app.overlay2.ClickableOverlayView;
import app.overlay2.ContainerElementView;
import app.overlay2.ImageElementView;
import app.overlay2.RichTextWidgetView;
import app.overlay2.ShapeElementView;
import app.overlay2.TextElementView;
import app.overlay2.TextOverlayView;
import app.overlay2.WebViewWidgetView;
import app.style.ElementStyle;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ElementViewFactory {
    public final Context context;

    public ElementViewFactory(Context context) {
        this.context = context;
    }

    @NotNull
    public final BaseElementView createView(@NotNull WidgetObject widget,
                                            @NotNull Rect parentBounds,
                                            PromotionCallback callback) {
        Context ctx = context;

        BaseElementView view;

        widget.getClass();

        NodeType widgetType = widget.type;
        // Cases match NodeType by ordinal, so reordering or inserting enum constants changes which
        // view is built. A null type gives -1 and falls to the default branch.
        int typeId = widgetType == null ? -1 : widgetType.ordinal();

        // Each cast assumes the widget's class matches its type; a mismatch throws
        // ClassCastException.
        switch (typeId) {
            case 1:
                // TextElementView, ImageElementView, TextOverlayView and the two ordinal-6 views
                // are built without the callback; only ordinals 7, 0, 12, 5, 9, 10 and 4 pass it
                // on.
                view = new TextElementView(
                        ctx,
                        (JsonModelBase) widget,
                        parentBounds
                );
                break;

            case 3:
                view = new ImageElementView(
                        ctx,
                        (ImageElement) widget,
                        parentBounds
                );
                break;

            case 7:
                view = new WebViewWidgetView(
                        ctx,
                        (WebContent) widget,
                        parentBounds,
                        callback
                );
                break;

            case 2:
                view = new TextOverlayView(
                        ctx,
                        (AttributedTitleModel) widget,
                        parentBounds
                );
                break;

            case 0:
            case 12:
                view = new ClickableOverlayView(
                        ctx,
                        (JsonModelVariantA) widget,
                        parentBounds,
                        callback
                );
                break;

            case 5:
            case 9:
            case 10:
                view = new ButtonElementView(
                        ctx,
                        (ButtonFactory) widget,
                        parentBounds,
                        callback
                );
                break;

            case 4:
                view = new RichTextWidgetView(
                        ctx,
                        (QuillDeltaModel) widget,
                        parentBounds,
                        callback
                );
                break;

            case 6: {
                // The view class depends on the style's flex direction.
                ElementStyle style = widget.style;

                // direction stays null when the style or its flex object is missing, which ends in
                // a plain BaseElementView.
                FlexDirection direction = null;
                if (style != null) {
                    WMFlexObject flex = style.getFlex();
                    if (flex != null) {
                        direction = flex.getDirection();
                    }
                }

                int directionCode = -1;

                // The null check is required because switching on a null enum throws
                // NullPointerException. FlexDirection values other than Row and Column leave the
                // code at -1.
                if (direction != null) {
                    switch (direction) {
                        case Row:
                            directionCode = 1;
                            break;
                        case Column:
                            directionCode = 2;
                            break;
                    }
                }

                switch (directionCode) {

                    // Row gives a ShapeElementView and Column a ContainerElementView; both expect
                    // a JsonModelSubB.
                    case 1:
                        view = new ShapeElementView(
                                ctx,
                                (JsonModelSubB) widget,
                                parentBounds
                        );
                        break;

                    case 2:
                        view = new ContainerElementView(
                                ctx,
                                (JsonModelSubB) widget,
                                parentBounds
                        );
                        break;

                    default:
                        view = new BaseElementView(
                                ctx,
                                widget,
                                parentBounds
                        );
                        break;
                }
                break;
            }

            // Any other widget type gets a plain BaseElementView.
            default:
                view = new BaseElementView(
                        ctx,
                        widget,
                        parentBounds
                );
                break;
        }

        // Runs for every created view, whichever branch produced it, before the layout params and
        // children are set.
        view.applyBackground();

        // Params come from the bounds passed in: the caller's rectangle for the root, and the
        // parent's own rectangle for each child.
        ViewGroup.LayoutParams params = widget.createLayoutParams(parentBounds);

        view.setLayoutParams(params);

        List<WidgetObject> children =  widget.children;
        if (!children.isEmpty()) {

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Throws NullPointerException if the view ended up without layout params.
            layoutParams.getClass();

            // The cast requires createLayoutParams to have returned RelativeLayout.LayoutParams;
            // any other params type throws ClassCastException. With leftMargin 10, topMargin 20,
            // width 100 and height 50, the child bounds become Rect(10, 20, 110, 70).
            RelativeLayout.LayoutParams parentParams =
                    (RelativeLayout.LayoutParams) layoutParams;

            // Children are laid out inside this view's own bounds.
            Rect childBounds = new Rect(
                    parentParams.leftMargin,
                    parentParams.topMargin,
                    parentParams.leftMargin + parentParams.width,
                    parentParams.topMargin + parentParams.height
            );

            Iterator iterator = children.iterator();
            iterator.getClass();

            while (iterator.hasNext()) {

                Object childObj = iterator.next();
                // A null entry in children throws NullPointerException here.
                childObj.getClass();

                WidgetObject child = (WidgetObject) childObj;

                // Recursion depth equals the widget tree's depth, and every child reuses the same
                // callback.
                BaseElementView childView =
                        createView(child, childBounds, callback);

                // Children are added in list order, so by default later ones draw above earlier
                // ones.
                view.addView(childView);
            }
        }

        // This method never adds the view it returns to a parent: each child is added by the level
        // above it, and the root is left to the caller.
        return view;
    }
}

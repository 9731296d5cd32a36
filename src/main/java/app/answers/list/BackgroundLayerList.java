/*
 * Narrows the element-taking lookups and remove of an ArrayList of WMBackgroundLayer to that type,
 * while remove(int) and the other inherited methods behave as ArrayList's.
 */
package app.answers.list;

import java.util.ArrayList;

/**
 * Only WMBackgroundLayer arguments reach the list. Any other type, or null, gives false or -1
 * without searching.
 */
public final class BackgroundLayerList extends ArrayList<WMBackgroundLayer> {
    public static final int NONE = 0;

    /**
     * null is never an instance, so contains(null) is false even when null was added to the list.
     */
    @Override
    public boolean contains(Object element) {
        return element instanceof WMBackgroundLayer ? super.contains((WMBackgroundLayer)element) : false;
    }

    @Override
    public int indexOf(Object element) {
        return element instanceof WMBackgroundLayer ? super.indexOf((WMBackgroundLayer)element) : -1;
    }

    @Override
    public int lastIndexOf(Object element) {
        return element instanceof WMBackgroundLayer ? super.lastIndexOf((WMBackgroundLayer)element) : -1;
    }

    @Override
    public boolean remove(Object element) {
        return element instanceof WMBackgroundLayer ? super.remove((WMBackgroundLayer)element) : false;
    }
}

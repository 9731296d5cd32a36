/*
 * Keeps a process-wide list of distinct strings in insertion order, guarded by one shared lock.
 */
package app.util.sync;

import java.util.ArrayList;

import kotlin.Unit;

public abstract class StringRegistry {
    public static final Object lock = new Object();
    public static final ArrayList<String> entries = new ArrayList<>();

    public static void addUnique(String str) {
        synchronized (lock) {
            // contains compares with equals, so a duplicate, including a second null, is ignored;
            // the check takes time linear in the list size.
            if (!entries.contains(str)) {
                entries.add(str);
            }
            Unit unit = Unit.INSTANCE;
        }
    }
}

/*
 * Builds, once at class initialisation, a table from SvgElement ordinals to small switch labels:
 * 49 fixed ordinals get the labels 1 through 49 and every other slot stays 0. Reading the table at
 * an element's ordinal turns the enum value into a dense int a switch can branch on, with 0
 * matching no listed label. Each slot is filled in its own try, so one NoSuchFieldError skips only
 * that slot and the rest still load.
 */
package app.parse;

/** Maps {@link SvgElement} ordinals to switch case labels. */
public abstract class ElementOrdinals {
    /**
     * Indexed by SvgElement.ordinal(); its length always equals the number of SvgElement
     * constants.
     */
    public static final int[] $SwitchMap$parse$SvgElement;

    static {
        // Java zero-fills the new array, which is what leaves unlisted ordinals at label 0. The
        // fixed indices reach 87, so SvgElement needs at least 88 constants; otherwise the write
        // throws ArrayIndexOutOfBoundsException, which no catch here handles, and class
        // initialisation fails.
        int[] map = new int[SvgElement.values().length];
        try {
            // The Companion field is read inside the try, so a NoSuchFieldError from that read is
            // caught and leaves only this slot at 0; every block below repeats the pattern.
            ElementLookup lookup = SvgElement.Companion;
            // Example: an element with ordinal 82 reads map[82] = 1 and takes label 1, while
            // ordinal 1, which is never listed, reads 0.
            map[82] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[83] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[81] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            // Labels rise by one per block while the indices jump around, so label 4 lands at
            // ordinal 25; each of the 49 ordinals and each of the 49 labels appears exactly once,
            // so no later block overwrites an earlier one.
            map[25] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[79] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[26] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[48] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[13] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[43] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[56] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[57] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[6] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[7] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[49] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[84] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[85] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[86] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[87] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[9] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[10] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[52] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[53] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[73] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[54] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[55] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[50] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[51] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[34] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[32] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[33] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[41] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[24] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[23] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[60] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[11] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[12] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[39] = 37;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[3] = 38;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[61] = 39;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[46] = 40;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[44] = 41;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[45] = 42;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[37] = 43;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[36] = 44;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[72] = 45;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            // Ordinal 0, the first SvgElement constant, is listed and gets label 46, so a 0 in the
            // table means not listed, never first constant.
            map[0] = 46;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[80] = 47;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            map[77] = 48;
        } catch (NoSuchFieldError e) {}
        try {
            ElementLookup lookup = SvgElement.Companion;
            // Last entry: label 49 at ordinal 38; a new element needs the next free label, 50, in
            // its own try block.
            map[38] = 49;
        } catch (NoSuchFieldError e) {}
        // Assigned only after every slot is written, so once class initialisation completes
        // readers see the finished table.
        $SwitchMap$parse$SvgElement = map;
    }
}

/*
 * Maps WMBridgeType ordinals to switch case numbers: FLUTTER gets 1 and every other constant 0; a
 * missing FLUTTER constant leaves all zeros.
 */
package app.element2;

import com.synotor.api.bridge.WMBridgeType;

public abstract class BridgeTypeMapping {
    public static final int[] $SwitchMap$com$synotor$api$bridge$WMBridgeType;

    static {
        int[] is = new int[WMBridgeType.values().length];
        try {
            is[WMBridgeType.FLUTTER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$synotor$api$bridge$WMBridgeType = is;
    }
}

/*
 * Singleton whose static, unsynchronized, insertion-ordered map stores a String per
 * SynoTorEventUserVarsKey.
 */
package app.registry2;

import com.synotor.api.SynoTorEventUserVarsKey;

import java.util.LinkedHashMap;

public final class GlobalRegistry {
    public static final GlobalRegistry instance = new GlobalRegistry();
    public static final LinkedHashMap<SynoTorEventUserVarsKey, String> cache = new LinkedHashMap<>();
}

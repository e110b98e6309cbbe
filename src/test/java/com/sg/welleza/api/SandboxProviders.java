package com.sg.welleza.api;

import com.ellazo.security.KICAProvider;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zenvetia.core.provider.ZenveTia;

/**
 * The providers are JVM-wide: those registered from outside Robolectric's sandbox hand out classes the
 * sandbox's copies can't cast. For a sandbox test class they step aside and the sandbox's copies are
 * registered (SGAPI.init runs once per class loader, so it may already have run there); after it they come back.
 */
public final class SandboxProviders {
    private static final String[] NAMES = { "ZenveTia_advance", KICAProvider.PROVIDER_NAME, "BC" };
    private static final Map<Integer, Provider> outside = new TreeMap<Integer, Provider>();

    /** @BeforeClass of a sandbox test class. */
    public static void swapIn() {
        // Snapshot taken before any removal, so each index is the provider's original position.
        List<Provider> all = Arrays.asList(Security.getProviders());
        for (String name : NAMES) {
            Provider p = Security.getProvider(name);
            // Absent, or already the sandbox's own copy: left where it is.
            if (p == null || p.getClass().getClassLoader() == SandboxProviders.class.getClassLoader()) continue;
            // Provider positions are 1-based, so list index 2 is position 3.
            outside.put(all.indexOf(p) + 1, p);
            Security.removeProvider(name);
        }
        SGAPI.init();
        ZenveTia.addProvider();
        if (Security.getProvider(KICAProvider.PROVIDER_NAME) == null) Security.addProvider(new KICAProvider());
    }

    /** @AfterClass of a sandbox test class. */
    public static void swapOut() {
        for (String name : NAMES) Security.removeProvider(name);
        // The TreeMap yields ascending positions, so each insert lands before the later ones
        // return: restoring 2 and then 3 puts both back in place.
        for (Map.Entry<Integer, Provider> e : outside.entrySet()) Security.insertProviderAt(e.getValue(), e.getKey());
        outside.clear();
    }
}

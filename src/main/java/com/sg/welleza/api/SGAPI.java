package com.sg.welleza.api;

import com.ellazo.security.KICAProvider;

import java.security.Security;

import org.bouncycastle.asn1.x509.X509Name;

import zenvetia.core.provider.ZenveTia;

/**
 * Start of the API: registers the providers every engine names, "ZenveTia_advance" and "KICA",
 * and renders X.509 names leaf first ("CN=...,O=...,C=KR"), as the API's DN strings and the
 * PKCS#7 signer lookup expect.
 */
public class SGAPI {

    private static final String VERSION = "1.0";

    private static final String UPDATE_DATE = "2026-12-13";

    private static boolean initialized = false;

    /** Registers the providers once; later calls do nothing. */
    public static synchronized void init() {
        if (initialized) return;
        // Set before any name is rendered, so every X509Name built later prints leaf first.
        X509Name.DefaultReverse = true;
        ZenveTia.addProvider();
        // Skipped when a provider of this name is already registered, even if not by this class.
        if (Security.getProvider(KICAProvider.PROVIDER_NAME) == null) Security.addProvider(new KICAProvider());
        initialized = true;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getUpdateDate() {
        return UPDATE_DATE;
    }
}

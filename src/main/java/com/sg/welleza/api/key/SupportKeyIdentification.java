package com.sg.welleza.api.key;

/**
 * Something that names the key type it handles ("NPKI", "GPKI", "RAW", "JCE", ...).
 */
public interface SupportKeyIdentification {

    /**
     * Compared as a plain string; the wrappers return fixed values such as "JCE" and "KM".
     */
    public String getKeyType();
}

// Stand-in for the GPKI API (com.gpki.gpkiapi), the Korean government PKI library with native
// code that no registry serves: only the members the project calls, on java.security.
package com.gpki.gpkiapi;

import com.gpki.gpkiapi.exception.GpkiApiException;

import java.io.File;

public class GpkiApi {

    /** Checks the working directory the native library would be loaded from. */
    public static void init(String dir) throws GpkiApiException {
        if (dir == null || !new File(dir).isDirectory()) throw new GpkiApiException("no GPKI directory: " + dir);
    }
}

package com.sg.welleza.api.key.spec;

import java.security.spec.KeySpec;

/**
 * Key spec of a key kept in a hardware security module: the key type, the server's PEM
 * certificate, the module's directory and the key id.
 */
public final class HSMPrivateKeySpec implements KeySpec {

    /**
     * Final fields set once, with no getters, so only classes in this package can read them.
     */
    final int type;
    final String svrPem;
    final String dir;
    final String keyID;

    public HSMPrivateKeySpec(int type, String svrPem, String dir, String keyID) {
        this.type = type;
        this.svrPem = svrPem;
        this.dir = dir;
        this.keyID = keyID;
    }
}

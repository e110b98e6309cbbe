package com.sg.welleza.api.exception;

import java.text.MessageFormat;

/**
 * Base exception of the API. The message is a message key (such as "sg.cipher.updateFail") or
 * plain text; arguments, when given, are formatted into it with MessageFormat.
 */
public class SGException extends Exception {

    public SGException(String key) {
        super(key);
    }

    public SGException(String key, Object[] args) {
        super(format(key, args));
    }

    public SGException(String key, Throwable cause) {
        super(key, cause);
    }

    public SGException(String key, Object[] args, Throwable cause) {
        super(format(key, args), cause);
    }

    public SGException(Throwable cause) {
        super(cause);
    }

    private static String format(String key, Object[] args) {
        if (key == null || args == null || args.length == 0) return key;
        StringBuilder sb = new StringBuilder(key);
        for (int i = 0; i < args.length; i++) {
            // Arguments the key has no {i} placeholder for are appended; for example, key "fail"
            // with two arguments becomes "fail: {0}, {1}".
            if (key.indexOf("{" + i + "}") < 0) sb.append(i == 0 ? ": " : ", ").append("{" + i + "}");
        }
        // Apostrophes are doubled so one in the key stays literal instead of opening a
        // MessageFormat quoted section.
        return MessageFormat.format(sb.toString().replace("'", "''"), args);
    }
}

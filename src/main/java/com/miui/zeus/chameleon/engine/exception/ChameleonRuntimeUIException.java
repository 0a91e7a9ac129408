/*
 * Wraps a cause with a message such as "1001: The tagId can not be empty."
 */
package com.miui.zeus.chameleon.engine.exception;

public class ChameleonRuntimeUIException extends RuntimeException {
    public ChameleonRuntimeUIException(ChameleonUiError error, Throwable cause) {
        super(error.ERROR_CODE + ": " + error.ERROR_MSG, cause);
    }
}

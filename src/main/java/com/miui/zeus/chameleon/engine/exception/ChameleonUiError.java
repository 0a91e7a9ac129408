/*
 * UI errors with a number and a message. printError logs "error 1000: ..." under the caller's tag,
 * and ChameleonRuntimeUIException builds its message from the same two fields.
 */
package com.miui.zeus.chameleon.engine.exception;

import com.miui.zeus.logger.MLog;

public enum ChameleonUiError {
    ERROR_1000(1000, "The application context is null, set it before init."),
    ERROR_1001(1001, "The tagId can not be empty."),
    ERROR_1002(1002, "Could not get the plugin context.");

    public final int ERROR_CODE;
    public final String ERROR_MSG;

    ChameleonUiError(int code, String msg) {
        ERROR_CODE = code;
        ERROR_MSG = msg;
    }

    public void printError(String tag) {
        MLog.e(tag, "error " + ERROR_CODE + ": " + ERROR_MSG);
    }
}

/*
 * Base runnable that calls execute and logs anything it throws, checked or unchecked, errors
 * included, with the given tag and message. Executor threads therefore never see the exception.
 */
package com.miui.zeus.utils.concurrent;

import com.miui.zeus.logger.MLog;

/**
 * A Runnable whose execute() may throw; whatever it throws is logged.
 */
public abstract class ThrowableCaughtRunnable implements Runnable {
    private final String mTag;
    private final String mErrorMsg;

    public ThrowableCaughtRunnable(String tag, String errorMsg) {
        mTag = tag;
        mErrorMsg = errorMsg;
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable e) {
            MLog.e(mTag, mErrorMsg, e);
        }
    }

    protected abstract void execute() throws Exception;
}

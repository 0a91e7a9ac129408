package com.miui.zeus.chameleon.plugin;

/**
 * Told how the parsing of a server answer ended for each requested key id.
 */
public interface AdInfoParsedListener {
    void onFinish(String keyId);

    void onAdEmpty(String keyId);
}

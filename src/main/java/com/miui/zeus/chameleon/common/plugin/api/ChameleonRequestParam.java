package com.miui.zeus.chameleon.common.plugin.api;

/**
 * One element of load's JSON array: the tag id to request, the ad key id that init was given, and
 * the extra parameter sent to the server.
 */
public class ChameleonRequestParam {
    private final String mTagId;
    private final String mKeyId;
    private final String mExtraParam;

    public ChameleonRequestParam(String tagId, String keyId, String extraParam) {
        mTagId = tagId;
        mKeyId = keyId;
        mExtraParam = extraParam;
    }

    public String getTagId() {
        return mTagId;
    }

    public String getKeyId() {
        return mKeyId;
    }

    public String getExtraParam() {
        return mExtraParam;
    }
}

package com.miui.zeus.chameleon.engine.event;

/**
 * Posted on the EventBus when the ad of a tag id is destroyed.
 */
public class DestroyEventInfo {
    private final String mTagId;

    private DestroyEventInfo(String tagId) {
        mTagId = tagId;
    }

    public String getTagId() {
        return mTagId;
    }

    public static class Builder {
        private final String mTagId;

        public Builder(String tagId) {
            mTagId = tagId;
        }

        public DestroyEventInfo build() {
            return new DestroyEventInfo(mTagId);
        }
    }
}

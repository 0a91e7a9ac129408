/*
 * An immutable snapshot of one ad event, made through Builder: the ad, the event, the view and an
 * int of PostEvent bits that tells the receiver what to do. The builder's fields start as null and
 * 0, so a post value left unset asks for nothing.
 */
package com.miui.zeus.chameleon.engine.event;

import android.view.View;

import com.miui.zeus.chameleon.engine.data.IChameleonAdInfo;
import com.miui.zeus.utils.analytics.AdEvent;

/**
 * An ad event of a view, posted on the EventBus.
 */
public class ViewEventInfo {
    private final IChameleonAdInfo mChameleonAdInfo;
    private final AdEvent mAdEvent;
    /**
     * An OR of PostEvent values. For example, AD_EVENT 1 | TRACK 2 gives 3, which asks for both
     * the callback and a track.
     */
    private final int mPostEventValue;
    private final View mView;

    private ViewEventInfo(Builder builder) {
        mChameleonAdInfo = builder.mChameleonAdInfo;
        mAdEvent = builder.mAdEvent;
        mPostEventValue = builder.mPostEventValue;
        mView = builder.mView;
    }

    public IChameleonAdInfo getChameleonAdInfo() {
        return mChameleonAdInfo;
    }

    public AdEvent getAdEvent() {
        return mAdEvent;
    }

    /**
     * PostEvent bits.
     */
    public int getPostEventValue() {
        return mPostEventValue;
    }

    public View getView() {
        return mView;
    }

    public static class Builder {
        private IChameleonAdInfo mChameleonAdInfo;
        private AdEvent mAdEvent;
        private int mPostEventValue;
        private View mView;

        public Builder setChameleonAdInfo(IChameleonAdInfo chameleonAdInfo) {
            mChameleonAdInfo = chameleonAdInfo;
            return this;
        }

        public Builder setAdEvent(AdEvent adEvent) {
            mAdEvent = adEvent;
            return this;
        }

        /**
         * Takes the combined int rather than a PostEvent, so callers OR the getValue() results
         * themselves.
         */
        public Builder setPostEvent(int postEventValue) {
            mPostEventValue = postEventValue;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        /**
         * Each build copies the builder's current fields, so the same builder can go on to make
         * more events.
         */
        public ViewEventInfo build() {
            return new ViewEventInfo(this);
        }
    }
}

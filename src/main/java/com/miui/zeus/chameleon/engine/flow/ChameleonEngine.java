/*
 * A singleton with two jobs. First, it maps each ad key id to its config key: createChameleonFlow
 * stores a key, getConfigkey reads it and destroy removes it. Second, createView turns an ad's
 * layout JSON into a view tree. Each node's type is instantiated by reflection, its other keys
 * become PropertyMetaData values, values that begin with "$" are looked up in the ad info, and
 * children are built recursively. A node with an event property gets a click listener that posts a
 * ViewEventInfo on the default EventBus.
 */
package com.miui.zeus.chameleon.engine.flow;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.zeus.chameleon.engine.IChameleonAdInfoReceiver;
import com.miui.zeus.chameleon.engine.IPropertyReceiver;
import com.miui.zeus.chameleon.engine.api.IBitmapInternalCreator;
import com.miui.zeus.chameleon.engine.data.DrawableCache;
import com.miui.zeus.chameleon.engine.data.IChameleonAdInfo;
import com.miui.zeus.chameleon.engine.event.PostEvent;
import com.miui.zeus.chameleon.engine.event.ViewEventInfo;
import com.miui.zeus.chameleon.engine.property.PropertyMetaData;
import com.miui.zeus.utils.PluginContextWrapper;
import com.miui.zeus.utils.analytics.AdEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the config key of each ad flow and renders an ad's template into views.
 */
public final class ChameleonEngine {
    private static final String KEY_TYPE = "type";
    private static final String KEY_CHILDREN = "children";
    private static final String AD_INFO_REFERENCE = "$";
    private static final ChameleonEngine sInstance = new ChameleonEngine();
    /**
     * A second createChameleonFlow for the same ad key id replaces the earlier config key.
     */
    private final Map<String, String> mConfigKeys = Collections.synchronizedMap(new HashMap<String, String>());

    private ChameleonEngine() {
    }

    public static ChameleonEngine getInstance() {
        return sInstance;
    }

    public void createChameleonFlow(String adKeyId, String configKey) {
        mConfigKeys.put(adKeyId, configKey);
    }

    public String getConfigkey(String adKeyId) {
        return mConfigKeys.get(adKeyId);
    }

    public void destroy(String adKeyId) {
        mConfigKeys.remove(adKeyId);
    }

    /**
     * Renders the ad's template into recycledView when it is a FrameLayout, else into a new one,
     * and returns that root.
     */
    public View createView(IChameleonAdInfo chameleonAdInfo, View recycledView, IBitmapInternalCreator bitmapCreator) throws Exception {
        Context context = PluginContextWrapper.convertGlobalContextToPluginContext();
        // A recycled FrameLayout is emptied and reused. Any other recycled view, or null, is
        // ignored and a new FrameLayout is built.
        FrameLayout root = recycledView instanceof FrameLayout ? (FrameLayout) recycledView : new FrameLayout(context);
        root.removeAllViews();
        // Set before the tree is built, because SRC handling reaches the cache through
        // getDrawableCache. Each render gets a new cache, so bitmaps are not shared between
        // renders.
        chameleonAdInfo.setDrawableCache(new DrawableCache(bitmapCreator));
        root.addView(createNodeView(context, chameleonAdInfo, chameleonAdInfo.getLayout()));
        return root;
    }

    /**
     * Creates the view of one template node with its properties and children. An
     * IPropertyReceiver takes each property first; what it does not take is applied here.
     */
    private View createNodeView(Context context, IChameleonAdInfo chameleonAdInfo, JSONObject node) throws Exception {
        String type = node.getString(KEY_TYPE);
        // A type without a dot is an android.widget class, so "TextView" becomes
        // android.widget.TextView; any other type is a full class name. The class needs a public
        // constructor that takes a Context.
        View view = (View) Class.forName(type.contains(".") ? type : "android.widget." + type)
                .getConstructor(Context.class).newInstance(context);
        // The view gets the ad before any property, so a receiver can use the ad inside setParams.
        if (view instanceof IChameleonAdInfoReceiver) {
            ((IChameleonAdInfoReceiver) view).setChameleonAdInfo(chameleonAdInfo);
        }
        Iterator<String> keys = node.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // These two keys describe the structure of the tree, not properties.
            if (KEY_TYPE.equals(key) || KEY_CHILDREN.equals(key)) {
                continue;
            }
            // The key is upper-cased to an enum name, so "src" becomes SRC and "video_url" becomes
            // VIDEO_URL. An unknown key makes valueOf throw IllegalArgumentException, which ends
            // the whole render.
            PropertyMetaData property = PropertyMetaData.valueOf(key.toUpperCase(Locale.US));
            String value = getValue(chameleonAdInfo.getAdInfo(), node.getString(key));
            // A view that is not a receiver, or a receiver that returns false, gets the engine's
            // own handling.
            if (!(view instanceof IPropertyReceiver) || !((IPropertyReceiver) view).setParams(property, value)) {
                applyProperty(chameleonAdInfo, view, property, value);
            }
        }
        JSONArray children = node.optJSONArray(KEY_CHILDREN);
        // A node with children must create a ViewGroup; otherwise the cast throws
        // ClassCastException.
        for (int i = 0; children != null && i < children.length(); i++) {
            ((ViewGroup) view).addView(createNodeView(context, chameleonAdInfo, children.getJSONObject(i)));
        }
        return view;
    }

    /**
     * "$key" is the ad info's value at key, its first element when it is an array; any other
     * value is literal.
     */
    private String getValue(JSONObject adInfo, String value) {
        if (!value.startsWith(AD_INFO_REFERENCE)) {
            return value;
        }
        // With ad info {"title":"Hi","imgs":["a","b"]}, "$title" gives "Hi" and "$imgs" gives "a".
        Object adValue = adInfo.opt(value.substring(AD_INFO_REFERENCE.length()));
        if (adValue instanceof JSONArray) {
            adValue = ((JSONArray) adValue).opt(0);
        }
        // A missing key or an empty array gives "" rather than null.
        return adValue == null ? "" : adValue.toString();
    }

    private void applyProperty(final IChameleonAdInfo chameleonAdInfo, View view, PropertyMetaData property, String value) {
        switch (property) {
            case TEXT:
                if (view instanceof TextView) {
                    ((TextView) view).setText(value);
                }
                break;
            case SRC:
                // An empty value falls back to the ad's default picture url. If that is empty too,
                // no image is loaded.
                String url = TextUtils.isEmpty(value) ? chameleonAdInfo.getDefaultPicUrl() : value;
                if (!TextUtils.isEmpty(url)) {
                    chameleonAdInfo.getDrawableCache().setSrcOrBackGround(true, chameleonAdInfo.getTagId(), url, view);
                }
                break;
            case EVENT:
                // The value is upper-cased to an AdEvent name. An unknown name throws when the
                // view is rendered, not when it is clicked.
                final AdEvent adEvent = AdEvent.valueOf(value.toUpperCase(Locale.US));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both bits are set, so each click asks for the listener callback and a
                        // track. The view passed on is the one that was clicked.
                        EventBus.getDefault().post(new ViewEventInfo.Builder().setChameleonAdInfo(chameleonAdInfo)
                                .setAdEvent(adEvent).setView(v)
                                .setPostEvent(PostEvent.AD_EVENT.getValue() | PostEvent.TRACK.getValue()).build());
                    }
                });
                break;
            // VIDEO_URL and VIDEO_COVER_BITMAP have no handling here; only a view that is an
            // IPropertyReceiver can act on them.
            default:
                break;
        }
    }
}

package com.miui.zeus.chameleon.plugin;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.miui.zeus.chameleon.common.plugin.api.IPluginChameleonNativeAd;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeAdJobsTest extends HostTestBase {

    @Test
    public void loadsAndRendersTheAd() throws Exception {
        IPluginChameleonNativeAd ad = loadAd("image-ad", "key-load");
        assertEquals(Arrays.asList("onAdLoadSucceeded"), mCallbacks);
        View view = ad.getView(null, null);
        List<View> texts = new ArrayList<>();
        collect(view, TextView.class, texts);
        assertEquals("Stand-in image ad", ((TextView) texts.get(0)).getText().toString());
    }
}

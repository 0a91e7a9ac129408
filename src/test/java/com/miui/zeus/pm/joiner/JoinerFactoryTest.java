/*
 * Tests two JoinerFactory cases with the listener interface: a proxy over a null object is null,
 * and asking for a joiner object throws ClassNotFoundException.
 */
package com.miui.zeus.pm.joiner;

import static org.junit.Assert.assertNull;

import com.miui.zeus.chameleon.common.plugin.api.IPluginChameleonNativeAdListener;

import org.junit.Test;

public class JoinerFactoryTest {
    /**
     * Both factory calls resolve classes through this test class's own loader.
     */
    private final ClassLoader mLoader = getClass().getClassLoader();

    @Test
    public void noObjectGivesNoProxy() throws Exception {
        assertNull(JoinerFactory.newJoinerProxyObject(mLoader, IPluginChameleonNativeAdListener.class, null));
    }

    @Test(expected = ClassNotFoundException.class)
    public void anUnregisteredTypeCannotBeJoined() throws Exception {
        JoinerFactory.newJoinerObject(mLoader, IPluginChameleonNativeAdListener.class);
    }
}

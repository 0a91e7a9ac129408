/*
 * Defines the native-ad contract used by host code and a bridge that lets the host call an
 * implementation loaded in a separate ClassLoader. Joiner.join asks JoinerFactory for the
 * plugin-side object and wraps it in a Proxy. Each Proxy method looks up the same-named method on
 * that object's class and invokes it reflectively. Callback arguments are first wrapped into
 * plugin-side proxies so the plugin receives objects of its own copy of the callback interface.
 */
package com.miui.zeus.chameleon.common.plugin.api;

import android.view.View;

import com.miui.zeus.pm.joiner.IJoinerInterface;
import com.miui.zeus.pm.joiner.JoinerFactory;

import java.lang.reflect.Method;

/**
 * 说明：IPluginChameleonNativeAd 为chameleon_nativead插件定义接口
 */
public interface IPluginChameleonNativeAd extends IJoinerInterface {
    public static final class Joiner {
        /**
         * Any failure from JoinerFactory propagates to the caller, so no Proxy is created.
         */
        public static IPluginChameleonNativeAd join(ClassLoader joinerCL) throws Exception {
            return new Proxy(newJoinerObject(joinerCL));
        }

        private static Object newJoinerObject(ClassLoader cl) throws Exception {
            return JoinerFactory.newJoinerObject(cl, IPluginChameleonNativeAd.class);
        }

        private static Object newProxyObject(ClassLoader cl, Class<? extends IJoinerInterface> iJoinerClass, IJoinerInterface joinerObj) throws Exception {
            return JoinerFactory.newJoinerProxyObject(cl, iJoinerClass, joinerObj);
        }

        // Forwards each call by reflection to the joiner object loaded in the plugin's ClassLoader
        private static class Proxy implements IPluginChameleonNativeAd {
            private Object mJoiner;
            private Class mJoinerClass;
            private ClassLoader mJoinerClassLoader;

            private Proxy(Object joinerObj) {
                mJoiner = joinerObj;
                mJoinerClass = mJoiner.getClass();
                // Parameter types of plugin methods are resolved through this loader, which is
                // taken from the joiner object's class.
                mJoinerClassLoader = mJoinerClass.getClassLoader();
            }

            @Override
            public void init(String tagId, String configKey, String adKeyId, IPluginChameleonNativeAdListener listener) throws Exception {
                Object listenerProxy = newProxyObject(mJoinerClassLoader, IPluginChameleonNativeAdListener.class, listener);
                // getDeclaredMethod matches parameter types by Class identity, so the plugin's own
                // copy of the listener interface is needed; the host's
                // IPluginChameleonNativeAdListener.class may be a different Class, and the lookup
                // would then throw NoSuchMethodException.
                Class listenerClass = mJoinerClassLoader.loadClass(IPluginChameleonNativeAdListener.class.getCanonicalName());
                // getDeclaredMethod sees only methods declared on the joiner's exact class, not
                // inherited ones, and the lookup is repeated on every call.
                Method method = mJoinerClass.getDeclaredMethod(
                        "init", String.class, String.class, String.class, listenerClass);
                method.invoke(mJoiner, tagId, configKey, adKeyId, listenerProxy);
            }

            @Override
            public void load(String requestParam) throws Exception {
                Method method = mJoinerClass.getDeclaredMethod("load",
                        String.class);
                method.invoke(mJoiner, requestParam);
            }

            @Override
            public View getView(View convertView, IPluginBitmapCreator bitmapCreator) throws Exception {
                Object creatorProxy = newProxyObject(mJoinerClassLoader, IPluginBitmapCreator.class, bitmapCreator);
                Class creatorClass = mJoinerClassLoader.loadClass(IPluginBitmapCreator.class.getCanonicalName());
                // View.class is used unconverted in the lookup and the result is cast directly, so
                // both sides must resolve the same View class.
                Method method = mJoinerClass.getDeclaredMethod("getView", View.class, creatorClass);
                return (View) method.invoke(mJoiner, convertView, creatorProxy);
            }

            @Override
            public void pauseExposureMonitor() throws Exception {
                mJoinerClass.getDeclaredMethod("pauseExposureMonitor").invoke(mJoiner);
            }

            @Override
            public void resumeExposureMonitor() throws Exception {
                mJoinerClass.getDeclaredMethod("resumeExposureMonitor").invoke(mJoiner);
            }

            @Override
            public void destroy() throws Exception {
                mJoinerClass.getDeclaredMethod("destroy").invoke(mJoiner);
            }

            @Override
            public String getPassBack() throws Exception {
                // A null result from the plugin passes through the cast as null.
                return (String) mJoinerClass.getDeclaredMethod("getPassBack").invoke(mJoiner);
            }
        }
    }


    /**
     * Every method throws Exception because the Proxy passes reflection failures, including
     * InvocationTargetException wrapping plugin errors, straight to the caller.
     */
    public void init(String tagId, String configKey, String adKeyId, IPluginChameleonNativeAdListener listener) throws Exception;
    public void load(String requestParam) throws Exception;
    public View getView(View convertView, IPluginBitmapCreator bitmapCreator) throws Exception;
    public void pauseExposureMonitor() throws Exception;
    public void resumeExposureMonitor() throws Exception;
    public void destroy() throws Exception;
    public String getPassBack() throws Exception;
}

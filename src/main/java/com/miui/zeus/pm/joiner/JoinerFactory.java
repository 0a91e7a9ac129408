package com.miui.zeus.pm.joiner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Creates the objects that cross between the host and the plugin: the plugin's implementation of a
 * joiner type, registered in META-INF/services, and proxies that let one side call the other's
 * objects through its own copy of the type.
 */
public final class JoinerFactory {
    private static final String SERVICES = "META-INF/services/";

    private JoinerFactory() {
    }

    /**
     * Loads from cl the implementation that cl registers for type and creates it with its
     * no-argument constructor.
     */
    public static Object newJoinerObject(ClassLoader cl, Class<? extends IJoinerInterface> type) throws Exception {
        InputStream in = cl.getResourceAsStream(SERVICES + type.getName());
        if (in == null) {
            throw new ClassNotFoundException("No implementation registered for " + type.getName());
        }
        String className = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while (className == null && (line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    className = line;
                }
            }
        } finally {
            reader.close();
        }
        if (className == null) {
            throw new ClassNotFoundException("No implementation registered for " + type.getName());
        }
        Constructor<?> constructor = cl.loadClass(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Wraps obj in a proxy of cl's copy of type. Each call invokes the method of the same name and
     * parameter count of type on obj. Null for a null obj.
     */
    public static Object newJoinerProxyObject(ClassLoader cl, final Class<? extends IJoinerInterface> type, final IJoinerInterface obj) throws Exception {
        if (obj == null) {
            return null;
        }
        Class<?> target = cl.loadClass(type.getName());
        return Proxy.newProxyInstance(cl, new Class[]{target}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Method real = method.getDeclaringClass() == Object.class ? method : findMethod(type, method);
                try {
                    return real.invoke(obj, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }

    private static Method findMethod(Class<?> type, Method method) throws NoSuchMethodException {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method.getName()) && m.getParameterTypes().length == method.getParameterTypes().length) {
                return m;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + method.getName());
    }
}

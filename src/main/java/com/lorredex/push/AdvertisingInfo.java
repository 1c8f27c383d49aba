package com.lorredex.push;

import com.MRR.NZV.NZV.NZV_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The advertising id and whether ad tracking is allowed, as read from the advertising-id service.
 * Also holds the helper that turns an installation into the property map of a REST model.
 */
public class AdvertisingInfo {
    private final String gpsAdid;
    /**
     * Null when unknown.
     */
    private final Boolean trackingEnabled;

    public AdvertisingInfo(String gpsAdid, Boolean trackingEnabled) {
        this.gpsAdid = gpsAdid;
        this.trackingEnabled = trackingEnabled;
    }

    public String getGpsAdid() {
        return gpsAdid;
    }

    /**
     * @return {@code true} if ad tracking is allowed (not limited), null if unknown
     */
    public Boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    /**
     * One entry per public, non-static, no-argument bean getter ({@code getX}, or {@code isX}
     * returning a boolean) of the installation, keyed by the property name ({@code getAppId} gives
     * {@code appId}). Getters returning null are left out.
     *
     * @param includeSuperClasses also read the getters inherited from superclasses (not those of
     *                            {@link Object}); otherwise only those declared on its own class
     * @param copyCollections     put copies of Map and Collection values, so the map does not share
     *                            them with the installation
     */
    static Map<String, Object> getProperties(NZV_2 installation, boolean includeSuperClasses, boolean copyCollections) {
        Map<String, Object> properties = new HashMap<>();
        // getMethods lists only public methods, inherited ones included; getDeclaredMethods lists
        // all of the class's own methods, and propertyName drops the non-public ones.
        Method[] methods = includeSuperClasses ? installation.getClass().getMethods() : installation.getClass().getDeclaredMethods();
        for (Method method : methods) {
            String property = propertyName(method);
            if (property == null) continue;
            Object value;
            try {
                // A getter that throws fails the whole map as an IllegalStateException.
                value = method.invoke(installation);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Cannot read property " + property, e);
            }
            if (value == null) continue;
            // Shallow copies; elements are still shared. Every Collection, Sets included, becomes
            // an ArrayList.
            if (copyCollections && value instanceof Map) value = new HashMap<>((Map<?, ?>) value);
            if (copyCollections && value instanceof Collection) value = new ArrayList<>((Collection<?>) value);
            properties.put(property, value);
        }
        return properties;
    }

    private static String propertyName(Method method) {
        int modifiers = method.getModifiers();
        if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || method.getParameterTypes().length != 0
                || method.getReturnType() == void.class || method.getDeclaringClass() == Object.class || method.isBridge()) {
            return null;
        }
        String name = method.getName();
        String rest;
        if (name.startsWith("get") && name.length() > 3) {
            rest = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            rest = name.substring(2);
        } else {
            return null;
        }
        // Only the first letter is lowered: getURL gives "uRL".
        return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
    }
}

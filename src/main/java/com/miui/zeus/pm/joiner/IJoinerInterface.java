package com.miui.zeus.pm.joiner;

/**
 * Marker of every type that crosses between the host and the plugin.
 */
public interface IJoinerInterface {
}

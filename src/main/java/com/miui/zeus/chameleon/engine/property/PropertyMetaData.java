package com.miui.zeus.chameleon.engine.property;

/**
 * The properties of a template's view node; the template names them in lower case.
 */
public enum PropertyMetaData {
    TEXT, SRC, EVENT, VIDEO_URL, VIDEO_COVER_BITMAP
}

package com.miui.zeus.chameleon.engine;

import com.miui.zeus.chameleon.engine.property.PropertyMetaData;

/**
 * A view that takes a template property itself.
 */
public interface IPropertyReceiver {
    /**
     * False when the view does not take the property, so that the engine applies it.
     */
    <T> boolean setParams(PropertyMetaData propertyName, T realValue);
}

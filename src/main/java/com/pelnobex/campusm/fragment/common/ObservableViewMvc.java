/*
 * Contract for a view that, on top of exposing its root view, lets callers add and remove
 * listeners of a chosen type.
 */
package com.pelnobex.campusm.fragment.common;

/**
 * Observableviewmvc
 */
public interface ObservableViewMvc<ListenerType> extends ViewMvc {
    void registerListener(ListenerType listenerType);

    void unregisterListener(ListenerType listenerType);
}

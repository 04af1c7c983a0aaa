package com.pelnobex.campusm.fragment.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base Observableviewmvc
 */
public abstract class BaseObservableViewMvc<ListenerType> extends BaseViewMvc
        implements ObservableViewMvc<ListenerType> {

    /**
     * Backed by a HashSet, so registering the same listener twice keeps one entry and notification
     * order is not defined.
     */
    private Set<ListenerType> listeners = new HashSet<>();

    // In case we want to make listeners collection available to the inherring mvc views
    protected Set<ListenerType> getListeners() {
        // Read-only view over the live set, so subclasses can iterate listeners but cannot add or
        // remove them except through register and unregister.
        return Collections.unmodifiableSet(listeners);
    }

    @Override
    public void registerListener(ListenerType listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(ListenerType listener) {
        // Removing a listener that was never registered does nothing.
        listeners.remove(listener);
    }
}

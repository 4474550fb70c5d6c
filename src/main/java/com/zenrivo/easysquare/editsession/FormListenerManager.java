/*
 * Keeps one session's listeners and, on every save action or element change, calls each of them in
 * order of registration.
 */
package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.data.BaseElement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one form edit session.
 */
public class FormListenerManager {

    /**
     * Copy-on-write lets a listener register or remove listeners while an update loop runs. The
     * loop goes on over the list as it was when the loop began.
     */
    private final List<EditSessionListener> listeners = new CopyOnWriteArrayList<>();

    public void addModelChangedListener(EditSessionListener listener) {
        // Null listeners and already registered listeners are ignored, so each listener is called
        // once per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeModelChangedListener(EditSessionListener listener) {
        listeners.remove(listener);
    }

    public void updateListenersOnSaveFormAction() {
        for (EditSessionListener listener : listeners) {
            listener.onSaveFormAction();
        }
    }

    /**
     * fullUpdate (a section copied or removed) needs nothing more: listeners rebuild from the
     * changed element's form.
     */
    public void updateListenersOnBaseElementChanged(BaseElement element, boolean fullUpdate) {
        for (EditSessionListener listener : listeners) {
            listener.onBaseElementChanged(element);
        }
    }

    public void removeAllListeners() {
        listeners.clear();
    }
}

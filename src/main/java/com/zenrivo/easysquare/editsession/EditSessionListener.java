/*
 * FormListenerManager calls both methods on every registered instance, in the order the instances
 * were added.
 */
package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.data.BaseElement;

/**
 * Told by a form edit session when an element changed or the form is being saved.
 */
public interface EditSessionListener {

    void onBaseElementChanged(BaseElement changedElement);

    void onSaveFormAction();
}

/*
 * Ties a binding's views to one Observable viewmodel at a time. A property change marks the
 * binding dirty and requests a rebind. When the pending binding runs, executeBindings clears the
 * flag and calls the subclass's bind.
 */
package com.zalvavik.android.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;

/**
 * Shared by the hand-written bindings that show a viewmodel: each change of the observed viewmodel
 * rebinds the views on the next frame, as generated code does.
 */
abstract class ObservingBinding extends ViewDataBinding {
    @Nullable private Observable observed;
    private boolean dirty;
    /**
     * Any property id triggers a full rebind. The id is not checked, so a single change re-reads
     * every value the subclass shows.
     */
    private final Observable.OnPropertyChangedCallback rebind = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            invalidateAll();
        }
    };

    ObservingBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
    }

    /** Follows the changes of this viewmodel instead of the one before. */
    void observe(@Nullable Observable viewmodel) {
        // Detaching from the old viewmodel first stops its later changes from rebinding these
        // views.
        if (observed != null) observed.removeOnPropertyChangedCallback(rebind);
        observed = viewmodel;
        if (viewmodel != null) viewmodel.addOnPropertyChangedCallback(rebind);
        // Also runs for a null viewmodel, so bind can show the empty state.
        invalidateAll();
    }

    /** Shows the viewmodel's current values. */
    abstract void bind();

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flag is cleared before bind runs, so a change made during bind marks the binding
        // dirty again and is not lost.
        synchronized (this) {
            dirty = false;
        }
        bind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    public synchronized boolean hasPendingBindings() {
        return dirty;
    }
}

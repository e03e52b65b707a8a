/*
 * Gives bindings of layouts without variables nothing to do: setting a variable is refused,
 * nothing is ever pending, and a rebind does no work. Subclasses look up their child views after
 * this constructor returns.
 */
package com.zalvavik.android.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Shared by the hand-written bindings of layouts that bind no variable: they only hold views. */
abstract class ViewsOnlyBinding extends ViewDataBinding {

    ViewsOnlyBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        // Stores this binding as the root view's tag, where DataBindingUtil.getBinding finds it.
        setRootTag(root);
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override public boolean setVariable(int variableId, @Nullable Object value) { return false; }
    @Override protected void executeBindings() { }
    @Override public void invalidateAll() { }
    @Override public boolean hasPendingBindings() { return false; }
}

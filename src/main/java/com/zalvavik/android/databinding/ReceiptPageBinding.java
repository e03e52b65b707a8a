package com.zalvavik.android.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.zalvavik.android.R;

/** Written by hand as the data binding compiler would generate it. */
public class ReceiptPageBinding extends ViewDataBinding {
    @NonNull public final LinearLayout container;

    public ReceiptPageBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        container = root.findViewById(R.id.container);
        setRootTag(root);
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override public boolean setVariable(int variableId, @Nullable Object value) { return false; }
    @Override protected void executeBindings() { }
    @Override public void invalidateAll() { }
    @Override public boolean hasPendingBindings() { return false; }
}

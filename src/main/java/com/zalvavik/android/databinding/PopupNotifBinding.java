package com.zalvavik.android.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.zalvavik.android.R;

/** Written by hand as the data binding compiler would generate it. */
public class PopupNotifBinding extends ViewDataBinding {
    @NonNull public final TextView txtMessage;
    @NonNull public final Button btnBuka;
    @NonNull public final Button btnBatal;

    public PopupNotifBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        txtMessage = root.findViewById(R.id.txtMessage);
        btnBuka = root.findViewById(R.id.btnBuka);
        btnBatal = root.findViewById(R.id.btnBatal);
        setRootTag(root);
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override public boolean setVariable(int variableId, @Nullable Object value) { return false; }
    @Override protected void executeBindings() { }
    @Override public void invalidateAll() { }
    @Override public boolean hasPendingBindings() { return false; }
}

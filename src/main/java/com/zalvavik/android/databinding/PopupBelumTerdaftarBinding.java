package com.zalvavik.android.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;
import com.zalvavik.android.R;
import com.zalvavik.android.viewmodel.PopupBelumTerdaftarViewModel;

/**
 * Written by hand as the data binding compiler would generate it. The viewmodel's title and
 * message are shown after each change, on the next frame.
 */
public class PopupBelumTerdaftarBinding extends ViewDataBinding {
    @NonNull public final TextView txtTitle;
    @NonNull public final TextView txtMessage;
    @NonNull public final Button btnDaftar;
    @NonNull public final Button btnBatal;
    @Nullable private PopupBelumTerdaftarViewModel viewmodel;
    private boolean dirty;
    private final Observable.OnPropertyChangedCallback rebind = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            invalidateAll();
        }
    };

    public PopupBelumTerdaftarBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        txtTitle = root.findViewById(R.id.txtTitle);
        txtMessage = root.findViewById(R.id.txtMessage);
        btnDaftar = root.findViewById(R.id.btnDaftar);
        btnBatal = root.findViewById(R.id.btnBatal);
        setRootTag(root);
        invalidateAll();
    }

    public void setViewmodel(@Nullable PopupBelumTerdaftarViewModel viewmodel) {
        if (this.viewmodel != null) this.viewmodel.removeOnPropertyChangedCallback(rebind);
        this.viewmodel = viewmodel;
        if (viewmodel != null) viewmodel.addOnPropertyChangedCallback(rebind);
        invalidateAll();
    }

    @Nullable
    public PopupBelumTerdaftarViewModel getViewmodel() {
        return viewmodel;
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirty = false;
        }
        txtTitle.setText(viewmodel != null ? viewmodel.getTitle() : null);
        txtMessage.setText(viewmodel != null ? viewmodel.getMessage() : null);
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

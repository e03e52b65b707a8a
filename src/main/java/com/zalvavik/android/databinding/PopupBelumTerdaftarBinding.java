/*
 * Shows a PopupBelumTerdaftarViewModel's title and message in two text views. The btnDaftar and
 * btnBatal buttons are only exposed for the caller to wire up. setViewmodel stores the viewmodel
 * and passes it to observe, so every later property change schedules a fresh bind.
 */
package com.zalvavik.android.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.zalvavik.android.R;
import com.zalvavik.android.viewmodel.PopupBelumTerdaftarViewModel;

/**
 * Written by hand as the data binding compiler would generate it. The viewmodel's title and
 * message are shown after each change, on the next frame.
 */
public class PopupBelumTerdaftarBinding extends ObservingBinding {
    @NonNull public final TextView txtTitle;
    @NonNull public final TextView txtMessage;
    @NonNull public final Button btnDaftar;
    @NonNull public final Button btnBatal;
    @Nullable private PopupBelumTerdaftarViewModel viewmodel;

    public PopupBelumTerdaftarBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root);
        txtTitle = root.findViewById(R.id.txtTitle);
        txtMessage = root.findViewById(R.id.txtMessage);
        btnDaftar = root.findViewById(R.id.btnDaftar);
        btnBatal = root.findViewById(R.id.btnBatal);
        // Requested after all lookups, so the first bind finds both text views set and shows empty
        // text until a viewmodel arrives.
        setRootTag(root);
        invalidateAll();
    }

    public void setViewmodel(@Nullable PopupBelumTerdaftarViewModel viewmodel) {
        this.viewmodel = viewmodel;
        observe(viewmodel);
    }

    @Nullable
    public PopupBelumTerdaftarViewModel getViewmodel() {
        return viewmodel;
    }

    @Override
    void bind() {
        // With no viewmodel both texts are set to null, which a TextView shows as empty.
        txtTitle.setText(viewmodel != null ? viewmodel.getTitle() : null);
        txtMessage.setText(viewmodel != null ? viewmodel.getMessage() : null);
    }
}

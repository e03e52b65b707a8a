/*
 * Holds the message text and the btnBuka and btnBatal buttons of a notification popup, found by id
 * once. No variable is bound, so what the popup shows is set on these fields directly.
 */
package com.zalvavik.android.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.zalvavik.android.R;

/** Written by hand as the data binding compiler would generate it. */
public class PopupNotifBinding extends ViewsOnlyBinding {
    @NonNull public final TextView txtMessage;
    @NonNull public final Button btnBuka;
    @NonNull public final Button btnBatal;

    public PopupNotifBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root);
        txtMessage = root.findViewById(R.id.txtMessage);
        btnBuka = root.findViewById(R.id.btnBuka);
        btnBatal = root.findViewById(R.id.btnBatal);
    }
}

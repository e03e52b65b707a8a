/*
 * Holds the single LinearLayout named container of a receipt page, found by id once. No variable
 * is bound, so the binding only gives typed access to that container.
 */
package com.zalvavik.android.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.zalvavik.android.R;

/** Written by hand as the data binding compiler would generate it. */
public class ReceiptPageBinding extends ViewsOnlyBinding {
    @NonNull public final LinearLayout container;

    public ReceiptPageBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root);
        container = root.findViewById(R.id.container);
    }
}

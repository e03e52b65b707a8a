/*
 * Holds the toolbar, title, printer list and the two cards with their buttons of the printer
 * scanning screen, each looked up by id once when the binding is made. No variable is bound, so
 * the binding is only a set of view references for the screen's own code.
 */
package com.zalvavik.android.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.zalvavik.android.R;

/** Written by hand as the data binding compiler would generate it. */
public class ActivityScanningBinding extends ViewsOnlyBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final TextView txtTitle;
    @NonNull public final RecyclerView printers;
    @NonNull public final CardView cardTestPrint;
    @NonNull public final CardView cardSimpan;
    @NonNull public final Button btnTesPrint;
    @NonNull public final Button btnSimpan;

    public ActivityScanningBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root);
        // findViewById gives null for an id missing from the layout, despite the @NonNull marks,
        // so every id here must exist in the inflated layout.
        toolbar = root.findViewById(R.id.toolbar);
        txtTitle = root.findViewById(R.id.txtTitle);
        printers = root.findViewById(R.id.printers);
        cardTestPrint = root.findViewById(R.id.cardTestPrint);
        cardSimpan = root.findViewById(R.id.cardSimpan);
        btnTesPrint = root.findViewById(R.id.btnTesPrint);
        btnSimpan = root.findViewById(R.id.btnSimpan);
    }
}

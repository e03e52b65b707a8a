/*
 * Shows a PrepaidReceiptViewModel on a receipt screen. bind writes the transaction id and total
 * into text views, and shows or hides the total, the pager indicator and bgShadow from the
 * viewmodel's flags. The toolbar, pager and three buttons are only looked up by id. setViewmodel
 * stores the viewmodel and passes it to observe, so each property change schedules another bind.
 */
package com.zalvavik.android.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.viewpager.widget.ViewPager;
import com.zalvavik.android.R;
import com.zalvavik.android.viewmodel.PrepaidReceiptViewModel;
import com.rbrooks.indefinitepagerindicator.IndefinitePagerIndicator;

/**
 * Written by hand as the data binding compiler would generate it. The viewmodel's values are shown
 * after each change, on the next frame.
 */
public class PrepaidReceiptBinding extends ObservingBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final TextView txtIdTransaksi;
    @NonNull public final TextView txtTotalStruk;
    @NonNull public final ViewPager viewpager;
    @NonNull public final IndefinitePagerIndicator viewpagerPagerIndicator;
    @NonNull public final Button btnPrint;
    @NonNull public final Button btnBagikan;
    @NonNull public final Button btnPengaturan;
    @NonNull public final View bgShadow;
    @Nullable private PrepaidReceiptViewModel viewmodel;

    public PrepaidReceiptBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root);
        toolbar = root.findViewById(R.id.toolbar);
        txtIdTransaksi = root.findViewById(R.id.txtIdTransaksi);
        txtTotalStruk = root.findViewById(R.id.txtTotalStruk);
        viewpager = root.findViewById(R.id.viewpager);
        viewpagerPagerIndicator = root.findViewById(R.id.viewpagerPagerIndicator);
        btnPrint = root.findViewById(R.id.btnPrint);
        btnBagikan = root.findViewById(R.id.btnBagikan);
        btnPengaturan = root.findViewById(R.id.btnPengaturan);
        bgShadow = root.findViewById(R.id.bgShadow);
        // Comes after every lookup, so the first scheduled bind finds all fields set.
        setRootTag(root);
        invalidateAll();
    }

    public void setViewmodel(@Nullable PrepaidReceiptViewModel viewmodel) {
        this.viewmodel = viewmodel;
        observe(viewmodel);
    }

    @Nullable
    public PrepaidReceiptViewModel getViewmodel() {
        return viewmodel;
    }

    @Override
    void bind() {
        // Every value below comes from this one reference, even if setViewmodel replaces the field
        // while bind runs.
        PrepaidReceiptViewModel viewmodel = this.viewmodel;
        // kolektif is false when there is no viewmodel. A null viewmodel leaves the id and total
        // empty, with the total, indicator and shadow all GONE.
        boolean kolektif = viewmodel != null && viewmodel.getKolektif();
        txtTotalStruk.setText(viewmodel != null ? viewmodel.getTotalStruk() : null);
        // The total shows only when getKolektif is true. For example, kolektif false hides it even
        // when getTotalStruk has a value.
        txtTotalStruk.setVisibility(kolektif ? View.VISIBLE : View.GONE);
        txtIdTransaksi.setText(viewmodel != null ? viewmodel.getIdTransaksi() : null);
        // GONE rather than INVISIBLE, so a hidden indicator or shadow takes no layout space.
        viewpagerPagerIndicator.setVisibility(viewmodel != null && viewmodel.getIndicator() ? View.VISIBLE : View.GONE);
        bgShadow.setVisibility(viewmodel != null && viewmodel.isPengaturan() ? View.VISIBLE : View.GONE);
    }
}

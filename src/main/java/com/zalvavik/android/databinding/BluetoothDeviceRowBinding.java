/*
 * Holds the name, paired mark and spinner views of one Bluetooth device row, looked up by id once
 * when the row's binding is made. No variable is bound, so anything shown in them is set directly
 * on these fields.
 */
package com.zalvavik.android.databinding;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.zalvavik.android.R;

/** Written by hand as the data binding compiler would generate it. */
public class BluetoothDeviceRowBinding extends ViewsOnlyBinding {
    @NonNull public final CheckedTextView name;
    @NonNull public final ImageView pairedPrinter;
    @NonNull public final ProgressBar spinKit;

    public BluetoothDeviceRowBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root);
        name = root.findViewById(R.id.name);
        pairedPrinter = root.findViewById(R.id.pairedPrinter);
        spinKit = root.findViewById(R.id.spinKit);
    }
}

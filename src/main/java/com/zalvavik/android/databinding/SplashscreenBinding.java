/*
 * Wraps the splash screen's root view, with no child references and no variables. It therefore
 * offers only the root and the do-nothing binding behaviour it inherits.
 */
package com.zalvavik.android.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Written by hand as the data binding compiler would generate it. */
public class SplashscreenBinding extends ViewsOnlyBinding {

    public SplashscreenBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root);
    }
}

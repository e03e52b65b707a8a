/*
 * Maps a layout resource id to the binding class for that layout, so DataBindingUtil gets a typed
 * binding for each of the seven layouts shown. Several root views are handled only when there is
 * exactly one, which goes through the same id checks. Tags and every variable id except 0 get no
 * mapping.
 */
package androidx.databinding;

import android.view.View;
import com.zalvavik.android.R;
import com.zalvavik.android.databinding.ActivityScanningBinding;
import com.zalvavik.android.databinding.BluetoothDeviceRowBinding;
import com.zalvavik.android.databinding.PopupBelumTerdaftarBinding;
import com.zalvavik.android.databinding.PopupNotifBinding;
import com.zalvavik.android.databinding.PrepaidReceiptBinding;
import com.zalvavik.android.databinding.ReceiptPageBinding;
import com.zalvavik.android.databinding.SplashscreenBinding;

/**
 * Written by hand in place of the class the data binding compiler generates: DataBindingUtil
 * creates it and asks it for the binding of each layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Ids are checked one by one and the first match builds its binding, which looks up its
        // child views in its constructor. An id that matches none of them returns null.
        if (layoutId == R.layout.activity_scanning) return new ActivityScanningBinding(component, view);
        if (layoutId == R.layout.bluetooth_device_row) return new BluetoothDeviceRowBinding(component, view);
        if (layoutId == R.layout.popup_belum_terdaftar) return new PopupBelumTerdaftarBinding(component, view);
        if (layoutId == R.layout.popup_notif) return new PopupNotifBinding(component, view);
        if (layoutId == R.layout.prepaid_receipt) return new PrepaidReceiptBinding(component, view);
        if (layoutId == R.layout.receipt_page) return new ReceiptPageBinding(component, view);
        if (layoutId == R.layout.splashscreen) return new SplashscreenBinding(component, view);
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // An empty array, or one with two or more roots, gives null. Only a single root, as in
        // {view}, reaches the single-view overload.
        return views.length == 1 ? getDataBinder(component, views[0], layoutId) : null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Only local id 0 has a name; any other id gives null.
        return localId == 0 ? "_all" : null;
    }
}

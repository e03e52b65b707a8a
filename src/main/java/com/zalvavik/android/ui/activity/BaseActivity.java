/*
 * Base screen that other activities extend to share status-bar styling, the API client, in-app
 * broadcast handling and a permission flow. onCreate builds five local broadcast receivers,
 * onResume registers them and onPause removes them, so only the visible screen reacts to
 * transaction, chat, network-error and saldo broadcasts. Each permission request first shows an
 * explanation dialog, then hands off to EasyPermissions and records which set is in flight in
 * currentPermissionRequest. The EasyPermissions callbacks and onActivityResult read that field to
 * re-ask or to report the final grant state through OnPermissionResultListener.
 */
package com.zalvavik.android.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvavik.android.R;
import com.zalvavik.android.application.MainApplication;
import com.zalvavik.android.databinding.PopupBelumTerdaftarBinding;
import com.zalvavik.android.databinding.PopupNotifBinding;
import com.zalvavik.android.helper.Prefs;
import com.zalvavik.android.helper.api.RetrofitApi;
import com.zalvavik.android.helper.api.RetrofitApiSingleton;
import com.zalvavik.android.model.NotificationGroup;
import com.zalvavik.android.viewmodel.PopupBelumTerdaftarViewModel;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The two EasyPermissions callback interfaces only fire because onRequestPermissionsResult below
 * forwards system results to EasyPermissions with this activity as the receiver.
 */
public class BaseActivity extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    /**
     * Every permission request in this class uses this one code, so the request code cannot say
     * which prompt came back; currentPermissionRequest carries that instead.
     */
    private static int RC_PERMISSIONS = 7683;
    private static int RC_GPS = 7263;
    /**
     * Each receiver is created once in onCreate, and that same instance is registered in onResume
     * and unregistered in onPause.
     */
    private BroadcastReceiver receiver;
    private BroadcastReceiver receiverSukses;
    private BroadcastReceiver receiverChat;
    private BroadcastReceiver receiverNetworkError;
    private BroadcastReceiver receiverSaldo;
    /**
     * Used by onPause to hide the soft keyboard of whatever view has focus.
     */
    private InputMethodManager imm;
    /**
     * Read by refreshStatusBar. onCreate applies these flags once, so a subclass must set them in
     * field initialisers or before super.onCreate, or call refreshStatusBar(boolean) later.
     */
    public boolean shouldChangeStatusBarTintToDark = false;
    public boolean gradient = false;
    public boolean solid = false;
    RetrofitApi api;
    /**
     * One builder reused by every non-202 network error; each broadcast overwrites its title,
     * message and button before showing.
     */
    private AlertDialog.Builder dialog;
    /**
     * The last network-error dialog shown, kept so a later error is not shown on top of one that
     * is still open.
     */
    private AlertDialog alertDialog;
    private OnPermissionResultListener onPermissionResultListener;
    /**
     * Chooses what onRationaleDenied does after the user turns down the EasyPermissions rationale;
     * STAY does nothing extra.
     */
    public OnRejectPermissions onRejectPermissions = OnRejectPermissions.STAY;

    /**
     * Shared state of the permission flow: set by the request methods, read by onPermissionsDenied
     * and checkPermissions, and reset to NOT_REQUEST once a result has been reported.
     */
    private PermissionType currentPermissionRequest = PermissionType.NOTIFICATION;

    /**
     * Assigned only in onActivityResult, and only ever to true, so it stays true for the rest of
     * this activity's life once the user has come back from the app settings screen.
     */
    private boolean fromPermissionSetting;

    /**
     * Kept so that gpsPermissions and notificationPermissions return early instead of opening a
     * second copy while their dialog is visible.
     */
    private AlertDialog gpsConfirm;
    private AlertDialog notifConfirm;

    /**
     * Location set requested on API 33 and above, chosen by gpsPermissions together with
     * PermissionType.GPS33.
     */
    private final String[] gpsPermissions = new String[]{
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.USE_FINGERPRINT
    };

    private final String[] notificationsPermissions = new String[]{
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Location set for API 29 to 32, paired with PermissionType.GPS29.
     */
    private final String[] gpsPermissionsLess33 = new String[]{
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.USE_FINGERPRINT
    };

    /**
     * Location set for API 23 to 28, paired with PermissionType.GPS23.
     */
    private final String[] gpsPermissionsLess29 = new String[]{
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.INTERNET
    };

    /**
     * Location set below API 23, paired with PermissionType.GPS; this is the only tier that
     * includes READ_PHONE_STATE.
     */
    private final String[] gpsPermissionsLess23 = new String[]{
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE
    };

    private final String[] contactPermissions = new String[]{
            Manifest.permission.READ_CONTACTS
    };

    private final String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * Older Bluetooth set; bluetoothScanPermissions falls back to it below API 31.
     */
    public final String[] bluetoothPermissions = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
    };

    /**
     * Bluetooth set for API 31 and above, which adds the scan and connect permissions.
     */
    public final String[] bluetoothScanPermissions = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADMIN
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onPause dereferences imm; the field would still be null if this
        // line moved below a throwing call.
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Applies whatever values the three styling flags hold at this moment.
        refreshStatusBar();
        api = RetrofitApiSingleton.getInstance().getApi();
        // Each set method also writes its own field, so assigning the return value stores the same
        // instance again. These are public factories, so a subclass that overrides one supplies
        // the receiver that onResume registers.
        receiver = setTrxGagalReceiver();
        receiverSukses = setTrxSuccessReceiver();
        receiverChat = setChatReceiver();
        receiverNetworkError = setNetworkErrorReceiver();
        receiverSaldo = setSaldoReceiver();
    }

    /**
     * Handles "mpn_network_error" broadcasts, whose extras carry an int "code" and a String
     * "message". Code 202 gets a custom two-button popup; any other code gets a non-cancelable
     * AlertDialog whose OK button routes by code.
     */
    public BroadcastReceiver setNetworkErrorReceiver() {
        receiverNetworkError = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extras are dereferenced without a check. Bundle.getInt returns 0 for a
                // missing "code", and 0 goes to the AlertDialog branch.
                Bundle bundle = intent.getExtras();
                if (bundle.getInt("code") == 202) {
                    // popup apk belum terdaftar
                    final Dialog dialog = new Dialog(BaseActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    PopupBelumTerdaftarBinding binding = DataBindingUtil.inflate(LayoutInflater.from(BaseActivity.this), R.layout.popup_belum_terdaftar, null, false);
                    PopupBelumTerdaftarViewModel viewModel = new PopupBelumTerdaftarViewModel();
                    binding.setViewmodel(viewModel);
                    viewModel.setTitle("Peringatan!");
                    viewModel.setMessage(bundle.getString("message"));

                    // Opens a web search for the app's display name and then dismisses the popup,
                    // whether or not the browser intent started.
                    binding.btnDaftar.setOnClickListener(v -> {
                        try {
                            // The name is URL-encoded so spaces and symbols survive in the query;
                            // a name "My App" becomes "My+App".
                            String query = "https://www.google.com/search?q=" + URLEncoder.encode(getString(R.string.app_name), "utf-8");
                            Intent intent2 = new Intent(Intent.ACTION_VIEW);
                            intent2.setData(Uri.parse(query));
                            startActivity(intent2);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    });

                    binding.btnBatal.setOnClickListener(v -> {
                        dialog.dismiss();
                    });

                    dialog.setContentView(binding.getRoot());
                    dialog.show();
                    // The window is adjusted after show(): the transparent background lets the
                    // layout's own shape show through, and MATCH_PARENT by WRAP_CONTENT gives it
                    // full width but only the height it needs.
                    Window window = dialog.getWindow();
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                } else {
                    // Created lazily on the first non-202 error and reused from then on.
                    if (dialog == null) {
                        dialog = new AlertDialog.Builder(BaseActivity.this);
                    }

                    // Once a dialog has been shown, a new error only appears if the previous one
                    // has closed; an error that arrives while one is visible is dropped, not
                    // stacked.
                    if (alertDialog != null) {
                        if (!alertDialog.isShowing()) {
                            dialog.setTitle("Peringatan!");
                            dialog.setMessage(bundle.getString("message"));
                            // Code 100 only closes the dialog; 401 clears Prefs and restarts at
                            // SplashScreen; 145, 201, 206, 212 and 406 open Bantuan; any other
                            // code only closes it.
                            dialog.setPositiveButton("OK", (dialogInterface, i) -> {
                                if (bundle.getInt("code") == 100) {
                                    return;
                                } else if (bundle.getInt("code") == 401) {
                                    Prefs.clear();
                                    // NEW_TASK is needed when starting from the application
                                    // context, and CLEAR_TASK empties the back stack so Back
                                    // cannot return to the logged-in screens.
                                    startActivity(new Intent(MainApplication.getContext(), SplashScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                } else if (bundle.getInt("code") == 145 || bundle.getInt("code") == 201 || bundle.getInt("code") == 206 || bundle.getInt("code") == 212 || bundle.getInt("code") == 406) {
                                    startActivity(new Intent(MainApplication.getContext(), Bantuan.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                }
                            });
                            dialog.setCancelable(false);
                            // MainApplication's foreground flag is set in onResume and cleared in
                            // onPause. While in the background the builder is still configured,
                            // but nothing is shown and alertDialog keeps its old value.
                            if (MainApplication.isForeground()) {
                                alertDialog = dialog.show();
                            }
                        }
                    } else {
                        // The path taken by the first non-202 error, when no dialog has been kept
                        // yet; it uses the same routing as the branch above.
                        dialog.setTitle("Peringatan!");
                        dialog.setMessage(bundle.getString("message"));
                        dialog.setPositiveButton((bundle.getInt("code") != 202 ? "OK" : "Daftar"), (dialogInterface, i) -> {
                            if (bundle.getInt("code") == 100) {
                                return;
                            } else if (bundle.getInt("code") == 401) {
                                Prefs.clear();
                                startActivity(new Intent(MainApplication.getContext(), SplashScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            } else if (bundle.getInt("code") == 145 || bundle.getInt("code") == 206 || bundle.getInt("code") == 212 || bundle.getInt("code") == 201 || bundle.getInt("code") == 406) {
                                startActivity(new Intent(MainApplication.getContext(), Bantuan.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            }
                        });
                        dialog.setCancelable(false);
                        if (MainApplication.isForeground()) {
                            alertDialog = dialog.show();
                        }
                    }
                }
            }
        };
        return receiverNetworkError;
    }

    /**
     * Picks the location set for the device's SDK tier and records the matching type so the
     * callbacks check the same set. If anything is missing, it shows a non-cancelable explanation
     * first. Accepting passes the request to EasyPermissions; refusing reports the current state
     * and closes the screen. If everything is already granted, it reports true at once.
     */
    public void gpsPermissions() {
        String[] reqPermissions;
        // A device on API 30 fails the TIRAMISU test and passes the Q test, so it asks for
        // gpsPermissionsLess33 with type GPS29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reqPermissions = gpsPermissions;
            currentPermissionRequest = PermissionType.GPS33;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            reqPermissions = gpsPermissionsLess33;
            currentPermissionRequest = PermissionType.GPS29;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            reqPermissions = gpsPermissionsLess29;
            currentPermissionRequest = PermissionType.GPS23;
        } else {
            reqPermissions = gpsPermissionsLess23;
            currentPermissionRequest = PermissionType.GPS;
        }
        if (!EasyPermissions.hasPermissions(this, reqPermissions)) {
            // Returns early while the explanation dialog is still on screen, so repeated calls do
            // not open a second copy.
            if (gpsConfirm != null && gpsConfirm.isShowing()) return;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Izin Akses Lokasi");
            String msg = getString(R.string.app_name) + " mengambil data lokasi pengguna untuk keamanan transaksi. Data tersebut digunakan untuk mencegah penipuan dan penyalahgunaan aplikasi.";
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton("Terima", (dialog, which) -> {
                // msg is also passed as the EasyPermissions rationale, shown if the system says a
                // rationale is due.
                EasyPermissions.requestPermissions(this, msg, RC_PERMISSIONS, reqPermissions);
                dialog.dismiss();
            });
            alertDialog.setNegativeButton("Tolak", (dialog, which) -> {
                if (onPermissionResultListener != null) {
                    // Reports the real state, which is false unless the set was granted in the
                    // meantime, before the screen closes.
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, reqPermissions));
                }
                // Reset so that a later permission callback does not act on this abandoned
                // request.
                currentPermissionRequest = PermissionType.NOT_REQUEST;
                dialog.dismiss();
                // Refusing location permission closes this screen.
                finish();
            });
            alertDialog.setCancelable(false);
            gpsConfirm = alertDialog.show();
        } else {
            if (onPermissionResultListener != null) {
                onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, reqPermissions));
            }
            currentPermissionRequest = PermissionType.NOT_REQUEST;
        }
    }

    /**
     * Same shape as gpsPermissions for POST_NOTIFICATIONS, except that refusing keeps the screen
     * open and stores the string "ditolak" under "notification_permissions" in the MainApplication
     * cache.
     */
    public void notificationPermissions() {
        // The type is set before the check, so the callbacks see NOTIFICATION even if the
        // explanation dialog is skipped.
        currentPermissionRequest = PermissionType.NOTIFICATION;
        if (!EasyPermissions.hasPermissions(this, notificationsPermissions)) {
            // Returns early while this explanation dialog is still visible, so repeated calls do
            // not stack it.
            if (notifConfirm != null && notifConfirm.isShowing()) return;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Izin Akses Notifikasi");
            String msg = getString(R.string.app_name) + " mengirimkan notifikasi ke pengguna untuk informasi status transaksi, berita dan lainnya.";
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton("Terima", (dialog, which) -> {
                EasyPermissions.requestPermissions(this, msg, RC_PERMISSIONS, notificationsPermissions);
                dialog.dismiss();
            });
            alertDialog.setNegativeButton("Tolak", (dialog, which) -> {
                // Reset before the listener runs, so a new request the listener starts keeps its
                // own type.
                currentPermissionRequest = PermissionType.NOT_REQUEST;
                if (onPermissionResultListener != null) {
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, notificationsPermissions));
                }
                MainApplication.putToCache("notification_permissions", "ditolak", 12, 30);
                dialog.dismiss();
            });
            alertDialog.setCancelable(false);
            notifConfirm = alertDialog.show();
        } else {
            currentPermissionRequest = PermissionType.NOT_REQUEST;
            if (onPermissionResultListener != null) {
                onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, notificationsPermissions));
            }
        }
    }

    /**
     * Explanation dialog, then the EasyPermissions request for READ_CONTACTS. Refusing reports the
     * current state and keeps the screen open; if already granted, it reports at once.
     */
    public void contactPermissions() {
        currentPermissionRequest = PermissionType.CONTACT;
        if (!EasyPermissions.hasPermissions(this, contactPermissions)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Izin Akses Kontak");
            String msg = getString(R.string.app_name) + " membutuhkan akses data kontak untuk input nomor pelanggan dari data kontak.";
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton("Terima", (dialog, which) -> {
                EasyPermissions.requestPermissions(this, msg, RC_PERMISSIONS, contactPermissions);
                dialog.dismiss();
            });
            alertDialog.setNegativeButton("Tolak", (dialog, which) -> {
                if (onPermissionResultListener != null) {
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, contactPermissions));
                }
                currentPermissionRequest = PermissionType.NOT_REQUEST;
                dialog.dismiss();
            });
            alertDialog.setCancelable(false);
            // This dialog is not stored in a field, unlike gpsConfirm and notifConfirm.
            alertDialog.show();
        } else {
            if (onPermissionResultListener != null) {
                onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, contactPermissions));
            }
            currentPermissionRequest = PermissionType.NOT_REQUEST;
        }
    }

    /**
     * Same flow as contactPermissions, for CAMERA.
     */
    public void cameraPermissions() {
        currentPermissionRequest = PermissionType.CAMERA;
        if (!EasyPermissions.hasPermissions(this, cameraPermissions)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Izin Akses Kamera");
            String msg = getString(R.string.app_name) + " menggunakan fitur kamera untuk scan nomor pelanggan dan update foto profil.";
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton("Terima", (dialog, which) -> {
                EasyPermissions.requestPermissions(this, msg, RC_PERMISSIONS, cameraPermissions);
                dialog.dismiss();
            });
            alertDialog.setNegativeButton("Tolak", (dialog, which) -> {
                if (onPermissionResultListener != null) {
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, cameraPermissions));
                }
                currentPermissionRequest = PermissionType.NOT_REQUEST;
                dialog.dismiss();
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            if (onPermissionResultListener != null) {
                onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, cameraPermissions));
            }
            currentPermissionRequest = PermissionType.NOT_REQUEST;
        }
    }

    /**
     * Same flow for the older BLUETOOTH and BLUETOOTH_ADMIN pair; bluetoothScanPermissions also
     * uses it below API 31.
     */
    public void bluetoothPermissions() {
        currentPermissionRequest = PermissionType.BLUETOOTH;
        if (!EasyPermissions.hasPermissions(this, bluetoothPermissions)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Izin Akses Bluetooth");
            String msg = getString(R.string.app_name) + " mengaktifkan bluetooth untuk fitur cetak struk dengan menyambungkan ke perangkat mobile printer.";
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton("Terima", (dialog, which) -> {
                EasyPermissions.requestPermissions(this, msg, RC_PERMISSIONS, bluetoothPermissions);
                dialog.dismiss();
            });
            alertDialog.setNegativeButton("Tolak", (dialog, which) -> {
                if (onPermissionResultListener != null) {
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, bluetoothPermissions));
                }
                currentPermissionRequest = PermissionType.NOT_REQUEST;
                dialog.dismiss();
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            if (onPermissionResultListener != null) {
                onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, bluetoothPermissions));
            }
            currentPermissionRequest = PermissionType.NOT_REQUEST;
        }
    }

    /**
     * On API 31 and above, asks for the scan and connect set. Below that it calls
     * bluetoothPermissions, which overwrites the type with BLUETOOTH, so the later callbacks check
     * the older pair.
     */
    public void bluetoothScanPermissions() {
        currentPermissionRequest = PermissionType.BLUETOOTH_SCAN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!EasyPermissions.hasPermissions(this, bluetoothScanPermissions)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Izin Akses Bluetooth");
                String msg = getString(R.string.app_name) + " mengaktifkan bluetooth untuk fitur cetak struk dengan menyambungkan ke perangkat mobile printer.";
                alertDialog.setMessage(msg);
                alertDialog.setPositiveButton("Terima", (dialog, which) -> {
                    EasyPermissions.requestPermissions(this, msg, RC_PERMISSIONS, bluetoothScanPermissions);
                    dialog.dismiss();
                });
                alertDialog.setNegativeButton("Tolak", (dialog, which) -> {
                    if (onPermissionResultListener != null) {
                        onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, bluetoothScanPermissions));
                    }
                    currentPermissionRequest = PermissionType.NOT_REQUEST;
                    dialog.dismiss();
                });
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else {
                if (onPermissionResultListener != null) {
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, bluetoothScanPermissions));
                }
                currentPermissionRequest = PermissionType.NOT_REQUEST;
            }
        } else {
            bluetoothPermissions();
        }
    }

    /**
     * Handles "data_mpn_broadcast_trx_gagal": shows the "message" extra in a plain dialog, then
     * calls the onTrxGagalListener hook that subclasses override.
     */
    public BroadcastReceiver setTrxGagalReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String konten = bundle.getString("message");
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setTitle("Peringatan!");
                builder.setMessage(konten);
                builder.setPositiveButton("OK", null);
                // A dialog cannot be attached to an activity that is finishing, so none is shown
                // then; the hook below still runs.
                if (!isFinishing()) builder.show();
                onTrxGagalListener();
            }
        };
        return receiver;
    }

    /**
     * The receiver registered for "data_mpn_broadcast_saldo" does nothing in this class; a
     * subclass can override this factory to handle the broadcast.
     */
    public BroadcastReceiver setSaldoReceiver() {
        receiverSaldo = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };
        return receiverSaldo;
    }

    /**
     * Handles "data_mpn_broadcast_trx_sukses": shows a popup with the message and a button that
     * opens PrepaidReceipt for the transaction, then calls the onTrxSuksesListener hook.
     */
    public BroadcastReceiver setTrxSuccessReceiver() {
        receiverSukses = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String konten = bundle.getString("message");
                // The single id is wrapped in a list and sent as a JSON array string, so id_trx 42
                // is sent as "[42]"; a missing id_trx reads as 0 and is sent as "[0]".
                List<Long> id = new ArrayList<>();
                id.add(bundle.getLong("id_trx"));
                final Dialog dialog = new Dialog(BaseActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                PopupNotifBinding binding = DataBindingUtil.inflate(LayoutInflater.from(BaseActivity.this), R.layout.popup_notif, null, false);
                dialog.setContentView(binding.getRoot());
                binding.txtMessage.setText(konten);
                binding.btnBuka.setOnClickListener(v -> {
                    // from_notif is set to true on the intent; PrepaidReceipt is started in this
                    // activity's task, not a new one.
                    startActivity(new Intent(BaseActivity.this, PrepaidReceipt.class).putExtra("id_trx", new Gson().toJson(id)).putExtra("from_notif", true));
                    dialog.dismiss();
                });
                binding.btnBatal.setOnClickListener(v -> dialog.dismiss());
                if (!isFinishing() && !dialog.isShowing()) {
                    // A failing show or window change is logged instead of crashing the receiver.
                    try {
                        dialog.show();
                        Window window = dialog.getWindow();
                        window.setBackgroundDrawableResource(android.R.color.transparent);
                        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs whether or not the popup was shown.
                onTrxSuksesListener();
            }
        };
        return receiverSukses;
    }

    /**
     * Handles "data_mpn_broadcast_chat" by posting a system notification, not a dialog. The inbox
     * lines come from a cached JSON list, and tapping it opens LiveChat for the "kode" extra.
     */
    public BroadcastReceiver setChatReceiver() {
        receiverChat = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<NotificationGroup> groups = new ArrayList<>();
                // With no cached entry the list stays empty, so the inbox style shows only its
                // title and summary text.
                if (MainApplication.getFromCache("notification_chat") != null) {
                    // Generic types are erased at runtime, so Gson needs this TypeToken to build
                    // NotificationGroup elements rather than plain maps.
                    Type listType = new TypeToken<List<NotificationGroup>>() {
                    }.getType();
                    groups = new Gson().fromJson(MainApplication.getFromCache("notification_chat"), listType);
                }
                // "kode" is read as a long; if it is missing, LiveChat receives 0.
                Intent intentNotif = new Intent(context, LiveChat.class).putExtra("kode", intent.getExtras().getLong("kode"));
                PendingIntent contentIntent;
                // From API 31 a PendingIntent must declare its mutability. Request code 1 is
                // shared by every chat notification, so each one updates the extras to its kode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    contentIntent = PendingIntent.getActivity(context, 1, intentNotif, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    contentIntent = PendingIntent.getActivity(context, 1, intentNotif, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // The user's default notification sound, attached to the notification below.
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // On API 26 and above the system only posts this if a notification channel with
                // this id already exists.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "leon_pulsa")
                        .setContentText(intent.getExtras().getString("message"))
                        .setContentTitle(intent.getExtras().getString("title"))
                        .setTicker(intent.getExtras().getString("title"))
                        .setContentIntent(contentIntent)
                        .setSmallIcon(getNotificationIcon())
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setGroup(intent.getExtras().getString("grup"))
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .setSound(sound);
                NotificationCompat.InboxStyle iStyle = new NotificationCompat.InboxStyle();
                // Each cached message becomes one line of the expanded view, in list order.
                for (NotificationGroup g : groups) {
                    iStyle.addLine(g.getMessage());
                }
                iStyle.setBigContentTitle(intent.getExtras().getString("title"));
                iStyle.setSummaryText(intent.getExtras().getString("grup"));
                builder.setStyle(iStyle);
                NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The id comes from "grup_id", so a later broadcast with the same id replaces this
                // notification instead of adding another. A missing id reads as 0.
                notifManager.notify(intent.getExtras().getInt("grup_id"), builder.build());
            }
        };
        return receiverChat;
    }

    /**
     * Applies the field value, as onCreate does before any subclass has called
     * refreshStatusBar(boolean).
     */
    private void refreshStatusBar() {
        refreshStatusBar(shouldChangeStatusBarTintToDark);
    }

    /**
     * Priority is dark tint, then gradient, then solid. With gradient and solid both true and dark
     * tint false, the bar gets the fixed gradient colour. On API 23 and above, with none of the
     * three set, the system UI flags are cleared and the colour is left to the theme.
     */
    public void refreshStatusBar(boolean shouldChangeStatusBarTintToDark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            if (shouldChangeStatusBarTintToDark) {
                // setSystemUiVisibility replaces the whole flag set, so this also clears any other
                // system UI flags. LIGHT_STATUS_BAR draws dark icons, which stay readable on the
                // white bar set next.
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                // Status-bar colour only takes effect while the window draws its own system bar
                // backgrounds.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.white));
            } else {
                if (gradient) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(Color.parseColor("#0F3F87"));
                } else if (solid) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
                } else {
                    decor.setSystemUiVisibility(0);
                }
            }
        } else {
            // The light-icon flag does not exist below API 23, so this branch only sets a colour,
            // and anything other than dark tint or gradient gets colorPrimary.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (shouldChangeStatusBarTintToDark) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.white));
            } else {
                if (gradient) {
                    getWindow().setStatusBarColor(Color.parseColor("#0F3F87"));
                } else {
                    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
                }
            }
        }
    }

    /**
     * When one result mixes grants and denials, EasyPermissions calls this and
     * onPermissionsDenied. checkPermissions then reports on the whole set recorded in
     * currentPermissionRequest, not only on perms.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        checkPermissions();
    }

    /**
     * Denials that can still be asked again go to the re-request switch. A permanent denial can
     * only be reversed in system settings, so the settings dialog is offered; its return arrives
     * in onActivityResult.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // The settings dialog needs a live window, so nothing is shown while finishing.
            if (!isFinishing()) {
                new AppSettingsDialog.Builder(this).build().show();
            }
        } else {
            // Checks again that the denied permissions are really still missing before asking
            // again.
            if (!EasyPermissions.hasPermissions(this, perms.toArray(new String[0]))) {
                // Every request uses RC_PERMISSIONS, so the request code cannot tell requests
                // apart. This switch relies on currentPermissionRequest still holding the type set
                // by the method that started the request, and asks for that same set again. A
                // denial therefore repeats the prompt until the user grants, denies permanently or
                // declines the rationale.
                switch (currentPermissionRequest) {
                    // A notification denial also writes the same cache entry as the explanation
                    // dialog's refusal. If the rationale was declined earlier, the flow ends here:
                    // the type is reset, the flag is cleared and the real state is reported.
                    case NOTIFICATION:
                        EasyPermissions.requestPermissions(this, "Aplikasi ini membutuhkan Izin Akses Notifikasi", RC_PERMISSIONS, notificationsPermissions);
                        MainApplication.putToCache("notification_permissions", "ditolak", 12, 30);
                        if (isPermissionRejected) {
                            currentPermissionRequest = PermissionType.NOT_REQUEST;
                            isPermissionRejected = false;
                            onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, notificationsPermissions));
                        }
                        break;
                    case GPS33:
                        EasyPermissions.requestPermissions(this, "Aplikasi ini membutuhkan Izin Akses Lokasi", RC_PERMISSIONS, gpsPermissions);
                        break;
                    case GPS29:
                        EasyPermissions.requestPermissions(this, "Aplikasi ini membutuhkan Izin Akses Lokasi", RC_PERMISSIONS, gpsPermissionsLess33);
                        break;
                    case GPS23:
                        EasyPermissions.requestPermissions(this, "Aplikasi ini membutuhkan Izin Akses Lokasi", RC_PERMISSIONS, gpsPermissionsLess29);
                        break;
                    case GPS:
                        EasyPermissions.requestPermissions(this, "Aplikasi ini membutuhkan Izin Akses Lokasi", RC_PERMISSIONS, gpsPermissionsLess23);
                        break;
                    case CONTACT:
                        EasyPermissions.requestPermissions(this, "Aplikasi ini membutuhkan Izin Akses Kontak", RC_PERMISSIONS, contactPermissions);
                        break;
                    case CAMERA:
                        EasyPermissions.requestPermissions(this, "Aplikasi ini membutuhkan Izin Akses Kamera", RC_PERMISSIONS, cameraPermissions);
                        break;
                    case BLUETOOTH:
                        EasyPermissions.requestPermissions(this, "Aplikasi ini membutuhkan Izin Akses Bluetooth", RC_PERMISSIONS, bluetoothPermissions);
                        break;
                    case BLUETOOTH_SCAN:
                        EasyPermissions.requestPermissions(this, "Aplikasi ini membutuhkan Izin Akses Bluetooth", RC_PERMISSIONS, bluetoothScanPermissions);
                        break;
                }
            }
        }
    }

    /**
     * Forwards system results to EasyPermissions, which dispatches to onPermissionsGranted,
     * onPermissionsDenied and the rationale callbacks on this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Only the AppSettingsDialog return is handled here. It marks that the user has been to
     * settings, so the location cases in checkPermissions close the screen if access is still
     * missing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            fromPermissionSetting = true;
            checkPermissions();
        }
    }

    /**
     * Reports the final state for the type in flight; setOnPermissionResultListener must have been
     * called first, because most cases call the listener directly. The split at API 29 follows
     * gpsPermissions: at or above Q the type can only be GPS33 or GPS29, below it only GPS or
     * GPS23. Bluetooth below Q is always BLUETOOTH, because bluetoothScanPermissions delegates
     * below API 31. NOT_REQUEST reaches default and closes the screen.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            switch (currentPermissionRequest) {
                case NOTIFICATION:
                    currentPermissionRequest = PermissionType.NOT_REQUEST;
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, notificationsPermissions));
                    break;
                case GPS33:
                    // With GPS33 after a visit to settings, location still missing closes the
                    // screen; in every other case the listener gets the current state.
                    if (!EasyPermissions.hasPermissions(this, gpsPermissions) && fromPermissionSetting) finish();
                    else onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, gpsPermissions));
                    break;
                case GPS29:
                    if (!EasyPermissions.hasPermissions(this, gpsPermissionsLess33) && fromPermissionSetting) finish();
                    else onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, gpsPermissionsLess33));
                    break;
                case CONTACT:
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, contactPermissions));
                    break;
                case CAMERA:
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, cameraPermissions));
                    break;
                case BLUETOOTH:
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, bluetoothPermissions));
                    break;
                case BLUETOOTH_SCAN:
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, bluetoothScanPermissions));
                    break;
                // Also reached with NOT_REQUEST, for example when a grant arrives after a flow has
                // already been reset.
                default:
                    finish();
                    break;
            }
        } else {
            // Only GPS and GPS23 appear here, because those are the location types gpsPermissions
            // sets below API 29.
            switch (currentPermissionRequest) {
                case GPS:
                    if (!EasyPermissions.hasPermissions(this, gpsPermissionsLess23) && fromPermissionSetting) finish();
                    else onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, gpsPermissionsLess23));
                    break;
                case GPS23:
                    if (!EasyPermissions.hasPermissions(this, gpsPermissionsLess29) && fromPermissionSetting) finish();
                    else onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, gpsPermissionsLess29));
                    break;
                case NOTIFICATION:
                    currentPermissionRequest = PermissionType.NOT_REQUEST;
                    // Below API 29 this case writes the "notification_permissions" entry before
                    // reporting, whatever the result.
                    MainApplication.putToCache("notification_permissions", "ditolak", 12, 30);
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, notificationsPermissions));
                    break;
                case CONTACT:
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, contactPermissions));
                    break;
                case CAMERA:
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, cameraPermissions));
                    break;
                case BLUETOOTH:
                    onPermissionResultListener.onPermissionResult(EasyPermissions.hasPermissions(this, bluetoothPermissions));
                    break;
                default:
                    finish();
                    break;
            }
        }
    }

    /**
     * Makes the toolbar home button act like Back, then still lets AppCompat handle the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // The foreground flag is set before the receivers go live, so a network-error broadcast
        // that arrives right away can show its dialog.
        MainApplication.setForeground(true);
        MainApplication.setBackground(false);
        // LocalBroadcastManager delivers only within this process. Registering here and removing
        // in onPause means only the resumed activity reacts.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver), new IntentFilter("data_mpn_broadcast_trx_gagal"));
        LocalBroadcastManager.getInstance(this).registerReceiver((receiverSukses), new IntentFilter("data_mpn_broadcast_trx_sukses"));
        LocalBroadcastManager.getInstance(this).registerReceiver((receiverChat), new IntentFilter("data_mpn_broadcast_chat"));
        LocalBroadcastManager.getInstance(this).registerReceiver((receiverNetworkError), new IntentFilter("mpn_network_error"));
        LocalBroadcastManager.getInstance(this).registerReceiver((receiverSaldo), new IntentFilter("data_mpn_broadcast_saldo"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cleared first, so the network-error receiver stops showing dialogs even before it is
        // unregistered.
        MainApplication.setForeground(false);
        MainApplication.setBackground(true);
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverSukses);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverChat);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverNetworkError);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverSaldo);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Hides the keyboard so it does not stay open over the next screen; there is nothing to
        // hide when no view has focus.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        super.onPause();
    }

    /**
     * Empty hook, called after each transaction-failure broadcast has been handled; subclasses
     * override it to react.
     */
    public void onTrxGagalListener() {
    }

    /**
     * Empty hook, called after each transaction-success broadcast, whether or not its popup could
     * be shown.
     */
    public void onTrxSuksesListener() {
    }

    /**
     * Lets subclasses see which permission flow the callbacks will act on.
     */
    public PermissionType getCurrentPermissionRequest() {
        return currentPermissionRequest;
    }

    /**
     * Lets a subclass change which set the EasyPermissions callbacks and checkPermissions check.
     */
    public void setCurrentPermissionRequest(PermissionType currentPermissionRequest) {
        this.currentPermissionRequest = currentPermissionRequest;
    }

    /**
     * Set by onRationaleDenied and read, then cleared, only in the NOTIFICATION case of
     * onPermissionsDenied.
     */
    private boolean isPermissionRejected;

    /**
     * Nothing to do: after the rationale is accepted, EasyPermissions goes on to the system prompt
     * itself.
     */
    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    /**
     * Declining the rationale always closes the screen for the four location types. Then
     * onRejectPermissions applies: with BACK during a camera request, onBackPressed runs; with
     * STAY nothing more happens.
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        isPermissionRejected = true;
        if (currentPermissionRequest == PermissionType.GPS || currentPermissionRequest == PermissionType.GPS33 || currentPermissionRequest == PermissionType.GPS29 || currentPermissionRequest == PermissionType.GPS23) {
            finish();
        }
        switch (onRejectPermissions) {
            case BACK:
                onBackPressed();
                break;
            case CLOSE:
                finish();
                break;
            case STAY:
            default:
                break;
        }
    }

    /**
     * The launcher mipmap is used as the small icon of chat notifications.
     */
    private int getNotificationIcon() {
        return R.mipmap.ic_launcher;
    }

    /**
     * Register before calling any request method, because the callbacks report through this
     * listener.
     */
    public void setOnPermissionResultListener(OnPermissionResultListener onPermissionResultListener) {
        this.onPermissionResultListener = onPermissionResultListener;
    }

    /**
     * Receives whether the whole set recorded for the current request is granted, not just the
     * permissions the system reported.
     */
    public interface OnPermissionResultListener {
        void onPermissionResult(boolean granted);
    }

    /**
     * Action taken after the user declines the EasyPermissions rationale: finish, go back, or
     * stay.
     */
    public enum OnRejectPermissions {
        CLOSE,
        BACK,
        STAY
    }

    /**
     * GPS, GPS23, GPS29 and GPS33 mark the SDK tiers below 23, 23 to 28, 29 to 32, and 33 and
     * above; NOT_REQUEST means no flow is in progress.
     */
    enum PermissionType {
        GPS,
        GPS23,
        GPS29,
        GPS33,
        NOTIFICATION,
        CONTACT,
        CAMERA,
        BLUETOOTH,
        BLUETOOTH_SCAN,
        NOT_REQUEST
    }
}

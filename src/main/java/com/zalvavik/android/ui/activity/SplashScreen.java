/*
 * Runs the startup sequence that collects permissions, a device location and server settings, then
 * opens a login, PIN-check, main or chat screen. After each onStart the remote-config fetch
 * completes and init asks for the notification and location permissions. Once location access is
 * granted and a network is up, the GPS status check and the install-referrer connection start
 * together. A successful referrer setup calls loadData, and an enabled GPS starts
 * LoadLocationTask. The server result and the location fix meet through the shared location and
 * loadServer fields: loadData calls startApp when a location is already set, and updateLocation
 * calls it once loadServer is set.
 */
package com.zalvavik.android.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.zalvavik.android.R;
import com.zalvavik.android.application.MainApplication;
import com.zalvavik.android.databinding.SplashscreenBinding;
import com.zalvavik.android.helper.Prefs;
import com.zalvavik.android.viewmodel.SplashScreenViewModel;

import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.LocationProvider;

import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import net.alexandroid.gps.GpsStatusDetector;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as its own listener for the referrer connection, the GPS detector and permission results,
 * so every callback reads and writes the fields below on the main thread.
 */
public class SplashScreen extends BaseActivity implements InstallReferrerStateListener, GpsStatusDetector.GpsStatusDetectorCallBack, EasyPermissions.PermissionCallbacks {

    private SplashscreenBinding binding;
    /**
     * Created in initReferrer, then ended after setup finishes or after the reconnects run out.
     */
    private InstallReferrerClient mReferrerClient;
    /**
     * Trace of referrer connection steps, appended across the callbacks and written to the log
     * under the "REFERRER" tag.
     */
    private StringBuilder stringBuilder;
    /**
     * Number of reconnects already tried after the referrer service drops; capped at 3.
     */
    private int attemps = 0;
    private SplashScreenViewModel viewModel;
    private GpsStatusDetector mGpsStatusDetector;
    private boolean isStarted;
    /**
     * Latest fix, shared by updateLocation, LoadLocationTask and startApp; null until the first
     * one arrives.
     */
    private Location location;
    private LocationProvider provider;
    /**
     * Set when loadData has accepted the server settings; tells updateLocation it may go on to
     * startApp.
     */
    private boolean loadServer;
    /**
     * Guards the logged-in branch of startApp so its screen is launched once, even if startApp
     * runs again.
     */
    private boolean startApp;
    /**
     * Keeps the GPS check and referrer start to one run, since init and its permission listener
     * run again after each onStart.
     */
    private boolean done;
    private LoadLocationTask loadLocationTask;
    /**
     * Guards startLocation, because an AsyncTask instance can be executed only once and a second
     * execute throws.
     */
    private boolean locationStarted;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Set by the view model's fetch-failed listener; once true, every later loadData result is
     * ignored.
     */
    private boolean fetchFailed;
    /**
     * Counts retries on the bounded retry path of loadData, allowing two before the failure toast.
     */
    private int loop = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so they already hold these values while BaseActivity.onCreate
        // runs.
        shouldChangeStatusBarTintToDark = true;
        solid = true;
        super.onCreate(savedInstanceState);

        if (Prefs.contains("popup_closed")) {
            Prefs.remove("popup_closed");
        }

        Log.i("CHECK REFERRER", "onCreate: " + MainApplication.getFromCache("referrer"));
        Log.i("USER AGENT", "onCreate: " + System.getProperty("http.agent"));

        // The token request is asynchronous and only logged; startup does not wait for it.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.i("TOKEN FIREBASE", "onCreate: " + task.getResult());
            }
        });

        // Created once here, executed at most once by startLocation, and cancelled in onDestroy.
        loadLocationTask = new LoadLocationTask();

        binding = DataBindingUtil.setContentView(this, R.layout.splashscreen);

        viewModel = new ViewModelProvider(this).get(SplashScreenViewModel.class);

        stringBuilder = new StringBuilder();
        stringBuilder.append("\nonCreate");

        mGpsStatusDetector = new GpsStatusDetector(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Passing the activity ties the listener to its lifecycle. init runs whether the fetch
        // succeeded or failed, so startup never depends on a fresh config.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        boolean updated = task.getResult();
                        Log.d("REMOTE CONFIG", "Config params updated: " + updated);

                    }
                    if (!isStarted) {
                        isStarted = true;
                    }
                    init();
                });

    }

    /**
     * False when there is no active network or it is not connected.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Builds a new client and starts connecting; the outcome arrives in
     * onInstallReferrerSetupFinished, or in onInstallReferrerServiceDisconnected if the link
     * drops.
     */
    private void initReferrer() {
        //akses referrer
        mReferrerClient = InstallReferrerClient.newBuilder(this).build();
        stringBuilder.append("\n1. onCreate.isReady == " + mReferrerClient.isReady());
        mReferrerClient.startConnection(this);
        stringBuilder.append("\nstartConnection");
        stringBuilder.append("\n2. onCreate.isReady == " + mReferrerClient.isReady());
    }

    /**
     * Registers the permission-result handler before making the first request, so the handler is
     * in place when any result comes back. The handler chains the requests: no request yet, or a
     * granted notification request, leads to gpsPermissions; a granted result for any GPS variant
     * starts the GPS check and the referrer connection.
     */
    private void init() {
        setOnPermissionResultListener((isGranted) -> {
            if (getCurrentPermissionRequest() == PermissionType.NOT_REQUEST) {
                gpsPermissions();
            } else if (getCurrentPermissionRequest() == PermissionType.GPS || getCurrentPermissionRequest() == PermissionType.GPS23 || getCurrentPermissionRequest() == PermissionType.GPS29 || getCurrentPermissionRequest() == PermissionType.GPS33) {
                if (isGranted) {
                    // Without a network only a toast is shown and done stays false, so a later
                    // granted result can still start the flow.
                    if (isNetworkAvailable(SplashScreen.this)) {
                        if (!done) {
                            mGpsStatusDetector.checkGpsStatus();
                            initReferrer();
                            done = true;
                        }
                    } else {
                        Toast toast = Toast.makeText(SplashScreen.this, "Periksa koneksi internet Anda.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            } else if (getCurrentPermissionRequest() == PermissionType.NOTIFICATION) {
                // A denied notification result does nothing here, so gpsPermissions is not reached
                // from this branch.
                if (isGranted) {
                    gpsPermissions();
                }
            }
        });

        // TIRAMISU is API 33, where posting notifications needs a runtime permission. A cached
        // value of "ditolak" skips straight to gpsPermissions; a missing value or any other value
        // asks for notifications first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String notification = MainApplication.getFromCache("notification_permissions");
            if (notification != null) {
                if (!notification.equals("ditolak")) {
                    notificationPermissions();
                } else {
                    gpsPermissions();
                }
            } else {
                notificationPermissions();
            }
        } else {
            // Below API 33 there is no notification request, so location access is asked for
            // first.
            gpsPermissions();
        }
    }

    /**
     * Handles the result of startConnection. Only the OK code reads the referrer and goes on to
     * loadData; every other code only shows a toast, so startup stops there. The connection is
     * ended after every code, since the details have already been read by then.
     */
    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        stringBuilder.append("\nonInstallReferrerSetupFinished");
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                stringBuilder.append("\nonInstallReferrerSetupFinished. InstallReferrer conneceted. Success");
                stringBuilder.append("\nisReady == " + mReferrerClient.isReady());
                try {
                    // getInstallReferrer can throw RemoteException; the catch below logs the trace
                    // and loadData is skipped.
                    ReferrerDetails installReferrerDetails = mReferrerClient.getInstallReferrer();
                    if (installReferrerDetails == null) {
                        stringBuilder.append("\ninstallReferrerDetails == NULL");
                    }
                    if (installReferrerDetails != null) {
                        stringBuilder.append("\ngetInstallReferrer = " + installReferrerDetails.getInstallReferrer());
                        stringBuilder.append("\ngetInstallBeginTimestampSeconds = " + installReferrerDetails.getInstallBeginTimestampSeconds());
                        stringBuilder.append("\ngetReferrerClickTimestampSeconds = " + installReferrerDetails.getReferrerClickTimestampSeconds());

                        // Only referrers of 1 to 20 characters are cached. For example "abc123" (6
                        // characters) is stored, while an empty one or one of 21 or more is not;
                        // loadData runs in both cases.
                        if (installReferrerDetails.getInstallReferrer().length() >= 1 && installReferrerDetails.getInstallReferrer().length() <= 20) {
                            MainApplication.putToCache("referrer", installReferrerDetails.getInstallReferrer());
                            Log.i("CODE_REFERRER", installReferrerDetails.getInstallReferrer());
                            Log.i("REFERRER", stringBuilder.toString());
                        }

                        // Registered before loadData so a failure in that fetch can set
                        // fetchFailed before its result is observed.
                        viewModel.setOnFetchFailedListener(() -> {
                            fetchFailed = true;
                        });
                        Prefs.remove("main_url_order");

                        loadData();

                    }
                } catch (RemoteException e) {
                    stringBuilder.append("\nonInstallReferrerSetupFinished. exception: " + e.getMessage());
                    Log.i("REFERRER", stringBuilder.toString());
                    e.printStackTrace();
                }
                break;
            // The remaining codes only record the trace and show a toast; no retry is made and
            // loadData is not called.
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                stringBuilder.append("\nonInstallReferrerSetupFinished. Install Referrer API not supported by the installed Play Store app.");
                stringBuilder.append("\nisReady == " + mReferrerClient.isReady());
                Toast.makeText(SplashScreen.this, "Playstore Anda sudah usang, silakan update playstore Anda terlebih dahulu", Toast.LENGTH_LONG).show();
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                stringBuilder.append("\nonInstallReferrerSetupFinished. Play Store service is not connected now - potentially transient state");
                stringBuilder.append("\nisReady == " + mReferrerClient.isReady());
                Toast.makeText(SplashScreen.this, "Terjadi kesalahan pada jaringan Anda, coba beberapa saat lagi.", Toast.LENGTH_SHORT).show();
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                stringBuilder.append("\nonInstallReferrerSetupFinished. Could not initiate connection to the Install Referrer service.");
                stringBuilder.append("\nisReady == " + mReferrerClient.isReady());
                Toast.makeText(SplashScreen.this, "Terjadi kesalahan pada jaringan Anda, coba beberapa saat lagi.", Toast.LENGTH_SHORT).show();
                break;
            case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                stringBuilder.append("\nonInstallReferrerSetupFinished. General errors caused by incorrect usage.");
                stringBuilder.append("\nisReady == " + mReferrerClient.isReady());
                Toast.makeText(SplashScreen.this, "Terjadi kesalahan pada jaringan Anda, coba beberapa saat lagi.", Toast.LENGTH_SHORT).show();
                break;
            default:
                stringBuilder.append("\nonInstallReferrerSetupFinished. responseCode not found. code = " + responseCode);
                stringBuilder.append("\nisReady == " + mReferrerClient.isReady());
                Toast.makeText(SplashScreen.this, "Terjadi kesalahan pada jaringan Anda, coba beberapa saat lagi.", Toast.LENGTH_SHORT).show();
        }

        stringBuilder.append("\nisReady == " + mReferrerClient.isReady());
        mReferrerClient.endConnection();
        stringBuilder.append("\nendConnection");
        stringBuilder.append("\nisReady == " + mReferrerClient.isReady());

        Log.i("REFERRER", stringBuilder.toString());

    }

    /**
     * Observes the view model's load. Each retry calls loadData again, which starts a new load
     * with its own observer. A null result, a set fetchFailed, or a status other than "ok"
     * (compared in lower case, so "OK" also passes) ends the flow without a message.
     */
    private void loadData() {

        viewModel.loadData(true).observe(this, loaded -> {

            if (loaded != null && !fetchFailed) {

                if (loaded.getStatus().toLowerCase().equals("ok")) {

                    // A non-empty urlprefix list means the settings are usable; an empty one leads
                    // to the retry branch below.
                    if (loaded.getResult().getUrlprefix().size() > 0) {

                        Prefs.remove("main_url_order");

                        Prefs.remove("/menu");

                        Prefs.remove("otp_sms");

                        // Read now and passed to startApp, where "1" means a logged-in user and
                        // anything else, or null, leads to Login.
                        String isLogin = MainApplication.getFromCache("login");

                        MainApplication.putToCache("idlivechat", loaded.getResult().getIdlivechat(), true);

                        MainApplication.putToCache("idwacenter", loaded.getResult().getIdwacenter(), true);

                        MainApplication.putToCache("idinstagram", loaded.getResult().getIdinstagram(), true);

                        MainApplication.putToCache("idyoutube", loaded.getResult().getIdyoutube(), true);

                        // Stored as JSON text so the list can be cached as a single string.
                        MainApplication.putToCache("urlprefix", new Gson().toJson(loaded.getResult().getUrlprefix()), true);

                        // The Play Store URL must contain "id="; the text after it is compared
                        // with this app's package name. For example
                        // "...details?id=com.zalvavik.android" yields "com.zalvavik.android". On
                        // a mismatch the non-cancelable dialog below is the end of startup.
                        if (getApplicationContext().getPackageName().equals(loaded.getResult().getUrlplaystore().split("id=")[1])) {
                            // loadServer must be set before startLocation, because updateLocation
                            // checks it when the fix arrives to decide whether to start the app.
                            loadServer = true;
                            // With a fix already in hand the app starts now; otherwise
                            // startLocation runs, which does nothing if the task is already
                            // running, and updateLocation starts the app later.
                            if (location != null) {
                                startApp(isLogin);
                            } else {
                                startLocation();
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
                            builder.setTitle("Peringatan!");
                            builder.setMessage("Versi Aplikasi yang Anda gunakan sudah usang, silakan download versi terbaru.");
                            // The button opens the server's Play Store URL with ACTION_VIEW.
                            builder.setPositiveButton("Download", (dialogInterface, i) -> {
                                Intent download = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(loaded.getResult().getUrlplaystore()));
                                startActivity(download);
                            });
                            builder.setCancelable(false);
                            builder.show();
                        }

                    } else {
                        // Retry rule for an empty prefix list. A cached main_url_order of "2", or
                        // no cached value, retries with no limit; any other value retries only
                        // while loop is below 2. Example: with "1", the first empty result sets
                        // loop to 1 and retries, the second sets it to 2 and retries, and the
                        // third shows the failure toast.
                        String urutan = MainApplication.getFromCache("main_url_order");
                        Log.i("URUTAN PREFIX", "loadData: " + urutan);
                        if (urutan != null) {
                            if (urutan.equals("2")) {
                                loadData();
                            } else {
                                if (loop < 2) {
                                    loop++;
                                    loadData();
                                } else {
                                    Toast toast = Toast.makeText(SplashScreen.this, "Gagal terhubung ke server.", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        } else {
                            loadData();
                        }
                    }

                }

            }

        });

    }

    /**
     * Fetches help contacts through viewModel.bantuan, caches the three contact values, then picks
     * the next screen from isLogin: "1" leads to the PIN check or the main screen, anything else
     * or null leads to Login with the stored coordinates.
     */
    private void startApp(String isLogin) {

        viewModel.bantuan(true, SplashScreen.this).observe(this, bantuanResponse -> {

            MainApplication.putToCache("wa_cs", bantuanResponse.getResult().getWhatsAppCS());

            MainApplication.putToCache("telegram_cs", bantuanResponse.getResult().getTelegramCS());

            MainApplication.putToCache("telpon_cs", bantuanResponse.getResult().getTelponCS());

            if (isLogin != null) {

                if (isLogin.equals("1")) {

                    if (!startApp) {

                        startApp = true;

                        // A missing lastPin leaves 0, so the window ends 30 minutes after the
                        // epoch and the PIN check is always chosen.
                        long lastPin = 0L;

                        if (MainApplication.getFromCache("lastPin") != null) {
                            lastPin = Long.parseLong(MainApplication.getFromCache("lastPin"));
                        }

                        Calendar currentTime = Calendar.getInstance();
                        Calendar lastPinTime = Calendar.getInstance();

                        lastPinTime.setTimeInMillis(lastPin);

                        // The PIN stays valid for 30 minutes after lastPin. Example: lastPin
                        // 1,000,000 ms gives a limit of 2,800,000 ms. At 3,000,000 ms the current
                        // time is past it, so CekPin opens; at 2,000,000 ms MainActivity opens.
                        lastPinTime.add(Calendar.MINUTE, 30);

                        Log.i("REPIN", "loadData: " + new Gson().toJson(lastPinTime) + " " + new Gson().toJson(currentTime) + " " + currentTime.getTime().after(lastPinTime.getTime()));

                        Intent intent;
                        if (currentTime.getTime().after(lastPinTime.getTime())) {
                            // NEW_TASK together with CLEAR_TASK clears the existing task, which
                            // removes this splash screen from the back stack without finish().
                            intent = new Intent(SplashScreen.this, CekPin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        } else {
                            intent = new Intent(SplashScreen.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }

                        // Extras from a tapped notification are copied according to the "notif"
                        // value: news, chat, trx or saldo. Any other value adds no extras.
                        if (getIntent().getExtras() != null) {
                            if (getIntent().getExtras().containsKey("notif")) {
                                if (getIntent().getExtras().getString("notif").equals("news")) {
                                    if (getIntent().getExtras().containsKey("news")) {
                                        intent.putExtra("notif", "news").putExtra("news", getIntent().getExtras().getString("news"));
                                    }
                                } else if (getIntent().getExtras().getString("notif").equals("chat")) {

                                    // Inside the PIN window a chat notification opens LiveChat
                                    // directly, created without the task flags; past the window it
                                    // still goes to CekPin, carrying the chat extras.
                                    if (!currentTime.getTime().after(lastPinTime.getTime())) {
                                        intent = new Intent(SplashScreen.this, LiveChat.class);
                                    }

                                    intent.putExtra("notif", "chat").putExtra("kode", getIntent().getExtras().getString("kode"));

                                } else if (getIntent().getExtras().getString("notif").equals("trx")) {

                                    intent.putExtra("notif", "trx");

                                    // id_trx and trx are each copied only when present.
                                    if (getIntent().getExtras().containsKey("id_trx")) {
                                        intent.putExtra("id_trx", getIntent().getExtras().getString("id_trx"));
                                    }

                                    if (getIntent().getExtras().containsKey("trx")) {
                                        intent.putExtra("trx", getIntent().getExtras().getString("trx"));
                                    }

                                    // The four extra fields are copied only when the notifikasi
                                    // key is present.
                                    if (getIntent().getExtras().containsKey("notifikasi")) {
                                        intent.putExtra("jenis", getIntent().getExtras().getString("jenis")).putExtra("notifikasi", true).putExtra("waktu", getIntent().getExtras().getLong("waktu")).putExtra("tujuan", getIntent().getExtras().getString("tujuan"));
                                    }

                                } else if (getIntent().getExtras().getString("notif").equals("saldo")) {

                                    // A missing jumlah or timestamp comes through as the Bundle
                                    // defaults 0.0 and 0.
                                    intent.putExtra("notif", "saldo").putExtra("jumlah", getIntent().getExtras().getDouble("jumlah"))
                                            .putExtra("timestamp", getIntent().getExtras().getLong("timestamp")).putExtra("jenis", getIntent().getExtras().getString("jenis"));

                                }
                            }
                        }

                        startActivity(intent);
                    }

                } else {

                    // This path dereferences location. Both callers of startApp ensure it is
                    // non-null first, and once set it never goes back to null.
                    startActivity(new Intent(SplashScreen.this, Login.class).putExtra("longitude", location.getLongitude()).putExtra("latitude", location.getLatitude()));

                    // finish is needed here because the Login intent carries no task-clearing
                    // flags.
                    finish();

                }

            } else {

                startActivity(new Intent(SplashScreen.this, Login.class).putExtra("longitude", location.getLongitude()).putExtra("latitude", location.getLatitude()));

                finish();

            }

        });


    }

    /**
     * Called when the referrer service link drops. The first three drops each reconnect, raising
     * attemps from 0 to 1, 2 and 3. The fourth drop ends the connection and shows a toast instead,
     * which leaves startup stopped.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {
        stringBuilder.append("\nonInstallReferrerServiceDisconnected. attemptCount = " + attemps);
        stringBuilder.append("\nisReady == " + mReferrerClient.isReady());
        if (attemps < 3) {
            attemps++;

            stringBuilder.append("\nonInstallReferrerServiceDisconnected. RE-startConnection");
            mReferrerClient.startConnection(this);
        } else {
            stringBuilder.append("\nonInstallReferrerServiceDisconnected. endConnection");
            stringBuilder.append("\nisReady == " + mReferrerClient.isReady());
            mReferrerClient.endConnection();
            stringBuilder.append("\nendConnection");
            stringBuilder.append("\nisReady == " + mReferrerClient.isReady());
            Toast.makeText(SplashScreen.this, "Terjadi kesalahan pada jaringan Anda, coba beberapa saat lagi.", Toast.LENGTH_SHORT).show();
        }

        Log.i("REFERRER", stringBuilder.toString());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The client is null until initReferrer runs, so the state is only recorded once it
        // exists.
        if (mReferrerClient != null) {
            stringBuilder.append("\nonResume. isReady == " + mReferrerClient.isReady());
        }
    }

    /**
     * Receives the GPS detector's result. Enabled starts location loading; disabled runs the check
     * again, so startup does not move on until GPS is turned on.
     */
    @Override
    public void onGpsSettingStatus(boolean enabled) {
        viewModel.setLoading(true);
        if (enabled) {
            startLocation();
        } else {
            mGpsStatusDetector.checkGpsStatus();
        }
        Log.i("LOCATION UPDATER", "onGpsSettingStatus: " + enabled);
    }


    @Override
    public void onGpsAlertCanceledByUser() {
        // Cancelling leads straight to another status check rather than continuing without GPS.
        mGpsStatusDetector.checkGpsStatus();
    }

    /**
     * Starts LoadLocationTask once. Later calls, such as the one from loadData after the GPS
     * callback, are ignored.
     */
    private void startLocation() {

        if (!locationStarted) {
            locationStarted = true;
            loadLocationTask.execute();
        }

    }

    /**
     * Stores a fix, caches its coordinates as strings and, if the server settings were already
     * accepted, starts the app with the cached login value.
     */
    private void updateLocation(Location location) {

        // Clears the loading state set in onGpsSettingStatus.
        viewModel.setLoading(false);

        this.location = location;

        Log.i("GPS", "updateLocation: " + location.getLatitude() + " " + location.getLongitude());

        MainApplication.putToCache("longitude", String.valueOf(location.getLongitude()), true);
        MainApplication.putToCache("latitude", String.valueOf(location.getLatitude()), true);

        if (loadServer) {
            if (this.location != null) {
                startApp(MainApplication.getFromCache("login"));
            }
        }

    }

    private void stopLocation() {

        SmartLocation.with(this).location().stop();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results of settings dialogs to the GPS detector, including request code 500
        // from LoadLocationTask.
        mGpsStatusDetector.checkOnActivityResult(requestCode, resultCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLocation();

        // cancel(true) interrupts the background thread, which ends the Tasks.await wait in
        // doInBackground.
        loadLocationTask.cancel(true);
    }

    /**
     * Gets a location without blocking the main thread. A last-known fix goes straight to
     * updateLocation; otherwise polling waits for the high-accuracy fix that doInBackground waits
     * for and onPostExecute stores.
     */
    private class LoadLocationTask extends AsyncTask<Void, Void, Location> {

        @Override
        protected Location doInBackground(Void... voids) {

            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(SplashScreen.this);

            // Without either location permission the task returns null, and onPostExecute then
            // keeps the earlier location.
            if (ActivityCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            // This listener runs on the main thread, so the Handler created inside it posts to the
            // main looper, and updateLocation runs there.
            fusedLocationClient.getLastLocation().addOnSuccessListener((location) -> {

                if (location != null) {

                    String text = location.getProvider() + ":Accu:(" + location.getAccuracy() + "). Lat:" + location.getLatitude() + ",Lon:" + location.getLongitude();

                    Log.i("LOCATION", "startLocation: " + text);

                    updateLocation(location);
                } else {
                    // Checks once a second, for up to 10 seconds, for the high-accuracy fix that
                    // onPostExecute stores; the first check that finds it cancels the rest.
                    Handler handler = new Handler();
                    // Delays are 1000 × (i + 1) ms: i = 0 checks at 1 s and i = 9 at 10 s.
                    for (int i = 0; i < 10; i++) {

                        handler.postDelayed(() -> {

                            if (SplashScreen.this.location != null) {
                                handler.removeCallbacksAndMessages(null);
                                updateLocation(SplashScreen.this.location);
                            }

                        }, 1000L * (i + 1));

                    }

                    //jika tetap tidak ada lokasi
                    handler.postDelayed(() -> {
                        // Posted after the tenth check with the same 10000 ms delay, so it runs
                        // after that check and has already been removed if the check found a fix.
                        // Otherwise a 0,0 location lets startup go on.
                        if (SplashScreen.this.location == null) {
                            Location loc = new Location("gps");
                            loc.setLatitude(0.0);
                            loc.setLongitude(0.0);
                            updateLocation(loc);
                        }
                    }, 10000);

                }

            });

            // The builder has no location requests added before build().
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            SettingsClient client = LocationServices.getSettingsClient(SplashScreen.this);

            client.checkLocationSettings(builder.build()).addOnFailureListener(e -> {
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(SplashScreen.this, 500);
                    } catch (IntentSender.SendIntentException ex) {
                        // Ignore the error.
                    }
                }
            });

            CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
            Task<Location> locationTask = fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken());

            Location loc = null;
            try {
                // Tasks.await blocks until the high-accuracy request completes and may not be
                // called on the main thread, which is why this wait runs in doInBackground.
                loc = Tasks.await(locationTask);
                if (loc != null) {
                    Log.i("GPS ACCURATE", "updateLocation: " + loc.getLatitude() + " " + loc.getLongitude());
                    // Caches the better fix at once; the location field itself is set only in
                    // onPostExecute.
                    MainApplication.putToCache("longitude", String.valueOf(loc.getLongitude()), true);
                    MainApplication.putToCache("latitude", String.valueOf(loc.getLatitude()), true);
                }
            } catch (ExecutionException e) {
                // A failed request leaves loc null.
                e.printStackTrace();
            } catch (InterruptedException e) {
                // So does cancel(true) on destroy, which interrupts the wait.
                e.printStackTrace();
            }

            return loc;
        }

        @Override
        protected void onPostExecute(Location currentLocation) {
            super.onPostExecute(currentLocation);

            // This only stores the fix and does not call updateLocation, so it never starts the
            // app by itself. A null result (no current fix) keeps the location set earlier, which
            // startApp reads.
            if (currentLocation != null) location = currentLocation;

        }

    }

}

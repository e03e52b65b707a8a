/*
 * Tests what every screen inherits from BaseActivity, with Login as the host: permission dialogs
 * and results, pushes and network errors turned into dialogs or new screens, status bar colours,
 * the home button and the expiring cache. Pushes go through a real PushService and errors are
 * broadcast as ApiViewModel sends them, so the whole path from message to dialog runs.
 */
package com.zalvavik.android.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import com.zalvavik.android.R
import com.zalvavik.android.app
import com.zalvavik.android.application.MainApplication
import com.zalvavik.android.click
import com.zalvavik.android.dialogShowing
import com.zalvavik.android.helper.Prefs
import com.zalvavik.android.nextStarted
import com.zalvavik.android.service.PushService
import com.zalvavik.android.ui.activity.BaseActivity
import com.zalvavik.android.ui.activity.Login
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    /**
     * Login serves only as a concrete BaseActivity hosting the shared behaviour.
     */
    private fun screen(): BaseActivity = Robolectric.buildActivity(Login::class.java).setup().get()

    /**
     * Builds a data-only message, the kind PushService reads from its data map.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(PushService::class.java).onMessageReceived(RemoteMessage.Builder("app").setData(mapOf(*data)).build())

    /**
     * Same action and extras as ApiViewModel.networkError.
     */
    private fun networkError(code: Int, message: String) =
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("mpn_network_error").putExtra("code", code).putExtra("message", message))

    @Test
    fun locationPermissionIsExplainedThenAskedOrRefused() {
        val screen = screen()
        // The explanation dialog comes before any system request.
        screen.gpsPermissions()
        dialogShowing("Izin Akses Lokasi").click("Terima")
        assertTrue(shadowOf(screen).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        val refused = screen()
        refused.gpsPermissions()
        // Refusing location finishes the screen, unlike the requests in the next test.
        dialogShowing("Izin Akses Lokasi").click("Tolak")
        assertTrue(refused.isFinishing)
    }

    @Test
    fun deniedLocationIsAskedAgainAndPermanentDenialOpensTheAppSettings() {
        val screen = screen()
        screen.gpsPermissions()
        dialogShowing("Izin Akses Lokasi").click("Terima")
        val request = shadowOf(screen).lastRequestedPermission
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        // While the rationale flag is on, a denial shows the explanation again.
        request.requestedPermissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        dialogShowing("Aplikasi ini membutuhkan Izin Akses Lokasi")
        // With the flag off, the same denial counts as permanent and opens the app settings.
        request.requestedPermissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, false) }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        assertTrue(nextStarted()!!.component!!.className.endsWith("AppSettingsDialogHolderActivity"))
    }

    /** Each request reports, once granted, on the permission set of its own type. */
    @Test
    fun contactsCameraAndBluetoothRequestsReportTheirOwnPermissions() {
        // Each row: how to ask, the dialog title, and the exact permissions expected, in order.
        val requests = listOf<Triple<(BaseActivity) -> Unit, String, Array<String>>>(
            Triple({ it.contactPermissions() }, "Izin Akses Kontak", arrayOf(Manifest.permission.READ_CONTACTS)),
            Triple({ it.cameraPermissions() }, "Izin Akses Kamera", arrayOf(Manifest.permission.CAMERA)),
            Triple({ it.bluetoothPermissions() }, "Izin Akses Bluetooth", arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)),
            Triple({ it.bluetoothScanPermissions() }, "Izin Akses Bluetooth", arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN)))
        for ((request, title, permissions) in requests) {
            // A new screen per row, so results and requests never mix.
            val screen = screen()
            val results = mutableListOf<Boolean>()
            screen.setOnPermissionResultListener { results.add(it) }
            request(screen)
            // Tolak reports false to the listener without asking the system or closing the screen.
            dialogShowing(title).click("Tolak")
            assertEquals(listOf(false), results)
            assertFalse(screen.isFinishing)
            request(screen)
            dialogShowing(title).click("Terima")
            val asked = shadowOf(screen).lastRequestedPermission
            assertArrayEquals(permissions, asked.requestedPermissions)
            // Granted in the shadow as well; IntArray(size) is all PERMISSION_GRANTED, whose value
            // is 0.
            shadowOf(app).grantPermissions(*permissions)
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(permissions.size))
            // The listener has heard both answers, in order.
            assertEquals(listOf(false, true), results)
        }
    }

    @Test
    fun pushedFailedTransactionShowsTheWarning() {
        screen()
        // Any trx value other than sukses counts as a failed transaction.
        push("notif" to "trx", "trx" to "gagal", "message" to "Saldo tidak cukup")
        assertTrue(dialogShowing("Saldo tidak cukup").isShowing)
        assertTrue(dialogShowing("Peringatan!").isShowing)
    }

    @Test
    fun pushedSuccessfulTransactionOpensItsReceiptFromThePopup() {
        screen()
        // id_trx arrives as text and PushService turns it into a Long.
        push("notif" to "trx", "trx" to "sukses", "id_trx" to "5", "message" to "Transaksi berhasil")
        dialogShowing("Transaksi berhasil").click("Buka")
        val receipt = nextStarted()!!
        assertEquals("com.zalvavik.android.ui.activity.PrepaidReceipt", receipt.component!!.className)
        // The receipt screen gets the id as a one-element JSON array string, the same form openIds
        // in PrepaidReceiptTest sends.
        assertEquals("[5]", receipt.getStringExtra("id_trx"))
        // from_notif marks a receipt opened from a push; PrepaidReceiptTest shows that screen
        // toasting when it has no data.
        assertTrue(receipt.getBooleanExtra("from_notif", false))
    }

    @Test
    fun pushedChatMessagesPostOneNotificationPerGroup() {
        screen()
        push("notif" to "chat", "message" to "Halo", "title" to "CS", "grup" to "cs", "grup_id" to "4", "kode" to "77")
        push("notif" to "chat", "message" to "Ada yang bisa dibantu?", "title" to "CS", "grup" to "cs", "grup_id" to "4", "kode" to "78")
        // Idles so both broadcasts reach the screen's receiver before the manager is checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val manager = app.getSystemService(NotificationManager::class.java)
        // One notification, since both pushes share grup_id 4, which is its id; it lists every
        // cached message line.
        assertEquals(1, shadowOf(manager).size())
        val notification = shadowOf(manager).getNotification(4)
        assertEquals("leon_pulsa", notification.channelId)
        assertEquals(listOf("Halo", "Ada yang bisa dibantu?"), notification.extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)!!.map { it.toString() })
        // Tapping it opens with the latest push's kode, 78.
        assertEquals(78L, shadowOf(notification.contentIntent).savedIntent.getLongExtra("kode", 0))
    }

    @Test
    fun networkErrorCodesAreHandledByKind() {
        screen()
        // Code 202 shows the not-registered popup, which Batal just closes.
        networkError(202, "Aplikasi belum terdaftar")
        dialogShowing("Aplikasi belum terdaftar").click("Batal")
        networkError(100, "Tidak dapat terhubung ke server.")
        dialogShowing("Tidak dapat terhubung ke server.").click("OK")
        // Code 100 opens nothing after OK; 200 ms is enough to see that.
        assertNull(nextStarted(200))
        MainApplication.putToCache("login", "1")
        // 401 ends the session: OK clears the cached login and restarts at SplashScreen.
        networkError(401, "Sesi Anda berakhir")
        dialogShowing("Sesi Anda berakhir").click("OK")
        assertNull(MainApplication.getFromCache("login"))
        assertEquals("com.zalvavik.android.ui.activity.SplashScreen", nextStarted()!!.component!!.className)
        // 145 sends the user to Bantuan after OK.
        networkError(145, "Akun Anda diblokir")
        dialogShowing("Akun Anda diblokir").click("OK")
        assertEquals("com.zalvavik.android.ui.activity.Bantuan", nextStarted()!!.component!!.className)
    }

    @Test
    fun statusBarTakesTheDarkTintTheGradientOrTheSolidColour() {
        val screen = screen()
        // true asks for the dark tint: a white bar with dark status bar icons.
        screen.refreshStatusBar(true)
        assertEquals(Color.WHITE, screen.window.statusBarColor)
        assertTrue(screen.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        screen.gradient = true
        screen.refreshStatusBar(false)
        assertEquals(Color.parseColor("#0F3F87"), screen.window.statusBarColor)
        // gradient is cleared before solid is set, so each case is seen on its own.
        screen.gradient = false
        screen.solid = true
        screen.refreshStatusBar(false)
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), screen.window.statusBarColor)
    }

    @Test
    fun toolbarHomeButtonGoesBack() {
        val screen = screen()
        // android.R.id.home is the toolbar's up button.
        screen.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun cachedValuesExpireAndPrefsActOnTheSameStore() {
        // A Calendar field and amount set the expiry; minus one minute is already past.
        MainApplication.putToCache("notification_permissions", "ditolak", Calendar.MINUTE, 30)
        MainApplication.putToCache("old", "x", Calendar.MINUTE, -1)
        MainApplication.putToCache("login", "1")
        assertEquals("ditolak", MainApplication.getFromCache("notification_permissions"))
        // An expired entry reads as null and is no longer in Prefs.
        assertNull(MainApplication.getFromCache("old"))
        assertFalse(Prefs.contains("old"))
        // Prefs and the MainApplication cache share one store, so removing or clearing through
        // Prefs empties the cache too.
        Prefs.remove("login")
        assertNull(MainApplication.getFromCache("login"))
        Prefs.clear()
        assertNull(MainApplication.getFromCache("notification_permissions"))
    }
}

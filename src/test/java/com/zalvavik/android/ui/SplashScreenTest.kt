/*
 * Drives SplashScreen under Robolectric through its startup routes and checks which activity it
 * starts next, with which extras, what it caches, and which dialog or toast halts it. Most tests
 * prepare everything through launch before the activity is built: a Backend served from a data
 * folder, a Play Store referrer, granted permissions and a location fix. Tests needing GPS off, a
 * denied permission or no fix repeat those steps by hand in their own order. Values put into the
 * MainApplication cache beforehand pick the logged-in routes, and stop ends the Backend held in
 * backend after each test.
 */
package com.zalvavik.android.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import com.google.gson.JsonArray
import com.zalvavik.android.app
import com.zalvavik.android.application.MainApplication
import com.zalvavik.android.click
import com.zalvavik.android.data
import com.zalvavik.android.dialogShowing
import com.zalvavik.android.nextStarted
import com.zalvavik.android.ui.activity.SplashScreen
import com.zalvavik.android.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.Backend
import standin.PlayStore
import standin.Run
import java.io.File
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    private var backend: Backend? = null

    @After
    fun stop() {
        backend?.stop()
    }

    /** SplashScreen as the start command runs it: stand-ins, permissions granted, GPS on with a fix. */
    private fun launch(referrer: String? = "", data: File? = data(), extras: Bundle? = null): SplashScreen {
        // A null data leaves backend null, so nothing answers and the unreachable-server route is
        // taken; a null referrer skips the Play Store install, which the toast test relies on.
        backend = data?.let { Run.backend(it) }
        if (referrer != null) PlayStore.install(app, referrer)
        Run.grantPermissions()
        Run.locationFix(-6.2, 106.8)
        val intent = Intent(app, SplashScreen::class.java)
        extras?.let { intent.putExtras(it) }
        // setup() carries the activity through create, start and resume, so startup is already
        // under way when launch returns.
        return Robolectric.buildActivity(SplashScreen::class.java, intent).setup().get()
    }

    @Test
    fun freshInstallGoesToLoginWithTheLocation() {
        launch()
        val login = nextStarted()!!
        assertEquals("com.zalvavik.android.ui.activity.Login", login.component!!.className)
        assertEquals(-6.2, login.getDoubleExtra("latitude", 0.0), 0.0)
        assertEquals(106.8, login.getDoubleExtra("longitude", 0.0), 0.0)
        assertEquals("6281200000002", MainApplication.getFromCache("wa_cs"))
        assertEquals("livechat-01", MainApplication.getFromCache("idlivechat"))
    }

    @Test
    fun loggedInUserInsideThePinWindowGoesToMainActivity() {
        MainApplication.putToCache("login", "1")
        // lastPin holds the current time in milliseconds as text, which places the user inside the
        // PIN window.
        MainApplication.putToCache("lastPin", Calendar.getInstance().timeInMillis.toString())
        launch()
        assertEquals("com.zalvavik.android.ui.activity.MainActivity", nextStarted()!!.component!!.className)
    }

    @Test
    fun pinOlderThanThirtyMinutesGoesToCekPin() {
        MainApplication.putToCache("login", "1")
        // 3600_000 ms puts lastPin one hour back, past the thirty-minute window, so CekPin starts
        // and must still receive the id_trx extra unchanged.
        MainApplication.putToCache("lastPin", (Calendar.getInstance().timeInMillis - 3600_000).toString())
        launch(extras = Bundle().apply { putString("notif", "trx"); putString("id_trx", "[9]") })
        val cekPin = nextStarted()!!
        assertEquals("com.zalvavik.android.ui.activity.CekPin", cekPin.component!!.className)
        assertEquals("[9]", cekPin.getStringExtra("id_trx"))
    }

    @Test
    fun chatNotificationInsideThePinWindowOpensLiveChat() {
        MainApplication.putToCache("login", "1")
        MainApplication.putToCache("lastPin", Calendar.getInstance().timeInMillis.toString())
        launch(extras = Bundle().apply { putString("notif", "chat"); putString("kode", "77") })
        val chat = nextStarted()!!
        assertEquals("com.zalvavik.android.ui.activity.LiveChat", chat.component!!.className)
        assertEquals("77", chat.getStringExtra("kode"))
    }

    @Test
    fun playStoreUrlOfAnotherPackageShowsTheOutdatedDialogWhoseDownloadOpensIt() {
        val url = "https://play.google.com/store/apps/details?id=com.other.app"
        // The data lambda edits the served config; here urlplaystore points at a different
        // package's listing.
        launch(data = data { config, _ -> config.addProperty("urlplaystore", url) })
        dialogShowing("Versi Aplikasi yang Anda gunakan sudah usang").click("Download")
        val download = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals(url, download.dataString)
    }

    @Test
    fun emptyUrlPrefixAsksTheServerAgain() {
        // An empty urlprefix array must make SplashScreen request /config again, which shows as a
        // second /config entry in the Backend's requests.
        launch(data = data { config, _ -> config.add("urlprefix", JsonArray()) })
        waitFor { backend!!.requests.count { it["path"] == "/config" } >= 2 }
    }

    @Test
    fun shortReferrerIsCachedAndLongOneIsNot() {
        launch(referrer = "abc")
        nextStarted()
        assertEquals("abc", MainApplication.getFromCache("referrer"))
        // Ending the first Backend and clearing the cache makes the second launch a fresh install;
        // @After stops the Backend that this launch creates.
        stop()
        MainApplication.cache().edit().clear().commit()
        // Three characters are cached and twenty-five are not, yet the long referrer must not keep
        // startup from reaching Login.
        launch(referrer = "a".repeat(25))
        assertEquals("com.zalvavik.android.ui.activity.Login", nextStarted()!!.component!!.className)
        assertNull(MainApplication.getFromCache("referrer"))
    }

    @Test
    fun withoutPlayStoreReferrerServiceStartupStopsAtTheToast() {
        // With no Play Store install, startup must end at the toast with no activity started.
        launch(referrer = null)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Playstore Anda sudah usang, silakan update playstore Anda terlebih dahulu", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted(1000))
    }

    @Test
    fun gpsOffAsksAgainUntilItIsOn() {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        backend = Run.backend(data())
        PlayStore.install(app, "")
        Run.grantPermissions()
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // Batal must bring the dialog back rather than end startup; Pengaturan then asks for the
        // location settings screen for a result.
        dialogShowing("Aktifkan GPS").click("Batal")
        dialogShowing("Aktifkan GPS").click("Pengaturan")
        var settings: Intent? = null
        // nextStartedActivityForResult removes each entry it returns, so the elvis keeps the
        // settings intent once found instead of losing it on the next poll.
        waitFor { settings = shadowOf(splash).nextStartedActivityForResult?.intent?.takeIf { it.action == Settings.ACTION_LOCATION_SOURCE_SETTINGS } ?: settings; settings != null }
        // Result code 0 is RESULT_CANCELED; GPS is still off, so the dialog must come back.
        shadowOf(splash).receiveResult(settings, 0, null)
        dialogShowing("Aktifkan GPS")
    }

    @Test
    fun noNetworkShowsTheConnectionToast() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        launch()
        waitFor { ShadowToast.getTextOfLatestToast() == "Periksa koneksi internet Anda." }
    }

    @Test
    fun unreachableServerShowsTheNetworkErrorDialog() {
        launch(data = null)
        dialogShowing("Tidak dapat terhubung ke server.").click("OK")
        assertNull(nextStarted(500))
    }

    @Test
    fun refusedNotificationsAreRememberedAndStartupGoesOnToLocation() {
        backend = Run.backend(data())
        PlayStore.install(app, "")
        Run.grantPermissions()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Run.locationFix(-6.2, 106.8)
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        dialogShowing("Izin Akses Notifikasi").click("Tolak")
        assertEquals("ditolak", MainApplication.getFromCache("notification_permissions"))
        assertEquals("com.zalvavik.android.ui.activity.Login", nextStarted()!!.component!!.className)
    }

    @Test
    fun withoutLastKnownFixStartupWaitsTenSecondsForTheCurrentOne() {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        backend = Run.backend(data())
        PlayStore.install(app, "")
        Run.grantPermissions()
        // Location and GPS are on but no fix has been set, so there is no last known location.
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The first round never gets a fix; the second gets one only after /config was requested
        // and nothing started within 500 ms.
        for (fix in listOf(false, true)) {
            MainApplication.cache().edit().clear().commit()
            Robolectric.buildActivity(SplashScreen::class.java).setup()
            waitFor { backend!!.requests.any { it["path"] == "/config" } }
            assertNull(nextStarted(500))
            if (fix) Run.locationFix(-6.2, 106.8)
            var login: Intent? = null
            // Idling the main looper 100 ms per poll moves the clock on so delayed work, such as
            // the ten-second wait, can run.
            waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); login = shadowOf(app).nextStartedActivity; login != null }
            // The default 1.0 proves the first round put latitude 0.0 explicitly rather than
            // leaving it out.
            assertEquals(if (fix) -6.2 else 0.0, login!!.getDoubleExtra("latitude", 1.0), 0.0)
            // Clearing the request log keeps the second round from seeing the first round's
            // /config.
            backend!!.requests.clear()
        }
    }

    @Test
    fun currentFixThatNeverComesKeepsTheStaleOneForAConfigThatArrivesLater() {
        val data = data { config, _ -> config.add("urlprefix", JsonArray()) }
        backend = Run.backend(data)
        PlayStore.install(app, "")
        Run.grantPermissions()
        Run.locationFix(-6.2, 106.8)
        // Twenty seconds pass after the fix so it is stale before the activity is built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        waitFor { backend!!.requests.count { it["path"] == "/config" } >= 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Run.idleUntil({ false }, 200)
        // Writing stubs/data/config.json over the served config.json lets a later /config request
        // succeed, and the started activity must carry the stale fix's latitude.
        File(data, "config.json").writeText(File("stubs/data/config.json").readText())
        assertEquals(-6.2, nextStarted()!!.getDoubleExtra("latitude", 0.0), 0.0)
    }
}

/*
 * Gives the Robolectric tests a common toolkit: they start from a temp copy of the JSON data, poll
 * Run.idleUntil until a condition holds or time runs out, drive dialogs by their text and read
 * printer bytes from a pipe.
 */
package com.zalvavik.android

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.app.Dialog
import android.content.Intent
import android.widget.Button
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.Run
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.file.Files
import java.util.UUID

/**
 * A getter, so it follows the application of the current test.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

/** A copy of the backend stand-in's data (stubs/data), changed as a test needs. */
fun data(change: (config: JsonObject, transaksi: JsonObject) -> Unit = { _, _ -> }): File {
    // A fresh temp directory on every call, so one test's changes never reach stubs/data itself.
    val dir = Files.createTempDirectory("data").toFile()
    val files = listOf("config.json", "bantuan.json", "transaksi.json").associateWith { JsonParser.parseString(File("stubs/data", it).readText()).asJsonObject }
    // Only config and transaksi reach change; bantuan.json is copied as read.
    change(files.getValue("config.json"), files.getValue("transaksi.json"))
    files.forEach { (name, json) -> File(dir, name).writeText(json.toString()) }
    return dir
}

/**
 * Fails with "timed out" when Run.idleUntil returns false within millis.
 */
fun waitFor(millis: Long = 15000, done: () -> Boolean) = assertTrue("timed out", Run.idleUntil(done, millis))

fun nextStarted(millis: Long = 15000): Intent? {
    var intent: Intent? = null
    // Null when nothing starts in time, which lets tests assert that no screen opened.
    Run.idleUntil({ intent = shadowOf(app).nextStartedActivity; intent != null }, millis)
    return intent
}

/** The newest dialog showing that reads text. */
fun dialogShowing(text: String): Dialog {
    var found: Dialog? = null
    // Searches from the newest shown dialog backward, matching text as a substring of any of its
    // texts.
    waitFor { found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && Run.texts(it).any { t -> t.contains(text) } }; found != null }
    return found!!
}

fun Dialog.click(label: String) {
    val buttons = mutableListOf<Button>()
    fun find(view: android.view.View) {
        if (view is Button && view.text.toString() == label) buttons.add(view)
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
    }
    find(window!!.decorView)
    // single fails the test unless exactly one button has exactly this label.
    buttons.single().performClick()
    // A short idle lets the click's effects run before the caller checks them.
    Run.idleUntil({ true }, 20)
}

/** Bluetooth on with a bonded printer; the bytes sent to its socket are read back from the stream. */
fun printer(address: String = "00:11:22:33:44:55"): Pair<BluetoothDevice, PipedInputStream> {
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setName("Printer A")
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
    shadowOf(adapter).setBondedDevices(setOf(device))
    // A 1 MiB pipe buffer, so the printer's writes don't fill it before the test reads.
    val sink = PipedInputStream(1 shl 20)
    shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).setOutputStream(PipedOutputStream(sink))
    return device to sink
}

/** The bytes sent so far, one char a byte. */
fun PipedInputStream.sent(): String = ByteArray(available()).also { read(it) }.toString(Charsets.ISO_8859_1)

/*
 * Reads each pushed data map, chooses a broadcast action from its notif value and sends that
 * intent through LocalBroadcastManager, so only receivers in this process get it. A missing or
 * unknown notif returns before anything is cached or sent. Chat pushes also touch shared state:
 * the JSON list cached under notification_chat.
 */
package com.zalvavik.android.service

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvavik.android.application.MainApplication
import com.zalvavik.android.model.NotificationGroup

/**
 * Turns pushed data messages into the local broadcasts that BaseActivity listens for. "notif"
 * names the kind: trx (with trx "sukses" or another result), chat or saldo.
 */
class PushService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val intent = when (data["notif"]) {
            "trx" -> if (data["trx"] == "sukses") {
                // An id_trx that is missing or not a number goes out as 0; grup_id and kode below
                // fall back to 0 the same way.
                Intent("data_mpn_broadcast_trx_sukses").putExtra("id_trx", data["id_trx"]?.toLongOrNull() ?: 0L)
            } else {
                Intent("data_mpn_broadcast_trx_gagal")
            }
            "chat" -> {
                val type = object : TypeToken<MutableList<NotificationGroup>>() {}.type
                // With nothing cached the list starts empty; the whole list is written back with
                // one entry added per chat push.
                val groups: MutableList<NotificationGroup> = MainApplication.getFromCache("notification_chat")?.let { Gson().fromJson(it, type) } ?: mutableListOf()
                groups.add(NotificationGroup(data["message"]))
                MainApplication.putToCache("notification_chat", Gson().toJson(groups))
                Intent("data_mpn_broadcast_chat").putExtra("title", data["title"]).putExtra("grup", data["grup"])
                    .putExtra("grup_id", data["grup_id"]?.toIntOrNull() ?: 0).putExtra("kode", data["kode"]?.toLongOrNull() ?: 0L)
            }
            "saldo" -> Intent("data_mpn_broadcast_saldo")
            else -> return
        }
        // Every kind also carries message, added here once rather than in each branch.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtra("message", data["message"]))
    }
}

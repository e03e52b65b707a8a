/*
 * Plain value classes for what the server sends: the generic answer envelope, app settings and
 * help contacts, plus the chat message PushService caches as JSON.
 */
package com.zalvavik.android.model

/** The envelope of every server answer: status "ok", or another status with errorCode and description. */
class Response<T>(val status: String, val errorCode: Int, val description: String?, val result: T)

class Config(
    val urlprefix: List<String>,
    val idlivechat: String?,
    val idwacenter: String?,
    val idinstagram: String?,
    val idyoutube: String?,
    val urlplaystore: String
)

class Bantuan(val whatsAppCS: String?, val telegramCS: String?, val telponCS: String?)

class NotificationGroup(val message: String?)

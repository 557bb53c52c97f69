// Part of the backend stand-in (BackendStub.kt): the push the backend sends for a notice, as the FCM
// data message the app's messaging service reads. Delivering it is the host's part (tests and the
// start launcher call the service's onMessageReceived as the device would).
package com.dallevio.stubs

fun pushData(notice: BackendStub.Notice): Map<String, String> = buildMap {
    notice.data.keys().forEach { put(it, notice.data.get(it).toString()) }
    if (notice.type == "support_message") {
        put("resource_type", "support_conversation")
        put("resource_id", notice.data.get("conversation_id").toString())
    }
    put("type", notice.type)
    put("recipient_user_id", notice.account.userId)
    put("account_type", notice.account.accountType)
    put("title", notice.title)
    put("message", notice.body)
    notice.shopId?.let { put("shop_id", it) }
}

/*
 * Request body that sends a list of snooze entries under the "snooze" key.
 */
package com.fenlara.app.model.request

import com.google.gson.annotations.SerializedName

data class SnoozeRequest(
    @SerializedName("snooze")
    var snooze: List<Snooze>?
) {
    /**
     * snoozeduration defaults to the string "600". Default Gson drops a null internalId, timestamp
     * or userId from the JSON.
     */
    data class Snooze(
        @SerializedName("internal_id")
        var internalId: String?,

        @SerializedName("snoozeduration")
        var snoozeduration: String = "600",

        @SerializedName("timestamp")
        var timestamp: String?,

        @SerializedName("user_id")
        var userId: String?,
    )
}

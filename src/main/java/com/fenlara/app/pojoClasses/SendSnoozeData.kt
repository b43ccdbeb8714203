/*
 * Gson request body carrying a nullable list of snooze entries, each holding duration, timestamp
 * and user id as strings.
 */
package com.fenlara.app.pojoClasses

import com.google.gson.annotations.SerializedName

data class SendSnoozeData(

    @SerializedName("snooze") var snooze:List<Snooze>?,
) {

    data class Snooze(

        @SerializedName("snoozeduration") var snoozeduration: String = "600",
        @SerializedName("timestamp"     ) var timestamp     : String?,
        @SerializedName("user_id"       ) var userId        : String?
    )
}

/*
 * Builds the request body that sends a batch of contact records under the "contact" key.
 */
package com.fenlara.app.model.request

import com.google.gson.annotations.SerializedName

data class ContactRequest(
    @SerializedName("contact")
    var contact: List<Contact>? = null
    ) {
        /**
         * Every field is a String that defaults to "". Unset values are therefore sent as empty
         * strings, while Gson drops null fields by default. Times and durations are also sent as
         * text.
         */
        data class Contact(
            @SerializedName("p_userId")
            var pUserId: String = "",
            @SerializedName("p_internalId")
            var pInternalId: String = "",
            @SerializedName("s_userId")
            var sUserId: String = "",
            @SerializedName("s_majorId")
            var sMajorId: String = "",
            @SerializedName("contactedTime")
            var contactedTime: String = "",
            @SerializedName("endContactTime")
            var endContactTime: String = "",
            @SerializedName("totalContactTime")
            var totalContactTime: String = ""
        )
            }

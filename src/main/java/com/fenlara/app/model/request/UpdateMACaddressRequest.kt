/*
 * Gson request body that nests id, minorBit and device_mac under a "user" key; each string
 * defaults to empty, and the user itself may be null.
 */
package com.fenlara.app.model.request

import com.google.gson.annotations.SerializedName

data class UpdateMACaddressRequest(

    @SerializedName("user") var user : User? = null


) {

    data class User(

        @SerializedName("id") var id : String = "",
        @SerializedName("minorBit") var minorBit : String = "",
        @SerializedName("device_mac") var device_mac : String = ""


    )
}

/*
 * Gson model of one user record; every field is nullable, so a key absent from the JSON leaves
 * that property null.
 */
package com.fenlara.app.pojoClasses

import com.google.gson.annotations.SerializedName

/**
 * createdAt and updatedAt are typed Any?, so Gson stores whatever JSON value arrives there rather
 * than a fixed type.
 */
data class AllUserData(

    @SerializedName("createdAt")
    var createdAt: Any?,
    @SerializedName("deviceId")
    var deviceId: String?,
    @SerializedName("email")
    var email: String?,
    @SerializedName("id")
    var id: Int?,
    @SerializedName("majorBit")
    var majorBit: Int?,
    @SerializedName("minorBit")
    var minorBit: Int?,
    @SerializedName("name")
    var name: String?,
    @SerializedName("updatedAt")
    var updatedAt: Any?,
    @SerializedName("uuid")
    var uuid: String?
)

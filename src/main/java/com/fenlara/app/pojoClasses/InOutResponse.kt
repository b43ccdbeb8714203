/*
 * Gson model whose times stay unparsed nullable strings; @SerializedName maps the p_userId and
 * s_userId keys to the camelCase pUserId and sUserId properties.
 */
package com.fenlara.app.pojoClasses

import com.google.gson.annotations.SerializedName

data class InOutResponse(
    @SerializedName("contactedTime")
    var contactedTime: String?,
    @SerializedName("createdAt")
    var createdAt: String?,
    @SerializedName("endContactTime")
    var endContactTime: String?,
    @SerializedName("id")
    var id: Int?,
    @SerializedName("p_userId")
    var pUserId: Int?,
    @SerializedName("s_userId")
    var sUserId: Int?,
    @SerializedName("totalContactTime")
    var totalContactTime: String?
)

/*
 * Gson request body for one contact: three Long time values and two Int user ids, all nullable,
 * with SerializedName fixing JSON keys such as p_userId.
 */
package com.fenlara.app.pojoClasses

import com.google.gson.annotations.SerializedName

data class SendDataToServer(

    @SerializedName("contactedTime"  ) var contactedTime : Long? ,
    @SerializedName("endContactTime" ) var endContactTime: Long? ,
    @SerializedName("p_userId"       ) var pUserId       : Int?  ,
    @SerializedName("s_userId"       ) var sUserId       : Int?  ,
    @SerializedName("totalContactTime" ) var totalContactTime: Long?
)

/*
 * Declares the HTTP endpoints for login, user update, contact and snooze posting, and device
 * listing as Retrofit methods. Each method returns an unstarted Call that the caller must enqueue
 * or execute. Request bodies are serialized from the given objects, and paths are resolved against
 * the base URL of the Retrofit instance that builds the interface.
 */
package com.fenlara.app.apiServices

import com.fenlara.app.model.LoginResponse
import com.fenlara.app.model.request.ContactRequest
import com.fenlara.app.model.request.SnoozeRequest
import com.fenlara.app.model.request.UpdateMACaddressRequest
import com.fenlara.app.pojoClasses.AllUserData
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ApiInterface {
    @POST("users/login")
    fun loginApi(@Body body: JsonObject): Call<LoginResponse>



    /**
     * Call<Void> means the reply body is never parsed, so the caller only learns the HTTP status.
     */
    @PUT("users/update")
    fun updateApi(@Body body: UpdateMACaddressRequest): Call<Void>

   @POST("users/beaconUser")
    fun beaconUser(
       @Body body: ContactRequest
   ): Call<Void>



    @POST("users/userSnooze")
    fun sendSnoozeData(
       @Body body: SnoozeRequest
   ): Call<Void>


    /**
     * userId is placed into the {userId} path segment, and the reply is parsed as a JSON array of
     * AllUserData.
     */
    @GET("getAllDevice/{userId}")
    fun getAllUsers(@Path("userId") userId: String): Call<ArrayList<AllUserData>>

}

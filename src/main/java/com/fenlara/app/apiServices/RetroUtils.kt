/*
 * Wraps each endpoint in a function that starts the request asynchronously and reports the result
 * through the caller's onSuccess or onFailure lambda. Each function builds a Call from
 * RetrofitClientInstance.API, or from multiPartAPIs in one variant, and enqueues it. A network
 * error becomes an ErrorMessage holding the throwable's message, or a fixed fallback text when
 * there is none. Calls without a reply body count as successful on any 2xx status, while calls
 * with a body also need that body to be non-null. Nothing is returned directly, so callers can
 * react only inside the lambdas.
 */
package com.fenlara.app.apiServices

import android.util.Log
import com.fenlara.app.model.LoginResponse
import com.fenlara.app.model.request.ContactRequest
import com.fenlara.app.model.request.SnoozeRequest
import com.fenlara.app.model.request.UpdateMACaddressRequest
import com.fenlara.app.pojoClasses.AllUserData
import com.fenlara.app.utils.ErrorMessage
import com.fenlara.app.utils.SuccessMessage
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object RetroUtils {

    fun loginApi(
        body: JsonObject,
        onSuccess: (LoginResponse) -> Unit,
        onFailure: (ErrorMessage) -> Unit
    ) {
        // Creating the Call sends nothing. enqueue returns at once, and exactly one of the two
        // callbacks below runs later.
        val call: Call<LoginResponse> = RetrofitClientInstance.API.loginApi(body)
        call.enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>, t: Throwable?) {
                // t is nullable in this signature, so a null throwable or a null message falls
                // back to the generic text.
                onFailure(ErrorMessage(t?.message ?: "An error occured. Please try again later."))
                Log.i("Connection 1:", "Connection error ${t?.localizedMessage}")
            }

            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>
            ) {
                // Retrofit leaves body() null for any non-2xx status, so error statuses always
                // reach the else branch.
                if (response.body() != null) {
                   // The !! cannot throw here because body() was checked for null just above.
                   var loginResponse: LoginResponse = response.body()!!
                    // A login counts as successful only when the returned user id is non-empty. A
                    // missing user, or a null or empty id, is reported as a login error.
                    if (!loginResponse.user?.id.isNullOrEmpty()) {
                        onSuccess(loginResponse)
                    } else {
                        onFailure(ErrorMessage("login error"))
                    }
                } else {
                    // Status 400 is read as a wrong ID. Every other status, such as 401 or 500,
                    // gets the generic message and is logged with its code.
                    if (response.code() == 400) {
                        onFailure(ErrorMessage("Incorrect ID\nPlease check your ID and try again"))
                    } else {
                        Log.i("Connection 2:", "Connection error ${response.code()}")
                        onFailure(ErrorMessage("An error occured. Please try again later."))
                    }
                }


            }
        })
    }


    /**
     * Sends the MAC address update and reports success only on a 2xx status.
     */
    fun updateApi(
        body: UpdateMACaddressRequest,
        onSuccess: (SuccessMessage) -> Unit,
        onFailure: (ErrorMessage) -> Unit
    ) {
        val call: Call<Void> = RetrofitClientInstance.API.updateApi(body)
        call.enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable?) {
                onFailure(ErrorMessage(t?.message ?: "An error occured. Please try again later."))
                Log.i("Connection 1:", "Connection error ${t?.localizedMessage}")
            }

            // Retrofit calls onResponse for every HTTP reply, so a 4xx or 5xx status is reported
            // as a failure here.
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // onSuccess always receives the same fixed "Success" message, because a Void
                // response carries no data.
                if (response.isSuccessful) onSuccess(SuccessMessage("Success"))
                else onFailure(ErrorMessage("An error occured. Please try again later."))
            }
        })
    }



    fun beaconUserApi(
        body: ContactRequest,
        onSuccess: (SuccessMessage) -> Unit,
        onFailure: (ErrorMessage) -> Unit
    ) {
        val call: Call<Void> = RetrofitClientInstance.API.beaconUser(body)
        call.enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable?) {
                onFailure(ErrorMessage(t?.message ?: "An error occured. Please try again later"))
            }

            // Uses the same status-only check as updateApi: any 2xx status is a success.
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) onSuccess(SuccessMessage("Success"))
                else onFailure(ErrorMessage("An error occured. Please try again later"))
            }
        })
    }


    /**
     * Follows the same flow as beaconUserApi, but builds the call through multiPartAPIs and logs
     * failures before reporting them.
     */
    fun beaconUserApi_multiPartRequest(
        body: ContactRequest,
        onSuccess: (SuccessMessage) -> Unit,
        onFailure: (ErrorMessage) -> Unit
    ) {
        val call: Call<Void> = RetrofitClientInstance.multiPartAPIs.beaconUser(body)
        call.enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable?) {
                // The log lines run only when the throwable has a message, but the failure
                // callback runs in every case.
                if (t?.message != null) {
                    Log.i("Connection", "Connection error ${t?.localizedMessage}")
                    Log.i("Connection", "Stack" + t)
                }
                onFailure(ErrorMessage(t?.message ?: "An error occured. Please try again later"))
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) onSuccess(SuccessMessage("Success"))
                else onFailure(ErrorMessage("An error occured. Please try again later"))
            }
        })
    }

    fun sendSnoozeDataApi(
        body: SnoozeRequest,
        onSuccess: (Void) -> Unit,
        onFailure: (ErrorMessage) -> Unit
    ) {
        val call: Call<Void> = RetrofitClientInstance.API.sendSnoozeData(body)
        // The result of the request is ignored.
        call.enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable?) {
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
            }
        })
    }


    /**
     * Fetches the device list for userId. Any parsed body, including an empty list, is passed to
     * onSuccess.
     */
    fun usersApi(
        userId: String,
        onSuccess: (ArrayList<AllUserData>) -> Unit,
        onFailure: (ErrorMessage) -> Unit
    ) {
        val call: Call<ArrayList<AllUserData>> = RetrofitClientInstance.API.getAllUsers(userId)
        call.enqueue(object : Callback<ArrayList<AllUserData>> {
            override fun onFailure(call: Call<ArrayList<AllUserData>>?, t: Throwable?) {
                onFailure(ErrorMessage(t?.message ?: "An error occured. Please try again later."))
            }

            override fun onResponse(
                call: Call<ArrayList<AllUserData>>?,
                response: Response<ArrayList<AllUserData>>?
            ) {
                // response is nullable in this override, so the safe call also routes a null
                // response to the else branch, along with non-2xx statuses.
                if (response?.body() != null) {
                    val users: ArrayList<AllUserData> = response.body()!!
                    onSuccess(users)
                } else {
                    onFailure(ErrorMessage("An error occured. Please try again later."))
                }
            }
        })
    }


}

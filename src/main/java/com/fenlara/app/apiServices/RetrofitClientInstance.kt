/*
 * Builds Retrofit clients for ApiInterface on top of OkHttp, with lenient Gson parsing and
 * 100-second connect and read timeouts. The API property and getAPI1 build their client once and
 * keep it in a private field for later calls. multiPartAPIs builds a new client on every access.
 * The clients that send a bearer token read it from the preferences reached through getPref, so
 * App must have finished onCreate before their first request.
 */
package com.fenlara.app.apiServices

import com.fenlara.app.app.App
import com.fenlara.app.app.getPref
import com.fenlara.app.utils.Constant
import com.google.gson.GsonBuilder
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClientInstance {
    // The system property fenlara.api.url points the app at another server (the stand-in in stubs/server)
    private val BASE_URL = System.getProperty("fenlara.api.url") ?: "https://api.service.example/"
    private var api: ApiInterface? = null
    private var multiPartAPI: ApiInterface? = null
    private var api1: ApiInterface? = null
    val API: ApiInterface get() {
        if (api == null) {
            val gson = GsonBuilder()
                .setLenient()
                .create()
            val interceptor = HttpLoggingInterceptor()
            interceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS)
            // At HEADERS level the logger would print the bearer token, so the value of this
            // header is masked in the log.
            interceptor.redactHeader("Authorization")
            val client = OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .addInterceptor { chain: Interceptor.Chain ->
                    val request = chain.request()
                    val pref = getPref()
                    // The token is stored encoded; "default" marks a missing entry
                    val storedToken = pref.mSharedPreferences.getString(pref.encode(Constant.token), "default")
                    // With no stored entry the header becomes "Bearer " with nothing after it;
                    // otherwise the decoded value is appended, so a stored token abc gives "Bearer
                    // abc".
                    val token = if (storedToken == "default") "" else pref.decode(storedToken!!)
                    val newReq = request.newBuilder()
                        .addHeader("Authorization", "Bearer " + token)
                        .build()
                    chain.proceed(newReq)
                }
                .addInterceptor(interceptor)
                .build()
            api = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build()
                .create(ApiInterface::class.java)
        }
        return api!!
    }


    fun getAPI1(): ApiInterface? {
        if (api1 == null) {
            val gson = GsonBuilder()
                .setLenient()
                .create()
            val interceptor = HttpLoggingInterceptor()
            interceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS)
            val client = OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build()
            // This client uses a fixed host on port 3000 instead of BASE_URL and adds no
            // Authorization header, so calls through it carry no token.
            api1 = Retrofit.Builder()
                .baseUrl("http://api.service.example:3000/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build()
                .create(ApiInterface::class.java)
        }
        return api1
    }

    val multiPartAPIs: ApiInterface
        get() {
            // A fresh client and file body are built on each access, and the multiPartAPI field is
            // overwritten each time rather than reused.
            val gson = GsonBuilder()
                .setLenient()
                .create()
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.HEADERS
            interceptor.redactHeader("Authorization")
            val MEDIA_TYPE_TEXT = MediaType.parse("text/plain")
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            val MEDIA_TYPE = MediaType.parse("application/octet-stream")
            val file = "dataFile.csv"
            // The file lives in the app's private files directory; OkHttp reads it when the
            // request body is written, so it must exist when the call is sent. App.context must
            // already be set here, or the !! throws.
            val path: String = App.context!!.filesDir.path + "/" + file
            val body: RequestBody = builder.addFormDataPart("dataFile",
                file, RequestBody.create(MEDIA_TYPE, File(path)))
                .build()
            val client = OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .addInterceptor { chain: Interceptor.Chain ->
                    val request = chain.request()
                    val pref = getPref()
                    // The token is stored encoded; "default" marks a missing entry
                    val storedToken = pref.mSharedPreferences.getString(pref.encode(Constant.token), "default")
                    val token = if (storedToken == "default") "" else pref.decode(storedToken!!)
                    val newReq = request.newBuilder()
                        .method("POST", body)
                        .addHeader("Authorization", "Bearer " + token)
                        .header("Connection", "close")
                        .build()
                    chain.proceed(newReq)
                }
                .addInterceptor(interceptor)
                .build()
            multiPartAPI = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build()
                .create(ApiInterface::class.java)
            return multiPartAPI!!
        }

    //region request body
    fun toRequestBody(value: String?): RequestBody {
        // Wraps a plain string as a text/plain body, for use as a form part in multipart calls.
        return RequestBody.create(MediaType.parse("text/plain"), value)
    }
}

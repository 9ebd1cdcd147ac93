/*
 * Builds and caches the Retrofit EldAPI, keyed on the base URL that ApiSettings returns at each
 * getApi call, so a changed setting takes effect on the next call. The OkHttp client adds the
 * session header from Pref to every request. It also passes each answer's Date header to the app's
 * time use case when that is a TimeNowUseCaseImpl.
 */
package com.ut.eld.api

import com.google.gson.GsonBuilder
import com.ut.eld.App
import com.ut.eld.shared.Pref
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import time.TimeNowUseCaseImpl
import java.util.concurrent.TimeUnit

/**
 * Holds the one EldAPI instance (RetrofitModule hands out the same one). It is rebuilt only when the
 * base URL setting changes. Every request carries the current session id; the Date of each answer syncs the app's time.
 */
object RetrofitManager {
    const val SESSION_HEADER = "X-Session-Id"

    private var api: EldAPI? = null
    private var apiUrl: String? = null

    /**
     * Synchronized so that two threads cannot build two clients at once. A cached instance built
     * for a different URL is replaced.
     */
    @JvmStatic
    @Synchronized
    fun getApi(): EldAPI {
        val url = ApiSettings.baseUrl()
        return api?.takeIf { url == apiUrl } ?: create(url).also {
            api = it
            apiUrl = url
        }
    }

    private fun create(baseUrl: String): EldAPI {
        // The session id is read inside the interceptor for each request, not when the client is
        // built, so a newly stored id is used without rebuilding.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header(SESSION_HEADER, Pref.getSessionId()).build()).also { response ->
                    // The server's clock syncs the app's time source.
                    response.headers.getDate("Date")?.let { (App.getInstanceOrNull()?.timeUseCase as? TimeNowUseCaseImpl)?.setServerTime(it.time) }
                }
            }
            .build()
        // Gson only parses the JSON answers; request bodies are already RequestBody instances, so
        // no request converter is involved.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .build()
            .create(EldAPI::class.java)
    }
}

/*
 * Both accessors ask RetrofitManager.getApi() on each call. The @JvmName stops the property getter
 * from clashing with getEldApi() on the JVM.
 */
package com.ut.eld.view.chat.core.network

import com.ut.eld.api.EldAPI
import com.ut.eld.api.RetrofitManager

/** The same EldAPI instance as RetrofitManager.getApi(), reachable as `eldApi` and `getEldApi()`. */
object RetrofitModule {
    val eldApi: EldAPI
        @JvmName("eldApiProperty") get() = RetrofitManager.getApi()

    fun getEldApi(): EldAPI = RetrofitManager.getApi()
}

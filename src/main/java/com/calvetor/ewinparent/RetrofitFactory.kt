/*
 * Builds Retrofit service proxies whose OkHttp client adds fixed app headers plus this object's
 * sn, uId and uToken to every request. Callers set baseUrl and these fields first. service()
 * delays createRetrofit until the delegate is first read, so each service gets its own Retrofit
 * and client.
 */
package com.calvetor.ewinparent

import android.os.Build
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络请求工具类
 */
object RetrofitFactory {

    //网络请求的相关配置
    private const val CONNECT_TIMEOUT_SECONDS = 20L
    private const val READ_TIMEOUT_SECONDS = 120L
    private const val WRITE_TIMEOUT_SECONDS = 300L
    private const val MAX_CACHE_SIZE_BYTES = 1 * 1024 * 1024 * 1024L

    //请求的基础信息
    var baseUrl: String = ""
    /**
     * HeaderInterceptor reads sn, uId and uToken on each request, so changes reach clients that
     * already exist.
     */
    var sn: String = ""
    var uId: String = ""
    var uToken: String = ""
    var sessionKey: String = ""

    /**
     * Client
     */
    fun createHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(HeaderInterceptor()) //设置请求拦截器

        //设置请求超时
        builder.connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        builder.readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        builder.writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)

        return builder.build()
    }

    /**
     * Service
     */
    inline fun <reified T> service(): Lazy<T> =
            lazy(LazyThreadSafetyMode.NONE) {
                // NONE mode skips locking, so the first read should happen on one thread, or two
                // instances may be created.
                createRetrofit().create(T::class.java)
            }

    /**
     * 构建Retrofit
     */
    fun createRetrofit(): Retrofit {
        // Retrofit rejects an empty or malformed baseUrl here, so it must be set before the first
        // service is used.
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(createHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }

    /**
     * 拦截器
     */
    class HeaderInterceptor : Interceptor{

        override fun intercept(chain: Interceptor.Chain): Response {

            //添加请求公共头
            val newRequestBuilder = chain.request().newBuilder()
            // addHeader appends rather than replaces, so a header the request already carries is
            // sent twice.
            newRequestBuilder.addHeader("pkg", "com.calvetor.ewinparent")
            newRequestBuilder.addHeader("vCode", "1")
            newRequestBuilder.addHeader("osType", "android")
            newRequestBuilder.addHeader("sysFrom", "10001")
            newRequestBuilder.addHeader("model", Build.PRODUCT)
            newRequestBuilder.addHeader("st","YOUR_ST_TOKEN")
            // Empty values are still sent, as empty headers.
            newRequestBuilder.addHeader("sn",sn)
            newRequestBuilder.addHeader("uId",uId)
            newRequestBuilder.addHeader("uToken",uToken)
            return chain.proceed(newRequestBuilder.build())
        }
    }
}

package com.calsafen.carverdict.data.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Single point of construction for the two NHTSA endpoints.
 *
 * The `by lazy` means each Retrofit instance is built once, on first use.
 * The shared OkHttp/Moshi clients are reused so both APIs share connection
 * pooling and one logging interceptor.
 */
object NhtsaClient {

    /**
     * Retrofit requires a base URL that ends in a slash; without it, relative endpoint paths
     * resolve against the parent segment. Each can be set through a system property.
     */
    private val VPIC_BASE = System.getProperty("carverdict.nhtsa.vpic", "https://vpic.nhtsa.dot.gov/api/")
    private val RECALLS_BASE = System.getProperty("carverdict.nhtsa.recalls", "https://api.nhtsa.gov/")

    /**
     * Added as an application interceptor, it logs each call once, even when OkHttp retries or
     * follows redirects.
     */
    private val logging: HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        // BASIC logs request and response lines only, without headers or bodies.
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * Both Retrofit instances share this client, so the timeouts and logging apply to VIN decoding
     * and recall lookups alike.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(logging)
        .build()

    // Kotlin-aware Moshi: KotlinJsonAdapterFactory reads the Kotlin class
    // structure reflectively, so no codegen is needed.
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * The two APIs live on different hosts, so each needs its own Retrofit instance with its own
     * base URL.
     */
    val vin: VinApi by lazy {
        Retrofit.Builder()
            .baseUrl(VPIC_BASE)
            .client(http)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(VinApi::class.java)
    }

    val recalls: RecallsApi by lazy {
        Retrofit.Builder()
            .baseUrl(RECALLS_BASE)
            .client(http)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(RecallsApi::class.java)
    }
}

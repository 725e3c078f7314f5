/*
 * Gets a device location fix and can turn coordinates into an address string. lastKnown picks the
 * newer cached fix from the GPS and network providers. request asks one enabled provider for a
 * single live update on the main looper. An AtomicBoolean lets only the first of the update, the
 * timeout or an error deliver the result, which is posted to the main thread and falls back to
 * lastKnown. fixBlocking wraps request with a latch for background callers, and addressOf
 * reverse-geocodes separately, since fixes built here carry an empty address.
 */
package com.evvetec.jianli.media

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** 位置获取；拿到经纬度，并可反查地址。 */
class Geo(private val context: Context) {

    data class Fix(val latitude: Double, val longitude: Double, val accuracy: Float, val address: String)

    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()

    @SuppressLint("MissingPermission")
    fun lastKnown(): Fix? {
        /**
         * No location service means no cached fix, so the result is null.
         */
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        var best: Location? = null
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // A provider that throws, for example without location permission, or that has no
            // cached fix is skipped.
            val l = runCatching { lm.getLastKnownLocation(p) }.getOrNull() ?: continue
            // The newest timestamp wins, not the best accuracy: a GPS fix at time 1000 loses to a
            // network fix at 2000.
            if (best == null || l.time > best.time) best = l
        }
        return best?.let { toFix(it) }
    }

    /** 主线程回调：请求一次定位，超时或失败时回落到缓存位置。 */
    @SuppressLint("MissingPermission")
    fun request(timeoutMs: Long = 4_000, onResult: (Fix?) -> Unit) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (lm == null) { onResult(lastKnown()); return }
        val done = AtomicBoolean(false)
        fun finish(loc: Location?) {
            // Both the location update and the timeout call finish, and only the first call passes
            // this guard.
            if (!done.compareAndSet(false, true)) return
            // When there is no live location, the cached fix is used, and that can still be null.
            main.post { onResult(loc?.let { toFix(it) } ?: lastKnown()) }
        }
        try {
            // GPS is preferred over network. If neither is enabled, the fallback result is
            // delivered at once.
            val provider = when {
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                else -> { finish(null); return }
            }
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Updates are removed after the first one, so the listener acts only once.
                    runCatching { lm.removeUpdates(this) }
                    finish(location)
                }
                override fun onProviderDisabled(provider: String) {}
                override fun onProviderEnabled(provider: String) {}
                @Deprecated("Deprecated in Java") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
            }
            // Callbacks run on the main looper with no minimum time or distance, so the first
            // update arrives as soon as the provider has one.
            lm.requestLocationUpdates(provider, 0, 0f, listener, Looper.getMainLooper())
            // The timeout is always scheduled. After a success, the guard in finish makes it a
            // no-op.
            main.postDelayed({ runCatching { lm.removeUpdates(listener) }; finish(null) }, timeoutMs)
        } catch (_: SecurityException) {
            finish(null)
        } catch (_: Exception) {
            finish(null)
        }
    }

    /** 阻塞等待一个定位（最多 [timeoutMs]）。务必放在非主线程调用。 */
    fun fixBlocking(timeoutMs: Long): Fix? {
        // A cached fix, however old, is returned without any live request.
        lastKnown()?.let { return it }
        val latch = CountDownLatch(1)
        var out: Fix? = null
        // The callback is posted to the main thread. A call made on the main thread would block it
        // in await until the latch times out.
        request(timeoutMs) { out = it; latch.countDown() }
        // The extra 800 ms leaves time for the posted timeout result to arrive. If await still
        // times out, out stays null.
        latch.await(timeoutMs + 800, TimeUnit.MILLISECONDS)
        return out ?: lastKnown()
    }

    /** 反编码为各地址行拼接；为空则回落为地区名，失败回空串。 */
    fun addressOf(latitude: Double, longitude: Double): String {
        // The point (0, 0) is treated as no location, and geocoding is skipped.
        if (latitude == 0.0 && longitude == 0.0) return ""
        return try {
            val res = Geocoder(context, Locale.CHINA).getFromLocation(latitude, longitude, 1)
            val a: Address? = res?.firstOrNull()
            if (a != null) {
                // When there are no lines, maxAddressLineIndex is -1, which gives an empty range.
                // The lines are joined with no separator.
                val joined = (0..a.maxAddressLineIndex).mapNotNull { a.getAddressLine(it) }.joinToString("")
                // A blank joined result falls back to the locality, or to an empty string if there
                // is none.
                joined.ifBlank { a.locality ?: "" }
            } else ""
        } catch (_: Exception) {
            ""
        }
    }

    private fun toFix(loc: Location) = Fix(loc.latitude, loc.longitude, loc.accuracy, "")
}

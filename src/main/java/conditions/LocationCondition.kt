/*
 * Decides whether the device's current place matches a rule value. evaluate() finds the most
 * accurate last known location, reverse geocodes it to a city, state or country name, caches that
 * name in resolvedPlace, and then compares it with the rule input according to the condition's
 * function name. The cache is filled only after a successful lookup, so a failed attempt is
 * retried on the next evaluate(), while resolve() empties it to force a fresh lookup.
 * reverseGeocode covers both the callback-based geocoder on Android 13 and later and the blocking
 * call on older versions.
 */
package conditions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import app.conditions.ConditionNode
import app.inspector.AppInspector
import app.model.LocationParams
import app.synotor.conditions.RuleNode
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class LocationCondition(node: RuleNode) : ConditionNode(node) {

    // Cached reverse geocoding result, cleared by resolve()
    @JvmField
    var resolvedPlace: String? = null

    /**
     * Calls the parent's resolve() first and then drops the cached place, so the next evaluate()
     * geocodes again.
     */
    override fun resolve() {
        super.resolve()
        resolvedPlace = null
    }

    override fun evaluate(): Boolean {
        // A condition carrying any other params type never matches.
        val params = condition as? LocationParams ?: return false

        val type = params.locationType
        val input = params.locationInput

        val inspector = AppInspector.getInstance()
        val appContext = inspector.getCurrentContext() ?: return false

        // Skips all location and geocoder work when an earlier call has already produced a place
        // name.
        if (resolvedPlace == null) {
            // Check if permission is granted
            val locationGranted = ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    appContext, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

            // Without either location permission nothing is looked up, resolvedPlace stays null
            // and evaluate() returns false.
            if (locationGranted) {
                // Any exception from the providers or the geocoder becomes null through
                // getOrNull(), so evaluate() returns false instead of throwing.
                resolvedPlace = runCatching {
                    val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    val providers = locationManager.getProviders(true)
                    var bestLocation: Location? = null
                    for (provider in providers.toList()) {
                        val loc = locationManager.getLastKnownLocation(provider)
                        // A smaller accuracy value means a tighter radius, so a 12 m fix from one
                        // provider replaces a 50 m fix from another.
                        if (loc != null && (bestLocation == null || loc.accuracy < bestLocation.accuracy)) {
                            bestLocation = loc
                        }
                    }

                    if (bestLocation == null) return@runCatching null

                    val geocoder = Geocoder(appContext, Locale.getDefault())
                    if (!Geocoder.isPresent()) return@runCatching null

                    val address = reverseGeocode(geocoder, bestLocation.latitude, bestLocation.longitude)
                        ?: return@runCatching null

                    // The type is matched case-insensitively, so "City" selects the locality; an
                    // unknown or null type yields null and the condition fails.
                    when (type?.lowercase()) {
                        "city"    -> address.locality
                        "state"   -> address.adminArea
                        "country" -> address.countryName
                        else      -> null
                    }
                }.getOrNull()
            }
        }

        val result = resolvedPlace ?: return false

        // LocationNotEquals and LocationNotLike count a missing input as a match, while
        // LocationEquals and LocationLike require one; LocationEquals is a case-sensitive
        // comparison.
        return when (condition.funcName) {
            "LocationEquals"    -> input != null && result == input
            "LocationNotEquals" -> input == null || result != input
            "LocationLike"      -> input != null && matchesRegex(input, result)
            "LocationNotLike"   -> input == null || !matchesRegex(input, result)
            else -> false
        }
    }

    companion object {
        @JvmStatic
        @Suppress("DEPRECATION")
        fun reverseGeocode(
            geocoder: Geocoder,
            latitude: Double,
            longitude: Double,
        ): android.location.Address? {
            // Returns the first matching address, or null when there is none or the lookup does
            // not answer in time.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                val latch = java.util.concurrent.CountDownLatch(1)
                val holder = Ref.ObjectRef<android.location.Address>()
                // Runs the listener-based call on its own thread while this thread blocks on the
                // latch; if the listener is never called, the wait ends with null.
                Thread {
                    geocoder.getFromLocation(
                        latitude, longitude, 1,
                        Geocoder.GeocodeListener { results ->
                            holder.element = results.firstOrNull()
                            latch.countDown()
                        },
                    )
                }.start()
                // Give the asynchronous geocoder at most 5 seconds to answer
                return if (latch.await(5, TimeUnit.SECONDS)) holder.element else null
            } else {
                // Older versions use the blocking call, and both a null list and an empty list
                // give null.
                return geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull()
            }
        }
    }
}

/*
 * Geocoder callback that puts the first address, or null for an empty list, into the shared ref
 * and releases the latch. An error releases the latch without touching the ref.
 */
package conditions

import android.location.Address
import android.location.Geocoder
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class GeocodeResultListener(
        private val resultRef: Ref.ObjectRef<Address?>,
        private val latch: CountDownLatch
) : Geocoder.GeocodeListener {
    override fun onGeocode(addresses: List<Address>) {
        resultRef.element = addresses.firstOrNull()
        latch.countDown()
    }

    override fun onError(errorMessage: String?) {
        latch.countDown()
    }
}

package stub

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.shadow.api.Shadow

/**
 * Stand-in for Google Play services' fused location provider, which this host lacks: the
 * client that LocationServices hands out delivers the host's fix (LOCATION=lat,lon in the start's
 * environment) to each registered LocationCallback on the looper the app names, at once and then
 * at the request's interval, until removeLocationUpdates. Without LOCATION no fix comes, as on a
 * device that has none. The other calls go to Play services' own client. Registered as a shadow
 * by the start's host.
 */
@Implements(LocationServices::class)
class FusedLocationStub {
    class Client(play: FusedLocationProviderClient) : FusedLocationProviderClient by play {
        private val handlers = HashMap<LocationCallback, Handler>()

        override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
            val fix = System.getenv("LOCATION")?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 2 }
            removeLocationUpdates(callback)
            if (fix != null) {
                val handler = Handler(looper ?: Looper.myLooper()!!)
                handlers[callback] = handler
                handler.post(object : Runnable {
                    override fun run() {
                        callback.onLocationResult(LocationResult.create(listOf(Location("fused").apply {
                            latitude = fix[0]; longitude = fix[1]; time = System.currentTimeMillis()
                        })))
                        handler.postDelayed(this, request.intervalMillis)
                    }
                })
            }
            return Tasks.forResult(null)
        }

        override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
            handlers.remove(callback)?.removeCallbacksAndMessages(null)
            return Tasks.forResult(null)
        }
    }

    companion object {
        private var client: Client? = null

        @Implementation
        @JvmStatic
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = client ?: Client(
            Shadow.directlyOn(LocationServices::class.java, "getFusedLocationProviderClient", ClassParameter.from(Context::class.java, context))
        ).also { client = it }
    }
}

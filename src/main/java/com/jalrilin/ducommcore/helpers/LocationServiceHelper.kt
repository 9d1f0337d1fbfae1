/*
 * Reads the device location through the fused location provider and sends its latitude and
 * longitude to the server through ProfileApis.updateUserLocation. getLastLocationAndSend checks,
 * in order, that both location permissions are granted and that the GPS or network provider is on,
 * then asks for the cached last location. If there is none, one fresh high-accuracy fix is
 * requested and sent when it arrives. If a check fails, the flag decides whether the user is sent
 * to location settings, asked for permissions, or nothing happens at all. The object keeps no
 * state between calls.
 */
package com.jalrilin.ducommcore.helpers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings

import androidx.core.app.ActivityCompat

import com.jalrilin.ducommcore.apis.ProfileApis
import com.jalrilin.ducommcore.utils.Lg
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

object LocationServiceHelper {
    private const val TAG = "LocationServiceHelper"

    @JvmStatic
    fun getLastLocationAndSend(
        context: Context,
        activity: Activity,
        mFusedLocationClient: FusedLocationProviderClient,
        isOpenDialogOrSettings: Boolean
    ) {
        if (checkPermissions(context)) {
            if (isLocationEnabled(context)) {
                // Because the listener is bound to the activity, it is dropped if the activity
                // stops before the task completes, and then nothing is sent.
                mFusedLocationClient.lastLocation
                    .addOnCompleteListener(activity) { task ->
                        if (!task.isSuccessful) {
                            Lg.d(TAG, "Last location request did not complete successfully")
                            // A failed lookup sends nothing and does not fall back to a fresh
                            // request.
                            return@addOnCompleteListener
                        }
                        val location = task.result
                        // The cached location can be null, for example when no fix has been taken
                        // yet; in that case a single new fix is requested.
                        if (location == null) {
                            requestNewLocationData(context)
                        } else {
                            Lg.d(TAG, "Location get latitude " + location.latitude + " longitude " + location.longitude)
                            sendLocationToServer(context, location)
                        }
                    }
            } else {
                if (isOpenDialogOrSettings) {
                    // Nothing is sent on this path; a later call has to try again after the user
                    // turns location on.
                    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            }
        } else {
            if (isOpenDialogOrSettings) {
                // This method does not retry after the user answers the dialog.
                requestPermissions(activity)
            }
        }
    }

    //always ask location
    private fun requestNewLocationData(context: Context) {
        // Intervals of 0 together with numUpdates of 1 ask for one fix as soon as possible. The
        // request ends after that one delivery, so the callback is never removed explicitly.
        val mLocationRequest = LocationRequest()
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest.interval = 0
        mLocationRequest.fastestInterval = 0
        mLocationRequest.numUpdates = 1

        val mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                val mLastLocation = locationResult.lastLocation
                Lg.d(TAG, "Location get CallBack latitude " + mLastLocation.latitude + " longitude " + mLastLocation.longitude)
                sendLocationToServer(context, mLastLocation)
            }
        }
        // A new client is made from the context; the client passed in by the caller is not used
        // here.
        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
        fusedLocationProviderClient.requestLocationUpdates(
            mLocationRequest,
            mLocationCallback,
            Looper.myLooper()
        )
    }

    private fun checkPermissions(context: Context): Boolean {
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    @JvmStatic
    fun requestPermissions(activity: Activity) {
        // The answer comes back to the activity tagged with request code 502.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ),
            502
        )
    }

    private fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    private fun sendLocationToServer(context: Context, location: Location) {
        // Double.toString turns, for example, 51.5 into "51.5", so the API receives text rather
        // than numbers.
        val latitude = location.latitude.toString()
        val longitude = location.longitude.toString()
        Lg.d(TAG, "Location Send to server using location post api: latitude: $latitude longitude $longitude")
        ProfileApis.updateUserLocation(context, latitude, longitude)
    }
}

package com.fenlara.app.activities

import android.location.LocationListener
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderApi
import com.google.android.gms.location.LocationRequest

/**
 * The body is empty and internal, so calls with this signature that resolve here request no
 * updates.
 */
internal fun FusedLocationProviderApi.requestLocationUpdates(googleApiClient: GoogleApiClient, locationRequest: LocationRequest, locationListener: LocationListener) {

}

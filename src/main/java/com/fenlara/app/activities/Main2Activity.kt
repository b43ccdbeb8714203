package com.fenlara.app.activities

import android.location.LocationListener
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderApi
import com.google.android.gms.location.LocationRequest

/**
 * The body is empty, so any call that resolves to this extension requests no location updates.
 */
private fun FusedLocationProviderApi.requestLocationUpdates(googleApiClient: GoogleApiClient, locationRequest: LocationRequest, locationListener: LocationListener) {

}

/*
 * Tracks GPS fixes from the system LocationManager and exposes them as four StateFlows: a
 * monitoring flag, a Czech status text, the latest fix and a moving flag. startMonitoring
 * registers the listener, stopMonitoring removes it, and toggleMonitoring switches between the
 * two. The listener compares each fix with the one before it to decide whether the device is
 * moving. The previous fix is not cleared on stop, so the first fix after a restart is compared
 * with the last fix from before the pause.
 */
package com.ralnelin.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LocationMonitorManager(private val context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val _isMonitoring = MutableStateFlow(false)
    val isMonitoring: StateFlow<Boolean> = _isMonitoring

    private val _status = MutableStateFlow("Neaktivní")
    val status: StateFlow<String> = _status

    private val _currentLocation = MutableStateFlow<Location?>(null)
    val currentLocation: StateFlow<Location?> = _currentLocation

    private val _isMoving = MutableStateFlow(false)
    val isMoving: StateFlow<Boolean> = _isMoving

    /**
     * Holds the previous fix and its timestamp for the movement check and keeps both across stop
     * and start.
     */
    private var lastLocation: Location? = null
    private var lastLocationTimestampMs: Long? = null

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val previous = lastLocation
            val previousTime = lastLocationTimestampMs

            lastLocation = location
            lastLocationTimestampMs = location.time
            _currentLocation.value = location

            // The very first fix has nothing to compare with, so it never counts as movement.
            if (previous == null || previousTime == null) {
                _isMoving.value = false
                _status.value = "Čekám na pohyb"
                return
            }

            // Flooring the gap at one second keeps equal or out-of-order timestamps from giving a
            // zero or negative divisor.
            val deltaTimeMs = (location.time - previousTime).coerceAtLeast(1000L)
            val distanceMeters = previous.distanceTo(location)
            // Example: 10 m between fixes 2000 ms apart gives 10 / 2.0 = 5 m/s.
            val speedMs = if (deltaTimeMs > 0) (distanceMeters / (deltaTimeMs / 1000.0)) else 0.0

            // Movement requires enough distance, a recent previous fix and a minimal speed.
            val moved = distanceMeters >= 8f && deltaTimeMs <= 15_000L && speedMs >= 0.4
            // Example: 6 m in 1 s fails the distance rule, and 20 m over 20 s fails the 15 s
            // recency rule, so neither sets the moving flag.
            _isMoving.value = moved
            _status.value = if (moved) "Detekován pohyb" else "Čekám na pohyb"
        }

        override fun onProviderEnabled(provider: String) {
            // The status reflects whether monitoring is active at the moment the provider comes
            // back.
            _status.value = if (_isMonitoring.value) "Sleduji polohu" else "GPS je dostupné"
        }

        override fun onProviderDisabled(provider: String) {
            _status.value = "GPS je vypnuté"
        }
    }

    /**
     * Returns whether monitoring is active after the call, checking permission first, then whether
     * GPS is enabled, then whether monitoring is already running.
     */
    fun startMonitoring(permissionGranted: Boolean): Boolean {
        if (!permissionGranted) {
            _status.value = "Čekám na oprávnění"
            return false
        }

        val hasGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!hasGps) {
            _status.value = "GPS není dostupné"
            return false
        }

        // An existing registration is kept as it is, so the listener is not registered a second
        // time.
        if (_isMonitoring.value) return true

        // Asks for updates at most every 1000 ms with no minimum distance, so fixes keep arriving
        // while stationary.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            1000,
            0f,
            locationListener
        )
        _isMonitoring.value = true
        _isMoving.value = false
        _status.value = "Sleduji polohu"
        return true
    }

    fun stopMonitoring() {
        // The state is reset even when monitoring was not active, so stopping while idle still
        // sets the paused status.
        if (_isMonitoring.value) {
            locationManager.removeUpdates(locationListener)
        }
        _isMonitoring.value = false
        _isMoving.value = false
        _status.value = "Pozastaveno"
    }

    /**
     * Returns the new state: false after stopping, otherwise whatever startMonitoring reports.
     */
    fun toggleMonitoring(permissionGranted: Boolean): Boolean {
        return if (_isMonitoring.value) {
            stopMonitoring()
            false
        } else {
            startMonitoring(permissionGranted)
        }
    }

    fun hasFineLocationPermission(): Boolean {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
}

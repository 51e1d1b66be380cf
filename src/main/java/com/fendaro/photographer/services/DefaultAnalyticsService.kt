/*
 * Sends a tracking key to Firebase Analytics as an event with no parameters, named by the key's
 * name, and also logs it to Timber at info level.
 */
package com.fendaro.photographer.services

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.fendaro.photographer.services.models.TrackingKey
import timber.log.Timber

class DefaultAnalyticsService {
    private val firebaseAnalytics = Firebase.analytics

    fun track(trackingKey: TrackingKey) {
        firebaseAnalytics.logEvent(trackingKey.name, null)
        Timber.i("Analytics: ${trackingKey.name}")
    }
}

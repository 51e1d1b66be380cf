/*
 * Counts positive and negative events and asks the Play in-app review flow for a rating once the
 * counts and the last request time allow it. The two counters and the stored request timestamp are
 * combined in a coroutine, so a change to any of them runs the check again. A successful review
 * request stores the current time, which blocks further requests for 30 days.
 */
package com.fendaro.photographer.services

import com.google.android.play.core.review.ReviewManagerFactory
import com.fendaro.photographer.MainActivity
import com.fendaro.photographer.services.extensions.daysPassedSince
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Used to ask the user for an app rating.
 *
 * @param userPreferenceService Used to check when the last app rating was requested
 */
class DefaultAppRatingService (
    private val activity: StateFlow<MainActivity?>,
    private val scope: CoroutineScope,
    private val userPreferenceService: DefaultUserPreferenceService
) {
    /**
     * Both counters only ever grow here, because the public methods below only increment them.
     */
    private val numberOfPositiveEvents = MutableStateFlow(0)
    private val numberOfNegativeEvents = MutableStateFlow(0)

    init {
        scope.launch {
            // The combine lambda returns nothing, and the bare collect() only keeps the flow
            // running so that each emission re-runs the check.
            combine(
                numberOfPositiveEvents,
                numberOfNegativeEvents,
                userPreferenceService.timestampAppRatingRequested.observable
            ) { numberPositive, numberNegative, lastAppRatingRequest ->

                if (lastAppRatingRequest != null && lastAppRatingRequest.daysPassedSince < 30) {
                    // A request made less than 30 days ago blocks a new one, and a null timestamp
                    // lets this check pass.
                    return@combine
                }

                // One negative event is enough to block the request for as long as this service
                // lives.
                if(numberNegative > 0) {
                    return@combine
                }

                // The request fires only at exactly three positive events: counts of 1 and 2 are
                // skipped, 3 requests, and 4 or more skip again.
                if (numberPositive != 3) {
                    return@combine
                }

                // request rating
                requestAppRating()
            }.collect()
        }
    }

    private fun requestAppRating() {
        Timber.i("App rating service: Request rating")

        // Without an attached activity the request is silently dropped.
        val activity = activity.value ?: return

        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if(request.isSuccessful) {
                val reviewInfo = request.result
                // The timestamp is stored right after the review flow is launched, and the outcome
                // of that flow is not awaited.
                manager.launchReviewFlow(activity, reviewInfo)

                // update app rating timestamp
                userPreferenceService.timestampAppRatingRequested.value = Date()
            } else {
                Timber.e(
                    request.exception ?: Throwable("App rating request: unknown"),
                    "App rating request error"
                )
            }
        }
    }

    /**
     * Used to note a positive event.
     */
    fun positiveEventHappened() {
        // Each increment emits a new value, which re-runs the combined check set up in init.
        numberOfPositiveEvents.value += 1
    }

    /**
     * Used to note a negative event.
     */
    fun negativeEventHappened() {
        numberOfNegativeEvents.value += 1
    }

}

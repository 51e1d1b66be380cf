/*
 * Routes navigation commands to whatever collects navigationRequests and mirrors the
 * NavController's current route for observers. navigateTo, navigateBack and navigateBackToCamera
 * each launch a coroutine in the given scope that emits a NavigationRequest. navigateTo first
 * sends the destination's tracking key to analytics when it has one.
 */
package com.fendaro.photographer.services

import androidx.navigation.NavController
import com.fendaro.photographer.scenes.NavigationContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DefaultNavigationService(
    private val scope: CoroutineScope,
    private val analyticsService: DefaultAnalyticsService
) {
    /**
     * With no replay or buffer, a request emitted while nothing collects is dropped, and emit
     * suspends until active collectors take it.
     */
    private val _navigationRequests = MutableSharedFlow<NavigationRequest>()
    val navigationRequests: SharedFlow<NavigationRequest> = _navigationRequests.asSharedFlow()

    /**
     * Stays null until the listener from observeNavController reports a destination, and a route
     * may itself be null.
     */
    private val _currentDestination = MutableStateFlow<String?>(null)
    val currentDestination: StateFlow<String?> = _currentDestination.asStateFlow()

    fun observeNavController(navController: NavController) {
        navController.addOnDestinationChangedListener { _, destination, _ ->
            _currentDestination.value = destination.route
        }
    }

    fun navigateTo(destination: NavigationContent) {
        scope.launch {
            // Tracking runs before the emit in the same coroutine, so it is recorded even if no
            // one collects the request.
            destination.trackingKey?.let {
                analyticsService.track(it)
            }
            _navigationRequests.emit(NavigationRequest.To(destination))
        }
    }

    fun navigateBack() {
        scope.launch {
            _navigationRequests.emit(NavigationRequest.Back)
        }
    }

    fun navigateBackToCamera() {
        scope.launch {
            _navigationRequests.emit(NavigationRequest.BackToCamera)
        }
    }
}

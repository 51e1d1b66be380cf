/*
 * Hosts the app's single activity. It registers itself with the shared services, picks onboarding
 * or camera as the first screen, and builds a Compose navigation graph of the camera, gallery,
 * onboarding and settings screens, each given the same services object. Navigation runs through
 * the navigation service: the service observes the controller to track the current route, while a
 * collector inside the composition turns each request it emits into a controller call. Outside the
 * composition, the activity restarts the camera preview whenever it stops and asks for camera
 * permission on resume while the camera route is current.
 */
package com.fendaro.photographer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseInOutBack
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.fendaro.photographer.scenes.NavigationContent
import com.fendaro.photographer.scenes.camera.ui.CameraScreen
import com.fendaro.photographer.scenes.gallery.GalleryListView
import com.fendaro.photographer.scenes.gallery.GalleryPreviewView
import com.fendaro.photographer.scenes.gallery.GalleryRatingFilteringOption
import com.fendaro.photographer.scenes.gallery.GalleryThumbnailsView
import com.fendaro.photographer.scenes.onboarding.OnboardingScreen
import com.fendaro.photographer.scenes.settings.SettingsScreen
import com.fendaro.photographer.services.NavigationRequest
import kotlinx.coroutines.launch
import com.fendaro.photographer.scenes.UserMessageView

class MainActivity : ComponentActivity() {
    /**
     * Looked up on every access by casting the application, so this works only while the app's
     * application class is MainApplication; any other class makes the cast throw.
     */
    val services: DefaultServices get() = (application as MainApplication).services

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Done first in onCreate, so services that read mainActivityFlow see this instance before
        // the content and collectors below start.
        services.mainActivityFlow.value = this
        services.permissionService.setUp(this)

        val navigationService = services.navigationService

        // Read once, here: onboarding is the start screen only while no finish timestamp is
        // stored. A timestamp set later does not change the start destination of this NavHost; it
        // takes effect the next time an activity is created.
        val initialDestination = if (services.preferencesService.timestampOnboardingFinished.value == null) {
            NavigationContent.Onboarding
        } else {
            NavigationContent.Camera
        }

        setContent {
            val navController = rememberNavController()
            // Keyed on Unit, so the controller is handed to the navigation service once when this
            // content enters composition; disposal undoes nothing.
            DisposableEffect(Unit) {
                navigationService.observeNavController(navController)
                onDispose {  }
            }

            // Runs for as long as this content stays composed and is cancelled with it, handling
            // requests one at a time in the order they are emitted.
            LaunchedEffect(Unit) {
                navigationService.navigationRequests.collect { navigationRequest ->
                    val currentRoute = services.navigationService.currentDestination.value
                    // The route is read before navigating, so it names the screen being left, not
                    // the target.
                    when (navigationRequest) {
                        is NavigationRequest.To -> {
                            // Leaving onboarding clears the stack up to and including the start
                            // destination. For example, from Onboarding a To(Camera) leaves Camera
                            // as the only entry, so Back then leaves the app instead of returning
                            // to onboarding. From any other route the target is simply pushed.
                            navController.navigate(navigationRequest.content.route) {
                                if (currentRoute == NavigationContent.Onboarding.route) {
                                    // If we're navigating toward having onboarded, remove onboarding destination
                                    popUpTo(navController.graph.startDestinationId) {
                                        inclusive = true
                                    }
                                }
                            }
                        }
                        // Clears the whole stack and pushes a fresh Camera entry: Camera,
                        // GalleryList, gallery_thumbnails becomes just Camera, whichever screen
                        // started the app.
                        NavigationRequest.BackToCamera -> {
                            navController.navigate(NavigationContent.Camera.route) {
                                popUpTo(navController.graph.startDestinationId) {
                                    inclusive = true
                                }
                            }
                        }
                        // The Boolean result is ignored, so a Back with nothing left to pop does
                        // nothing here.
                        NavigationRequest.Back -> {
                            navController.popBackStack()
                        }
                    }
                }
            }

            // The start route is fixed by initialDestination for this composition; later changes
            // to the preference do not move it.
            NavHost(
                navController,
                startDestination = initialDestination.route,
            ) {
                // Camera slides in toward the left, leaves upward when another screen is pushed
                // over it, and slides right when popped. No popEnterTransition is given, so
                // returning to it reuses the enter slide.
                composable(
                    route = NavigationContent.Camera.route,
                    enterTransition = {
                        slideIntoContainer(
                            AnimatedContentTransitionScope.SlideDirection.Left,
                            animationSpec = tween(200, easing = LinearOutSlowInEasing)
                        )
                    },
                    exitTransition = {
                        slideOutOfContainer(
                            AnimatedContentTransitionScope.SlideDirection.Up,
                            animationSpec = tween(200, easing = EaseInCubic)
                        )
                    },
                    popExitTransition = {
                        slideOutOfContainer(
                            AnimatedContentTransitionScope.SlideDirection.Right,
                            animationSpec = tween(200, easing = EaseOutCubic)
                        )
                    }
                ) {
                    CameraScreen(services = services)
                }
                galleryScreen(NavigationContent.GalleryList.route) {
                    GalleryListView(services = services)
                }
                // The collection id is passed on as a nullable string; a missing argument reaches
                // the view as null rather than failing here.
                galleryScreen("gallery_thumbnails/{mediaCollectionId}") { backStackEntry ->
                    GalleryThumbnailsView(
                        services = services,
                        mediaCollectionId = backStackEntry.arguments?.getString("mediaCollectionId")
                    )
                }
                // Arguments come back as the strings NavigationContent.GalleryPreview put in the route.
                galleryScreen("gallery_preview/{mediaCollectionId}/{ratingFilteringOption}/{initialIndex}") { backStackEntry ->
                    GalleryPreviewView(
                        services = services,
                        mediaCollectionId = backStackEntry.arguments?.getString("mediaCollectionId"),
                        ratingFilteringOption = backStackEntry.arguments?.getString("ratingFilteringOption")
                            ?.let { GalleryRatingFilteringOption.fromString(it) }
                            ?: GalleryRatingFilteringOption.ALL,
                        initialIndex = backStackEntry.arguments?.getString("initialIndex")?.toIntOrNull()
                    )
                }
                // Onboarding appears without an enter animation. Its exit easing, EaseInOutBack,
                // pulls back slightly before and after the upward slide, unlike the cubic easings
                // of the other screens.
                composable(
                    route = NavigationContent.Onboarding.route,
                    enterTransition = { EnterTransition.None },
                    exitTransition = {
                        slideOutOfContainer(
                            AnimatedContentTransitionScope.SlideDirection.Up,
                            animationSpec = tween(200, easing = EaseInOutBack)
                        )
                    },
                    popExitTransition = {
                        slideOutOfContainer(
                            AnimatedContentTransitionScope.SlideDirection.Right,
                            animationSpec = tween(200, easing = EaseOutCubic)
                        )
                    }
                ) {
                    OnboardingScreen(services = services)
                }
                // Settings slides down from the top on entry and drops down again when popped,
                // while pushing a screen over it still moves it up.
                composable(
                    route = NavigationContent.Settings.route,
                    enterTransition = {
                        slideIntoContainer(
                            AnimatedContentTransitionScope.SlideDirection.Down,
                            animationSpec = tween(200, easing = LinearOutSlowInEasing)
                        )
                    },
                    exitTransition = {
                        slideOutOfContainer(
                            AnimatedContentTransitionScope.SlideDirection.Up,
                            animationSpec = tween(200, easing = EaseInCubic)
                        )
                    },
                    popExitTransition = {
                        slideOutOfContainer(
                            AnimatedContentTransitionScope.SlideDirection.Down,
                            animationSpec = tween(200, easing = EaseOutCubic)
                        )
                    }
                ) {
                    SettingsScreen(services = services)
                }
            }
            // Composed after the NavHost, so the root places it on top of whichever screen shows.
            UserMessageView(services = services)
        }

        // Any time the camera reports it is not previewing, preview is started again. This runs in
        // this activity's lifecycle scope, not the composition's, so a recreated activity replaces
        // the collector instead of adding one.
        lifecycleScope.launch {
            // Every false value that reaches the collector, a first one included, calls
            // startPreview. Collection lasts until the lifecycle scope is cancelled when this
            // activity is destroyed.
            services.cameraService.isPreviewing.collect {
                if (!it) {
                    services.cameraService.startPreview()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Permission is asked on each resume, but only while the tracked route is the camera. The
        // empty callback ignores the outcome.
        if (services.navigationService.currentDestination.value == NavigationContent.Camera.route) {
            services.permissionService.requestCameraPermission {}
        }
    }

    /**
     * super.onDestroy runs first; the services reference is cleared only if no newer activity has
     * replaced it.
     */
    override fun onDestroy() {
        super.onDestroy()
        // A destroyed activity is no longer handed to the services; a newer one may be already.
        if (services.mainActivityFlow.value === this) services.mainActivityFlow.value = null
    }
}

/** A gallery screen: it slides in from the left, up when left forward and to the right when popped. */
private fun NavGraphBuilder.galleryScreen(
    route: String,
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit,
) = composable(
    route = route,
    enterTransition = {
        slideIntoContainer(
            AnimatedContentTransitionScope.SlideDirection.Right,
            animationSpec = tween(200, easing = LinearOutSlowInEasing)
        )
    },
    exitTransition = {
        slideOutOfContainer(
            AnimatedContentTransitionScope.SlideDirection.Up,
            animationSpec = tween(200, easing = EaseInCubic)
        )
    },
    popExitTransition = {
        slideOutOfContainer(
            AnimatedContentTransitionScope.SlideDirection.Right,
            animationSpec = tween(200, easing = EaseOutCubic)
        )
    },
    content = content,
)

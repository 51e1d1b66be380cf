/*
 * Models each navigation destination as a sealed subclass with a route string, embedding arguments
 * into the route, and derives an analytics key and a display name by exhaustive when.
 */
package com.fendaro.photographer.scenes

import com.fendaro.photographer.scenes.gallery.GalleryRatingFilteringOption
import com.fendaro.photographer.services.models.TrackingKey

sealed class NavigationContent(val route: String) {
    /**
     * Only GalleryList and Settings map to a key; with no else branch, a new subclass fails to
     * compile until it is added here.
     */
    val trackingKey: TrackingKey?
        get() {
            return when (this) {
                is Camera -> null
                is GalleryList -> TrackingKey.openPhotoBrowser
                is GalleryThumbnails, is GalleryPreview, is Onboarding -> null
                is Settings -> TrackingKey.openSettings
            }
        }

    val name: String
        get() {
            return when (this) {
                is Camera -> "Camera"
                is GalleryList -> "Gallery list"
                is GalleryThumbnails -> "Gallery thumbnails"
                is GalleryPreview -> "Gallery preview"
                is Onboarding -> "Onboarding"
                is Settings -> "Settings"
            }
        }

    object Camera : NavigationContent("camera")
    object GalleryList : NavigationContent("gallery_list")
    data class GalleryThumbnails(val mediaCollectionId: String) :
        NavigationContent("gallery_thumbnails/$mediaCollectionId")

    /**
     * For collection "abc", an option named X and index 3, the route is "gallery_preview/abc/X/3".
     */
    data class GalleryPreview(
        val mediaCollectionId: String,
        val ratingFilteringOption: GalleryRatingFilteringOption,
        val initialIndex: Int,
    ) : NavigationContent("gallery_preview/$mediaCollectionId/${ratingFilteringOption.name}/$initialIndex")

    object Onboarding : NavigationContent("onboarding")
    object Settings : NavigationContent("settings")
}

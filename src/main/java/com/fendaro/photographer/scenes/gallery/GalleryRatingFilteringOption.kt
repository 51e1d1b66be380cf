/*
 * Gallery rating filters, parsed from text by name ignoring case; unknown text gives null.
 */
package com.fendaro.photographer.scenes.gallery

enum class GalleryRatingFilteringOption {
    ALL, NO_RATING, THUMBS_DOWN, THUMBS_UP;

    companion object {
        fun fromString(value: String): GalleryRatingFilteringOption? {
            return entries.find { it.name.equals(value, ignoreCase = true) }
        }
    }
}

/*
 * Two rating values, thumbs up or down, with no neutral constant.
 */
package com.fendaro.photographer.services.database

enum class MediaItemRating {
    THUMBS_UP,
    THUMBS_DOWN
}

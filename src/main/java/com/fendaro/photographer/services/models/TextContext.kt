/*
 * Names the UI spots where text appears, so displayableText can vary its wording for each spot.
 */
package com.fendaro.photographer.services.models

enum class TextContext {
    GRID_BUTTON,
    BIG_CIRCLE_BUTTON,
    BOTTOM_MENU,
    LONG_TEXT,
    SHORT_TEXT,
    DEBUG
}

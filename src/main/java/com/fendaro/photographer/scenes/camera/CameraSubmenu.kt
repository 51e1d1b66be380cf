/*
 * Lists the camera screen's submenus and gives each a display title, a content description equal
 * to that title, and whether it sits on top.
 */
package com.fendaro.photographer.scenes.camera

enum class CameraSubmenu {
    FLASH,
    SOUND,
    INITIAL_TIMER_DELAY,
    SCHEDULING,
    NUMBER_OF_IMAGES,
    SCREEN_SETTINGS;

    val title: String
        get() = when(this) {
            FLASH -> "Flash"
            SOUND -> "Sounds"
            INITIAL_TIMER_DELAY -> "Initial Delay"
            SCHEDULING -> "Timer Speed"
            NUMBER_OF_IMAGES -> "Number of Photos"
            SCREEN_SETTINGS -> "Screen Settings"
        }

    val contentDescription: String
        get() = title

    /**
     * Only FLASH and SOUND return true, so every other submenu is placed elsewhere.
     */
    fun shouldShowOnTop(): Boolean = when(this) {
            FLASH -> true
            SOUND -> true
            INITIAL_TIMER_DELAY -> false
            SCHEDULING -> false
            NUMBER_OF_IMAGES -> false
            SCREEN_SETTINGS -> false
        }
}

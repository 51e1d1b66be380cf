/*
 * Serializable flash mode that implements UserPreferenceDisplayable. Each mode maps to an outlined
 * Material icon, a label chosen by text context, and a summary sentence. The companion converts to
 * and from the constant's position.
 */
package com.fendaro.photographer.services.models.preferences

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FlashAuto
import androidx.compose.material.icons.outlined.FlashOff
import androidx.compose.material.icons.outlined.FlashOn
import androidx.compose.ui.graphics.vector.ImageVector
import com.fendaro.photographer.services.models.TextContext
import com.fendaro.photographer.services.models.UserPreferenceDisplayable
import kotlinx.serialization.Serializable

@Serializable
enum class Flash : UserPreferenceDisplayable {
    OFF, ON, AUTO;


    override val icon: ImageVector
        get() {
            return when (this) {
                OFF -> Icons.Outlined.FlashOff
                ON -> Icons.Outlined.FlashOn
                AUTO -> Icons.Outlined.FlashAuto
            }
        }

    override fun displayableText(context: TextContext): String {
        return when (context) {
            // The big circle button gets uppercase labels, and every other context gets the
            // mixed-case short form, e.g. AUTO shows as "Auto" in the bottom menu.
            TextContext.BIG_CIRCLE_BUTTON -> shortTextRepresentationCaps
            TextContext.GRID_BUTTON, TextContext.BOTTOM_MENU, TextContext.SHORT_TEXT, TextContext.LONG_TEXT, TextContext.DEBUG -> shortTextRepresentation
        }
    }

    private val debugDescription: String get() = when (this) {
        OFF -> "Off"
        ON -> "On"
        AUTO -> "Auto"
    }

    private val shortTextRepresentation: String get() = when (this) {
        OFF -> "Off"
        ON -> "On"
        AUTO -> "Auto"
    }

    private val shortTextRepresentationCaps: String get() = when (this) {
        OFF -> "OFF"
        ON -> "ON"
        AUTO -> "AUTO"
    }

    /**
     * Full sentence explaining the mode, separate from the short labels used on buttons.
     */
    val summary: String get() = when (this) {
        OFF -> "Flash is turned off and it won't be used."
        ON -> "Flash will be used for the next recording."
        AUTO -> "Auto: The device decides when to activate the flash."
    }

    companion object {
        fun fromInt(value: Int): Flash {
            // Indexes entries by position, so it relies on the declaration order OFF, ON, AUTO: 0
            // gives OFF and 2 gives AUTO, while a value outside 0..2 throws
            // IndexOutOfBoundsException.
            return entries[value]
        }
        fun toInt(flash: Flash): Int {
            // Inverse of fromInt; reordering the constants would change the mapping in both
            // directions.
            return flash.ordinal
        }
    }
}

/*
 * Represents how many photos a capture run takes, where a count of 0 means the run goes on until
 * stopped. The public constructor clamps negative counts to 0 and sets checked to true. Whether a
 * value is single, infinite or a series is found by comparing it with the companion's fixed
 * values. Those same companion values supply the option lists and the default.
 */
package com.fendaro.photographer.services.models.preferences

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBox
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.ui.graphics.vector.ImageVector

import com.fendaro.photographer.services.extensions.shortened
import com.fendaro.photographer.services.models.TextContext
import com.fendaro.photographer.services.models.UserPreferenceDisplayable

import kotlinx.serialization.Serializable

import kotlin.math.max

@Serializable
data class NumberOfImages private constructor (
    val imageCount: Int,
    val checked: Boolean
) : Comparable<NumberOfImages>, UserPreferenceDisplayable  {

    /**
     * Example: NumberOfImages(-3) stores 0 and so equals untilStopped.
     */
    constructor(imageCount: Int) : this(max(0, imageCount), true)

    override val icon: ImageVector
        get() = if (isSingle) {
            Icons.Outlined.AccountBox
        } else if (isInfinite) {
            Icons.Outlined.Contacts
        } else {
            Icons.Outlined.Contacts
        }

    override fun displayableText(context: TextContext): String {
        return when (context) {
            TextContext.BIG_CIRCLE_BUTTON -> multichoiceMainSelectorTextRepresentation
            TextContext.GRID_BUTTON -> shortTextRepresentation
            TextContext.BOTTOM_MENU -> shortTextRepresentation
            TextContext.SHORT_TEXT -> shortTextRepresentation
            TextContext.LONG_TEXT -> longTextRepresentation
            TextContext.DEBUG -> this.description
        }
    }

    /**
     * This orders by count only, so until-stopped (0) sorts before every finite count.
     */
    override fun compareTo(other: NumberOfImages) =
        imageCount.compareTo(other.imageCount)

    val id: Int
        get() = imageCount

    val description: String
        get() = shortTextRepresentation

    val shortTextRepresentation: String
        get() = if (imageCount == 0) "∞" else imageCount.toDouble().shortened()

    private val longTextRepresentation: String
        get() = if (imageCount == 0) "Until stopped" else shortTextRepresentation

    private val multichoiceMainSelectorTextRepresentation: String
        get() = if (this.isSingle) {
            "SINGLE"
        } else if (this.isInfinite) {
            "INFINITE"
        } else {
            "SERIES"
        }

    /**
     * Example: a count of 1 gives "Takes 1 photo and stops.", while 25 gives "Takes 25 photos and
     * stops."
     */
    val onboardingSummary: String
        get() = if (imageCount == 0) {
            "Takes photos until stopped."
        } else {
            "Takes $imageCount ${if (imageCount == 1) "photo" else "photos"} and stops."
        }

    /**
     * This is true for a series whose count is not among the preset series values, so 7 is custom
     * while 25 is not.
     */
    val isCustomSeries: Boolean
        get() = isSeries && !seriesValues.contains(this)

    /**
     * This relies on data-class equality, which compares both imageCount and checked.
     */
    val isSingle: Boolean
        get() = this == single

    val isSeries: Boolean
        get() = !isSingle && !isInfinite
    val isInfinite: Boolean
        get() = this == untilStopped

    companion object {
        val single = NumberOfImages(1)
        val untilStopped = NumberOfImages(0)
        val defaultValue = NumberOfImages(10)

        val onboardingSliderValues: List<NumberOfImages> = listOf(5, 10, 25, 50, 100, 250, 500, 0).map { NumberOfImages(it) }
        val watchValues: List<NumberOfImages> = listOf(1, 3, 5, 10, 25, 50, 100, 250, 500, 0).map { NumberOfImages(it) }
        val seriesValues: List<NumberOfImages> = listOf<Int>(3, 5, 10, 25, 50, 100, 250, 500, 1000).map { NumberOfImages(it) }

        /**
         * Indexes 0 to 7 map onto the slider list, with 7 giving until-stopped. Any index outside
         * that range, including a negative one, falls back to the default of 10, because getOrNull
         * returns null there.
         */
        fun makeFromOnboardingSliderIndex(index: Int): NumberOfImages {
            //index should be 0 ... 7
            return onboardingSliderValues.getOrNull(index) ?: defaultValue
        }
    }
}

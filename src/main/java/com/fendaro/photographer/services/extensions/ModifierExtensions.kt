/*
 * Makes a modifier clickable without any ripple or other press indication, giving each modified
 * element its own interaction source that persists across recompositions.
 */
package com.fendaro.photographer.services.extensions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

fun Modifier.noRippleClickable(
    interactionSource: MutableInteractionSource? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = composed {
    // Remember has no keys, so only the first interactionSource passed is kept and later different
    // ones are ignored.
    val rememberedInteractionSource = remember {
        interactionSource ?: MutableInteractionSource()
    }
    this.clickable(
        interactionSource = rememberedInteractionSource,
        indication = null,
        enabled = enabled,
        onClick = { onClick() },
    )
}

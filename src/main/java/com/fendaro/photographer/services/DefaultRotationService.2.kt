package com.fendaro.photographer.services

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberOrientationManager(): DefaultRotationService {
    val context = LocalContext.current
    // Created once and kept across recompositions; a later change of context does not create a new
    // service.
    return remember { DefaultRotationService(context) }
}

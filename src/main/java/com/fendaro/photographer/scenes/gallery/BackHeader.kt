/*
 * Draws a full-width row with a back-arrow button followed by a bold title, and the button hands
 * navigation to the shared services object rather than to a callback from the caller.
 */
package com.fendaro.photographer.scenes.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendaro.photographer.DefaultServices

@Composable
fun BackHeader(
    services: DefaultServices,
    text: String,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Going back goes through the passed-in navigation service, so callers cannot swap in
        // their own back behaviour for this button.
        IconButton(onClick = {
            services.navigationService.navigateBack()
        }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
        // The title sits right of the icon, vertically centred with it, at 24 sp bold.
        Text(text = text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

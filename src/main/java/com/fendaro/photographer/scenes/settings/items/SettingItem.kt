package com.fendaro.photographer.scenes.settings.items

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A full-width settings row: a title and an optional subtitle below it. Tapping anywhere on the
 * row calls onClick.
 */
@Composable
fun SettingItem(
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingTexts(title, subtitle)
    }
}

/** A settings row's title and, when given, its grey subtitle below it. */
@Composable
internal fun SettingTexts(title: String, subtitle: String?) {
    Text(
        text = title,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
    subtitle?.let {
        Text(
            text = it,
            color = Color.Gray,
            fontSize = 14.sp
        )
    }
}

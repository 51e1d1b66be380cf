/*
 * Draws a rule-of-thirds overlay on a Canvas whose size comes entirely from the caller's modifier,
 * so the lines follow whatever area it is given.
 */
package com.fendaro.photographer.scenes.camera.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Composition grid: two vertical and two horizontal lines at the thirds of the given area.
 */
@Composable
fun GridView(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.semantics { contentDescription = "Grid lines" }) {
        val lineColor = Color.White.copy(alpha = 0.5f)
        // Converting inside the draw scope keeps the stroke one dp thick at any screen density.
        val strokeWidth = 1.dp.toPx()
        // For a 300 × 600 px canvas, i = 1 and 2 put x at 100 and 200 and y at 200 and 400; each
        // pass draws one vertical and one horizontal line.
        for (i in 1..2) {
            val x = size.width * i / 3f
            val y = size.height * i / 3f
            drawLine(lineColor, Offset(x, 0f), Offset(x, size.height), strokeWidth)
            drawLine(lineColor, Offset(0f, y), Offset(size.width, y), strokeWidth)
        }
    }
}

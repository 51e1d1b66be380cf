/*
 * Lays out a list of camera menu items as a grid, filled row by row from left to right with a
 * fixed number of columns. Each row splits its width equally among its cells through weights. If
 * the last row is short, spacers fill its empty slots so its cells stay as wide as those in full
 * rows.
 */
package com.fendaro.photographer.scenes.camera.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.camera.CameraViewModel
import com.fendaro.photographer.scenes.camera.ui.buttons.CameraGridMenuButton
import com.fendaro.photographer.scenes.camera.ui.buttons.CameraGridMenuItem

/**
 * The row count is a ceiling division, for example 7 items in 3 columns gives (7 + 2) / 3 = 3
 * rows. An empty list gives 0 rows, so nothing is drawn, and columns must be positive to avoid
 * division by zero.
 */
@Composable
fun CameraGridMenu(
    services: DefaultServices,
    cameraViewModel: CameraViewModel,
    items: List<CameraGridMenuItem>,
    columns: Int
) {
    // Calculate the number of rows
    val gridRows = (items.size + columns - 1) / columns

    // Grid view with dynamic columns
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        for (row in 0 until gridRows) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                for (column in 0 until columns) {
                    // The index is row-major, so row 2, column 0 with 3 columns gives index 6, the
                    // seventh item.
                    val index = row * columns + column
                    if (index < items.size) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .padding(2.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Every button receives the same services and view model, and only the
                            // item differs.
                            CameraGridMenuButton(
                                services = services,
                                viewModel = cameraViewModel,
                                item = items[index],
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    } else {
                        // Add empty space if the items in a row are fewer than the number of columns
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/*
 * Builds the full-screen camera layout on a black background, sharing one CameraViewModel among
 * its parts. A column stacks the top toolbar, a stretching preview area, the bottom menu and the
 * bottom toolbar.
 */
package com.fendaro.photographer.scenes.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.camera.CameraViewModel
import com.fendaro.photographer.scenes.camera.CameraViewModelFactory

@Composable
 fun CameraScreen(services: DefaultServices) {
    // The factory is used only when no model exists yet for this owner, so recompositions reuse
    // the same model.
    val model: CameraViewModel = viewModel(
            factory = CameraViewModelFactory(services),
        )

        Box(Modifier.fillMaxSize().background(Color.Black)) {

            Column(Modifier.fillMaxSize().statusBarsPadding()) {

                CameraTopToolbar(services, model)

                // weight(1f) gives this area all height the toolbars and menu leave, keeping the
                // bottom controls on screen.
                Box(Modifier.weight(1f).fillMaxWidth().padding(bottom = 16.dp)) {
                    Box(Modifier.fillMaxSize()) {
                        CameraPreview(services, model)
                        // A Box draws later children over earlier ones, so this sits above the
                        // preview.
                        CameraPreviewUnavailable(services, Modifier.fillMaxSize())
                    }

                    // Both submenu containers overlay the preview area; isTop tells each which one
                    // it is.
                    CameraSubmenuContainer(services, model, isTop = true)
                    CameraSubmenuContainer(services, model, isTop = false)
                }

                CameraBottomMenu(services, model)

                // Only this bottom toolbar gets navigation-bar padding; status-bar padding was
                // applied to the whole column.
                CameraBottomToolbar(services, Modifier.navigationBarsPadding())
            }
        }


}

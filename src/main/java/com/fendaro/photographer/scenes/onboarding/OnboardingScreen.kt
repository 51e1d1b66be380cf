/*
 * Builds a two-page onboarding flow in Jetpack Compose on a black background, with a row of page
 * dots above a horizontal pager. The first page shows a headline and a shutter button whose
 * callback animates the pager to the second page. The second page lists three numbered steps and a
 * Finish button. Finish stores the completion time in preferences, navigates to the camera scene,
 * then requests camera permission. One pager state, created in OnboardingScreen, drives both the
 * pager and the dots, so the highlighted dot follows the visible page.
 */
package com.fendaro.photographer.scenes.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.scenes.NavigationContent
import com.fendaro.photographer.scenes.camera.ui.buttons.ShutterButton
import com.fendaro.photographer.scenes.camera.ui.buttons.ShutterButtonConfiguration

import java.util.Date

import kotlinx.coroutines.launch

@Composable
fun OnboardingScreen(services: DefaultServices) {
    // One constant feeds both the pager and the indicator, so they agree on the count; a third
    // page would also need a branch in the when below.
    val pageCount = 2
    val state = rememberPagerState(pageCount = {
        pageCount
    })

    // animateScrollToPage is a suspend function but onNext is a plain callback, so the scroll runs
    // in this composition-bound scope and is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            modifier = Modifier
                .statusBarsPadding(),
            contentAlignment = Alignment.TopStart
        ) {
            // Reading state.currentPage here recomposes the indicator whenever the pager settles
            // on a new page.
            PageIndicator(pageCount = pageCount, currentPage = state.currentPage)
        }

        // weight(1f) gives the pager all the column height the indicator does not use.
        HorizontalPager(
            state = state,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 16.dp)
                .statusBarsPadding()
                .navigationBarsPadding()
        ) { page ->
            when (page) {
                0 -> FirstPage(
                    services = services,
                    onNext = {
                        scope.launch {
                            // Index 1 is the second page; the scroll is animated rather than an
                            // instant jump.
                            state.animateScrollToPage(1)
                        }
                    }
                )
                // There is no else branch, so a page index other than 0 or 1 would render empty.
                1 -> SecondPage(services)
            }
        }
    }
}

/**
 * Draws one 8dp circle per page, white for currentPage and gray for the rest; for example,
 * pageCount 2 and currentPage 1 gives gray then white, and a currentPage outside 0 until pageCount
 * leaves every dot gray.
 */
@Composable
fun PageIndicator(pageCount: Int, currentPage: Int) {
    Row(
        modifier = Modifier
            .padding(16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        repeat(pageCount) {
            val isSelected = it == currentPage
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(
                        color = if (isSelected) Color.White else Color.Gray,
                        shape = CircleShape
                    )
                    .padding(4.dp),
            )
        }
    }
}

/**
 * Shows a centred three-line headline with the shutter button pinned to the bottom; the move to
 * the next page happens only when ShutterButton invokes onNext.
 */
@Composable
fun FirstPage(services: DefaultServices, onNext: () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Capture High", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.SemiBold)
            Text("Quality Content", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.SemiBold)
            Text("Handsfree", color = Color.Yellow, fontSize = 32.sp, fontWeight = FontWeight.SemiBold)
        }
        // A second full-size box layered over the headline lets the button sit at the bottom edge
        // without shifting the centred text.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The ONBOARDING configuration is passed so ShutterButton can act differently here
                // than on the camera screen.
                ShutterButton(services, ShutterButtonConfiguration.ONBOARDING, onNext)
                Spacer(modifier = Modifier.height(8.dp))
                Text("Tap to start taking better photos", modifier = Modifier.padding(top = 8.dp), color = Color.White, fontSize = 14.sp)
            }
        }
    }
}
/**
 * Lists three numbered steps in the centre and a Finish button at the bottom; the app name comes
 * from services.configurations.
 */
@Composable
fun SecondPage(services: DefaultServices) {
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TimelineRow(
                number = "1",
                title = "Set Up Photoshoot",
                subtitle = "Customize the timer as you like it. Set initial delay, timer speed and how many photos to take."
            )
            TimelineRow(
                number = "2",
                title = "Take Photos",
                subtitle = "${services.configurations.displayableAppName} takes " +
                        "a LOT of photos during the photoshoot. Just like having " +
                        "your personal photographer."
            )
            TimelineRow(
                number = "3",
                title = "Sort & Delete",
                subtitle = "Use ${services.configurations.displayableAppName} " +
                        "to sort photos quickly. Mark favorites, share the best ones.",
                isLastItem = true
            )
        }

        Button(
            onClick = {
                services.preferencesService.timestampOnboardingFinished.value = Date()
                services.navigationService.navigateTo(
                    NavigationContent.Camera
                )
                services.permissionService.requestCameraPermission {}
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp),
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Yellow
            )
        ) {
            Text("Finish", color = Color.Black)
        }
    }
}

/**
 * Draws one timeline step: a numbered circle with an optional fading connector on the left, and a
 * title above a subtitle on the right.
 */
@Composable
private fun TimelineRow(
    number: String,
    title: String,
    subtitle: String,
    isLastItem: Boolean = false
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .padding(start = 8.dp)
                .height(64.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .border(2.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(number, color = Color.White, fontWeight = FontWeight.Bold)
            }
            if (!isLastItem) {
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(20.dp)
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color.White,
                                    Color.Transparent
                                )
                            )
                        )
                )
            }
        }
        // weight(1f) gives the text column all the width left after the circle column, so long
        // subtitles wrap rather than push the row wider.
        Column(
            modifier = Modifier
                .padding(start = 16.dp)
                .weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Color.White, fontSize = 14.sp)
        }
    }
}

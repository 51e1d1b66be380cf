/*
 * Shows the message currently held by the user message service as a dark card pinned to the top of
 * the given area, or nothing while that message is null. The card lists an optional title, the
 * text, a close button and one yellow button per action. For auto-dismiss messages, a coroutine
 * keyed on the message's creationId fills a progress ring from 0 to 1 over autoDismissAfterSeconds
 * and then dismisses the message. The ring and the timer share one remembered progress value.
 */
package com.fendaro.photographer.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.services.DismissStrategy
import kotlinx.coroutines.delay

@Composable
fun UserMessageView(
    services: DefaultServices,
    modifier: Modifier = Modifier
) {
    // collectAsState recomposes this view whenever the service emits a new message; a null value
    // skips the whole card.
    val message = services.userMessageService.currentMessage.collectAsState().value

    message?.let { nonNullMessage ->
        val isAutoDismiss = nonNullMessage.dismissStrategy is DismissStrategy.Auto
        // This remember has no key, so the same progress state can carry over from one message to
        // the next while a message stays shown; the effect below resets it.
        val countDownProgress = remember { mutableStateOf(0f) }

        // Keying on creationId restarts the countdown for each new message. If the card leaves
        // composition first, for example after a manual close, Compose cancels this coroutine, so
        // the auto-dismiss call below is not reached.
        LaunchedEffect(nonNullMessage.creationId) {
            if (isAutoDismiss) {
                // Clears progress left over from the previous message before timing the new one.
                countDownProgress.value = 0f
                // For example, 5 seconds gives 5000 ms.
                val durationMs = nonNullMessage.autoDismissAfterSeconds * 1000L
                val startTime = System.currentTimeMillis()

                // Progress is computed from wall-clock time rather than by counting ticks, so slow
                // frames do not stretch the duration. With a zero duration the division gives NaN
                // or infinity, and either one ends the loop after its first pass.
                while (countDownProgress.value < 1f) {
                    val elapsed = System.currentTimeMillis() - startTime
                    // At 2500 ms into a 5000 ms duration this gives 0.5; the coercion stops the
                    // value at 1 once time runs past the end.
                    countDownProgress.value = (elapsed.toFloat() / durationMs).coerceIn(0f, 1f)
                    // Roughly 60 updates per second.
                    delay(16)
                }
                // The auto path passes creationId and true, while the close and action buttons
                // pass id alone.
                services.userMessageService.dismiss(nonNullMessage.creationId, true)
            }
        }

        // Keeps the card clear of the status and navigation bars.
        Box(
            modifier = modifier
                .statusBarsPadding()
                .navigationBarsPadding()
                .background(Color.Transparent),
            contentAlignment = Alignment.TopStart
        ) {
            Box(
                modifier = Modifier
                    .padding(4.dp)
                    .background(Color.DarkGray.copy(alpha = 0.95f), RoundedCornerShape(8.dp))
                    .fillMaxWidth()
                    .wrapContentHeight(),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Weight 1 lets the text column take all width left beside the 32 dp close
                        // box.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The title row appears only when a title is set; the body text is
                            // always shown.
                            nonNullMessage.title?.let { title ->
                                Text(
                                    text = title,
                                    modifier = Modifier.padding(bottom = 4.dp),
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            Text(
                                text = nonNullMessage.text,
                                modifier = Modifier.padding(bottom = 8.dp),
                                color = Color.White
                            )
                        }

                        // Close button + countdown indicator
                        Box(
                            modifier = Modifier.size(32.dp).padding(),
                            contentAlignment = Alignment.Center
                        ) {
                            if (isAutoDismiss) {
                                // The lambda form reads countDownProgress each time the ring
                                // draws, so the ring follows the timer's updates.
                                CircularProgressIndicator(
                                    progress = { countDownProgress.value },
                                    modifier = Modifier.fillMaxSize(),
                                    color = Color.White,
                                    strokeWidth = 2.dp,
                                    trackColor = ProgressIndicatorDefaults.circularIndeterminateTrackColor,
                                )
                            }

                            // The 24 dp button sits centred inside the 32 dp box, so the ring
                            // surrounds it.
                            IconButton(
                                onClick = {
                                    services.userMessageService.dismiss(nonNullMessage.id)
                                },
                                modifier = Modifier.size(24.dp)
                            ) {
                                Text("Close", color = Color.White, fontSize = 8.sp)
                            }
                        }
                    }
                    // Actions
                    nonNullMessage.actions.forEach { action ->
                        Button(
                            onClick = {
                                action.action.invoke()
                                services.userMessageService.dismiss(nonNullMessage.id)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.Yellow)
                        ) {
                            // Each action button runs its action first and then dismisses the
                            // message.
                            Text(
                                text = action.title,
                                color = Color.Black
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders the settings screen in Compose: a header with a back button, a selfie-mirroring toggle,
 * three action rows and a footer showing the app name and version. The toggle keeps its own
 * Compose state and writes each change to preferencesService, so the UI and the stored setting
 * move together. The action rows call private helpers that launch Android intents or a dialog.
 * Each helper first reads the current activity from mainActivityFlow and does nothing if it is
 * null, so these actions only work while an activity is published there.
 */
package com.fendaro.photographer.scenes.settings

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendaro.photographer.DefaultServices
import com.fendaro.photographer.MainActivity
import com.fendaro.photographer.R
import com.fendaro.photographer.scenes.settings.items.SettingItem
import com.fendaro.photographer.scenes.settings.items.SettingToggleItem
import timber.log.Timber

@Composable
fun SettingsScreen(services: DefaultServices) {
    // Seeded once from the stored preference. Because of remember, a change made to the preference
    // elsewhere is not shown here until the screen leaves composition and is rebuilt.
    val mirrorSelfies = remember { mutableStateOf(services.preferencesService.shouldMirrorSelfies.value) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .background(Color(0xFFF5F5F5)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Navigation is delegated entirely to navigationService, and the screen keeps no
            // back-stack state of its own.
            IconButton(onClick = {
                services.navigationService.navigateBack()
            }) {
                Image(
                    painter = painterResource(id = R.drawable.back_arrow),
                    contentDescription = "New Photo",
                    modifier = Modifier.size(24.dp)
                )
            }
            Text(
                text = "Settings",
                modifier = Modifier.padding(start = 8.dp),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The callback sets the local state first so the switch redraws, then persists the
            // same value. Both writes are needed because the switch reads only the local state.
            SettingToggleItem(
                title = "Mirror selfies",
                subtitle = "Mirrors the photos taken with the front camera. (On by default)",
                checked = mirrorSelfies.value,
                onCheckedChange = {
                    mirrorSelfies.value = it
                    services.preferencesService.shouldMirrorSelfies.value = it
                },
                modifier = Modifier.padding(vertical = 12.dp)
            )

            // The title includes the configured display name, for example "Contact" followed by
            // displayableAppName.
            SettingItem(
                title = "Contact ${services.configurations.displayableAppName}",
                subtitle = "Something's not right? Need a new feature?"
            ) {
                openEmail(services)
            }

            SettingItem(
                title = "Social Media",
                subtitle = "Find us on social platforms"
            ) {
                showSocialMediaDialog(services)
            }

            SettingItem(
                title = "Share this app"
            ) {
                openShareApp(services)
            }

            // Placed inside the padded inner column, so the footer follows the last setting item
            // rather than the bottom of the screen.
            Footer(services)
        }
    }
}

/**
 * Centres two grey lines horizontally: the app name, and the version prefixed with "v". For
 * example, a version of 1.2 shows as "v1.2".
 */
@Composable
fun Footer(services: DefaultServices) {
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center, // center horizontally
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = services.configurations.displayableAppName,
                color = Color.Gray,
                fontSize = 12.sp
            )
            Text(
                text = "v${services.configurations.displayableAppVersion}",
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Tries a chooser first and falls back to a direct mailto intent if that fails. It also schedules
 * a feedback record on the main thread.
 */
private fun openEmail(services: DefaultServices) {
    val activity = services.mainActivityFlow.value ?: return

    // The blank lines leave space above the separator for the user's message. The unique
    // identifier sits at the bottom of the body and also goes into the subject.
    val generalInfo = "\n\n\n\n" +
            "==========\n" +
            "Type your message above\n\n\n" +
            "Id: ${services.preferencesService.uniqueIdentifier.value}"

    // Selector restricts the chooser to apps that handle mailto:
    val emailIntent = Intent(Intent.ACTION_SENDTO)
    emailIntent.setData(Uri.parse("mailto:"))

    val shareEmailIntent = Intent(Intent.ACTION_SEND)
    shareEmailIntent.putExtra(
        Intent.EXTRA_EMAIL,
        arrayOf<String>("support@app.example")
    )
    shareEmailIntent.putExtra(
        Intent.EXTRA_SUBJECT,
        "Contact request (Android) - " + services.preferencesService.uniqueIdentifier.value
    )
    shareEmailIntent.putExtra(Intent.EXTRA_TEXT, generalInfo)
    // With the mailto selector set, only apps that handle mailto: are offered. The ACTION_SEND
    // extras still carry the recipient, subject and body.
    shareEmailIntent.setSelector(emailIntent)

    Timber.i(
        "Feedback composer opened (" +
                services.preferencesService.uniqueIdentifier.value + ")"
    )
    // Posted 2000 ms ahead on the main looper before any launch is attempted. recordFeedback runs
    // whether or not an email app opens.
    Handler(Looper.getMainLooper()).postDelayed(Runnable {
        services.loggingService.recordFeedback()
    }, 2000)

    // On success the function returns at once. Any Exception is logged, and control falls through
    // to the plain mailto fallback.
    try {
        activity.startActivity(Intent.createChooser(shareEmailIntent, "Send Email"))
        return
    } catch (e: Exception) {
        Timber.e(e, "Settings: Can't start mailto email activity")
    }

    // In the fallback, the recipient goes in the mailto URI instead of EXTRA_EMAIL, and the
    // subject omits the unique identifier.
    val intent = Intent(Intent.ACTION_SENDTO).apply { // it's not ACTION_SEND
        setData(Uri.parse("mailto:support@app.example"))
        putExtra(Intent.EXTRA_SUBJECT, "Contact request (Android)")
        putExtra(Intent.EXTRA_TEXT, generalInfo)
    }

    try {
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Timber.e(e, "Settings: Can't start mailto email activity")
        // The second attempt wraps the same SENDTO intent in a chooser.
        activity.startActivity(Intent.createChooser(intent, "Send email..."))
    }
}

/**
 * Builds a list dialog on the current activity. Picking an item opens the matching configured URL,
 * and the dialog is shown immediately.
 */
private fun showSocialMediaDialog(services: DefaultServices) {
    val activity = services.mainActivityFlow.value ?: return

    val builder = AlertDialog.Builder(activity)
    builder.setTitle("Choose Social Media")

    val options = arrayOf("Instagram", "TikTok")

    // which is the tapped index in options: 0 opens instagramURL and 1 opens tiktokURL. Adding an
    // entry to options needs a matching branch, or tapping it does nothing.
    builder.setItems(options) { _, which ->
        when (which) {
            0 -> { // Instagram
                openUrl(activity, services.configurations.instagramURL)
            }
            1 -> { // TikTok
                openUrl(activity, services.configurations.tiktokURL)
            }
        }
    }

    builder.setNegativeButton("Cancel") { dialog, _ ->
        dialog.dismiss()
    }

    val dialog = builder.create()
    dialog.show()
}

/**
 * Shares a plain-text message built from displayableAppName and productURL through a system
 * chooser. If no activity is found, a short toast is shown instead.
 */
private fun openShareApp(services: DefaultServices) {
    val activity = services.mainActivityFlow.value ?: return

    val shareIntent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
        putExtra(
            Intent.EXTRA_SUBJECT, "Check out this app!"
        )
        putExtra(
            Intent.EXTRA_TEXT,
            "Download ${services.configurations.displayableAppName} here: ${services.configurations.productURL}"
        )
    }

    val chooserIntent = Intent.createChooser(shareIntent, "Share app via")

    try {
        activity.startActivity(chooserIntent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(activity, "No app available to share", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Parses url and asks the system to view it with whatever app handles that URI.
 */
private fun openUrl(activity: MainActivity, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    activity.startActivity(intent)
}

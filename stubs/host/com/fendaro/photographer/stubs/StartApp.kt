// The start command (see README): runs MainActivity under Robolectric, as a user opens the app,
// and prints what the current screen shows, its texts and its buttons. -Dtaps="A,B" taps the
// elements with those texts (or descriptions) one after another, printing the screen after each.
// While the app waits for an answer to a permission request, the printout ends with Android's
// question and its buttons "Allow" and "Don't allow", which answer it as the system dialog does.
package com.fendaro.photographer.stubs

import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fendaro.photographer.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** The permission request answered last, as Android's dialog answers one request once. */
    private var answered: ShadowActivity.PermissionsRequest? = null

    private fun pendingRequest() = shadowOf(compose.activity).lastRequestedPermission?.takeIf { it !== answered }

    @Test
    fun start() {
        printScreen("Start")
        for (tap in System.getProperty("taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val request = pendingRequest()
            if (request != null && (tap == "Allow" || tap == "Don't allow")) {
                answered = request
                val permissions = request.requestedPermissions
                if (tap == "Allow") shadowOf(compose.activity.application).grantPermissions(*permissions)
                val result = if (tap == "Allow") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                compose.activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
                printScreen("After tapping \"$tap\"")
                continue
            }
            val byText = compose.onAllNodesWithText(tap).fetchSemanticsNodes()
            (if (byText.isNotEmpty()) compose.onAllNodesWithText(tap) else compose.onAllNodesWithContentDescription(tap))[0]
                .performClick()
            compose.waitForIdle()
            printScreen("After tapping \"$tap\"")
        }
    }

    private fun printScreen(heading: String) {
        // Lets what other threads (the camera's, the app's coroutines) posted to the main thread run.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(50)
        }
        val lines = mutableListOf<String>()
        fun visit(node: SemanticsNode) {
            val config = node.config
            val words = (config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")
            if (config.getOrNull(SemanticsActions.OnClick) != null) {
                lines += "[button] ${words.ifEmpty { "(no label)" }}" + if (config.contains(SemanticsProperties.Disabled)) " (disabled)" else ""
            } else if (words.isNotEmpty()) {
                lines += words
            }
            node.children.forEach(::visit)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::visit)
        println("== $heading: screen " + compose.activity.services.navigationService.currentDestination.value)
        lines.forEach { println("  $it") }
        pendingRequest()?.let { request ->
            val label = compose.activity.applicationInfo.loadLabel(compose.activity.packageManager)
            println("  System dialog: allow $label to use ${request.requestedPermissions.joinToString(", ")}?")
            println("  [button] Allow")
            println("  [button] Don't allow")
        }
    }
}

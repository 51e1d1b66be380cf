/*
 * Drives the camera screen's toolbar and bottom-row menus through MainActivity under Robolectric,
 * checking what each choice stores in SharedPreferences, what it does to the camera's capture
 * settings, and how the buttons redraw. The helpers find nodes by their text plus the kind of
 * scroll container around them, tap and then wait for Compose to settle, and compare screen
 * captures pixel by pixel to see whether an icon changed. Each test writes preferences through
 * services.preferencesService before launchCamera, so the screen opens with known values. It then
 * works inside the scenario's use block, which closes the activity afterwards. Each session a test
 * starts with the Shutter is stopped again before that block ends.
 */
package com.fendaro.photographer.menus

import android.content.Context
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fendaro.photographer.app
import com.fendaro.photographer.launchCamera
import com.fendaro.photographer.services
import com.fendaro.photographer.services.extensions.cameraSide
import com.fendaro.photographer.services.models.DefaultScreenFlash
import com.fendaro.photographer.services.models.preferences.CameraSide
import com.fendaro.photographer.services.models.preferences.Flash
import com.fendaro.photographer.services.models.preferences.Frequency
import com.fendaro.photographer.services.models.preferences.InitialTimerDelay
import com.fendaro.photographer.services.models.preferences.NumberOfImages
import com.fendaro.photographer.stubs.CameraDevice
import com.fendaro.photographer.waitFor
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs
import java.time.Duration

/** The camera's menus (issue 5), run from MainActivity with the camera previewing. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraMenusTest {
    /**
     * createEmptyComposeRule starts no activity of its own; launchCamera starts MainActivity, and
     * the rule then finds that activity's composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each access reads the services object at the time of the call instead of
     * keeping one from construction.
     */
    private val prefs get() = services.preferencesService

    /** A button of the bottom menu (it sits in the lazy row). */
    private fun bottom(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(hasScrollToIndexAction()))

    /** A button inside the open submenu (it sits in the submenu's vertical scroll). */
    private fun inMenu(text: String) =
        compose.onNode(hasText(text) and hasAnyAncestor(hasScrollAction() and !hasScrollToIndexAction()))

    /**
     * waitForIdle lets recomposition and posted work finish before the next check reads the tree;
     * without it, shows() could still see the menu from before the tap.
     */
    private fun tap(node: SemanticsNodeInteraction) {
        node.performClick()
        compose.waitForIdle()
    }

    /** What SharedPreferences hold under [key], decoded as the app stores it (JSON). */
    private inline fun <reified T> stored(key: String): T =
        Json.decodeFromString(app.getSharedPreferences("default", Context.MODE_PRIVATE).getString(key, null)!!)

    /**
     * Copies the node's capture into a width × height IntArray, row by row, so two states can be
     * compared with contentEquals, which needs equal size and identical pixels.
     */
    private fun pixels(node: SemanticsNodeInteraction): IntArray {
        val image = node.captureToImage()
        return IntArray(image.width * image.height).also { image.readPixels(it) }
    }

    /** Same picture but for anti-aliasing (the icons sit at other sub-pixel offsets). */
    private fun looksAlike(a: IntArray, b: IntArray) =
        a.size == b.size && a.indices.count { abs((a[it] shr 8 and 0xff) - (b[it] shr 8 and 0xff)) > 64 } < a.size / 20

    /** Lit: the button shows the yellow highlight. */
    private fun isLit(node: SemanticsNodeInteraction) = pixels(node).any { it == 0xFFFFDC50.toInt() }

    /**
     * Fetching all matches makes absence return false rather than fail, and several matches count
     * as shown, where onNodeWithText would throw.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The Shutter toggles recording, so this waits on the recording service's flag rather than on
     * the UI.
     */
    private fun startSession() {
        tap(compose.onNodeWithContentDescription("Shutter"))
        compose.waitFor { services.recordingService.isRecording.value }
    }

    /**
     * The same Shutter button ends the session; waiting for the flag to drop keeps the next test
     * step from racing the stop.
     */
    private fun stopSession() {
        tap(compose.onNodeWithContentDescription("Shutter"))
        compose.waitFor { !services.recordingService.isRecording.value }
    }

    /**
     * Only one menu is open at a time: opening another closes the current one, and tapping the
     * same button again closes it.
     */
    @Test
    fun eachMenuOpensFromItsButtonOneAtATimeAndCloses() {
        // A known pace and delay make the bottom buttons read "1h" and "WAIT", which the taps
        // below look up by text.
        prefs.frequency.value = Frequency.normal1h
        prefs.initialTimerDelay.value = InitialTimerDelay.DELAY_60SEC
        compose.launchCamera().use {
            val flash = compose.onNodeWithContentDescription("Flash")
            val sound = compose.onNodeWithContentDescription("Sounds")
            tap(flash)
            assertTrue(shows("AUTO"))
            tap(sound)
            assertTrue(shows("Before each photo") && !shows("AUTO"))
            tap(bottom("WAIT"))
            assertTrue(shows("Initial Delay") && !shows("Before each photo"))
            tap(bottom("1h"))
            assertTrue(shows("Timer Speed") && !shows("Initial Delay"))
            // A second tap on the button that opened Timer Speed closes it rather than reopening
            // it.
            tap(bottom("1h"))
            assertFalse(shows("Timer Speed"))
            tap(bottom("10"))
            assertTrue(shows("Number of Photos"))
            // "Dismiss" closes the menu without a choice being made.
            tap(compose.onNodeWithContentDescription("Dismiss"))
            assertFalse(shows("Number of Photos"))
            tap(sound)
            tap(sound)
            assertFalse(shows("Before each photo"))

            // A tap on the preview, below the open flash menu.
            tap(flash)
            assertTrue(shows("AUTO"))
            // Clicks at 10% of the root's width and 55% of its height; on a 1000 × 2000 root that
            // is (100, 1100).
            compose.onRoot().performTouchInput { click(Offset(width * 0.1f, height * 0.55f)) }
            compose.waitForIdle()
            assertFalse(shows("AUTO"))

            tap(flash)
            assertTrue(shows("AUTO"))
            // Starting a session also closes an open menu.
            startSession()
            assertFalse(shows("AUTO"))
            stopSession()
        }
    }

    /**
     * Flash choices must reach both the stored preference and the ImageCapture's flashMode, with
     * the mode depending on pace and camera side.
     */
    @Test
    fun flashChoiceIsStoredAndDrivesTheCapture() {
        prefs.frequency.value = Frequency.normal1h
        prefs.initialTimerDelay.value = InitialTimerDelay.DELAY_60SEC
        compose.launchCamera().use { scenario ->
            val toolbarButton = compose.onNodeWithContentDescription("Flash")
            tap(toolbarButton)
            // The icon as first shown must equal the one after OFF is chosen below, so the menu
            // opens with flash off.
            val offIcon = pixels(toolbarButton)
            // The capture settings change after the tap, not during it, hence the waitFor on
            // flashMode instead of a direct check.
            fun choose(text: String, flash: Flash, mode: Int) {
                tap(inMenu(text))
                assertEquals(flash, stored<Flash>("flash"))
                compose.waitFor { services.cameraService.imageCapture.value?.flashMode == mode }
            }
            choose("ON", Flash.ON, ImageCapture.FLASH_MODE_ON)
            val onIcon = pixels(toolbarButton)
            assertFalse(onIcon contentEquals offIcon)
            choose("AUTO", Flash.AUTO, ImageCapture.FLASH_MODE_AUTO)
            assertFalse(pixels(toolbarButton) contentEquals onIcon)
            choose("OFF", Flash.OFF, ImageCapture.FLASH_MODE_OFF)
            assertTrue(pixels(toolbarButton) contentEquals offIcon)
            choose("ON", Flash.ON, ImageCapture.FLASH_MODE_ON)

            // Too fast for a flash per photo: the torch stays on while a session runs.
            prefs.frequency.value = Frequency.normal2s
            // At a 2 s pace the capture's flash mode goes to OFF even though ON stays the stored
            // choice.
            compose.waitFor { services.cameraService.imageCapture.value?.flashMode == ImageCapture.FLASH_MODE_OFF }
            // The back lens is taken from CameraDevice.lenses so its torch state can be read
            // directly.
            val backLens = CameraDevice.lenses.first { it.lensFacing == CameraSelector.LENS_FACING_BACK }
            assertFalse(backLens.isTorchOn)
            startSession()
            compose.waitFor { backLens.isTorchOn }
            stopSession()
            compose.waitFor { !backLens.isTorchOn }

            // Front camera: On and Auto flash through the screen.
            tap(compose.onNodeWithText("Switch"))
            compose.waitFor { services.cameraService.activeCamera.value?.cameraSide() == CameraSide.FRONT }
            prefs.frequency.value = Frequency.normal1h
            tap(toolbarButton)
            // Both ON and AUTO map to FLASH_MODE_SCREEN on the front camera, each with a
            // DefaultScreenFlash set on the capture.
            for ((text, flash) in listOf("ON" to Flash.ON, "AUTO" to Flash.AUTO)) {
                choose(text, flash, ImageCapture.FLASH_MODE_SCREEN)
                assertTrue(services.cameraService.imageCapture.value!!.screenFlash is DefaultScreenFlash)
            }
            // Tapping the toolbar button again closes the flash menu before the pace changes.
            tap(toolbarButton)
            prefs.frequency.value = Frequency.normal2s
            compose.waitFor { services.cameraService.imageCapture.value?.flashMode == ImageCapture.FLASH_MODE_OFF }
            // onActivity runs its block on the main thread before returning, so this placeholder
            // lambda is replaced before its first call and later calls read the window's live
            // brightness.
            var brightness = { -2f }
            scenario.onActivity { activity -> brightness = { activity.window.attributes.screenBrightness } }
            // The value from before the session is the one the window must return to.
            val before = brightness()
            startSession()
            // On the front camera at a fast pace, the session lights the screen at full brightness
            // for its whole length instead of flashing per photo.
            compose.waitFor { brightness() == 1f }
            stopSession()
            compose.waitFor { brightness() == before }
            // A flash that the camera leaves on clears itself at its expiration time.
            scenario.onActivity { DefaultScreenFlash(it).apply(System.currentTimeMillis() + 3000) {} }
            compose.waitFor { brightness() == 1f }
            // idleFor moves the main looper's clock 3 s ahead and runs what falls due, so the
            // reset scheduled for the expiration time runs without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertEquals(before, brightness())
        }
    }

    /**
     * The sound switch stores its state, and the toolbar icon returns to its first picture when
     * the switch is turned back.
     */
    @Test
    fun soundSwitchIsStoredAndTheToolbarIconFollows() {
        compose.launchCamera().use {
            val toolbarButton = compose.onNodeWithContentDescription("Sounds")
            tap(toolbarButton)
            // The first state must be "on": after two toggles the stored value is true and the
            // icon matches this capture.
            val onIcon = pixels(toolbarButton)
            // isToggleable is expected to match a single node in the open sound menu; onNode fails
            // if there are none or several.
            val switch = compose.onNode(isToggleable())
            tap(switch)
            assertFalse(stored<Boolean>("shouldPlaySoundBeforeEachPhoto"))
            assertFalse(pixels(toolbarButton) contentEquals onIcon)
            tap(switch)
            assertTrue(stored<Boolean>("shouldPlaySoundBeforeEachPhoto"))
            assertTrue(pixels(toolbarButton) contentEquals onIcon)
        }
    }

    /**
     * INSTANT stores NO_DELAY and hides the grid of waits; WAIT restores the default wait and
     * shows the grid.
     */
    @Test
    fun initialDelayInstantOrWaitWithItsGrid() {
        val waits = listOf("3 sec", "5 sec", "10 sec", "15 sec", "30 sec", "1 min")
        compose.launchCamera().use {
            tap(bottom("WAIT"))
            tap(inMenu("INSTANT"))
            assertEquals(InitialTimerDelay.NO_DELAY, stored<InitialTimerDelay>("initialTimerDelay"))
            // isLit looks for the highlight colour among the button's pixels, so exactly one of
            // the two modes shows it.
            assertTrue(isLit(inMenu("INSTANT")) && !isLit(inMenu("WAIT")))
            assertTrue(waits.none(::shows))
            // The bottom button's label follows the chosen mode.
            bottom("INSTANT").assertExists()

            tap(inMenu("WAIT"))
            assertEquals(InitialTimerDelay.defaultTimeBasedValue, stored<InitialTimerDelay>("initialTimerDelay"))
            assertTrue(waits.all(::shows))
            tap(inMenu("1 min"))
            assertEquals(InitialTimerDelay.DELAY_60SEC, stored<InitialTimerDelay>("initialTimerDelay"))
            // The chosen cell in the grid is lit together with its mode.
            assertTrue(isLit(inMenu("WAIT")) && !isLit(inMenu("INSTANT")) && isLit(inMenu("1 min")))
            bottom("WAIT").assertExists()
        }
    }

    /**
     * The bottom button first reads "2s", and that pace is lit when the grid opens.
     */
    @Test
    fun timerSpeedGridOfNormalPaces() {
        val paces = listOf("0.5 sec", "1 sec", "2 sec", "3 sec", "5 sec", "10 sec", "30 sec", "1 min", "5 min", "1 hour")
        compose.launchCamera().use {
            tap(bottom("2s"))
            assertTrue(paces.all(::shows))
            assertTrue(isLit(inMenu("2 sec")))
            tap(inMenu("1 hour"))
            // "1 hour" is stored as normal1h and the bottom label becomes "1h".
            assertEquals(Frequency.normal1h, stored<Frequency>("frequency"))
            assertTrue(isLit(inMenu("1 hour")) && !isLit(inMenu("2 sec")))
            bottom("1h").assertExists()
        }
    }

    /**
     * The bottom button first reads "10". SINGLE stores a single photo, SERIES restores the
     * default count with its grid, and INFINITE stores untilStopped.
     */
    @Test
    fun numberOfPhotosSingleSeriesOrUntilStopped() {
        val counts = listOf("3", "5", "10", "25", "50", "100", "250", "500", "1K")
        compose.launchCamera().use {
            tap(bottom("10"))
            tap(inMenu("SINGLE"))
            assertEquals(NumberOfImages.single, stored<NumberOfImages>("numberOfImages"))
            assertTrue(counts.none(::shows))
            bottom("1").assertExists()
            // Until stopped has its own icon, not the series one.
            val seriesIcon = compose.onNode(hasContentDescription("10"), useUnmergedTree = true)
            val untilStoppedIcon = compose.onNode(hasContentDescription("∞"), useUnmergedTree = true)
            // looksAlike compares the green channel and allows fewer than one pixel in twenty to
            // differ by more than 64; a 48 × 48 capture (2304 pixels) counts as alike only with
            // fewer than 115 such pixels.
            assertFalse(looksAlike(pixels(seriesIcon), pixels(untilStoppedIcon)))

            tap(inMenu("SERIES"))
            assertEquals(NumberOfImages.defaultValue, stored<NumberOfImages>("numberOfImages"))
            counts.forEach { inMenu(it).assertExists() }
            tap(inMenu("250"))
            // A chosen count is stored as NumberOfImages with that count, here 250.
            assertEquals(NumberOfImages(250), stored<NumberOfImages>("numberOfImages"))
            assertTrue(isLit(inMenu("SERIES")) && isLit(inMenu("250")) && !isLit(inMenu("SINGLE")))
            bottom("250").assertExists()

            tap(inMenu("INFINITE"))
            assertEquals(NumberOfImages.untilStopped, stored<NumberOfImages>("numberOfImages"))
            assertTrue(isLit(inMenu("INFINITE")) && !isLit(inMenu("SERIES")))
            bottom("∞").assertExists()
        }
    }
}

/*
 * Robolectric tests cover the gallery flow: the collections list, the thumbnail grid with its
 * rating filter and selection, the paging preview, Recently Deleted, and the housekeeping that
 * purges old deletions. Photos are made by `addPhoto`, which stores a small JPEG in the media
 * provider and adds a `MediaItem` row through the app's repository; it runs before launch, while
 * the camera screen is open, or from `AppWithDeletedPhotos.onCreate` before any activity exists.
 * Tests navigate by tapping texts and icons and check the route string of the navigation service.
 * Outcomes are verified through repository rows per collection and whether a photo's content URI
 * still resolves.
 */
package com.fendaro.photographer.gallery

import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fendaro.photographer.MainActivity
import com.fendaro.photographer.MainApplication
import com.fendaro.photographer.stubs.HostApplication
import com.fendaro.photographer.launchCamera
import com.fendaro.photographer.services
import com.fendaro.photographer.app
import com.fendaro.photographer.services.database.MediaItem
import com.fendaro.photographer.services.database.MediaItemRating
import com.fendaro.photographer.services.extensions.offsetByDays
import com.fendaro.photographer.services.extensions.timeAgoSinceDate
import com.fendaro.photographer.waitFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar
import java.util.Date

/** A JPEG stored in the media provider and added to the collection through the app's repository. */
private fun MainApplication.addPhoto(collection: String, minutesAgo: Int = 0, rating: MediaItemRating? = null, deletedDaysAgo: Int? = null): MediaItem {
    // Only the MIME type is given; `!!` fails the test at once if the provider returns no URI.
    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply { put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg") })!!
    // Writes real JPEG bytes, so the URI points to readable content that later checks can query.
    contentResolver.openOutputStream(uri)!!.use {
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }
    // Overrides the creation time, rating and deletion time. `60_000L` keeps the arithmetic in
    // Long, so 30 minutes gives 1,800,000 ms earlier. A null `deletedDaysAgo` leaves the item
    // active, while 8 sets the deletion date 8 days back.
    val item = MediaItem.makeNew(collection, false, uri).copy(
        timestampCreated = Date(System.currentTimeMillis() - minutesAgo * 60_000L), rating = rating,
        timestampDeleted = deletedDaysAgo?.let { Date().offsetByDays(-it) })
    // Blocks until the row is stored, so the caller and the UI can rely on it as soon as this
    // returns.
    runBlocking { services.mediaItemDataSourceService.repository.addNewMediaItem(item) }
    return item
}

/** The app started with two photos an earlier session moved to Recently Deleted, 8 and 6 days ago. */
class AppWithDeletedPhotos : HostApplication() {
    /**
     * Set in `onCreate`, so both fields are ready before the test body reads them from the
     * application.
     */
    lateinit var old: MediaItem
    lateinit var recent: MediaItem

    override fun onCreate() {
        super.onCreate()
        // Both go into collection "c": one deleted 8 days ago, past the seven days the
        // housekeeping test relies on, and one deleted 6 days ago, still within them.
        old = addPhoto("c", deletedDaysAgo = 8)
        recent = addPhoto("c", deletedDaysAgo = 6)
    }
}

@RunWith(AndroidJUnit4::class)
class GalleryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads the repository from `services` at that moment.
     */
    private val repository get() = services.mediaItemDataSourceService.repository

    /**
     * Never sets a deletion time, so these photos start out active.
     */
    private fun photo(collection: String, minutesAgo: Int = 0, rating: MediaItemRating? = null) = app.addPhoto(collection, minutesAgo, rating)

    /**
     * A photo counts as stored while querying its URI returns exactly one row; `!!` fails if the
     * query returns null.
     */
    private fun isStored(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count == 1 }
    /**
     * Runs the repository read on the IO dispatcher while blocking the test thread until the rows
     * arrive.
     */
    private fun rows(collection: String) = runBlocking(Dispatchers.IO) { repository.getItemsForCollection(collection) }
    private fun route() = services.navigationService.currentDestination.value
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = compose.waitFor { has(text) }
    /**
     * Waits for the text, then clicks the first match, because the same text may appear on more
     * than one node.
     */
    private fun tap(text: String) { waitText(text); compose.onAllNodesWithText(text)[0].performClick() }
    private fun tapIcon(description: String) = compose.onNodeWithContentDescription(description).performClick()
    /**
     * The top edge in root coordinates, used to compare the vertical order of list entries.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** The thumbnails: clickable cells showing only an image (and a rating or selection mark). */
    private val thumbnail = SemanticsMatcher("thumbnail") { node ->
        node.config.getOrNull(SemanticsActions.OnClick) != null && !node.config.contains(SemanticsProperties.Text) &&
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().all { it == "Rating" || it == "Selected" }
    }
    private fun thumbnails() = compose.onAllNodes(thumbnail)
    private fun waitThumbnails(count: Int) = compose.waitFor { thumbnails().fetchSemanticsNodes().size == count }
    /**
     * Counts the selection marks, so it measures how many thumbnails are selected.
     */
    private fun selected() = compose.onAllNodesWithContentDescription("Selected").fetchSemanticsNodes().size

    /** The camera screen's gallery button: "Gallery", or the last photo's thumbnail (the clickable image in the bottom toolbar). */
    private fun openGallery() {
        compose.waitFor { route() == "camera" }
        // The camera screen's gallery button shows either the word "Gallery" or, once a photo
        // exists, the latest photo as an image-only clickable node.
        if (has("Gallery")) tap("Gallery") else compose.onAllNodes(thumbnail)[0].performClick()
        compose.waitFor { route() == "gallery_list" }
    }

    private fun openCollection(title: String, count: Int) {
        tap(title)
        // The route is compared with its template, including the literal placeholder, not with a
        // substituted collection id.
        compose.waitFor { route() == "gallery_thumbnails/{mediaCollectionId}" }
        // Waiting for the exact thumbnail count ensures the grid has loaded before the caller acts
        // on it.
        waitThumbnails(count)
    }

    private fun confirm() {
        // Deletions ask for confirmation in an alert dialog, which is read through Robolectric's
        // shadow once it is showing.
        compose.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun back(to: String) { tapIcon("Back"); compose.waitFor { route() == to } }

    /**
     * Covers the empty state, then the ordering and time-ago subtitles of collections and the
     * camera's thumbnail of the newest photo.
     */
    @Test
    fun listShowsAllPhotosThenCollectionsAndOffersTakePhotoWhenEmpty() {
        compose.launchCamera().use {
            openGallery()
            waitText("It's quite empty here. Take some photos first!")
            tap("Take Photo")
            compose.waitFor { route() == "camera" }

            // Photos are added while the camera screen is open, so the gallery must pick them up
            // without a relaunch.
            val older = listOf(photo("older", minutesAgo = 30), photo("older", minutesAgo = 30))
            val newer = photo("newer", minutesAgo = 10)
            // Waits for the gallery thumbnail to exist, so `openGallery` takes its thumbnail
            // branch.
            compose.waitFor { services.mediaItemDataSourceService.galleryThumbnailMediaItem.value != null }
            openGallery()
            // "All Photos" counts every photo across collections: 2 + 1 = 3 items.
            waitText("3 items")
            // "All Photos" comes first, then the collection with the newer photo ("1 photos")
            // above the older one ("2 photos").
            assertTrue(top("All Photos") < top("1 photos") && top("1 photos") < top("2 photos"))
            assertTrue(has(newer.timestampCreated.timeAgoSinceDate()) && has(older[0].timestampCreated.timeAgoSinceDate()))
            assertTrue(has("Recently Deleted"))
            assertEquals(newer.imageUri, services.mediaItemDataSourceService.galleryThumbnailMediaItem.value?.imageUri)

            // A collection from the last minute of last month is not yet a month or a year old.
            val monthStart = Calendar.getInstance().apply {
                set(Calendar.DAY_OF_MONTH, 1); listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).forEach { set(it, 0) }
            }
            // Minutes since the month began, plus one: 4,440 minutes into the month gives 4,441,
            // one minute before the month's start.
            photo("last month", minutesAgo = ((System.currentTimeMillis() - monthStart.timeInMillis) / 60_000 + 1).toInt())
            // Two collections now hold one photo each: "newer" and "last month".
            compose.waitFor { compose.onAllNodesWithText("1 photos").fetchSemanticsNodes().size == 2 }
            assertTrue(!has("1 month ago") && !has("1 year ago"))
        }
    }

    @Test
    fun collectionOpensThumbnailsFilteredByRating() {
        // Ratings split as 1 unrated, 2 thumbs down and 3 thumbs up, so each filter gives a
        // distinct count.
        photo("c", rating = null)
        repeat(2) { photo("c", rating = MediaItemRating.THUMBS_DOWN) }
        repeat(3) { photo("c", rating = MediaItemRating.THUMBS_UP) }
        compose.launchCamera().use {
            openGallery()
            openCollection("6 photos", 6)
            tap("Not Rated"); waitThumbnails(1)
            // Unrated thumbnails show no rating mark.
            assertEquals(0, compose.onAllNodesWithContentDescription("Rating").fetchSemanticsNodes().size)
            tapIcon("Thumbs Down"); waitThumbnails(2)
            tapIcon("Thumbs Up"); waitThumbnails(3)
            tap("All"); waitThumbnails(6)
        }
    }

    @Test
    fun selectSelectAllCancelTapAndDragSelection() {
        repeat(3) { photo("c") }
        compose.launchCamera().use {
            openGallery()
            openCollection("3 photos", 3)
            tap("Select")
            waitText("Cancel")
            // A second tap on the same thumbnail clears its selection.
            thumbnails()[0].performClick(); compose.waitFor { selected() == 1 }
            thumbnails()[0].performClick(); compose.waitFor { selected() == 0 }
            // Cell centers in root coordinates.
            val cells = thumbnails().fetchSemanticsNodes().map { it.boundsInRoot.center }
            val origin = compose.onNode(hasScrollAction()).fetchSemanticsNode().boundsInRoot.topLeft
            // Touch input is in the scroll node's own space, so the node's top-left is subtracted;
            // the 400 ms swipe from the first cell to the second selects both.
            compose.onNode(hasScrollAction()).performTouchInput { swipe(cells[0] - origin, cells[1] - origin, 400) }
            compose.waitFor { selected() == 2 }
            // Cancel clears the selection and puts "Select All" in its place.
            tap("Cancel"); compose.waitFor { selected() == 0 && has("Select All") }
            // "Select All" selects all 3 and the button turns back into "Cancel".
            tap("Select All"); compose.waitFor { selected() == 3 && has("Cancel") }
        }
    }

    @Test
    fun deleteMovesSelectedPhotosToRecentlyDeleted() {
        repeat(2) { photo("older", minutesAgo = 20) }
        photo("newer", minutesAgo = 10)
        compose.launchCamera().use {
            openGallery()
            // "2 photos" is the older collection, opened to delete one of its two photos.
            openCollection("2 photos", 2)
            tap("Select"); thumbnails()[0].performClick(); compose.waitFor { selected() == 1 }
            tap("Delete"); confirm()
            waitThumbnails(1)
            back("gallery_list")
            // The older collection drops to 1 photo, and the total across collections falls to 2
            // items.
            compose.waitFor { has("1 photos") && !has("2 photos") && has("2 items") }
            openCollection("1 photos", 1)
            tap("Select All"); tap("Delete"); confirm()
            waitThumbnails(0)
            back("gallery_list")
            // Once emptied, the older collection disappears: 1 item is left, and only one
            // collection still shows "1 photos".
            compose.waitFor { has("1 items") && compose.onAllNodesWithText("1 photos").fetchSemanticsNodes().size == 1 }
            // Both deleted photos are now in Recently Deleted.
            openCollection("Recently Deleted", 2)
        }
    }

    @Test
    fun recentlyDeletedRecoversAndDeletesForGood() {
        val items = List(3) { photo("c") }
        // Soft-deleted before launch, so the gallery opens on its empty state while Recently
        // Deleted holds all 3.
        runBlocking { repository.softDeleteMediaItems(items.map { it.id }.toSet()) }
        compose.launchCamera().use {
            openGallery()
            waitText("It's quite empty here. Take some photos first!")
            openCollection("Recently Deleted", 3)
            tap("Select"); thumbnails()[0].performClick(); compose.waitFor { selected() == 1 }
            tap("Recover"); waitThumbnails(2)
            // The recovered photo is back in a one-photo collection.
            back("gallery_list"); waitText("1 photos")
            openCollection("Recently Deleted", 2)
            tap("Select All"); tap("Delete"); confirm()
            waitThumbnails(0)
            // Deleting for good removes the rows from Recently Deleted.
            compose.waitFor { rows("Recently Deleted").isEmpty() }
            // The recovered photo is the only row left.
            val kept = rows("All Photos").single()
            // The files are deleted after the rows.
            compose.waitFor { items.all { (it.id == kept.id) == isStored(it.imageUri) } }
        }
    }

    @Test
    fun previewPagesRatesSharesAndDeletesWithUndo() {
        val items = listOf(photo("c", minutesAgo = 10), photo("c", minutesAgo = 20), photo("c", minutesAgo = 30))
        // Subtitles differ (10, 20 and 30 minutes ago), so each page can be told apart by its
        // title.
        val titles = items.map { it.timestampCreated.timeAgoSinceDate() }
        compose.launchCamera().use { scenario ->
            openGallery()
            openCollection("3 photos", 3)
            // The thumbnail at index 1 opens the preview at the middle photo, the 20-minute-old
            // one.
            thumbnails()[1].performClick()
            compose.waitFor { route() == "gallery_preview/{mediaCollectionId}/{ratingFilteringOption}/{initialIndex}" && has(titles[1]) }
            val pager = compose.onNode(hasScrollAction())
            // Swiping left moves to the next, older photo; swiping right moves back.
            pager.performTouchInput { swipeLeft() }; waitText(titles[2])
            pager.performTouchInput { swipeRight() }; waitText(titles[1])

            // Rating a photo from the preview also advances to the next page.
            tapIcon("Thumbs Up"); waitText(titles[2])
            compose.waitFor { rows("c").first { it.id == items[1].id }.rating == MediaItemRating.THUMBS_UP }
            pager.performTouchInput { swipeRight() }; waitText(titles[1])
            // Tapping thumbs up on an already liked photo clears its rating back to null, and the
            // page stays put.
            tapIcon("Thumbs Up")
            compose.waitFor { rows("c").first { it.id == items[1].id }.rating == null }
            assertTrue(has(titles[1]))

            var activity: Activity? = null
            scenario.onActivity { activity = it }
            tapIcon("Share")
            // Sharing starts a chooser whose inner intent carries the photo's URI as
            // `EXTRA_STREAM`.
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            assertEquals(items[1].imageUri, shared)

            // Deleting from the preview soft-deletes at once and offers Undo in a message.
            tapIcon("Delete")
            waitText("Moving to Recently Deleted.")
            compose.waitFor { rows("Recently Deleted").map { it.id } == listOf(items[1].id) }
            tap("Undo")
            compose.waitFor { rows("Recently Deleted").isEmpty() }
            // The deletes are done in page order 1, 2, 0; after each, the next remaining photo is
            // shown and the deleted title must disappear.
            for (shown in listOf(1, 2, 0)) { waitText(titles[shown]); tapIcon("Delete"); compose.waitFor { !has(titles[shown]) } }
            waitText("Back")
            // All three photos end up in Recently Deleted.
            assertEquals(3, rows("Recently Deleted").size)
            tapIcon("Back")
            // Leaving the emptied preview returns to the thumbnails route.
            compose.waitFor { route() == "gallery_thumbnails/{mediaCollectionId}" }
        }
    }

    @Test
    @Config(application = AppWithDeletedPhotos::class)
    fun housekeepingDeletesPhotosInRecentlyDeletedForMoreThanSevenDays() {
        // The custom application has already added both photos in `onCreate`, before the activity
        // launches.
        val (old, recent) = (app as AppWithDeletedPhotos).let { it.old to it.recent }
        ActivityScenario.launch(MainActivity::class.java).use {
            // After launch only the photo deleted 6 days ago stays in Recently Deleted.
            compose.waitFor { rows("Recently Deleted").size == 1 }
            assertEquals(recent.id, rows("Recently Deleted").single().id)
            // The purged photo's file is removed too, while the remaining one keeps its file.
            compose.waitFor { !isStored(old.imageUri) && isStored(recent.imageUri) }
            // Only a deleted photo is left in its collection: it counts none and is no longer listed.
            val collections = runBlocking(Dispatchers.IO) { repository.getAllCollections() to repository.getAllActiveCollections() }
            assertTrue(collections.first.single { it.id == "c" }.itemCount == 0 && collections.second.none { it.id == "c" })
        }
    }
}

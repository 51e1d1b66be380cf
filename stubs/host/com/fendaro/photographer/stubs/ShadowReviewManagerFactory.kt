// Stand-in for the Play Store's in-app review service here (these machines have no Play Store):
// ReviewManagerFactory.create hands back the review library's own FakeReviewManager, which gives a
// ReviewInfo on request and completes the launch without showing anything. robolectric.properties
// registers this shadow for the start command and the tests.
package com.fendaro.photographer.stubs

import android.content.Context
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ReviewManagerFactory::class)
class ShadowReviewManagerFactory {
    companion object {
        @JvmStatic
        @Implementation
        fun create(context: Context): ReviewManager = FakeReviewManager(context)
    }
}

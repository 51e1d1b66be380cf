/*
 * Holds a message for the user, with an optional title, actions and a dismiss strategy. The
 * auto-dismiss delay is the Auto strategy's explicit seconds when set, otherwise a delay based on
 * the word count of the text.
 */
package com.fendaro.photographer.services

import java.util.UUID
import kotlin.math.max
import kotlin.math.min

data class UserMessage(
    val id: String = UUID.randomUUID().toString(),
    val creationId: UUID = UUID.randomUUID(),
    val title: String? = null,
    val text: String,
    val actions: List<DisplayableAction> = emptyList(),
    val dismissStrategy: DismissStrategy = DismissStrategy.Manual,
    val onAutoDismiss: (() -> Unit)? = null
) {
    /**
     * Computed once per instance, so copy() with new text computes it again.
     */
    private val dismissableAfterSeconds: Int = dismissableBasedOnTextAfterSeconds(text)

    val autoDismissAfterSeconds: Int
        get() {
            (dismissStrategy as? DismissStrategy.Auto)?.afterSeconds?.let { afterSeconds ->
                return afterSeconds
            } ?: run {
                // Also reached for Manual and NoDismiss, so a delay is returned for every
                // strategy.
                return dismissableAfterSeconds
            }
        }

    // Half a second per word, kept between 3 and 15 seconds.
    private fun dismissableBasedOnTextAfterSeconds(text: String): Int {
        // Example: "Photo saved to gallery" is 4 words, and 4 / 2 = 2 is raised to 3; 40 words
        // give 20, which is capped at 15; empty text counts as one word.
        val wordsCount = text.split("\\s+".toRegex()).size
        return max(3, min(15, wordsCount / 2))
    }
}

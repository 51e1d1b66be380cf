/*
 * Pairs a title with a callback to run for that action.
 */
package com.fendaro.photographer.services

data class DisplayableAction(
    val title: String,
    val action: () -> Unit
)

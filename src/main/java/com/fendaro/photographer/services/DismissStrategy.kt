/*
 * Picks how a message is dismissed; Auto may carry an explicit delay in seconds.
 */
package com.fendaro.photographer.services

sealed class DismissStrategy {
    object NoDismiss : DismissStrategy()
    object Manual : DismissStrategy()
    data class Auto(
        val afterSeconds: Int? = null
    ) : DismissStrategy()
}

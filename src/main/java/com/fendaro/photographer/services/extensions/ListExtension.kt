/*
 * Index lookup that returns null instead of throwing when the index is out of range.
 */
package com.fendaro.photographer.services.extensions

fun <T> List<T>.safeGet(index: Int): T? {
    return this.getOrNull(index)
}

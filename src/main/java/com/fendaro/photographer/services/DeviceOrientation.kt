/*
 * Names the four device orientations: two portrait and two landscape.
 */
package com.fendaro.photographer.services

enum class DeviceOrientation {
    PORTRAIT, UPSIDE_DOWN, LANDSCAPE_LEFT, LANDSCAPE_RIGHT
}

package com.fendaro.photographer.services.models

import java.util.UUID

/**
 * Plain class, so equality is by reference; id defaults to a new random UUID for each request.
 */
class CapturePhotoRequest(
    val id: UUID = UUID.randomUUID(),
    val fileName: String,
    val mediaCollectionId: String,
    // The number of retries left on this requests
    var retriesLeft: Int = 1
)

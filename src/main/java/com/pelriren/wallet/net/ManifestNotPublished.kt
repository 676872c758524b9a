package com.pelriren.wallet.net

/** Thrown when the update manifest request answers 404. */
class ManifestNotPublished : RuntimeException()

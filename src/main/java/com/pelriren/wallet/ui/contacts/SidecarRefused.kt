package com.pelriren.wallet.ui.contacts

/** Thrown when the sidecar refuses an operation; the message is the refusal sentence. */
class SidecarRefused(message: String) : Exception(message)

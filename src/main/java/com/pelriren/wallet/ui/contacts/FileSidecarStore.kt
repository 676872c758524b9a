package com.pelriren.wallet.ui.contacts

/**
 * Format version of the sidecar file. Files from a newer version have their own refusal sentence.
 */
const val SIDECAR_SCHEMA_VERSION = 1

package com.pelriren.wallet.ui.scan

/** What we know about the camera permission right now (the state machine's input). */
internal enum class CameraPermission { Granted, NotDetermined, Denied }

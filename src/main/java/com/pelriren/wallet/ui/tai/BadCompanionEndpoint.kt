package com.pelriren.wallet.ui.tai

import java.io.IOException

/** The companion endpoint was rejected. */
class BadCompanionEndpoint(endpoint: String) :
    IOException("bad companion endpoint: $endpoint")

package com.pelriren.wallet.ui.tai

import java.io.IOException

/**
 * A peer sent a body over the size limit; an overrun is a failure, never a partial-success
 * truncation.
 */
class ResponseTooLarge : IOException("companion sent more than 1048576 bytes")

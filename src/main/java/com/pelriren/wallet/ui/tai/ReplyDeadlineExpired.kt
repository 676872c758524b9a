package com.pelriren.wallet.ui.tai

import java.io.IOException

/**
 * Raised by a transport that has waited out its own deadline without a reply.
 */
class ReplyDeadlineExpired(val waitedSecs: Long) :
    IOException("no reply within $waitedSecs seconds")

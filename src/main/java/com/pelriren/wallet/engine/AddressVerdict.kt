package com.pelriren.wallet.engine

/** What a pasted address turned out to be — three answers, not the two a yes/no can give. */
enum class AddressVerdict {
    /** Valid, on this wallet's network. */
    Valid,

    /** A real bitcoin address — on the other network. */
    WrongNetwork,

    /** Not something we can read the network off of. */
    Unreadable,
}

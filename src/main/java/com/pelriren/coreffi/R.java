package com.pelriren.coreffi;

public final class R {
    private R() {}
}

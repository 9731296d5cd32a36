package com.synotor.capacitor;

public final class R {
    private R() {}
}

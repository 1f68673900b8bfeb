package com.jallabex.csjSdk;

public final class R {
    private R() {
    }

}

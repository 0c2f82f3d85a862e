package com.fenvolor.rice.plugins.gsi;

public final class R {
    private R(){}
}

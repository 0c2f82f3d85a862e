package com.fenvolor.rice.plugins.ads;

public final class R {
    private R(){}

    public static final class xml{
        private xml(){}
        public static int network_security_config = 0x7f150005;
    }
}

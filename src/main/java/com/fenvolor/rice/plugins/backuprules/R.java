package com.fenvolor.rice.plugins.backuprules;

public final class R {
    private R(){}

    public static final class xml {
        private xml(){}

        public static int rice_backup_rules = 0x7f150006;
        public static int rice_data_extraction_rules = 0x7f150007;
    }
}

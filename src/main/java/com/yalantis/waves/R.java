package com.yalantis.waves;

public final class R {

    private R() {
    }

    public static final class raw {

        public static final int bz_frag = 0x7f110000;
        public static final int bz_vert = 0x7f110001;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f120048;

        private string() {
        }
    }
}

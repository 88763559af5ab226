package com.meltator.autoformatedittext;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int isDecimal = 2130903305;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131689511;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] AutoFormatEditText = { 2130903305 };
        public static final int AutoFormatEditText_isDecimal = 0;
    }
}

package za.co.branevia.timer;

public final class R {
    private R() {}
    public static final class drawable { public static int ic_timer = 0x7f010000; private drawable() {} }
    public static final class style {
        public static int AppBase = 0x7f020000;
        public static int AppTheme = 0x7f020001;
        private style() {}
    }
}

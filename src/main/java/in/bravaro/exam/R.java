package in.bravaro.exam;

public final class R {
    private R() {}

    public static final class drawable {
        public static int viit_logo = 0x7f040027;
        public static int ic_menu = 0x7f040018;
        public static int ic_back = 0x7f040015;
        public static int ic_bell = 0x7f040016;
        public static int ic_notice = 0x7f04001a;
        public static int ic_chat = 0x7f040017;
        public static int ic_more = 0x7f040019;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }

    public static final class xml {
        public static int chat_file_paths = 0x7f0c0000;

        private xml() {}
    }
}

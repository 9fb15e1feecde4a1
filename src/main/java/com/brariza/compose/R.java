package com.brariza.compose;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int widget_root = 2131034199;
        public static int widget_stats = 2131034200;
        public static int widget_title = 2131034201;
        public static int widget_voice_btn = 2131034202;
    }

    public static final class layout {
        private layout() {}
        public static int berloga_widget = 2131165184;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class raw {
        private raw() {}
        public static int message = 2131296256;
        public static int radio_pshhk = 2131296257;
        public static int summon = 2131296258;
        public static int tag_call = 2131296259;
    }

    public static final class xml {
        private xml() {}
        public static int berloga_widget_info = 2131558400;
        public static int file_paths = 2131558401;
    }
}

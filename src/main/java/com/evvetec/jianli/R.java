package com.evvetec.jianli;

public final class R {
    private R() {}

    public static final class color {
        public static int accent      = 0x7F050019;
        public static int bg          = 0x7F050022;
        public static int brand       = 0x7F050023;
        public static int brand_dark  = 0x7F050024;
        public static int danger      = 0x7F050033;
        public static int line        = 0x7F050064;
        public static int ok          = 0x7F0502F5;
        public static int text        = 0x7F05030A;
        public static int text_secondary = 0x7F05030B;
        public static int white       = 0x7F05030E;
        private color() {}
    }
    public static final class drawable {
        public static int ic_album       = 0x7F070086;
        public static int ic_app         = 0x7F070087;
        public static int ic_calendar    = 0x7F070089;
        public static int ic_camera      = 0x7F070090;
        public static int ic_files       = 0x7F070093;
        public static int ic_location    = 0x7F070095;
        public static int ic_log         = 0x7F070096;
        public static int ic_material    = 0x7F07009A;
        public static int ic_meeting     = 0x7F07009B;
        public static int ic_notice      = 0x7F0700A0;
        public static int ic_parallel    = 0x7F0700A1;
        public static int ic_process     = 0x7F0700A2;
        public static int ic_safety      = 0x7F0700A3;
        public static int ic_sample      = 0x7F0700A4;
        public static int ic_standby     = 0x7F0700A6;
        public static int ic_tab_files   = 0x7F0700A7;
        public static int ic_tab_home    = 0x7F0700A8;
        public static int ic_tab_me      = 0x7F0700A9;
        public static int ic_tab_records = 0x7F0700AA;
        public static int ic_tab_settings = 0x7F0700AB;
        private drawable() {}
    }
    public static final class string {
        public static int app_name        = 0x7F0E001C;
        public static int default_server  = 0x7F0E002F;
        private string() {}
    }
    public static final class style {
        public static int Theme_JianLi = 0x7F0F0227;
        private style() {}
    }
    public static final class xml {
        public static int file_paths = 0x7F110000;
        private xml() {}
    }
}

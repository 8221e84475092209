package tech.zensavex.classday;

public final class R {
    private R() { }

    public static final class id {
        public static int root = 0x7f030017;
        public static int label = 0x7f03000e;
        public static int course = 0x7f030008;
        public static int time = 0x7f030021;
        public static int status = 0x7f03001f;
        public static int row1 = 0x7f030018;
        public static int code1 = 0x7f030002;
        public static int left1 = 0x7f03000f;
        public static int row2 = 0x7f030019;
        public static int code2 = 0x7f030003;
        public static int left2 = 0x7f030010;
        public static int row3 = 0x7f03001a;
        public static int code3 = 0x7f030004;
        public static int left3 = 0x7f030011;
        public static int row4 = 0x7f03001b;
        public static int code4 = 0x7f030005;
        public static int left4 = 0x7f030012;
        public static int row5 = 0x7f03001c;
        public static int code5 = 0x7f030006;
        public static int left5 = 0x7f030013;
        public static int row6 = 0x7f03001d;
        public static int code6 = 0x7f030007;
        public static int left6 = 0x7f030014;
        public static int header = 0x7f03000c;
        public static int sub = 0x7f030020;
        public static int list = 0x7f030015;
        public static int empty = 0x7f03000a;
        public static int day = 0x7f030009;
        public static int item = 0x7f03000d;
        public static int bar = 0x7f030001;
        public static int start = 0x7f03001e;
        public static int end = 0x7f03000b;
        public static int prof = 0x7f030016;
        public static int badge = 0x7f030000;

        private id() { }
    }

    public static final class layout {
        public static int widget_leaves = 0x7f040003;
        public static int widget_next = 0x7f040004;
        public static int widget_agenda = 0x7f040002;
        public static int agenda_day = 0x7f040000;
        public static int agenda_item = 0x7f040001;

        private layout() { }
    }

    public static final class xml {
        public static int widget_leaves_info = 0x7f070001;
        public static int widget_next_info = 0x7f070002;
        public static int widget_agenda_info = 0x7f070000;

        private xml() { }
    }

    public static final class string {
        public static int app_name = 0x7f060000;
        public static int widget_leaves = 0x7f060003;
        public static int widget_leaves_desc = 0x7f060004;
        public static int widget_next = 0x7f060005;
        public static int widget_next_desc = 0x7f060006;
        public static int widget_agenda = 0x7f060001;
        public static int widget_agenda_desc = 0x7f060002;

        private string() { }
    }

    public static final class drawable {
        public static int widget_bg = 0x7f020005;
        public static int widget_bg_blue = 0x7f020006;
        public static int badge_green = 0x7f020001;
        public static int badge_yellow = 0x7f020004;
        public static int badge_red = 0x7f020002;
        public static int badge_dropped = 0x7f020000;
        public static int badge_unknown = 0x7f020003;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;

        private mipmap() { }
    }
}

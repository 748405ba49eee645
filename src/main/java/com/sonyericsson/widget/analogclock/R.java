package com.sonyericsson.widget.analogclock;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int widget_width=0x7f050000;
        public static final int widget_height=0x7f050001;
        public static final int alarm_bitmap_width=0x7f050002;
        public static final int alarm_bitmap_height=0x7f050003;
        public static final int alarm_text_size=0x7f050004;
        public static final int ampm_text_size=0x7f050005;
        public static final int alarm_y_offset=0x7f050006;
        public static final int alarm_clock_pos_y=0x7f050007;
        public static final int alarm_ampm_pos_y=0x7f050008;
        public static final int distance_alarm_icon_and_alarm_clock=0x7f050009;
    }
    public static final class drawable {
        public static final int alarm_icon=0x7f020000;
        public static final int day=0x7f020001;
        public static final int hour=0x7f020002;
        public static final int hour_shadow=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int minute=0x7f020005;
        public static final int minute_shadow=0x7f020006;
        public static final int night=0x7f020007;
        public static final int plate=0x7f020008;
        public static final int shine=0x7f020009;
        public static final int text_color=0x7f02000a;
        public static final int shadow_color=0x7f02000b;
    }
    public static final class id {
        public static final int background=0x7f070000;
        public static final int container=0x7f070001;
        public static final int widget_date=0x7f070002;
        public static final int widget_alarm=0x7f070003;
        public static final int widget_na_linearlayout_2=0x7f070004;
    }
    public static final class layout {
        public static final int widget=0x7f030000;
        public static final int widgetna=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int string_am=0x7f060001;
        public static final int string_pm=0x7f060002;
        public static final int alarm_clock_package=0x7f060003;
        public static final int alarm_clock_activity=0x7f060004;
    }
    public static final class xml {
        public static final int widget_info=0x7f040000;
    }
}

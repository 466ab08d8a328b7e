package com.baidu.doctorplugin;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int color_transparent=0x7f040002;
        public static final int sk_title_bar_background=0x7f040000;
        public static final int sk_title_bar_selected=0x7f040001;
        public static final int sk_title_bar_text_color=0x7f040003;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
        public static final int layout_padding_left=0x7f050003;
        public static final int title_bar_height=0x7f050002;
        public static final int title_bar_text=0x7f050004;
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int bt_return_nor=0x7f020001;
        public static final int btn_online_title_bar=0x7f020002;
        public static final int ic_launcher=0x7f020003;
    }
    public static final class id {
        public static final int action_local=0x7f090018;
        public static final int bar0=0x7f090008;
        public static final int bar1=0x7f09000c;
        public static final int bar2=0x7f090004;
        public static final int bar3=0x7f090010;
        public static final int bar_tab1=0x7f090003;
        public static final int bar_tab2=0x7f09000b;
        public static final int barouter=0x7f090002;
        public static final int button1=0x7f09000d;
        public static final int button2=0x7f090006;
        public static final int editText1=0x7f09000e;
        public static final int pb_circle1=0x7f090007;
        public static final int pb_circle2=0x7f09000f;
        public static final int right_button=0x7f090017;
        public static final int scrollview0=0x7f090009;
        public static final int scrollview3=0x7f090011;
        public static final int spinner2=0x7f090005;
        public static final int tabhost=0x7f090001;
        public static final int textView0=0x7f09000a;
        public static final int textView3=0x7f090012;
        public static final int title_bar=0x7f090014;
        public static final int title_bar_back=0x7f090015;
        public static final int title_bar_title=0x7f090016;
        public static final int titlebar_container=0x7f090000;
        public static final int titlelayout=0x7f090013;
    }
    public static final class layout {
        public static final int activity_doctor=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int online_title_bar=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_local=0x7f060003;
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int edit=0x7f060004;
        public static final int hello_world=0x7f060002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}

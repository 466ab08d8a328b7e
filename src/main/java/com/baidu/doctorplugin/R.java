package com.baidu.doctorplugin;

public final class R {
    public static final class color {
        public static final int color_transparent=0x7f010000;
        public static final int sk_title_bar_background=0x7f010001;
        public static final int sk_title_bar_selected=0x7f010002;
        public static final int sk_title_bar_text_color=0x7f010003;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f020000;
        public static final int activity_vertical_margin=0x7f020001;
        public static final int layout_padding_left=0x7f020002;
        public static final int title_bar_height=0x7f020003;
        public static final int title_bar_text=0x7f020004;
    }
    public static final class drawable {
        public static final int bg=0x7f030000;
        public static final int bt_return_nor=0x7f030001;
        public static final int btn_online_title_bar=0x7f030002;
        public static final int ic_launcher=0x7f030003;
    }
    public static final class id {
        public static final int action_local=0x7f040000;
        public static final int bar0=0x7f040001;
        public static final int bar1=0x7f040002;
        public static final int bar2=0x7f040003;
        public static final int bar3=0x7f040004;
        public static final int bar_tab1=0x7f040005;
        public static final int bar_tab2=0x7f040006;
        public static final int barouter=0x7f040007;
        public static final int button1=0x7f040008;
        public static final int button2=0x7f040009;
        public static final int editText1=0x7f04000a;
        public static final int pb_circle1=0x7f04000b;
        public static final int pb_circle2=0x7f04000c;
        public static final int right_button=0x7f04000d;
        public static final int scrollview0=0x7f04000e;
        public static final int scrollview3=0x7f04000f;
        public static final int spinner2=0x7f040010;
        public static final int tabhost=0x7f040011;
        public static final int textView0=0x7f040012;
        public static final int textView3=0x7f040013;
        public static final int title_bar=0x7f040014;
        public static final int title_bar_back=0x7f040015;
        public static final int title_bar_title=0x7f040016;
        public static final int titlebar_container=0x7f040017;
        public static final int titlelayout=0x7f040018;
    }
    public static final class layout {
        public static final int activity_doctor=0x7f050000;
        public static final int activity_main=0x7f050001;
        public static final int online_title_bar=0x7f050002;
    }
    public static final class menu {
        public static final int main=0x7f060000;
    }
    public static final class string {
        public static final int action_local=0x7f070000;
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070002;
        public static final int edit=0x7f070003;
        public static final int hello_world=0x7f070004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}

package ru.torbevan.vechiclesensor;

public final class R {
    public static final class array {
        public static final int sens=0x7f070000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int Grey=0x7f04000e;
        public static final int Hint=0x7f040010;
        public static final int Khaki=0x7f04000f;
        public static final int black=0x7f04000b;
        public static final int black_overlay=0x7f040000;
        public static final int c_Silver=0x7f040011;
        public static final int c_b_blue=0x7f040007;
        public static final int c_b_green=0x7f040009;
        public static final int c_bledn=0x7f040005;
        public static final int c_blue=0x7f040001;
        public static final int c_bordo=0x7f040004;
        public static final int c_fiolet=0x7f04000d;
        public static final int c_green=0x7f040003;
        public static final int c_orang=0x7f04000c;
        public static final int c_red=0x7f040002;
        public static final int c_s_kor=0x7f040008;
        public static final int c_siren=0x7f04000a;
        public static final int c_wight=0x7f040006;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int botton=0x7f020000;
        public static final int botton1=0x7f020001;
        public static final int botton2=0x7f020002;
        public static final int delete=0x7f020003;
        public static final int edittext=0x7f020004;
        public static final int edittext1=0x7f020005;
        public static final int edittext2=0x7f020006;
        public static final int elipse=0x7f020007;
        public static final int elipse_r=0x7f020008;
        public static final int ic_launcher=0x7f020009;
        public static final int undo=0x7f02000a;
    }
    public static final class id {
        public static final int action_settings=0x7f0a001b;
        public static final int bReset=0x7f0a001a;
        public static final int brEtalon=0x7f0a000f;
        public static final int brMax=0x7f0a0010;
        public static final int brSens=0x7f0a0011;
        public static final int btConnect=0x7f0a0002;
        public static final int bwEtalon=0x7f0a0017;
        public static final int bwMax=0x7f0a0018;
        public static final int bwSens=0x7f0a0019;
        public static final int llVS=0x7f0a0001;
        public static final int scrollView1=0x7f0a0000;
        public static final int tNapr=0x7f0a0004;
        public static final int tStatus=0x7f0a0003;
        public static final int tableRow1=0x7f0a0006;
        public static final int tableRow2=0x7f0a000a;
        public static final int tableRow3=0x7f0a0012;
        public static final int tableRow4=0x7f0a000e;
        public static final int tableRow5=0x7f0a0016;
        public static final int tdEtalon=0x7f0a000b;
        public static final int tdMax=0x7f0a000c;
        public static final int tdSens=0x7f0a000d;
        public static final int textView7=0x7f0a0005;
        public static final int tsEtalon=0x7f0a0013;
        public static final int tsMax=0x7f0a0014;
        public static final int tsSens=0x7f0a0015;
        public static final int tzEtalon=0x7f0a0007;
        public static final int tzMax=0x7f0a0008;
        public static final int tzSens=0x7f0a0009;
    }
    public static final class layout {
        public static final int activity_grand=0x7f030000;
    }
    public static final class menu {
        public static final int grand=0x7f090000;
    }
    public static final class string {
        public static final int action_settings=0x7f060002;
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060001;
    }
    public static final class style {
        public static final int AlertDialogCustom=0x7f080003;
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int spinner_style=0x7f080002;
    }
}

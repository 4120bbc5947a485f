package matt.livewallpapers.SnowGlobe;

public final class R {
    public static final class array {
        public static final int OnOff=0x7f040004;
        public static final int OnOffVals=0x7f040005;
        public static final int bg_choices=0x7f040000;
        public static final int bg_choicevalues=0x7f040001;
        public static final int bg_values=0x7f040003;
        public static final int bgs=0x7f040002;
    }
    public static final class attr {
        public static final int defaultColor=0x7f010003;
        public static final int defaultValue=0x7f010002;
        public static final int maximumValue=0x7f010001;
        public static final int minimumValue=0x7f010000;
    }
    public static final class drawable {
        public static final int bg3=0x7f020000;
        public static final int bg4=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int smallflake=0x7f020003;
        public static final int snowflake_3=0x7f020004;
        public static final int snowflake_4=0x7f020005;
        public static final int snowflake_5=0x7f020006;
    }
    public static final class string {
        public static final int SnowGlobe_bgcolor_title=0x7f06000f;
        public static final int SnowGlobe_bgpicture_summary=0x7f06000e;
        public static final int SnowGlobe_bgpicture_title=0x7f06000d;
        public static final int SnowGlobe_count_summary=0x7f060008;
        public static final int SnowGlobe_count_title=0x7f060007;
        public static final int SnowGlobe_displaybg_summary=0x7f06000c;
        public static final int SnowGlobe_displaybg_title=0x7f06000b;
        public static final int SnowGlobe_gravity_title=0x7f060010;
        public static final int SnowGlobe_maxflakes_title=0x7f06000a;
        public static final int SnowGlobe_minflakes_title=0x7f060009;
        public static final int snowfall=0x7f060002;
        public static final int snowfalldesc=0x7f060003;
        public static final int snowglobe=0x7f060001;
        public static final int snowglobebgsettings=0x7f060006;
        public static final int snowglobedesc=0x7f060004;
        public static final int snowglobesettings=0x7f060005;
        public static final int wallpapers=0x7f060000;
    }
    public static final class xml {
        public static final int snowfall=0x7f030000;
        public static final int snowfallsettings=0x7f030001;
        public static final int snowglobe=0x7f030002;
        public static final int snowglobesettings=0x7f030003;
    }
}

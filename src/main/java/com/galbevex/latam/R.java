package com.galbevex.latam;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int hudRoot = 2131034168;
        public static int hudCollapsedBubble = 2131034166;
        public static int hudExpandedCard = 2131034167;
        public static int txtScript = 2131034205;
        public static int txtCue = 2131034204;
        public static int txtAuthorTag = 2131034202;
        public static int txtBubbleCue = 2131034203;
        public static int btnMinimize = 2131034154;
        public static int btnClose = 2131034153;
        public static int categoryIndicator = 2131034156;
        public static int bubbleStatusDot = 2131034155;
    }

    public static final class color {
        private color() {}
        public static int hud_background = 2130837514;
        public static int hud_border = 2130837515;
        public static int color_neutral = 2130837512;
        public static int color_precio = 2130837513;
        public static int color_falso_positivo = 2130837510;
        public static int color_miedo = 2130837511;
        public static int color_cierre = 2130837509;
        public static int white = 2130837520;
        public static int black = 2130837506;
    }

    public static final class string {
        private string() {}
        public static int channel_name = 2131296266;
        public static int channel_description = 2131296265;
        public static int cue_waiting = 2131296269;
        public static int script_waiting = 2131296337;
        public static int overlay_permission_hint = 2131296334;
        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {}
        public static int Theme_GalbeVex = 2131361802;
    }

    public static final class layout {
        private layout() {}
        public static int layout_floating_hud = 2131165187;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }
}

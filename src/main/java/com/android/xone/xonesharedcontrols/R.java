package com.android.xone.xonesharedcontrols;

public final class R {
    public static final class attr {
        public static final int arcColor = 2130772029;
        public static final int arcWidth = 2130772024;
        public static final int clockwise = 2130772033;
        public static final int max = 2130772022;
        public static final int progress = 2130772025;
        public static final int progressColor = 2130772030;
        public static final int progressWidth = 2130772023;
        public static final int rotation = 2130772026;
        public static final int roundEdges = 2130772031;
        public static final int seekArcStyle = 2130772034;
        public static final int startAngle = 2130772027;
        public static final int sweepAngle = 2130772028;
        public static final int thumb = 2130772020;
        public static final int thumbOffset = 2130772021;
        public static final int touchInside = 2130772032;
    }

    public static final class color {
        public static final int progress_gray = 2131296283;
        public static final int progress_gray_dark = 2131296284;
    }

    public static final class drawable {
        public static final int scrubber_control_disabled_holo = 2130837690;
        public static final int scrubber_control_focused_holo = 2130837691;
        public static final int scrubber_control_normal_holo = 2130837692;
        public static final int scrubber_control_pressed_holo = 2130837693;
        public static final int seek_arc_control_selector = 2130837695;
    }

    public static final class string {
        public static final int app_name = 2131165617;
    }

    public static final class styleable {
        public static final int[] SeekArc = new int[]{R.attr.thumb, R.attr.thumbOffset, R.attr.max, R.attr.progressWidth, R.attr.arcWidth, R.attr.progress, R.attr.rotation, R.attr.startAngle, R.attr.sweepAngle, R.attr.arcColor, R.attr.progressColor, R.attr.roundEdges, R.attr.touchInside, R.attr.clockwise};
        public static final int SeekArcTheme_seekArcStyle = 0;
        public static final int[] SeekArcTheme = new int[]{R.attr.seekArcStyle};
        public static final int SeekArc_clockwise = 13;
        public static final int SeekArc_touchInside = 12;
        public static final int SeekArc_roundEdges = 11;
        public static final int SeekArc_progressColor = 10;
        public static final int SeekArc_arcColor = 9;
        public static final int SeekArc_sweepAngle = 8;
        public static final int SeekArc_startAngle = 7;
        public static final int SeekArc_rotation = 6;
        public static final int SeekArc_progress = 5;
        public static final int SeekArc_arcWidth = 4;
        public static final int SeekArc_progressWidth = 3;
        public static final int SeekArc_max = 2;
        public static final int SeekArc_thumbOffset = 1;
        public static final int SeekArc_thumb = 0;
    }
}

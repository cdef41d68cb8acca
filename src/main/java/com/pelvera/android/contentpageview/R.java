package com.pelvera.android.contentpageview;

public final class R {
    public static final class attr {
        public static final int alignmentMode = 0x7f010016;
        public static final int cacheColorHint = 0x7f010007;
        public static final int columnCount = 0x7f010014;
        public static final int columnOrderPreserved = 0x7f010018;
        public static final int columnWidth = 0x7f01000e;
        public static final int drawSelectorOnTop = 0x7f010003;
        public static final int gravity = 0x7f010000;
        public static final int gridViewStyle = 0x7f010001;
        public static final int horizontalSpacing = 0x7f01000b;
        public static final int layout_column = 0x7f01001c;
        public static final int layout_columnSpan = 0x7f01001d;
        public static final int layout_columnWeight = 0x7f01001e;
        public static final int layout_gravity = 0x7f01001f;
        public static final int layout_row = 0x7f010019;
        public static final int layout_rowSpan = 0x7f01001a;
        public static final int layout_rowWeight = 0x7f01001b;
        public static final int listSelector = 0x7f010002;
        public static final int numColumns = 0x7f010010;
        public static final int numRows = 0x7f010011;
        public static final int orientation = 0x7f010012;
        public static final int rowCount = 0x7f010013;
        public static final int rowHeight = 0x7f01000f;
        public static final int rowOrderPreserved = 0x7f010017;
        public static final int scrollDirectionLandscape = 0x7f01000a;
        public static final int scrollDirectionPortrait = 0x7f010009;
        public static final int scrollingCache = 0x7f010005;
        public static final int smoothScrollbar = 0x7f010008;
        public static final int stackFromBottom = 0x7f010004;
        public static final int stretchMode = 0x7f01000d;
        public static final int transcriptMode = 0x7f010006;
        public static final int useDefaultMargins = 0x7f010015;
        public static final int verticalSpacing = 0x7f01000c;
    }
    public static final class dimen {
        public static final int default_gap = 0x7f0a0000;
    }
    public static final class drawable {
        public static final int chk_check2 = 0x7f02001e;
        public static final int chk_uncheck2 = 0x7f02001f;
        public static final int no_picture = 0x7f02009c;
    }
    public static final class id {
        public static final int TextView01 = 0x7f0b007c;
        public static final int alignBounds = 0x7f0b0022;
        public static final int alignMargins = 0x7f0b0023;
        public static final int alwaysScroll = 0x7f0b0018;
        public static final int auto_fit = 0x7f0b0021;
        public static final int bottom = 0x7f0b000c;
        public static final int center = 0x7f0b000d;
        public static final int center_horizontal = 0x7f0b000e;
        public static final int center_vertical = 0x7f0b000f;
        public static final int clip_horizontal = 0x7f0b0010;
        public static final int clip_vertical = 0x7f0b0011;
        public static final int columnWidth = 0x7f0b001d;
        public static final int disabled = 0x7f0b0019;
        public static final int editimgframe = 0x7f0b007d;
        public static final int end = 0x7f0b0024;
        public static final int fill = 0x7f0b0012;
        public static final int fill_horizontal = 0x7f0b0013;
        public static final int fill_vertical = 0x7f0b0014;
        public static final int horizontal = 0x7f0b001b;
        public static final int left = 0x7f0b0015;
        public static final int none = 0x7f0b001e;
        public static final int normal = 0x7f0b001a;
        public static final int right = 0x7f0b0016;
        public static final int spacingWidth = 0x7f0b001f;
        public static final int spacingWidthUniform = 0x7f0b0020;
        public static final int start = 0x7f0b0025;
        public static final int top = 0x7f0b0017;
        public static final int vertical = 0x7f0b001c;
    }
    public static final class layout {
        public static final int editcustomframe = 0x7f030014;
        public static final int editimgtemplate = 0x7f030016;
        public static final int listviewlinearlayout = 0x7f030032;
        public static final int textviewtemplate = 0x7f030054;
    }
    public static final class string {
        public static final int app_name = 0x7f0701b1;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080001;
    }
    public static final class styleable {
        public static final int[] DirectionalAbsListView = {
            0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
            0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
            0x7f01000a
        };
        public static final int DirectionalAbsListView_cacheColorHint = 5;
        public static final int DirectionalAbsListView_drawSelectorOnTop = 1;
        public static final int DirectionalAbsListView_listSelector = 0;
        public static final int DirectionalAbsListView_scrollDirectionLandscape = 8;
        public static final int DirectionalAbsListView_scrollDirectionPortrait = 7;
        public static final int DirectionalAbsListView_scrollingCache = 3;
        public static final int DirectionalAbsListView_smoothScrollbar = 6;
        public static final int DirectionalAbsListView_stackFromBottom = 2;
        public static final int DirectionalAbsListView_transcriptMode = 4;
        public static final int[] DirectionalGridView = {
            0x7f010000, 0x7f01000b, 0x7f01000c, 0x7f01000d,
            0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011
        };
        public static final int DirectionalGridView_columnWidth = 4;
        public static final int DirectionalGridView_gravity = 0;
        public static final int DirectionalGridView_horizontalSpacing = 1;
        public static final int DirectionalGridView_numColumns = 6;
        public static final int DirectionalGridView_numRows = 7;
        public static final int DirectionalGridView_rowHeight = 5;
        public static final int DirectionalGridView_stretchMode = 3;
        public static final int DirectionalGridView_verticalSpacing = 2;
        public static final int[] GridLayout = {
            0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015,
            0x7f010016, 0x7f010017, 0x7f010018
        };
        public static final int GridLayout_alignmentMode = 4;
        public static final int GridLayout_columnCount = 2;
        public static final int GridLayout_columnOrderPreserved = 6;
        public static final int GridLayout_orientation = 0;
        public static final int GridLayout_rowCount = 1;
        public static final int GridLayout_rowOrderPreserved = 5;
        public static final int GridLayout_useDefaultMargins = 3;
        public static final int[] GridLayout_Layout = {
            0x010100f4, 0x010100f5, 0x010100f6, 0x010100f7,
            0x010100f8, 0x010100f9, 0x010100fa, 0x7f010019,
            0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d,
            0x7f01001e, 0x7f01001f
        };
        public static final int GridLayout_Layout_android_layout_height = 1;
        public static final int GridLayout_Layout_android_layout_margin = 2;
        public static final int GridLayout_Layout_android_layout_marginBottom = 6;
        public static final int GridLayout_Layout_android_layout_marginLeft = 3;
        public static final int GridLayout_Layout_android_layout_marginRight = 5;
        public static final int GridLayout_Layout_android_layout_marginTop = 4;
        public static final int GridLayout_Layout_android_layout_width = 0;
        public static final int GridLayout_Layout_layout_column = 10;
        public static final int GridLayout_Layout_layout_columnSpan = 11;
        public static final int GridLayout_Layout_layout_columnWeight = 12;
        public static final int GridLayout_Layout_layout_gravity = 13;
        public static final int GridLayout_Layout_layout_row = 7;
        public static final int GridLayout_Layout_layout_rowSpan = 8;
        public static final int GridLayout_Layout_layout_rowWeight = 9;
    }
}

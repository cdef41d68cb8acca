package com.pelvera.android.xonegridpropcontent;

public final class R {
	public static final class style {
		public static final int AppBaseTheme=0x7f080000;
		public static final int AppTheme=0x7f080001;
	}
	
	public static final class string {
		public static final int app_name=0x7f0701b1;
		public static final int Loading=0x7f0701b0;		 
	}
	
	public static final class layout {
		public static final int gridproplayout=0x7f03002f;
		public static final int footerlayout=0x7f03002d;
	}
	
	public static final class id {
		public static final int gridView1=0x7f0b00b9;
		public static final int footerimg=0x7f0b00b1;
		public static final int gridView2 = 0x7f0b00ba;
		public static final int footertxt=0x7f0b00b2;
		
		public static final int top = 0x7f0b0017;
		public static final int bottom = 0x7f0b000c;
		public static final int left = 0x7f0b0015;
		public static final int right = 0x7f0b0016;
		
		public static final int center_vertical = 0x7f0b000f;
		public static final int center_horizontal = 0x7f0b000e;
		public static final int center = 0x7f0b000d;
		
		public static final int fill_vertical = 0x7f0b0014;
		public static final int fill_horizontal = 0x7f0b0013;
		public static final int fill = 0x7f0b0012;
		
		public static final int clip_vertical = 0x7f0b0011;
		public static final int clip_horizontal = 0x7f0b0010;
		
		public static final int horizontal = 0x7f0b001b;
		public static final int vertical = 0x7f0b001c;
		
		public static final int alignBounds = 0x7f0b0022;
		public static final int alignMargins = 0x7f0b0023;
		
		public static final int start = 0x7f0b0025;
		public static final int end = 0x7f0b0024;
		
	}
	
	public static final class drawable {		
		public static final int ic_launcher=0x7f02005f;
		public static final int isloading=0x7f02006a;
	}
	
	public static final class dimen {
		public static final int default_gap=0x7f0a0000;
	}
	
	public static final class attr {
		public static final int orientation=0x7f010012;
		public static final int rowCount=0x7f010013;
		public static final int columnCount=0x7f010014;
		public static final int useDefaultMargins=0x7f010015;
		public static final int alignmentMode=0x7f010016;
		public static final int rowOrderPreserved=0x7f010017;
		public static final int columnOrderPreserved=0x7f010018;
		public static final int layout_row=0x7f010019;
		public static final int layout_rowSpan=0x7f01001a;
		public static final int layout_rowWeight=0x7f01001b;
		public static final int layout_column=0x7f01001c;
		public static final int layout_columnSpan=0x7f01001d;
		public static final int layout_columnWeight=0x7f01001e;
		public static final int layout_gravity=0x7f01001f;
	}
	
	public static final class styleable {
		/** Attributes that can be used with a GridLayout.
	       <p>Includes the following attributes:</p>
	       <table>
	       <colgroup align="left" />
	       <colgroup align="left" />
	       <tr><th>Attribute</th><th>Description</th></tr>
	       <tr><td><code>{@link #GridLayout_alignmentMode xone:android.xone:alignmentMode}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_columnCount xone:android.xone:columnCount}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_columnOrderPreserved xone:android.xone:columnOrderPreserved}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_orientation xone:android.xone:orientation}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_rowCount xone:android.xone:rowCount}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_rowOrderPreserved xone:android.xone:rowOrderPreserved}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_useDefaultMargins xone:android.xone:useDefaultMargins}</code></td><td></td></tr>
	       </table>
	       @see #GridLayout_Layout
	     */
	     public static final int[] GridLayout={
	                0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015, 
	                0x7f010016, 0x7f010017, 0x7f010018
	                };

	     public static final int GridLayout_orientation=0;
	     public static final int GridLayout_rowCount=1;
	     public static final int GridLayout_columnCount=2;
	     public static final int GridLayout_useDefaultMargins=3;
	     public static final int GridLayout_alignmentMode=4;
	     public static final int GridLayout_rowOrderPreserved=5;
	     public static final int GridLayout_columnOrderPreserved=6;
	     
	     /**
	       <p>This symbol is the offset where the {@link android.R.attr#layout_width}
	       attribute's value can be found in the {@link #GridLayout_Layout} array.


	       @attr name android:layout_width
	       
	       */
	     public static final int GridLayout_Layout_android_layout_width=0;
	     /**
	       <p>This symbol is the offset where the {@link android.R.attr#layout_height}
	       attribute's value can be found in the {@link #GridLayout_Layout} array.


	       @attr name android:layout_height
	       
	       */
	     public static final int GridLayout_Layout_android_layout_height=1;
	     /**
	       <p>This symbol is the offset where the {@link android.R.attr#layout_margin}
	       attribute's value can be found in the {@link #GridLayout_Layout} array.


	       @attr name android:layout_margin
	       
	       */
	     public static final int GridLayout_Layout_android_layout_margin=2;
	     /**
	       <p>This symbol is the offset where the {@link android.R.attr#layout_marginLeft}
	       attribute's value can be found in the {@link #GridLayout_Layout} array.


	       @attr name android:layout_marginLeft
	       
	       */
	     public static final int GridLayout_Layout_android_layout_marginLeft=3;
	     /**
	       <p>This symbol is the offset where the {@link android.R.attr#layout_marginTop}
	       attribute's value can be found in the {@link #GridLayout_Layout} array.


	       @attr name android:layout_marginTop
	       
	       */
	     public static final int GridLayout_Layout_android_layout_marginTop=4;
	     /**
	       <p>This symbol is the offset where the {@link android.R.attr#layout_marginRight}
	       attribute's value can be found in the {@link #GridLayout_Layout} array.


	       @attr name android:layout_marginRight
	       
	       */
	     public static final int GridLayout_Layout_android_layout_marginRight=5;
	     /**
	       <p>This symbol is the offset where the {@link android.R.attr#layout_marginBottom}
	       attribute's value can be found in the {@link #GridLayout_Layout} array.


	       @attr name android:layout_marginBottom
	       
	       */
	     public static final int GridLayout_Layout_android_layout_marginBottom=6;
	    public static final int GridLayout_Layout_layout_row = 7;
	    public static final int GridLayout_Layout_layout_rowSpan = 8;
	    public static final int GridLayout_Layout_layout_rowWeight = 9;
	  public static final int GridLayout_Layout_layout_column = 10;
	  public static final int GridLayout_Layout_layout_columnSpan = 11;
	 public static final int GridLayout_Layout_layout_columnWeight = 12;
	 public static final int GridLayout_Layout_layout_gravity = 13;

	   	/**
	       Attributes that can be used with a GridLayout_Layout.
	       <p>Includes the following attributes:</p>
	       <table>
	       <colgroup align="left" />
	       <colgroup align="left" />
	       <tr><th>Attribute</th><th>Description</th></tr>
	       <tr><td><code>{@link #GridLayout_Layout_android_layout_width android:layout_width}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_Layout_android_layout_height android:layout_height}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_Layout_android_layout_margin android:layout_margin}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_Layout_android_layout_marginLeft android:layout_marginLeft}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_Layout_android_layout_marginTop android:layout_marginTop}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_Layout_android_layout_marginRight android:layout_marginRight}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_Layout_android_layout_marginBottom android:layout_marginBottom}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_Layout_layout_column xone:android.xone:layout_column}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_Layout_layout_columnSpan xone:android.xone:layout_columnSpan}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_Layout_layout_columnWeight xone:android.xone:layout_columnWeight}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_Layout_layout_gravity xone:android.xone:layout_gravity}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_Layout_layout_row xone:android.xone:layout_row}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_Layout_layout_rowSpan xone:android.xone:layout_rowSpan}</code></td><td></td></tr>
	       <tr><td><code>{@link #GridLayout_Layout_layout_rowWeight xone:android.xone:layout_rowWeight}</code></td><td></td></tr>
	       </table>
	       @see #GridLayout
	     */
	     public static final int[] GridLayout_Layout={
	             0x010100f4, 0x010100f5, 0x010100f6, 0x010100f7, 
	             0x010100f8, 0x010100f9, 0x010100fa, 0x7f010019, 
	             0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d, 
	             0x7f01001e, 0x7f01001f
	             };
	}
}

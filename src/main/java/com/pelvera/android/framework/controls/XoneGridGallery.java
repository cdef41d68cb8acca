/*
 * A GridView subclass that adds only a context constructor.
 */
package com.pelvera.android.framework.controls;

import android.content.Context;
import android.widget.GridView;

public class XoneGridGallery extends GridView {
   public XoneGridGallery(Context context) {
      super(context);
   }
}

/*
 * Displays one property of a data object in a WebView. Its size, margins and behaviour flags come
 * from that property's attributes, and the property's raw value is loaded either as a URL or as
 * HTML markup. Loading markup can inject a viewport meta tag, unescape text and wrap the result in
 * html/body tags. The last loaded source and its kind are kept for callers. Link taps go to a
 * callback node, stay in this view, or open in an external app according to the extension rules.
 * HTTP authentication uses the stored credentials once and otherwise shows a login dialog.
 */
package com.pelvera.android.framework.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.controls.ControlsUtils;

import xone.utils.StringUtils;

/**
 * Registers itself as its own key listener in init, so onKey receives this view's key events.
 */
public class XOneWebView extends WebView implements View.OnKeyListener, IDisposable {

   /**
    * Values stored in nLoadedFrom: TYPE_URL after loadUrl, TYPE_HTMLDATA after either data-loading
    * method.
    */
   public static int TYPE_URL = 0;
   public static int TYPE_HTMLDATA = 1;

   /**
    * When true, touches are not consumed and the vertical scroll bar is hidden; set from
    * bDisableEdit in init.
    */
   private boolean bLocked = false;
   private boolean bIsScaleToFit = false;

   private int nWidth;
   private int nHeight;
   private int nLeftMargin;
   private int nTopMargin;
   private int nRightMargin;
   private int nBottomMargin;

   /**
    * Control width divided by screen width, written as initial-scale into injected viewport tags;
    * dispose sets it to null.
    */
   private Float nScale;

   /**
    * Holds the int default 0 (TYPE_URL) until the first load.
    */
   private int nLoadedFrom;
   // Data or URL
   public String sDataOrUrl = null;
   /**
    * When true, intercepted links load inside this view; when false, the extension list decides.
    */
   private boolean bHandleLinks = true;
   /**
    * Suffixes parsed from handle-links-ext; null means no list was given.
    */
   private String[] sHandleLinksExtensions = null;

   private boolean bEnableBackKey = false;
   private boolean bUnescapeCharacters = true;
   /**
    * When non-empty, every intercepted link is handed only to this node and nothing is loaded.
    */
   private String sLinkHandlerCallbackNode = null;

   private boolean bZoomControls = true;

   // Username and password for Web authentication
   private String sWebViewUsername = null;
   /**
    * Sent at most once: the auth handler clears both, and refresh reads them again.
    */
   private String sWebViewPassword = null;

   private String sEncoding = null;

   private IXoneObject objItem = null;
   private String sProp = null;
   /**
    * Raw field value; reload and reattachment always start from this, not from sDataOrUrl.
    */
   private String sValue;
   private String sTopMargin = null;

   private boolean bDisableEdit = false;
   /**
    * Set only when onDetachedFromWindow blanked the page, so onAttachedToWindow knows to reload.
    */
   private boolean bClearedOnDetach = false;

   private int nScreenWidth, nScreenHeight;
   private int nParentWidth, nParentHeight;

   /**
    * getAttributes must run before init, because init reads the sizes, margins and flags it sets.
    * The parent and screen sizes are the references for dimension strings.
    */
   public XOneWebView(
         Context context,
         IXoneObject objItem,
         String sProp,
         int nScreenWidth,
         int nScreenHeight,
         int nParentWidth,
         int nParentHeight,
         boolean bDisableEdit) {
      super(context);

      this.objItem = objItem;
      this.sProp = sProp;
      this.nScreenWidth = nScreenWidth;
      this.nScreenHeight = nScreenHeight;
      this.nParentWidth = nParentWidth;
      this.nParentHeight = nParentHeight;
      this.bDisableEdit = bDisableEdit;

      getAttributes();
      init();
   }

   /**
    * Calls the node with the URL as its only argument; an exception is printed and swallowed, so
    * the link is dropped.
    */
   private void doCustomLinkHandlerNode(String sNewUrl) {
      try {
         this.objItem.ExecuteNode(this.sLinkHandlerCallbackNode, new Object[] { sNewUrl });
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Plain case-sensitive suffix test: with the list ["pdf"], both "a/b.pdf" and "a/bpdf" match.
    * Empty URLs and a missing list give false.
    */
   private boolean isExtensionHandled(String sUrl) {
      if (TextUtils.isEmpty(sUrl) ||
          (this.sHandleLinksExtensions == null) ||
          (this.sHandleLinksExtensions.length == 0))
         return false;

      for (String sCurrentExtension : this.sHandleLinksExtensions) {
         if (sUrl.endsWith(sCurrentExtension))
            return true;
      }

      return false;
   }

   private static void doLoadUrl(WebView mWebView, String sUrl) {
      mWebView.loadUrl(sUrl);
   }

   /**
    * Starts an ACTION_VIEW intent through the object from getLastEditView, so the system chooses
    * the app that opens the URL.
    */
   private static void doOpenUrl(String sUrl) {
      Intent intent = new Intent();

      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(sUrl));

      xoneApp.get().getLastEditView().startActivity(intent);
   }

   /**
    * Reads the control's properties from the object.
    */
   private void getAttributes() {
      // All reads share one try; a failure partway leaves the earlier fields set and the rest at
      // their initializers.
      try {
         this.sValue = this.objItem.GetRawStringField(sProp);

         // Width falls back to "90%" and height to "50%" when the property gives no value.
         String sWidth = XoneCSS.getStringValueFromMultiplesValues(
                                       this.objItem.FieldPropertyValue(sProp, "width"),
                                       "90%");
         String sHeight = XoneCSS.getStringValueFromMultiplesValues(
                                       this.objItem.FieldPropertyValue(sProp, "height"),
                                       "50%");

         // "0" is the final fallback; the base, parent and screen widths are the references Utils
         // resolves the string against.
         this.nWidth = Utils.getDimensionFromString(getContext(),
                                                     XoneCSS.getStringValueFromMultiplesValues(sWidth, "0"),
                                                     xoneApp.getApplication().getBaseWidth(),
                                                     nParentWidth,
                                                     nScreenWidth);
         this.nHeight = Utils.getDimensionFromString(getContext(),
                                                     XoneCSS.getStringValueFromMultiplesValues(sHeight, "0"),
                                                     xoneApp.getApplication().getBaseHeight(),
                                                     nParentHeight,
                                                     nScreenHeight);

         // The raw tmargin string is kept so that a missing value can be detected below.
         this.sTopMargin = this.objItem.FieldPropertyValue(sProp, "tmargin");
         this.nLeftMargin = Utils.getMarginFromString(getContext(),
                                                              this.objItem.FieldPropertyValue(sProp, "lmargin"),
                                                              xoneApp.getApplication().getBaseWidth(),
                                                              this.nParentWidth,
                                                              this.nScreenWidth);
         this.nTopMargin = Utils.getMarginFromString(getContext(),
                                                              this.sTopMargin,
                                                              xoneApp.getApplication().getBaseHeight(),
                                                              this.nParentHeight, this.nScreenHeight);
         this.nRightMargin = Utils.getMarginFromString(getContext(),
                                                              this.objItem.FieldPropertyValue(sProp, "rmargin"),
                                                              xoneApp.getApplication().getBaseWidth(),
                                                              this.nParentWidth,
                                                              this.nScreenWidth);
         this.nBottomMargin = Utils.getMarginFromString(getContext(),
                                                              this.objItem.FieldPropertyValue(sProp, "bmargin"),
                                                              xoneApp.getApplication().getBaseHeight(),
                                                              this.nParentHeight,
                                                              this.nScreenHeight);

         // Without tmargin the top margin is 2dp; at density 2.0 that is 4 px, and the cast
         // truncates fractions.
         if (TextUtils.isEmpty(this.sTopMargin))
            this.nTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                    2, // default top margin, in dp
                                                    getContext().getResources().getDisplayMetrics());

         // Float division, e.g. 972/1080 = 0.9. A zero screen width gives Infinity, or NaN if the
         // width is also zero.
         this.nScale = ((float) this.nWidth / this.nScreenWidth);
         this.bIsScaleToFit = Boolean.parseBoolean(this.objItem.FieldPropertyValue(sProp, "scales-to-fit"));

         // handle-links and zoom-controls default to true when unset.
         this.bHandleLinks = StringUtils.ParseBoolValue(this.objItem.FieldPropertyValue(sProp, "handle-links"), true);
         this.sHandleLinksExtensions = SafeToStringArray(this.objItem.FieldPropertyValue(sProp, "handle-links-ext"));

         this.sLinkHandlerCallbackNode = StringUtils.SafeToString(this.objItem.FieldPropertyValue(sProp, "link-handler-callback-node"));
         this.bEnableBackKey = Boolean.parseBoolean(this.objItem.FieldPropertyValue(sProp, "enable-back-key"));
         // Defaults to false here, overriding the field's initial true once this line is reached.
         this.bUnescapeCharacters = StringUtils.ParseBoolValue(this.objItem.FieldPropertyValue(sProp, "unescape-characters"), false);

         this.bZoomControls = StringUtils.ParseBoolValue(this.objItem.FieldPropertyValue(sProp, "zoom-controls"), true);

         this.sWebViewUsername = StringUtils.SafeToString(this.objItem.FieldPropertyValue(sProp, "webview-username"));
         this.sWebViewPassword = StringUtils.SafeToString(this.objItem.FieldPropertyValue(sProp, "webview-password"));

         // UTF-8 unless the encoding attribute is set; reload passes this to loadDataWithBaseURL.
         this.sEncoding = StringUtils.SafeToString(this.objItem.FieldPropertyValue(sProp, "encoding"), "UTF-8");
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * initializes the control
    */
   private void init() {
      // Tag built from the property name, so the control can be found by tag.
      this.setTag("##ITEM##" + this.sProp);

      WebSettings webSettings = this.getSettings();
      webSettings.setGeolocationEnabled(true);
      // Geolocation data is stored under the app's private files directory.
      webSettings.setGeolocationDatabasePath(getContext().getFilesDir().getPath());

      // Reuses existing layout params when present; otherwise creates LinearLayout params with the
      // computed size.
      LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams)this.getLayoutParams();
      if (mLayoutParams == null)
         mLayoutParams = new LinearLayout.LayoutParams(this.nWidth, this.nHeight);
      else {
         mLayoutParams.width = this.nWidth;
         mLayoutParams.height = this.nHeight;
      }
      mLayoutParams.setMargins(this.nLeftMargin, this.nTopMargin, this.nRightMargin, this.nBottomMargin);

      this.setLayoutParams(mLayoutParams);
      webSettings.setBuiltInZoomControls(this.bZoomControls);
      webSettings.setJavaScriptEnabled(true);
      webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
      webSettings.setUseWideViewPort(true);
      webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
      webSettings.setLoadWithOverviewMode(true);

      // On API 17 and later, media may autoplay without a user gesture.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
         webSettings.setMediaPlaybackRequiresUserGesture(false);

      this.setOnKeyListener(this);
      this.setId(0);

      this.setInitialScale(1);

      // When edit is not disabled by the caller, check the field's own setting
      if (!this.bDisableEdit)
         this.bDisableEdit = ControlsUtils.getDisableEdit(this.objItem, this.sProp);

      // The caller's disable flag wins; only when it is false does the field's own setting decide
      // the lock.
      this.setLocked(this.bDisableEdit);

      // Both clients are installed before reload so that the first load already gets link, auth
      // and geolocation handling.
      this.setWebChromeClient(new XOneWebChromeClient());
      this.setWebViewClient(new XOneWebViewClient());

      this.reload();
   }

   /**
    * Locking only hides the scroll bar and blocks touches; key handling is unaffected.
    */
   private void setLocked(boolean locked) {
      this.bLocked = locked;
      setVerticalScrollBarEnabled(!locked);
   }

   /**
    * Returns TYPE_URL or TYPE_HTMLDATA for the most recent load.
    */
   public int isLoadedFromURLOrData() {
      return this.nLoadedFrom;
   }

   /**
    * Returns the last URL or the rewritten markup actually loaded, not the raw field value.
    */
   public String getSourceOfData() {
      return this.sDataOrUrl;
   }

   /**
    * Example: ";;pdf;;doc;" loses its leading separators to become "pdf;;doc;", then split on runs
    * of ';' gives ["pdf","doc"], since split drops the trailing empty part. Null, "" and ";;;" all
    * give null.
    */
   private static String[] SafeToStringArray(String sValue) {
      // Split on ';', skipping empty entries and returning null when there is nothing to split
      String sTrimmed = (sValue == null) ? "" : sValue.replaceAll("^;+", "");
      String[] sValueArray = sTrimmed.isEmpty() ? null : sTrimmed.split(";+");
      return (sValueArray == null) ? null : ((sValueArray.length == 0) ? null : sValueArray);
   }

   @Override
   public void reload() {
      // Anything URLUtil.isValidUrl rejects is treated as HTML markup with a null base URL.
      if (URLUtil.isValidUrl(this.sValue))
         this.loadUrl(sValue);
      else
         this.loadDataWithBaseURL(null, this.sValue, "text/html", this.sEncoding, null);
   }

   @Override
   public void loadUrl(String url) {
      // Records the URL and its kind before delegating, so getSourceOfData reflects the latest
      // navigation request made through this method.
      this.sDataOrUrl = url;
      this.nLoadedFrom = TYPE_URL;

      super.loadUrl(this.sDataOrUrl);
   }

   @Override
   public void loadData(String data, String mimeType, String encoding) {
      // Same rewrite pipeline as loadDataWithBaseURL, ending in plain loadData.
      this.sDataOrUrl = data;
      this.nLoadedFrom = TYPE_HTMLDATA;

      // Injection only happens when the markup contains a literal "<html>"; otherwise replaceFirst
      // changes nothing and wrapInEmptyHtml adds the tag below.
      if (this.bIsScaleToFit && !this.sDataOrUrl.contains("meta name=\"viewport\"")) {
         String sAddHeadTag = "<html><head><meta name=\"viewport\" content=\"initial-scale=" + this.nScale + ", width="
               + this.nWidth + ", height=" + this.nHeight + "\"></head>";
         this.sDataOrUrl = this.sDataOrUrl.replaceFirst("<html>", sAddHeadTag);
      }

      // The content is replaced by the plain-text string of Html.fromHtml's result.
      if (this.bUnescapeCharacters)
         this.sDataOrUrl = Html.fromHtml(this.sDataOrUrl).toString();

      // Example: "<p>Hi</p>" without scale-to-fit becomes "<html><body><p>Hi</p></body></html>".
      if (!this.sDataOrUrl.startsWith("<html>"))
         this.wrapInEmptyHtml(this.bIsScaleToFit);

      // Clear before load data
      super.loadUrl("about:blank");

      // The preceding about:blank load goes through super, so it clears the old page without
      // overwriting sDataOrUrl or nLoadedFrom.
      super.loadData(this.sDataOrUrl, mimeType, encoding);
   }

   @Override
   public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl) {
      // reload reaches this method with a null base URL, "text/html" and the configured encoding.
      this.sDataOrUrl = data;
      this.nLoadedFrom = TYPE_HTMLDATA;

      // An existing viewport meta tag is left alone, so the page's own tag takes precedence.
      if (this.bIsScaleToFit && !this.sDataOrUrl.contains("meta name=\"viewport\"")) {
         String sAddHeadTag = "<html><head><meta name=\"viewport\" content=\"initial-scale=" + this.nScale + ", width="
               + this.nWidth + ", height=" + this.nHeight + "\"></head>";
         this.sDataOrUrl = this.sDataOrUrl.replaceFirst("<html>", sAddHeadTag);
      }

      if (this.bUnescapeCharacters)
         this.sDataOrUrl = Html.fromHtml(this.sDataOrUrl).toString();

      if (!this.sDataOrUrl.startsWith("<html>"))
         this.wrapInEmptyHtml(this.bIsScaleToFit);

      // Clear before load data
      super.loadUrl("about:blank");

      // Finally, load the data
      super.loadDataWithBaseURL(baseUrl, this.sDataOrUrl, mimeType, encoding, failUrl);
   }

   /**
    * Must run after the other rewrites, because it wraps the current sDataOrUrl. With scale-to-fit
    * it adds the same viewport values, e.g. initial-scale=0.9,width=972,height=540.
    */
   private void wrapInEmptyHtml(boolean bIsScaleToFit) {
      StringBuilder newData = new StringBuilder("<html>");

      if (bIsScaleToFit) {
         newData.append("<head><meta name=\"viewport\" content=\"initial-scale=");
         newData.append(this.nScale);
         newData.append(",width=");
         newData.append(this.nWidth);
         newData.append(",height=");
         newData.append(this.nHeight);
         newData.append("\"></head>");
      }

      // Append body
      newData.append("<body>");
      newData.append(this.sDataOrUrl);
      newData.append("</body>");

      // End Tags
      newData.append("</html>");
      this.sDataOrUrl = newData.toString();
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      // do not process the event
      return this.bLocked ? false:super.onTouchEvent(ev);
   }

   /**
    * Acts only on key-down of BACK when enable-back-key is set and history exists. It then goes
    * back and consumes the event; otherwise it returns false so default handling runs.
    */
   @Override
   public boolean onKey(View v, int keyCode, KeyEvent event) {
      if (this.bEnableBackKey && event.getAction() == KeyEvent.ACTION_DOWN) {
         WebView webView = (WebView)v;
         switch (keyCode) {
         case KeyEvent.KEYCODE_BACK:
            if (webView.canGoBack()) {
               webView.goBack();
               return true;
            }
            break;
         }
      }

      return false;
   }

   /**
    * Drops references to the data object, content and credentials; returns true once all are
    * cleared.
    */
   @Override
   public boolean dispose() {
      boolean bResult = false;
      try {
         this.nScale = null;
         this.sDataOrUrl = null;
         this.sHandleLinksExtensions = null;
         this.sLinkHandlerCallbackNode = null;
         this.sWebViewUsername = null;
         this.sWebViewPassword = null;
         this.objItem = null;
         this.sProp = null;

         this.sValue = null;
         this.sTopMargin = null;
         this.sEncoding = null;
         bResult = true;
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
      return bResult;
   }

   /**
    * From API 19, detaching blanks the page to stop its activity.
    */
   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();

      // Clear the content when the view is detached
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         // Goes through the overriding loadUrl, so until reattachment sDataOrUrl reads
         // "about:blank" and the kind is TYPE_URL.
         this.loadUrl("about:blank");
         this.bClearedOnDetach = true;
      }
   }

   /**
    * Restores the page from sValue only if it was blanked on detach and a value exists.
    */
   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();

      // Restore the content cleared on detach
      if (this.bClearedOnDetach) {
         this.bClearedOnDetach = false;
         if (this.sValue != null)
            this.reload();
      }
   }

   //Refresh the WebView Value
   public void refresh() {
      try {
           // Re-reads the credentials too, since a previous auth request may have cleared them.
           this.sValue = this.objItem.GetRawStringField(sProp);
           // Recover Web authentication info
           this.sWebViewUsername = StringUtils.SafeToString(this.objItem.FieldPropertyValue(sProp, "webview-username"));
           this.sWebViewPassword = StringUtils.SafeToString(this.objItem.FieldPropertyValue(sProp, "webview-password"));

           this.reload();
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Handles geolocation prompts and full-screen custom views such as video.
    */
   public class XOneWebChromeClient extends WebChromeClient {

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         // Each request shows a dialog. OK grants; Cancel or dismissing via back denies.
         new AlertDialog.Builder(XOneWebView.this.getContext())
               .setTitle(origin)
               .setMessage(origin + " wants to use your device location.")
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // retain=false, so the answer is not remembered and the next request prompts
                     // again.
                     callback.invoke(origin, true, false);
                  }
               })
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     callback.invoke(origin, false, false);
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     callback.invoke(origin, false, false);
                  }
               })
               .show();
      }

      @Override
      public void onShowCustomView(View vFullScreenView, CustomViewCallback callback) {
         // The tag includes the property name so onHideCustomView finds this control's view among
         // others.
         vFullScreenView.setTag("##WEBVIEW_FULLSCREEN##" + XOneWebView.this.sProp);
         vFullScreenView.setBackgroundColor(Color.BLACK);

         // Expects the first child of the content frame to be a LinearLayout; it is hidden while
         // the full-screen view sits on top.
         FrameLayout vEditMainView = (FrameLayout)XOneWebView.this.getRootView().findViewById(android.R.id.content);
         // Edit main container
         LinearLayout vEditMainFrame = (LinearLayout)vEditMainView.getChildAt(0);

         vEditMainFrame.setVisibility(View.GONE);
         vFullScreenView.setVisibility(View.VISIBLE);

         vEditMainView.addView(vFullScreenView);
         super.onShowCustomView(vFullScreenView, callback);
      }

      @Override
      public void onHideCustomView() {
         FrameLayout vEditMainView = (FrameLayout)XOneWebView.this.getRootView().findViewById(android.R.id.content);
         // Edit main container
         LinearLayout vEditMainFrame = (LinearLayout)vEditMainView.getChildAt(0);

         // If no tagged view is found, nothing changes and super is not called.
         View vFullScreenView = vEditMainView.findViewWithTag("##WEBVIEW_FULLSCREEN##" + XOneWebView.this.sProp);
         if (vFullScreenView != null) {
            vFullScreenView.setVisibility(View.GONE);
            vEditMainFrame.setVisibility(View.VISIBLE);

            vEditMainView.removeView(vFullScreenView);
            super.onHideCustomView();
         }
      }
   }

   public class XOneWebViewClient extends WebViewClient {

      /**
       * One dialog per client, created on the first prompt and reused with new host, realm and
       * handler afterwards.
       */
      private WebAuthDialog mWebAuthDialog = null;

      /**
       * Always returns true, so the WebView never follows the link by itself; any navigation
       * happens through loadUrl here. Order: callback node, then handle-links, then the extension
       * list, where a match opens externally and a miss loads inside.
       */
      @Override
      public boolean shouldOverrideUrlLoading(WebView mWebView, String sUrl) {
         if (!TextUtils.isEmpty(XOneWebView.this.sLinkHandlerCallbackNode))
            XOneWebView.this.doCustomLinkHandlerNode(sUrl);
         else {
            // Process the following cases:
            //  1) Default block and no extension list is defined so we open the url outside Xone
            //  2) Defined list of extensions and we check if it is opened outside Xone
            if (XOneWebView.this.bHandleLinks) {
               XOneWebView.doLoadUrl(mWebView, sUrl);
            }
            else {
               if (XOneWebView.this.sHandleLinksExtensions == null) {
                  XOneWebView.doOpenUrl(sUrl);
               }
               else if (XOneWebView.this.isExtensionHandled(sUrl)) {
                  XOneWebView.doOpenUrl(sUrl);
               }
               else {
                  XOneWebView.doLoadUrl(mWebView, sUrl);
               }
            }
         }

         // Always return true as we called to loadUrl previously
         return true;
      }

      /**
       * When the finished URL equals that fixed address, goBackOrForward(-currentIndex) jumps to
       * history entry 0, e.g. index 3 gives -3.
       */
      @Override
      public void onPageFinished(WebView view, String url) {
         super.onPageFinished(view, url);
         if (!TextUtils.isEmpty(url)) {
            if (TextUtils.equals(url, "https://mobile.twitter.com/")) {
               // Go back to the first page in the history
               view.goBackOrForward(view.copyBackForwardList().getCurrentIndex() * (-1));
            }
         }
      }

      @Override
      public void onReceivedHttpAuthRequest(
            WebView mWebView,
            HttpAuthHandler mHttpAuthHandler,
            String sHost,
            String sRealm) {
         // The dialog appears only when both credentials are empty. Otherwise both are sent as
         // they are, even if one is empty, and cleared, so a repeated challenge shows the dialog.
         if (TextUtils.isEmpty(XOneWebView.this.sWebViewUsername) &&
             TextUtils.isEmpty(XOneWebView.this.sWebViewPassword)) {
            // refresh can update the title because the first show() has already run onCreate and
            // created vLoginTitle.
            if (this.mWebAuthDialog == null)
               this.mWebAuthDialog = new WebAuthDialog(XOneWebView.this.getContext(), sHost, sRealm, mHttpAuthHandler);
            else
               this.mWebAuthDialog.refresh(sHost, sRealm, mHttpAuthHandler);

            this.mWebAuthDialog.show();
         }
         else {
            // Consider only one shot to open the WebView
            mHttpAuthHandler.proceed(XOneWebView.this.sWebViewUsername, XOneWebView.this.sWebViewPassword);

            // Clear username and password fields
            XOneWebView.this.sWebViewUsername = null;
            XOneWebView.this.sWebViewPassword = null;
         }
      }
   }

   /**
    * Login form for one auth challenge; OK proceeds with the typed values, while Cancel or back
    * cancels the handler.
    */
   public class WebAuthDialog extends AlertDialog implements
         android.content.DialogInterface.OnCancelListener {

      private TextView vLoginTitle = null;
      private EditText vUsername = null;
      private EditText vPassword = null;
      private Button buttonOK = null;
      private Button buttonCancel = null;

      private String sHost = null;
      private String sRealm = null;
      private HttpAuthHandler mHttpAuthHandler = null;

      public WebAuthDialog(Context context, String sHost, String sRealm, HttpAuthHandler mHttpAuthHandler) {
         super(context);

         this.sHost = sHost;
         this.sRealm = sRealm;
         this.mHttpAuthHandler = mHttpAuthHandler;
      }

      @Override
      protected void onCreate(Bundle savedInstanceState) {
         // The views exist only after this runs, which is on the first show().
         this.setContentView(R.layout.webviewlogin);

         this.vLoginTitle = (TextView)findViewById(R.id.logintitle_text);
         this.vUsername = (EditText)findViewById(R.id.username_edit);
         this.vPassword = (EditText)findViewById(R.id.password_edit);

         this.buttonOK = (Button)findViewById(R.id.webviewloginok);
         this.buttonCancel = (Button)findViewById(R.id.webviewlogincancel);

         this.init();
      }

      private void init() {
         this.buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The typed text stays in the fields for the next challenge; only cancelling clears
               // them.
               WebAuthDialog.this.mHttpAuthHandler.proceed(
                     WebAuthDialog.this.vUsername.getText().toString(),
                     WebAuthDialog.this.vPassword.getText().toString());
               WebAuthDialog.this.dismiss();
            }
         });

         this.buttonCancel.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
               // Cancels explicitly because dismiss does not trigger onCancel, so the handler is
               // not cancelled twice.
               WebAuthDialog.this.mHttpAuthHandler.cancel();
               WebAuthDialog.this.clear();
               WebAuthDialog.this.dismiss();
            }
         });

         // Title formatted from a string resource with host and realm as arguments.
         this.vLoginTitle.setText(String.format(XOneWebView.this.getResources().getString(R.string.webpagerequiresauthentication),
                                                this.sHost,
                                                this.sRealm));

         // To manage BACK key (or the 'X' option on this custom AlertDialog)
         this.setOnCancelListener(this);
      }

      /**
       * Swaps in the new challenge's handler, so OK and Cancel answer the latest request.
       */
      public void refresh(String sHost, String sRealm, HttpAuthHandler mHttpAuthHandler) {
         this.sHost = sHost;
         this.sRealm = sRealm;
         this.mHttpAuthHandler = mHttpAuthHandler;
         this.vLoginTitle.setText(String.format(XOneWebView.this.getResources().getString(R.string.webpagerequiresauthentication),
                                                this.sHost,
                                                this.sRealm));
      }

      public void clear() {
         this.vUsername.setText("");
         this.vPassword.setText("");
      }

      /**
       * Called for back or outside cancellation; clears the fields and cancels the challenge.
       */
      @Override
      public void onCancel(DialogInterface dialog) {
         this.clear();
         this.mHttpAuthHandler.cancel();
      }
   }
}

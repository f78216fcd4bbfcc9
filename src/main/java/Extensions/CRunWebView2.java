/*
 * Wraps an Android WebView as a runtime view object, whose conditions, actions and expressions are
 * dispatched by number through condition, action and expression. createRunView reads the size and
 * flag word from the object's data, checks camera and location permissions, and builds the
 * WebView; the WebView's client callbacks then record state in shared fields, set bits in
 * webStatus and push events. Most conditions read and clear their bit and pass only when the
 * runtime's event count matches the webEventCount stored with it, unless bit 2 of ho.hoFlags is
 * set. Several expressions inject JavaScript that answers through the HTMLOUT bridge, then sleep
 * in webHolding so the answer can land in a result field before it is read. File chooser callbacks
 * and geolocation prompts wait in fields until onActivityResult or onRequestPermissionsResult
 * answers them.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CRunWebView2 extends CRunViewExtension
{
	/**
	 * Value returned by getNumberOfConditions; it equals the count of condition codes 0 to 6
	 * listed below.
	 */
	public static final int 
	CND_LAST = 7;
	
	// Conditions
	public static final int
	ONLOADCOMPLETE = 0,
	ONSTATUSCHANGE = 1,
	STARTEDLOADING = 2,
	ONNAVIGATE     = 3,
	ONWEBCLICK     = 4,
	ONERROR        = 5,
	ONPROGRESS	   = 6;
	
	// Actions
	public final static int
	LOADURL = 0,
	BLOCKHTML = 1,
	GOFORWARDWEB = 2,
	GOBACKWEB = 3,
	STOPWEB = 4,
	REFRESHWEB = 5,
	EXECUTESNIPPET = 6,
	PUSHARGUMENT = 7,
	CALLSCRIPTFUNCTION = 8,
	HIDEWEBWINDOW = 9,
	SHOWWEBWINDOW = 10,
	SETWEBXPOSITION = 11,
	SETWEBYPOSITION = 12,
	SETWEBWSIZE = 13,
	SETWEBHSIZE = 14,
	RESIZETOFIT= 15,
	INLINEHTML5= 16,
	LOADDOCDOCUMENT= 17,
	SCROLLWEBTOP= 18,
	SCROLLWEBEND = 19,
	SCROLLWEBXY  = 20,
	SETZOOMWEB= 21,
	GRABWEBIMAGE = 22,
	INSERTHTML= 23,
	SETNAVMODE= 24,
	SETUSERAGENT= 25,
	DOWNURLFILE = 26;

	
	// Expressions
	public final static int
	GETERRORVAL = 0,
	GETSTATUSSTR = 1,
	GETCURRENTURL = 2,
	GETNAVIGATEURL = 3,
	GETLASTCLICKED = 4,
	GETHTMLSOURCE = 5,
	GETEXECUTESNIPPET = 6,
	GETCALLFUNCTIONINT = 7,
	GETCALLFUNCTIONFLOAT = 8,
	GETCALLFUNCTIONSTR = 9,
	GETWEBPAGEWIDTH = 10,
	GETWEBPAGEHEIGHT = 11,
	GETWEBOPTICALZOOM = 12,
	GETFORMITEM = 13,
	GETTAGID = 14,
	GETTEXTID = 15,
	GETTEXTCLS = 16,
	GETWEBPROG = 17,
	GETUSERAGENT = 18,
	GETPOSX = 19,
	GETPOSY = 20,
	GETWIDTH = 21,
	GETHEIGHT = 22;

	// object flags
	public static boolean webWait = false;
	/**
	 * Created by createWebView and released by destroyWebView. Most actions dereference it without
	 * a null check, so they rely on createRunView having run first.
	 */
	private WebView myWebView = null;
	/**
	 * Bridge object registered under the name HTMLOUT. Every script injected by the expression
	 * methods calls window.HTMLOUT or HTMLOUT, so the name must stay in step with those strings.
	 */
	public MyJavaScriptInterface mJavaScriptInterface;
	
	/**
	 * Target path of the latest GrabWebImage call; its last dot-separated part picks the image
	 * format.
	 */
	private String ImgName = null;
	/**
	 * Filled by the bridge's GetStatus callback and returned by GetStatusStr, which resets it to
	 * empty first.
	 */
	private String webStatStr = null;
	/**
	 * Filled by the bridge's GetHTMLSource callback; GetHTMLSource resets it to empty before
	 * injecting its script.
	 */
	private String webSource = null;
	/**
	 * Set only by the bridge's Execute callback and returned by GetExecuteSnippet; it keeps its
	 * last value across pages.
	 */
	private String webSnippet = null;
	/**
	 * Shared result slot for the string-valued expressions, the DOM queries and GetUserAgent; each
	 * of them clears it before use, so two overlapping queries would overwrite each other.
	 */
	private String webStrRes = null;
	/**
	 * Absolute path of the app cache directory, used both as the geolocation database path and as
	 * the HTML5 app cache path.
	 */
	private String webAppData = null;
	/**
	 * URL most recently requested: about:blank at creation, then the LoadUrl parameter.
	 * onRequestPermissionsResult reloads it when api23_fromAction is 1.
	 */
	private String loadURL = null;
	public String OverideUserAgent = "Mozilla/5.0 (Linux; Android 2.2.0; Malata SMB-1002A)AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 MobileSafari/535.19";
	/**
	 * URL passed to the latest shouldOverrideUrlLoading call, whether or not the WebView went on
	 * to load it.
	 */
	private String webLastClick = null;	
	
	/**
	 * webEventCount holds the runtime event count taken when a bit was last set, webNavMode 0 lets
	 * http links load, webZoom is a percentage (100 means scale 1.0), webCount rises in
	 * onPageStarted and falls back to 0 on a full finish, and oldX/oldY cache the position last
	 * pushed to the view.
	 */
	private int
		webEventCount,
		webFlags = 0,
		webNavMode = 0,
		webZoom = 100,
		webStatus = 0,
		webCount = 0,
		webViewPreviousState = 0,
		webIntRes = 0, 
		webWidth = 0, 
		webHeight = 0,
		posX,
		posY,
		oldX,
		oldY;
		
	/**
	 * webCurrentScale follows onScaleChanged and starts at 1.0 in createWebView; webFloatRes
	 * receives the float bridge result.
	 */
	private float webCurrentScale, webFloatRes = 0;
	/**
	 * Progress in percent, set by onProgressChanged for pages and by DownloadFile for downloads;
	 * returned by the GETWEBPROG expression.
	 */
	private double webProgress = 0;
	
	/**
	 * webVisible starts from flag bit 8 and follows the show and hide actions; webRedirect marks a
	 * navigation that began before the previous page finished; webCreated becomes true once
	 * createRunView has built the view; webFirstTime guards the one-time initial load.
	 */
	private boolean
		webVisible,
		webRedirect = false,
		webCreated = false,
		webFirstTime = true;

	public boolean webHTML = false;	
	/**
	 * Set by HideWebWindow and cleared by ShowWebWindow; onRequestPermissionsResult re-hides the
	 * view when it is set.
	 */
	public boolean webHide = false;
	
	/**
	 * Last error code: the WebViewClient error code from onReceivedError, 404 after a failed
	 * download, or 0 after a successful download scan.
	 */
	public int webError = 0;
	/**
	 * SDK level captured in the constructor; many calls below are chosen by comparing against it.
	 */
	public int androidapi = 0;
	
	/**
	 * MIME string handed to loadData by BlockHTML.
	 */
	private String mimetype = "text/html; charset=UTF-8;ISO-8859-1;ANSI";
	
	/**
	 * Page lifecycle states stored in webViewPreviousState; the bridge-based expressions only
	 * inject scripts while it equals PAGE_FINISHED.
	 */
	private final int
	  PAGE_STARTED = 1,
	  PAGE_REDIRECTED = 2,
	  PAGE_FINISHED = 3,
	  PAGE_STATUS = 4;
	
	/**
	 * Each bit is set by a WebView callback together with a pushEvent and cleared by the matching
	 * condition when it is tested.
	 */
	private final int
	  WEBCLICK = 0x01,		// OnWebClick triggered
	  WEBSTATS = 0x02,		// OnStatusChange triggered
	  WEBLOADED = 0x04,		// OnLoadComplete triggered
	  WEBSTARTS = 0x08,		// OnStartedLoading triggered
	  WEBISNAV  = 0x10,		// OnNavigate triggered
	  WEBERROR  = 0x20,		// OnError triggered
	  WEBPROGRESS = 0x40;	// OnProgress triggered
	
	/**
	 * Milliseconds that webHolding sleeps; createRunView lowers it to 300 when the device API is
	 * above 16.
	 */
	private int WEBDELAY = 5000;  // a delay to allow sourceview and callfunction to execute 
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult: the first
	 * serves the three older chooser callbacks, the second serves onShowFileChooser.
	 */
	public final static int FILECHOOSER_RESULTCODE_OLD = 10019999;
	public final static int FILECHOOSER_RESULTCODE_NEW = 10029999;
	
	/**
	 * Pending chooser callbacks, one per callback signature; onActivityResult answers whichever is
	 * set and then nulls it so it is answered once.
	 */
	private ValueCallback<Uri> uploadMessageOld;
	private ValueCallback uploadMessageOldPlus;
	private ValueCallback<String[]> uploadMessageOldX;
	private ValueCallback<Uri[]> uploadMessageNew;
	
	/**
	 * When true, onPageFinished injects a click on the page element with id my_file.
	 */
	private boolean mUploadFileOnLoad = false;
	
	/**
	 * Single CValue reused by almost every expression, so a returned value is overwritten by the
	 * next expression call; only GETWEBPROG builds a fresh one.
	 */
	private CValue expRet;
	
	/**
	 * When 1, a location grant in onRequestPermissionsResult reloads loadURL with the same
	 * settings LoadUrl applies.
	 */
	private int api23_fromAction;
	/**
	 * Maps from permission name to display label, handed to pushForPermissions and to
	 * verifyOkPermissionsApi23.
	 */
	private HashMap<String, String> permissionsApi23_loc;
	private HashMap<String, String> permissionsApi23_cam;
	/**
	 * enabled_geolocation and enabled_camera tell whether the manifest declares the permission;
	 * enabled_perms_loc and enabled_perms_cam tell whether it is granted at run time.
	 */
	private boolean enabled_geolocation;
	private boolean enabled_perms_loc;
	private boolean enabled_perms_cam;
	private boolean enabled_camera;
	/**
	 * A geolocation prompt that arrived before the runtime permission was granted is kept here so
	 * onRequestPermissionsResult can answer it later.
	 */
	private GeolocationPermissions.Callback geolocationCallback;
	private String geolocationOrigin;
    /**
     * Request codes pushed with the permission maps and looked for in vPermitted by
     * onRequestPermissionsResult.
     */
    private static int PERMISSIONS_WEBCAM_REQUEST = 12377665;
    private static int PERMISSIONS_WEBLOC_REQUEST = 12377885;
	
	// Callbacks invoked from page scripts through the HTMLOUT bridge
	final class MyJavaScriptInterface
	{
        /**
         * The annotation exposes the method to page scripts on API 17 and later. WebView runs
         * these methods on its own thread, not the one that injected the script.
         */
        @JavascriptInterface
        public void GetStatus(String status)
        {
        	// Besides storing the text, StatusResult sets WEBSTATS and pushes ONSTATUSCHANGE.
        	StatusResult(status);
        }
        @JavascriptInterface
        public void GetHTMLSource(String html)
        {
        	SourceResult(html);
        }
        @JavascriptInterface
        public void Execute(String snippet)
        {
        	SnippetResult(snippet);
        }
        @JavascriptInterface
        public void ExecuteStrValue(String strValue)
        {
        	StrResult(strValue);
        }
        @JavascriptInterface
        public void ExecuteIntValue(String intValue)
        {
        	// Parsed with Integer.parseInt, so text such as "3.5" throws inside the bridge call
        	// and webIntRes keeps its old value.
        	IntResult(intValue);
        }
        @JavascriptInterface
        public void ExecuteFloatValue(String floatValue)
        {
        	// Parsed with Float.valueOf; text that is not a number throws and leaves webFloatRes
        	// unchanged.
        	FloatResult(floatValue);
        }
        @JavascriptInterface
        public void GetDOMInfo(String dom)
        {
        	// Stores the DOM answer and clears webWait, which GetTextId and GetTextClass set
        	// before injecting their scripts.
        	StrResult(dom);
        	webWait = false;
        }
        @JavascriptInterface
        public void GetPageWidth(String width)
        {
        	// Receives document.body.clientWidth, injected from onPageFinished.
        	WidthResult(width);
        }
	}

	/**
	 * Captures the SDK level and creates the one CValue every expression reuses.
	 */
	public CRunWebView2() 
	{
		androidapi = Build.VERSION.SDK_INT;
		expRet = new CValue(0);
	}
	
	/**
	 * Keeps the callback and clears uploadMessageOldX so onActivityResult answers only this one,
	 * then opens an image chooser under the old request code. SuspendAutoEnd runs first so the
	 * 0x400 option bit is off while the chooser activity is in front.
	 */
	private void openFileChooserOld(ValueCallback<Uri> uploadMsg)
	{
	    uploadMessageOld = uploadMsg;
        uploadMessageOldX = null;
	    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	    i.addCategory(Intent.CATEGORY_OPENABLE);
	    i.setType("image/*");   	
	    SuspendAutoEnd();
	    MMFRuntime.inst.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE_OLD);
	}
	
	/**
	 * Same flow as openFileChooserOld, for the raw-typed callback; both other old callbacks are
	 * cleared so only this one is answered.
	 */
	private void openFileChooserOldPlus(ValueCallback uploadMsg)
	{
        uploadMessageOldPlus = uploadMsg;
        uploadMessageOldX = null;
        uploadMessageOld = null;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE); 
        i.setType("image/*");
        SuspendAutoEnd();
        MMFRuntime.inst.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE_OLD);
	}
	
	/**
	 * String-array variant; clears uploadMessageOld before launching the same image chooser.
	 */
	private void openFileChooserOldX(ValueCallback<String[]> uploadMsg)
	{
	    uploadMessageOldX = uploadMsg;
	    uploadMessageOld = null;
	    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	    i.addCategory(Intent.CATEGORY_OPENABLE);
	    i.setType("image/*");
	    SuspendAutoEnd();
	    MMFRuntime.inst.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE_OLD);
	}
	
	/**
	 * Wraps an image GET_CONTENT intent in an explicit ACTION_CHOOSER titled Image Chooser and
	 * launches it under the new request code; the Uri[] callback waits in uploadMessageNew.
	 */
	private void openFileChooserNew(ValueCallback<Uri[]> uploadMsg)
	{
	    uploadMessageNew = uploadMsg;
        Intent content = new Intent(Intent.ACTION_GET_CONTENT);
        content.addCategory(Intent.CATEGORY_OPENABLE);
        content.setType("image/*");
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, content);
        chooser.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        SuspendAutoEnd();
        MMFRuntime.inst.startActivityForResult(chooser, FILECHOOSER_RESULTCODE_NEW);
	}
	
	/**
	 * Records whether SuspendAutoEnd cleared the 0x400 bit, so RestoreAutoEnd sets it back only in
	 * that case.
	 */
	private boolean appEndOn = false;
	/**
	 * Called at the end of onActivityResult; it does nothing unless SuspendAutoEnd turned the bit
	 * off.
	 */
	private void RestoreAutoEnd()
	{
		if ( appEndOn )
		{
			appEndOn = false;
			MMFRuntime.inst.app.hdr2Options |= 0x400;
		}
	}
	/**
	 * Changes nothing when already suspended, when there is no app, or when the bit is already
	 * clear, so repeated chooser calls cannot lose the original setting.
	 */
	private void SuspendAutoEnd()
	{
        // Temporarily clear the 0x400 application option while the chooser is open
        if (!appEndOn && MMFRuntime.inst.app != null && (MMFRuntime.inst.app.hdr2Options & 0x400) != 0)
        {
        	appEndOn = true;
        	MMFRuntime.inst.app.hdr2Options &= ~0x400;	
        }
	}
	
	/**
	 * A null answer is ignored, so the field keeps whatever the caller reset it to before
	 * injecting the script.
	 */
	private void StrResult(String status){
		if(status!=null)webStrRes = status;
	}
	private void IntResult(String status){
		if(status!=null)webIntRes = Integer.parseInt(status);
	}
	private void FloatResult(String stat){
		if(stat!=null)webFloatRes = Float.valueOf(stat);
	}
	private void SourceResult(String status){
		if(status!=null)webSource = status;
	}
	/**
	 * Records the current event count with the bit so OnStatusChange passes in the event pass that
	 * this push triggers.
	 */
	private void StatusResult(String status){
		if(status!=null){
			webStatStr = status;
			webEventCount = ho.getEventCount();
			webStatus |= WEBSTATS;
			ho.pushEvent(ONSTATUSCHANGE, 0);
		}
	}	
	/**
	 * Integer.parseInt on the page width; text that is not an integer throws and webWidth keeps
	 * its old value.
	 */
	private void WidthResult(String status){
		if(status!=null)webWidth = Integer.parseInt(status);
	}
	private void SnippetResult(String status){
		if(status!=null)webSnippet = status;
	}	
		
	/**
	 * Third-party cookie acceptance is set per WebView, which CookieManager supports from API 21.
	 */
	@TargetApi(21)
	private void CookiesAPI21(WebView webView)
	{		
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	}
	
	/**
	 * Path for older levels: turns on global cookie acceptance and drops expired cookies.
	 */
	private void CookiesAPI14(WebView webView)
	{
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
	}
		
	/**
	 * Builds and configures the WebView: hidden first, then cookies, settings, the HTMLOUT bridge,
	 * the chrome and page clients, and finally the view registration and first load. The bridge
	 * must be added before any page is loaded so injected scripts can find it.
	 */
	private void createWebView()
	{
		myWebView = new WebView(ho.getControlsContext());
		if(myWebView==null )return;
		// Kept invisible here; handleRunObject makes it visible on the first frame when webVisible
		// is set.
		myWebView.setVisibility(WebView.INVISIBLE);
		
		// CookieSyncManager keeps cookies synced on levels before CookieManager syncs on its own.
		CookieSyncManager.createInstance(ho.getControlsContext());
        CookieSyncManager.getInstance().startSync();
        if(androidapi>=21)
        	CookiesAPI21(myWebView);
        else
        	CookiesAPI14(myWebView);
        
        myWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        
        // Media may autoplay without a user gesture only when the manifest declares the camera
        // permission.
        if ( androidapi >= 17 && enabled_camera)
        {
        	myWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    	
        myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        
        // The cache directory path is kept for the geolocation database and the HTML5 app cache.
        webAppData = MMFRuntime.inst.getCacheDir().getAbsolutePath();

        myWebView.getSettings().setAllowFileAccess(true);

		
		mJavaScriptInterface = new MyJavaScriptInterface();
		myWebView.addJavascriptInterface(mJavaScriptInterface,"HTMLOUT");
		
		myWebView.setWebChromeClient(new WebChromeClient()
		{
			
			private String getTitleFromUrl(String url)
			{
			     try
			     {
			     URL urlAddress = new URL(url);

			     String hostname = urlAddress.getHost();

			     if(hostname != null && !hostname.isEmpty())
			     {
			     return urlAddress.getProtocol()+"://"+hostname;
			     }

			     if(url.startsWith("file:"))
			     {
			     String filename = urlAddress.getFile();
			     if(filename != null && !filename.isEmpty())
			     {
			     return filename;
			     }
			     }
			     }
			     catch (Exception ex)
			     {
			     ex.printStackTrace();
			     }

			     return url;
			}
			// The bit may be cleared first when a new event pass has begun, but it is set again
			// straight after, so WEBPROGRESS is always on when ONPROGRESS is pushed.
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
	            if(webEventCount != ho.getEventCount())
				{
				    webStatus &= ~WEBPROGRESS;
				}
				webStatus |= WEBPROGRESS;
			    webEventCount = ho.getEventCount();
			    webProgress = newProgress;
				ho.pushEvent(ONPROGRESS, 0);
	         }
			
	         // Shows a modal, non-cancelable dialog titled with the activity title. Returning true
	         // tells WebView the alert is handled here, and the page's script stays blocked until
	         // result.confirm runs from the OK button.
	         @Override
	         public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	         {
	       		 new AlertDialog.Builder(ho.getControlsContext())
			    .setTitle(MMFRuntime.inst.getTitle())
			    .setMessage(message)
			    .setIcon(android.R.drawable.ic_dialog_info) 
			    .setPositiveButton(android.R.string.ok, 
			    		new AlertDialog.OnClickListener() 
			            {
			        		public void onClick(DialogInterface dialog, int which) {
			        			result.confirm();}})
			        			.setCancelable(false).create().show();

	        return true;
			  }

			  // Same dialog pattern, titled from the page URL via getTitleFromUrl; OK confirms and
			  // Cancel cancels, so the page's confirm() gets true or false.
			  @Override
			  public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
			  {
				String title = getTitleFromUrl(url);
				
			    new AlertDialog.Builder(ho.getControlsContext())
			    .setTitle(title).setMessage(message)
			    .setPositiveButton(android.R.string.ok,
			      new AlertDialog.OnClickListener() 
			      {
			        public void onClick(DialogInterface dialog, int which) {
			          result.confirm();
			        }
			      }).setNegativeButton(android.R.string.cancel,
			      new AlertDialog.OnClickListener() 
			      {
			        public void onClick(DialogInterface dialog, int which) {
			          result.cancel();
			        }
			      }).setCancelable(false).create().show();
			    return true;
			  }
			  
			  // Writes page console output to the log; returning true keeps WebView from logging
			  // it again.
			  public boolean onConsoleMessage(ConsoleMessage cmsg) {
			        Log.d("WebView2", cmsg.message() + " -- From line "
			                             + cmsg.lineNumber() + " of "
			                             + cmsg.sourceId());
			        return true;}

			  // Undocumented file chooser callbacks of older WebView versions
			  public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
				// The accept type is ignored; every chooser here offers images only.
				openFileChooserOldPlus(uploadMsg);
			  }

			  // One-argument form; routed to the same handler as the three-argument form.
			  public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			    openFileChooserOld(uploadMsg);  
			  }

			  public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			    openFileChooserOld(uploadMsg);
			  }
			  
			  // Returning true promises WebView that the callback will be answered later, which
			  // onActivityResult does; the chooser params are ignored and images only are offered.
			  @TargetApi(21)
			  public boolean onShowFileChooser(
			          WebView webView, ValueCallback<Uri[]> filePathCallback,
			          WebChromeClient.FileChooserParams fileChooserParams)
			  {
				  openFileChooserNew(filePathCallback);
				  return true;
			  }
			  
			  // Both showFileChooser forms go to the String[] handler and ignore their other
			  // arguments.
			  public void showFileChooser(ValueCallback<String[]> uploadMsg, String acceptTypes, boolean capture) {
				openFileChooserOldX(uploadMsg);
			  }

			  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
			  public void showFileChooser(ValueCallback<String[]> uploadMsg, FileChooserParams fileChooserParams) {
			  	openFileChooserOldX(uploadMsg);
			  }
			  
			  // Method to give the user Geolocation permissions to authorize it to the web viewer
			  @Override
			  public void onGeolocationPermissionsShowPrompt (String origin, GeolocationPermissions.Callback callback)
			  {
				    if( !enabled_geolocation )   // location permission is not declared in the manifest
				    	return;
					
					// Runtime permissions apply above API 22; the fine-location request is pushed,
					// then checked, and the user is asked when it is not yet granted.
					if( MMFRuntime.deviceApi > 22 ) // Marshmallow
					{
						permissionsApi23_loc = new HashMap<String, String>();
						permissionsApi23_loc.put(android.Manifest.permission.ACCESS_FINE_LOCATION, "Fine Location");
						MMFRuntime.inst.pushForPermissions(permissionsApi23_loc, PERMISSIONS_WEBLOC_REQUEST);
						enabled_perms_loc = MMFRuntime.inst.verifyOkPermissionsApi23(permissionsApi23_loc);
						if( !enabled_perms_loc )
							MMFRuntime.inst.askForPermissionsApi23();
						// Stored even when permission is pending, so onRequestPermissionsResult
						// can put the prompt to the user once access is granted.
						geolocationOrigin = origin;
						geolocationCallback = callback;
						if( enabled_perms_loc )		
						    askForLocation(origin, callback);		
					}
					else
					{
					    // Below API 23 the manifest entry is enough, so the prompt shows at once
					    // and geolocation is switched on with the cache path as its database.
					    enabled_perms_loc = true;
						askForLocation(origin, callback);	
						myWebView.getSettings().setGeolocationEnabled(true);
						myWebView.getSettings().setGeolocationDatabasePath(webAppData);
					}
			  }
			  
			  // Grants page requests for resources such as the camera when the user allows them
			  @TargetApi(21)
			  @Override
			  public void onPermissionRequest(final PermissionRequest request) 
			  {
				  Log.d("WebView", "onPermissionRequest");
				  // Without API 21 or a granted camera permission it returns without calling grant
				  // or deny on the request.
				  if( androidapi < 21 || !enabled_perms_cam )
					 return;
				  // The requested resource names are joined with commas into the prompt text, and
				  // OK grants exactly those resources.
				  askUser(request.getOrigin().toString(), TextUtils.join(", ", request.getResources()), new AlertDialog.OnClickListener()
				  {
					  public void onClick(DialogInterface dialog, int which) {
						  if (which == AlertDialog.BUTTON_POSITIVE) request.grant(request.getResources()); else request.deny(); }});
		      }
        });
        
        myWebView.setWebViewClient(new WebViewClient(){
		@Override
 	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
 	    {
 		// Recorded before any filtering, so tel:, mailto: and blocked links are all reported by
 		// GetLastClicked.
 		webLastClick = url;

         // Sets WEBPROGRESS as well as WEBCLICK; the click bit is first cleared when a new event
         // pass has begun.
         if(webEventCount != ho.getEventCount())
 		{
 		    webStatus &= ~WEBCLICK;
 		}
 		webStatus |= WEBPROGRESS;
 		webEventCount = ho.getEventCount();
 		webStatus |= WEBCLICK;
 		ho.pushEvent(ONWEBCLICK, 0);

 		// A navigation that arrives before the current page finished is treated as a redirect, so
 		// the next onPageFinished is taken as an intermediate finish rather than a load
 		// completion.
 		if(webViewPreviousState != PAGE_FINISHED)webRedirect = true;
 		// Returning false lets the WebView load the url, returning true means it was handled here.
 		webViewPreviousState = PAGE_REDIRECTED;
        // With nav mode 0 any http or https link, and about:blank in every mode, is loaded by the
        // WebView and also raises ONNAVIGATE. With nav mode 1 an https link returns true below, so
        // nothing loads and only ONWEBCLICK fires.
        if( (webNavMode == 0 && url.startsWith("http")) || url.equalsIgnoreCase("about:blank"))
        {
 		    if(webEventCount != ho.getEventCount())
 			{
 			    webStatus &= ~WEBISNAV;
 			}
 			webStatus |= WEBISNAV;

 			webEventCount = ho.getEventCount();
 			ho.pushEvent(ONNAVIGATE, 0);
 			return false; // load it
 		}
 		// A tel: link opens the dialer with the number filled in, but the WebView itself stays on
 		// its page.
 		if (url.startsWith("tel:")) 
 		{
 		    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));  
 		    MMFRuntime.inst.startActivity(intent);  
 		}
 		 
 		// Everything after the mailto: prefix, query part included, becomes the single recipient
 		// of a text/plain send chooser.
 		if(url.startsWith("mailto:"))
 		{
            String email = url.replaceFirst("mailto:","");
				
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
	        MMFRuntime.inst.startActivity(Intent.createChooser(intent, "Send Email"));
		}
 		
		// An mmfs: link restores the finished state, so the bridge-based expressions keep working
		// after such a click.
		if (url.startsWith("mmfs:"))
		{
			webViewPreviousState = PAGE_FINISHED; // reset a finished status
		}
 	    // Any other link is consumed here and not loaded.
 	    return true; 
 	    }

		// Mirrors the string overload for the request-based callback; a change to either should be
		// made in both.
		@TargetApi(28)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) 
 	    {
 			String url = request.getUrl().toString();
			    webLastClick = url;

	         if(webEventCount != ho.getEventCount())
	 		{
	 		    webStatus &= ~WEBCLICK;
	 		}
	 		webStatus |= WEBPROGRESS;
	 		webEventCount = ho.getEventCount();
	 		webStatus |= WEBCLICK;
	 		ho.pushEvent(ONWEBCLICK, 0);

	 		if(webViewPreviousState != PAGE_FINISHED)webRedirect = true;
	 		// Returning false lets the WebView load the url, returning true means it was handled here.
	 		webViewPreviousState = PAGE_REDIRECTED;
	        if( (webNavMode == 0 && url.startsWith("http")) || url.equalsIgnoreCase("about:blank"))
	        {
	 		    if(webEventCount != ho.getEventCount())
	 			{
	 			    webStatus &= ~WEBISNAV;
	 			}
	 			webStatus |= WEBISNAV;

	 			webEventCount = ho.getEventCount();
	 			ho.pushEvent(ONNAVIGATE, 0);
	 			return false; // load it
	 		}
	 		if (url.startsWith("tel:")) 
	 		{
	 		    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));  
	 		    MMFRuntime.inst.startActivity(intent);  
	 		}
	 		 
	 		if(url.startsWith("mailto:"))
	 		{
	            String email = url.replaceFirst("mailto:","");
					
		        Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
		        MMFRuntime.inst.startActivity(Intent.createChooser(intent, "Send Email"));
			}
	 		
			if (url.startsWith("mmfs:"))
			{
				webViewPreviousState = PAGE_FINISHED; // reset a finished status
			}
	 	    return true; 
 	    }
 	    @Override
 	    public void onScaleChanged (WebView view, float oldScale, float newScale)
 	    {
 	    	super.onScaleChanged(view, oldScale, newScale);
 	    	// Stored so onPageFinished can compute the initial scale from the current one on API
 	    	// 18 and later.
 	    	webCurrentScale = newScale;
 	    }
 	    
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// The pending upload click is injected before the null checks below.
			super.onPageFinished(view, url);
			Log.v("WebView2","page finished ..." );
			if (mUploadFileOnLoad)
			{
				// Click on the upload button
				view.loadUrl("javascript:HTMLOUT.Execute(document.getElementById('my_file').click())");
			}
 		    if( url == null || view == null )
 		    	return;
            // Finishing about:blank resets progress, so a blank page never reports leftover
            // progress.
            if(url.contentEquals("about:blank"))
            {
               webProgress = 0;
            }
 		    
 		    // Initial scale is webZoom times the current scale: webZoom 150 at scale 1.0 gives
 		    // 150, at scale 2.0 gives 300. Levels 17 and below read the scale from view.getScale
 		    // instead.
 		    if(androidapi > 17)
 			    view.setInitialScale((int)(webZoom*webCurrentScale));
 		    else
 		    	view.setInitialScale((int)(webZoom*view.getScale()));
 			
 		    // A finish with no redirect pending is final; otherwise it is the end of one hop in a
 		    // redirect chain.
 		    if( !webRedirect ) 
 		    	webViewPreviousState = PAGE_FINISHED; // no redirecting going on ..

 		    if( webViewPreviousState == PAGE_FINISHED && !webRedirect )
					{
		 		// Asks the page for its body width and then blocks for WEBDELAY so WidthResult can
		 		// arrive; about:blank is skipped.
		 		if( androidapi > 7 && !url.contentEquals("about:blank"))
		 	    {
		 		    view.loadUrl("javascript:HTMLOUT.GetPageWidth(document.body.clientWidth);");
		 		    webHolding();
	 			}								
			    // Height of the HTML content as WebView measures it, returned by GetWebPageHeight.
			    webHeight = view.getContentHeight();
                webViewPreviousState = PAGE_FINISHED;

			    // When a new event pass has begun, a stale loaded bit is dropped and WEBISNAV is
			    // set. Only a finish at progress 100 or more sets WEBLOADED and pushes
			    // ONLOADCOMPLETE; at 80 nothing is pushed.
			    if(webEventCount != ho.getEventCount())
 				{
			        webStatus &= ~WEBLOADED;
			        webStatus |= WEBISNAV;
				}
           	    if(view.getProgress()>=100)
           		{
        			webStatus |= WEBLOADED;
        			webStatus &= ~WEBISNAV;
     		        webEventCount = ho.getEventCount();
        			ho.pushEvent(ONLOADCOMPLETE, 0);
           	     }
           	   // Back to zero after a full finish, which GetFormItem, GetTagId and GetTextId
           	   // require before they query the page.
           	   webCount = 0;

        	   // Plugins start as ON_DEMAND in createWebView and switch to ON after the first full
        	   // load.
        	   if (view.getSettings().getPluginState() != WebSettings.PluginState.ON)
			       view.getSettings().setPluginState(WebSettings.PluginState.ON);               				   
				    
            }else{
            	// Intermediate finish of a redirect: the flag is cleared, the start count drops by
            	// one and the view is redrawn.
            	webRedirect = false;
            	webCount--;
			    view.invalidate();  // toss a refresh on it !!
            }
           }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Each start raises webCount and sets PAGE_STARTED, which stops the bridge-based
			// expressions until the page finishes.
			webCount++;
			webViewPreviousState = PAGE_STARTED;
		    // fire on status event
		   if(webEventCount != ho.getEventCount())
		   {
			   webStatus &= ~WEBSTARTS;
		   }
		      webEventCount = ho.getEventCount();
		      webStatus |= WEBSTARTS;
    	      ho.pushEvent(STARTEDLOADING, 0);
		      // DOM storage is enabled again if anything has switched it off.
		      if( !view.getSettings().getDomStorageEnabled())
		    	  view.getSettings().setDomStorageEnabled(true);
		}
		
    	@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		// The code is one of WebViewClient's ERROR_ constants, read back by GetErrorVal, and
    		// ONERROR fires with the current event count.
    		webError = errorCode;
		    if(webEventCount != ho.getEventCount())
			{
		        webStatus &= ~WEBERROR;
			}
		    webEventCount = ho.getEventCount();
		    webStatus |= WEBERROR;
			ho.pushEvent(ONERROR, 0);
         }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // the default implementation cancels the load
            super.onReceivedSslError(view, handler, error);
        }
        });
        
		// Below API 14 a touch listener moves focus to the WebView on down and up, so form fields
		// can take input; other actions call performClick. Returning false leaves normal touch
		// handling in place.
		if(androidapi<14)
	myWebView.setOnTouchListener(new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
	
					if (!v.hasFocus())
						v.requestFocus();
					break;
				default:
					v.performClick();
					break;
			}
			return false;
		}
		
		});

        if( MMFRuntime.deviceApi < 18)
        {
        	// Render priority can only be raised below API 18.
        	myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        // Matches webCurrentScale set to 1.0 just after, so the first onPageFinished computes
        // webZoom × 1.0.
        myWebView.setInitialScale(100);
        myWebView.getSettings().setNeedInitialFocus(true);
		webCurrentScale = 1.0f;
		// Hands the WebView to the base class as this object's view before the first load.
		setView(myWebView);
		// A visible object is still hidden here; handleRunObject shows it on the next frame.
		if ( view != null && webVisible )
			view.setVisibility(View.INVISIBLE);
		// One-time first load of loadURL (about:blank when called from createRunView) with
		// no-cache headers, two WEBDELAY waits and a reload; webProgress then resets to 0.
		if (webFirstTime  )
		{
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
			extraHeaders.put("Cache-Control", "no-cache");		
			myWebView.loadUrl(loadURL, extraHeaders);
			webHolding();
			webHolding();
			myWebView.reload();
			webFirstTime = false;
			webProgress  = 0;
		}
	}
	
	// manually drop open foreign scoped resources ..
	@SuppressLint("NewApi")
	private void destroyWebView() {
		
		// Stops loading and removes the view from its parent before destroy, since a WebView has
		// to be detached before it is destroyed; the history, form data, bridge and cache are
		// cleared in between.
		if (myWebView != null)
		{	        
			myWebView.stopLoading();
			ho.hoAdRunHeader.rhApp.controlView.removeView(myWebView);
	        myWebView.clearHistory();
	        myWebView.clearFormData();
	        // removeJavascriptInterface exists only from API 11.
	        if(androidapi > 10 )myWebView.removeJavascriptInterface("HTMLOUT");
	        myWebView.clearCache(true);
	        myWebView.destroyDrawingCache();
	        myWebView.destroy();

		}
		
	 	// Null afterwards; pauseRunObject checks for that, while most actions do not.
	 	myWebView = null;	
    }
	


	public void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
		// Standard items
		ho.hoImgWidth = file.readShort();
		// Reads must follow the stored layout: width short, height short, then the flag int, whose
		// bit 8 means visible.
		ho.hoImgHeight = file.readShort();
		
		webFlags = file.readInt();
		webVisible = (webFlags & 8) != 0;
		// The bridge wait shrinks from 5000 to 300 ms on API 17 and later.
		if( MMFRuntime.deviceApi > 16 )
			WEBDELAY = 300;
		// Enable permissions associated with the manifest
		enabled_perms_loc = false;
		enabled_perms_cam = false;
		enabled_geolocation = MMFRuntime.inst.checkForManifestPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		enabled_camera = MMFRuntime.inst.checkForManifestPermissions(android.Manifest.permission.CAMERA);
		if( enabled_camera )
		{
			// From API 23 the camera permission is pushed at creation and its grant recorded; on
			// older levels the manifest entry suffices.
			if ( MMFRuntime.deviceApi > 22 )
			{		
				permissionsApi23_cam = new HashMap<String, String>();
				permissionsApi23_cam.put(android.Manifest.permission.CAMERA, "Camera");
				MMFRuntime.inst.pushForPermissions(permissionsApi23_cam, PERMISSIONS_WEBCAM_REQUEST);
				enabled_perms_cam = MMFRuntime.inst.verifyOkPermissionsApi23(permissionsApi23_cam);
			}
			else
				enabled_perms_cam = true;
		}
			
		
		// The WebView's first page is blank until a LoadUrl action runs.
		loadURL = "about:blank";
    	createWebView();
    	// Lets onRequestPermissionsResult touch myWebView only after it exists.
    	webCreated = true;
    }	
    
	public int handleRunObject()
	{        
		// Shows a view that was meant to be visible but is not shown yet.
		if ( view!= null && !view.isShown() && webVisible)
			view.setVisibility(View.VISIBLE);
		// While enabled_perms_cam is false, askForPermissionsApi23 is called again on every frame.
		if ( !enabled_perms_cam )
			MMFRuntime.inst.askForPermissionsApi23();
	
		return 2;
    }

    @Override
    public void displayRunObject()
    {
		// Pushes the position to the view only when it is shown and the object has moved, using
		// oldX and oldY to skip repeat updates.
		if (view!= null && view.isShown() && (oldX != ho.hoX || oldY != ho.hoY) )
		{        		    
		    oldX = ho.hoX;
		    oldY = ho.hoY;
		    setViewPosition(this.ho.hoX,this.ho.hoY);
		    updateLayout();
		}
    }
    
    @Override
    public void destroyRunObject(boolean bFast)
    {
    	// All WebView teardown is in destroyWebView.
    	destroyWebView();	
    }
    
    public void pauseRunObject()
    {
    	if (myWebView != null)
		{
    		// Stops the current load, and from API 11 pauses the WebView as well.
    		myWebView.stopLoading();
			if (androidapi > 10 ) myWebView.onPause();
		}
    }
    
    public void continueRunObject()
    {	
    	// Redraws and resumes the WebView; resumeTimers restarts the JavaScript timers, which
    	// WebView pauses globally for every view.
    	myWebView.invalidate();
      	if (androidapi > 10 ) myWebView.onResume();
		myWebView.resumeTimers();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    		// Routes a chooser result by request code and passes each parked callback a value or
    		// an empty answer.
    		Log.v("WebView2"," # onActivityResult # requestCode="+requestCode+" # resultCode="+resultCode);
    	    if (requestCode == FILECHOOSER_RESULTCODE_OLD)
    	    {	        
    	        if ((uploadMessageOldX == null) && (uploadMessageOld == null) && (uploadMessageOldPlus == null))
    	            return;
    	        // A cancelled chooser or missing intent delivers null, which tells WebView no file
    	        // was chosen.
    	        if (uploadMessageOld != null){
    	            Uri result = (intent == null || resultCode != MMFRuntime.RESULT_OK) ? null : intent.getData();
    	            Log.v("WebView2","result: " +result);
    	            uploadMessageOld.onReceiveValue(result);
    	            uploadMessageOld = null;
    	        }
    	        
    			// The chosen URI goes over as its string form in a one-element array; a cancel
    			// sends an empty array.
    			if (uploadMessageOldX != null) {
    		            String result = (intent == null || resultCode != MMFRuntime.RESULT_OK || intent.getData() == null) ? null : intent.getData().toString();
    		            Log.v("WebView2","resultX: " +result);
    					if (result != null) {
    						uploadMessageOldX.onReceiveValue(new String[] {result});
    					} else {
    						uploadMessageOldX.onReceiveValue(new String[] {});
    					}
    					uploadMessageOldX = null;
    			}
    			// Same Uri-or-null answer as uploadMessageOld, for the raw-typed callback.
    			if (uploadMessageOldPlus != null) {
		            Uri result = (intent == null || resultCode != MMFRuntime.RESULT_OK) ? null : intent.getData();
		            Log.v("WebView2","resultX: " +result);
		            uploadMessageOldPlus.onReceiveValue(result);
					uploadMessageOldPlus = null;
    			}	            

    	    } 
    	    else if (requestCode == FILECHOOSER_RESULTCODE_NEW)
    	    {
    	        // New-style callback: a one-element Uri array on success, an empty array on
    	        // cancel, then cleared so it is never answered twice.
    	        if (uploadMessageNew == null)
    	            return;
    	        
    	        Uri result = (intent == null || resultCode != MMFRuntime.RESULT_OK) ? null : intent.getData();
    	        
    			if (result != null) {
	    		      Log.v("WebView2"," # result.getPath()="+result.getPath());
	                  uploadMessageNew.onReceiveValue(new Uri[]{result});
	    		} else {
	    		      uploadMessageNew.onReceiveValue(new Uri[] {});
	    		}
    	        
    	        uploadMessageNew = null;
    	    }        
    	// Puts the 0x400 option bit back if SuspendAutoEnd turned it off.
    	RestoreAutoEnd();
    }
    
    // Asks the user whether the page at origin may use what it asks for; answer hears the button pressed
    private void askUser(String origin, String what, AlertDialog.OnClickListener answer)
    {
    	// One listener serves both buttons and tells them apart by which; being non-cancelable,
    	// the dialog closes only through OK or Cancel.
    	new AlertDialog.Builder(ho.getControlsContext())
    	.setTitle(MMFRuntime.inst.getTitle())
    	.setMessage(origin + " asks to use " + what)
    	.setPositiveButton(android.R.string.ok, answer)
    	.setNegativeButton(android.R.string.cancel, answer)
    	.setCancelable(false).create().show();
    }

    private void askForLocation(final String origin, final GeolocationPermissions.Callback callback)
    {
    	askUser(origin, "your location", new AlertDialog.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int which) {
    			// The third argument false means WebView does not keep the choice, so the page's
    			// next location request prompts again.
    			callback.invoke(origin, which == AlertDialog.BUTTON_POSITIVE, false); }});
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults, List<Integer> vPermitted)
    {	
        // Location handling runs when the location code is among the permitted ones or the
        // location map already checks out; the flag is then recomputed from the response.
        if( vPermitted.contains(PERMISSIONS_WEBLOC_REQUEST) || MMFRuntime.inst.verifyOkPermissionsApi23(permissionsApi23_loc) )
        {     
    		enabled_perms_loc = verifyResponseApi23(permissions, permissionsApi23_loc);
    		// Acts only when the manifest declares location, the grant holds and the WebView
    		// exists.
    		if( enabled_geolocation && enabled_perms_loc && webCreated )
    		{		
    			// Answers a prompt parked by onGeolocationPermissionsShowPrompt while permission
    			// was pending.
    			if ( geolocationCallback != null )
	    			askForLocation(geolocationOrigin, geolocationCallback);		
    			
    			myWebView.getSettings().setGeolocationEnabled(true);
    			myWebView.getSettings().setGeolocationDatabasePath(webAppData);
	               
				// Reloads loadURL with the same zoom, overview, viewport and header setup as
				// LoadUrl, then waits WEBDELAY.
				if ( api23_fromAction > 0 )
				{
					if( api23_fromAction == 1 )
					{
						if( MMFRuntime.deviceApi < 19 )
							myWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	
						myWebView.setInitialScale(100);
						if( MMFRuntime.deviceApi > 16 )
							myWebView.getSettings().setLoadWithOverviewMode(true);
						myWebView.getSettings().setUseWideViewPort(true);
						
						Map<String, String> extraHeaders = new HashMap<String, String>();
						extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
						extraHeaders.put("Cache-Control", "no-cache");		
						myWebView.loadUrl(loadURL, extraHeaders);
						webHolding();
					}
				}
				
				// Re-hides a view that a hide action had hidden.
				if ( view != null && webHide )
					view.setVisibility(View.INVISIBLE);						
    		}
        }
        // Camera grant is recomputed the same way; handleRunObject stops asking once it is true.
        if( vPermitted.contains(PERMISSIONS_WEBCAM_REQUEST) || MMFRuntime.inst.verifyOkPermissionsApi23(permissionsApi23_cam) )  
        {
       	   enabled_perms_cam = verifyResponseApi23(permissions, permissionsApi23_cam);
        }
    }
    
    /** Called for conditions **/
    public boolean condition(int num, CCndExtension cnd)
    {
        // An unknown number is not true.
        switch(num)
        {
            case ONLOADCOMPLETE:
        	  return OnLoadComplete(cnd);
            case ONSTATUSCHANGE:
          	  return OnStatusChange(cnd);
            case STARTEDLOADING:
          	  return StartedLoading(cnd);
            case ONNAVIGATE:
          	  return OnNavigate(cnd);
            case ONWEBCLICK:
          	  return OnWebClick(cnd);
            case ONERROR:
          	  return OnError(cnd);
            case ONPROGRESS:
          	  return OnProgress(cnd);
        }
        return false;        
    }
    
    /** Called for actions **/
    public void action(int num, CActExtension act)
    {
        // Unknown numbers, including 7 and 8, do nothing.
        switch(num)
        {
            case LOADURL:
                LoadUrl(act);
                break;
            case BLOCKHTML:
            	BlockHTML(act);
                break;
            case GOFORWARDWEB:
            	GoForwardWeb(act);
                break;
            case GOBACKWEB:
            	GoBackWeb(act);
                break;
			case STOPWEB:
				StopWeb(act);
				break;
			case REFRESHWEB:
				RefreshWeb(act);
				break;
			case EXECUTESNIPPET:
				ExecuteSnippet(act);
				break;
			// 7-8 have no action handler
			case HIDEWEBWINDOW:
				HideWebWindow(act);
				break;
			case SHOWWEBWINDOW:
				ShowWebWindow(act);
				break;
			case SETWEBXPOSITION:
				SetWebXPosition(act);
				break;
			case SETWEBYPOSITION:
				SetWebYPosition(act);
				break;
			case SETWEBWSIZE:
				SetWebWSize(act);
				break;
			case SETWEBHSIZE:
				SetWebHSize(act);
				break;	
			case RESIZETOFIT:
				ResizeToFit(act);
				break;
			case INLINEHTML5:
				InlineHTML5(act);
				break;
			case LOADDOCDOCUMENT:
				LoadDocDocument(act);
				break;
			case SCROLLWEBTOP:
				ScrollWebTop(act);
				break;
			case SCROLLWEBEND:
				ScrollWebEnd(act);
				break;
			case SCROLLWEBXY:
				ScrollWebXY(act);
				break;
			case SETZOOMWEB:
				SetZoomWeb(act);
				break;
			case GRABWEBIMAGE:
				GrabWebImage(act);
				break;
			case INSERTHTML:
				InsertHTML(act);
				break;
			case SETNAVMODE:
				SetNavMode(act);
				break;
			case SETUSERAGENT:
				SetUserAgent(act);
				break;
			case DOWNURLFILE:
				DownloadURL(act);
				break;
        }       
    }
    
    /** Called for expressions **/
    public CValue expression(int num)
    {
        // An unknown number returns null. GETWEBPROG builds its own CValue from webProgress rather
        // than reusing expRet.
        switch(num)
        {
            case GETERRORVAL:
                return GetErrorVal();
            case GETSTATUSSTR:
            	return GetStatusStr();
            case GETCURRENTURL:
            	return GetCurrentURL();
            case GETNAVIGATEURL:
            	return GetNavigateURL();
            case GETLASTCLICKED:
            	return GetLastClicked();
			case GETHTMLSOURCE:
				return GetHTMLSource();
			case GETEXECUTESNIPPET:
				return GetExecuteSnippet();
			case GETCALLFUNCTIONINT:
				return GetCallFunctionInt();
			case GETCALLFUNCTIONFLOAT:
				return GetCallFunctionFloat();
			case GETCALLFUNCTIONSTR:
				return GetCallFunctionStr();
			case GETWEBPAGEWIDTH:
				return GetWebPageWidth();
			case GETWEBPAGEHEIGHT: 
				return GetWebPageHeight();
			case GETWEBOPTICALZOOM:
				return GetWebOpticalZoom();
			case GETFORMITEM:
				return GetFormItem();
			case GETTAGID:
				return GetTagId();
			case GETTEXTID:
				return GetTextId();
			case GETTEXTCLS:
				return GetTextClass();
			case GETWEBPROG:
				return new CValue(webProgress);
			case GETUSERAGENT:
				return GetUserAgent();
			case GETPOSX:
				return GetPosX();
			case GETPOSY:
				return GetPosY();
			case GETWIDTH:
				return GetWidth();
			case GETHEIGHT:
				return GetHeight();
        }       
        return null;
    }
    
 // CONDITION ----------------------------------------
    
    private boolean OnLoadComplete(CCndExtension cnd)
    {
    	// Reads and then clears the bit, so a later test in the same pass is false. With bit 2 of
    	// ho.hoFlags set, the bit alone decides; otherwise it also needs rh4EventCount to equal
    	// the count stored when the bit was set, so a test in a later pass fails and still clears
    	// it.
    	boolean ret = (webStatus & WEBLOADED) != 0;
		webStatus &= ~WEBLOADED;			
		if( (ho.hoFlags & 2) != 0)
			return ret;
		if (rh.rh4EventCount != webEventCount)
			return false;

		return ret;    
    }
    
    private boolean OnStatusChange(CCndExtension cnd)
    {
    	// Same read-clear-match pattern as OnLoadComplete, for WEBSTATS.
    	boolean ret = (webStatus & WEBSTATS) != 0;
		webStatus &= ~WEBSTATS;           
		if( (ho.hoFlags & 2) != 0)
			return ret;
		
		if (rh.rh4EventCount != webEventCount) 
           return false;
	  
	    return ret;
    }
	
    private boolean StartedLoading(CCndExtension cnd)
    {
    	// Same pattern, for WEBSTARTS set by onPageStarted.
    	boolean ret = (webStatus & WEBSTARTS)!= 0;
		webStatus &= ~WEBSTARTS;
		if( (ho.hoFlags & 2) != 0)
			return ret;
		
		if (rh.rh4EventCount != webEventCount)
			return false;
	
		return ret;
    }
    
	private boolean OnWebClick(CCndExtension cnd)
	{
		// Same pattern, for WEBCLICK set by shouldOverrideUrlLoading.
		boolean ret = (webStatus & WEBCLICK)!= 0;
		webStatus &= ~WEBCLICK;
		if( (ho.hoFlags & 2) != 0)
			return ret;
		
		if (rh.rh4EventCount != webEventCount)
		   return false;
	   
		return ret;
	}
	
	private boolean OnNavigate(CCndExtension cnd)
	{
		// Passes whenever it is tested; WEBISNAV is not consulted.
		return true;
	}
	
	private boolean OnError(CCndExtension cnd)
	{
		// Same pattern, for WEBERROR from page errors or failed downloads.
		boolean ret = (webStatus & WEBERROR)!= 0;
		webStatus &= ~WEBERROR;
		if( (ho.hoFlags & 2) != 0)
			return ret;
		if (rh.rh4EventCount != webEventCount)
			return false;
		
		return ret;
	}
	
	private boolean OnProgress(CCndExtension cnd)
	{
		// Same pattern, for WEBPROGRESS from page progress or downloads.
		boolean ret = (webStatus & WEBPROGRESS)!= 0;
		webStatus &= ~WEBPROGRESS;
		if( (ho.hoFlags & 2) != 0)
			return ret;
		if (rh.rh4EventCount != webEventCount)
			return false;
		
		return ret;		 
	}
	
 // ACTION ROUTINES----------------------------------------
	
	private void LoadUrl(CActExtension act)
    {
    	// Stores the URL so a later location grant can reload it, then sets fit-to-screen options
    	// before loading with no-cache headers.
    	loadURL = act.getParamExpString(rh, 0);

		// ZoomDensity is only applied below API 19, and overview mode only from API 17.
		if( MMFRuntime.deviceApi < 19 )
			myWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

		myWebView.setInitialScale(100);
		if( MMFRuntime.deviceApi > 16 )
			myWebView.getSettings().setLoadWithOverviewMode(true);
		myWebView.getSettings().setUseWideViewPort(true);
		
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
		extraHeaders.put("Cache-Control", "no-cache");		
		myWebView.loadUrl(loadURL, extraHeaders);
    }
   
	private void BlockHTML(CActExtension act){	
		// Loads about:blank first, then posts loadData to the UI thread so the HTML replaces the
		// blank page; a null encoding leaves the text unencoded.
		final String html = act.getParamExpString(rh, 0);
    	
		myWebView.loadUrl("about:blank");
		MMFRuntime.inst.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		    	myWebView.loadData(html, mimetype, null);
			}
		});
		
    	Log.v("MMFRuntime", "Show .." );
    }

	private void GoForwardWeb(CActExtension act)
	{   		
		// Stops the current load only when forward history exists; goForward is called in either
		// case.
		if(myWebView.canGoForward())
			myWebView.stopLoading();
		myWebView.goForward();
	}

	private void GoBackWeb(CActExtension act)
	{  		
		// Same pattern as GoForwardWeb, backward.
		if(myWebView.canGoBack())
			myWebView.stopLoading();
		myWebView.goBack();
	}
 
	private void StopWeb(CActExtension act)
	{
		myWebView.stopLoading();
	}
   
	private void RefreshWeb(CActExtension act)
	{ 
		if(myWebView!=null)
			myWebView.stopLoading();	
    	// location.replace reloads the current address without adding a history entry.
    	myWebView.loadUrl("javascript:window.location.replace( location.href );");
	}
	
	private void ExecuteSnippet(CActExtension act) 
    {   
    	// Runs only after a full page finish and with a non-empty name: snippet f with params 1,2
    	// becomes javascript:f(1,2). Params go in as is, so string arguments need their own
    	// quotes, and the return value is not captured.
    	String snippet = act.getParamExpString(rh, 0);
    	String params = act.getParamExpString(rh, 1);
		if (webViewPreviousState == PAGE_FINISHED && snippet.length() > 0)	
		{
			if (params.length() > 0) {
        	    myWebView.loadUrl("javascript:"+snippet+"("+params+")");
    		}else{
    	    	myWebView.loadUrl("javascript:"+snippet);
    		}
		}
	}
	
	private void HideWebWindow(CActExtension act)
	{
		// Visibility and both flags change together; handleRunObject consults webVisible,
		// onRequestPermissionsResult consults webHide.
		if (myWebView!=null)
		   myWebView.setVisibility(WebView.INVISIBLE);
		webVisible = false;
		webHide = true;
	}
	
	private void ShowWebWindow(CActExtension act)
	{
		if (myWebView!=null)
		    myWebView.setVisibility(WebView.VISIBLE);
	   webVisible = true;
	   webHide = false;
	}

	private void SetWebXPosition(CActExtension act)
    {
		// Updates the object position as well as the view, so GetPosX reports the new value.
		ho.hoX = act.getParamExpression(rh, 0);
		if ( view != null )
		{		
			setViewX(ho.hoX);
		}
	}
	
	private void SetWebYPosition(CActExtension act)
    {
		ho.hoY = act.getParamExpression(rh, 0);
		if ( view != null )
		{	
		    setViewY(ho.hoY); 
		}
    }
	 
	private void SetWebWSize(CActExtension act)
	{	 
		// Only the view width changes; GetWidth still reports ho.hoImgWidth.
		if ( view != null )
		{	
		    setViewWidth(act.getParamExpression(rh, 0)); 
		}
		if (myWebView!=null)
			myWebView.invalidate();
     }
	 
	private void SetWebHSize(CActExtension act)
	{
		// Only the view height changes; GetHeight still reports ho.hoImgHeight.
		if ( view != null )
		{
			setViewHeight(act.getParamExpression(rh, 0)); 
        }
		if (myWebView!=null)
			myWebView.invalidate();	     
	}

	private void ResizeToFit(CActExtension act)
	{
	    // A positive parameter turns the wide viewport on, zero or less turns it off; overview
	    // mode ends false either way.
	    if (act.getParamExpression(rh, 0) > 0)
	    {
        	myWebView.getSettings().setLoadWithOverviewMode(true);
        	myWebView.getSettings().setUseWideViewPort(true);
            myWebView.getSettings().setLoadWithOverviewMode(false);
	    }else{
        	myWebView.getSettings().setLoadWithOverviewMode(true);
        	myWebView.getSettings().setUseWideViewPort(false);
            myWebView.getSettings().setLoadWithOverviewMode(false);
	    }
	     
	}

	private void InlineHTML5(CActExtension act)
	{
		// A positive parameter turns on app cache in the cache directory with an 8 × 1024 × 1024 =
		// 8388608 byte limit, plus database and DOM storage; zero or less changes nothing.
		if (act.getParamExpression(rh, 0) > 0)
		{
        	myWebView.getSettings().setAppCacheEnabled(true);
        	myWebView.getSettings().setAppCachePath(webAppData);
        	myWebView.getSettings().setAppCacheMaxSize(1024*1024*8);
        	myWebView.getSettings().setDatabaseEnabled(true);
        	myWebView.getSettings().setDomStorageEnabled(true);
		 }		
	}

	private void LoadDocDocument(CActExtension act)
	{
		// Empty HTML is ignored; an empty base URL becomes null. The text is taken as UTF-8 and no
		// history URL is kept.
		String html = act.getParamExpString(rh, 0);
		String mime = act.getParamExpString(rh, 1);
		String baseUrl = act.getParamExpString(rh, 2);
		if(html.length()<=0)return;
		if(baseUrl.length()>0)
		   myWebView.loadDataWithBaseURL(baseUrl, html, mime, "utf-8", null);
		else
		   myWebView.loadDataWithBaseURL(null, html, mime, "utf-8", null);
	}
	
	@SuppressLint("NewApi")
	private void ScrollWebTop(CActExtension act)
	{
		myWebView.setScrollContainer(true);
	    // From API 14 the scroll offsets are set directly; older levels use scrollTo.
	    if(androidapi > 13 ){
	    	myWebView.setScrollX(0);
	    	myWebView.setScrollY(0);
	    }else{
	    	myWebView.scrollTo(0, 0);
	    }
	}

	@SuppressLint("NewApi")
	private void ScrollWebEnd(CActExtension act)
	{
		myWebView.setScrollContainer(true);
	    if(androidapi > 13 ){
	    	myWebView.setScrollX(0);
	    	// Scrolls to the bottom in screen pixels: content height 2000 at scale 1.5 gives 3000.
	    	// flingScroll(1,1) follows with a minimal fling.
	    	myWebView.setScrollY((int) (myWebView.getContentHeight()*myWebView.getScale()));
	    	myWebView.flingScroll(1,1);
	    }else{
	    	// Older levels scroll to the top and fling downward with a velocity equal to that
	    	// pixel height.
	    	myWebView.scrollTo(0, 0);
	    	myWebView.flingScroll(0, (int) (myWebView.getContentHeight()*myWebView.getScale()));
	    }
	}
	
	@SuppressLint("NewApi")
	private void ScrollWebXY(CActExtension act)
    {
		int x = act.getParamExpression(rh, 0);
		int y = act.getParamExpression(rh, 1);
		
		// Negative coordinates are ignored.
		if(x < 0 || y < 0 )return;
		
		myWebView.setScrollContainer(true);
	    if(androidapi > 13 ){
	    	myWebView.setScrollX(x);
	    	myWebView.setScrollY(y);
	    	myWebView.flingScroll(1,1);
	    }else{
	    	// Older levels start at the top and fling with velocities of x and y times the scale
	    	// instead of setting offsets.
	    	myWebView.scrollTo(0, 0);
	    	myWebView.flingScroll((int) (x*myWebView.getScale()), (int) (y*myWebView.getScale()));
	    }
	}

	private void SetZoomWeb(CActExtension act)
	{
	    float zoom = act.getParamExpFloat(rh,0);
	    // Accepts 0 to 4.01: 1.5 becomes webZoom 150. The reload makes onPageFinished apply it
	    // through setInitialScale; out-of-range values are ignored.
	    if(zoom >= 0 && zoom < 4.01){
	       webZoom = (int)(zoom*100);
           myWebView.reload();
	    }
	}


	@SuppressLint("NewApi")
	private void GrabWebImage(CActExtension act)
	{
        String imagefile = act.getParamExpString(rh, 0);
		if(imagefile.length()<=0) return;
        ImgName = imagefile;

		// Unspecified measure specs let the WebView report its full content size, and layout gives
		// it that size before drawing.
		myWebView.measure(View.MeasureSpec.makeMeasureSpec( View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec( View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
		myWebView.layout(0, 0,  myWebView.getMeasuredWidth(), myWebView.getMeasuredHeight());
		//draw the webView;
		myWebView.setDrawingCacheEnabled(true);
		myWebView.buildDrawingCache(); 
		Bitmap bitmap = Bitmap.createBitmap( myWebView.getMeasuredWidth(), myWebView.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
		//the bitmap is then mapped to canvas for secondary drawing
		Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
		canvas.drawBitmap(bitmap, 0, bitmap.getHeight(), paint);
		// Draws the WebView into a bitmap of its measured size.
		myWebView.draw(canvas);
		if (bitmap != null)
		{
			// save using the format given by the file extension
			String[] mark = ImgName.toLowerCase().split("\\.");
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			if(mark[mark.length - 1].equals("jpg"))
			// 90 means the compression factor
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
			else if(mark[mark.length - 1].equals("png"))
			bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, outputStream);
			else
				if(androidapi > 13)
	            	bitmap.compress(Bitmap.CompressFormat.WEBP, 0, outputStream);
			
			// Creates the file, then writes only if it is writable; getFD().sync forces the bytes
			// to storage before closing. I/O errors are printed and the action ends.
			FileOutputStream out = null;
			try {
               File fileS = new File(ImgName);
			   fileS.createNewFile();
			   fileS.mkdir();
			   if ( fileS.canWrite() )
			   {
		           out = new FileOutputStream(fileS);
		           out.write(outputStream.toByteArray());
		           out.getFD().sync();
                   out.close();
			   }
		   } catch (FileNotFoundException e) {
			   e.printStackTrace();
		   } catch (IOException e) {
			   e.printStackTrace();
		   }
		}      
	}

	/**
	 * Indexed by the position parameter 0 to 3, in insertAdjacentHTML's order.
	 */
	private static final String[] HTML_PLACES = {"beforebegin", "afterbegin", "beforeend", "afterend"};

	private void InsertHTML(CActExtension act)
	{
		int position = act.getParamExpression(rh,1);
		int elementNumber = act.getParamExpression(rh,0);
		String html = act.getParamExpString(rh,2);
		if(html.length()<=0)return;
		// Empty HTML, a negative element index or a position outside 0 to 3 is ignored.
		if(elementNumber < 0 || position < 0 || position >= HTML_PLACES.length)return;
		
	   // Element 5, position 2 and text hi become document.all[5].insertAdjacentHTML
	   // ('beforeend',"hi"); JSONObject.quote makes the text a quoted, escaped script string.
	   String jsCallFunction = "javascript:document.all["+elementNumber+"]"+".insertAdjacentHTML ('"
                   + HTML_PLACES[position] + "'," + JSONObject.quote(html)+")"+";";
	   myWebView.loadUrl(jsCallFunction);
	}

	private void SetNavMode(CActExtension act)
	{
		// 0 lets http links load in the view; any other value keeps them from loading while
		// ONWEBCLICK still fires.
		webNavMode = act.getParamExpression(rh,0);
	}
	
    private void SetUserAgent(CActExtension act)
    {
    	String usr = act.getParamExpString(rh,0);
		// A null or empty string makes WebView fall back to its default user agent.
		myWebView.getSettings().setUserAgentString( usr );
    }
    
    private void DownloadURL(CActExtension act)
    {
    	String urlFile = act.getParamExpString(rh,0);
    	String directory = act.getParamExpString(rh,1);
    	String fileName = act.getParamExpString(rh,2);

    	// Directory and name are joined with the separator; with both empty the path is "/" and it
    	// is rejected below, as is an empty directory with a one-letter name ("/a").
    	String fileStr = directory + File.separator + fileName;
	
		if( fileStr.length() <= 2 )
			return;
		
		if( urlFile.length() <= 0 )
			return; 		    	

        // The download runs off the UI thread in an AsyncTask given the URL and target path.
        new DownloadFile().execute(urlFile, fileStr);
    }
    
	private class DownloadFile extends AsyncTask<String, Integer, String> {
	    
		MediaScannerConnection conn;
	    @Override
	    protected String doInBackground(String... strings) {
	        // Takes the URL and path in that order and returns the path when the file looks
	        // complete, or null otherwise.
	        String fileUrl = strings[0];
	        String fileName = strings[1];
	        InputStream input = null;
	        OutputStream output = null;
	        
	    	    try { 
        		//Read file length
        		URL url = new URL(fileUrl); 
        		// Content length from a separate connection, -1 when unknown or on failure;
        		// openStream below opens its own connection for the data.
        		int filelen = getFileSizeAtURL(url);
        		
                url.openConnection().connect(); 
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(fileName);
                byte data[] = new byte[4096];
		
                long total = 0;
                int count=0;

                while ((count = input.read(data)) != -1) {

                    total += count;// track the file downloaded
                    // Integer percentage published each chunk; with an unknown length of -1 the
                    // value is negative.
                    int progress = (int) ((total * 100) / filelen);//publish progress
                    publishProgress(progress);
		            
                    // writing data to file
                    output.write(data, 0, count);
                    
                    // webProgress follows only when the length is known: 2048 of 8192 bytes gives
                    // 25.
                    if(count>0 && filelen>0){
                    	webProgress = (int) (total*100.0f/filelen);
                	    ho.pushEvent(ONPROGRESS, 0);
            	        webStatus |= WEBPROGRESS;
                        
                    }
                }
                //flushing output 
                output.flush();
			    //closing streams 
			    output.close();
			    input.close();
			    
				// Complete when fewer than 5 bytes remain: 998 of 1000 counts. An unknown length
				// of -1 always satisfies this test.
				if(filelen - total < 5){
				   webProgress = 100;
                   ho.pushEvent(ONPROGRESS, 0);
   	               webStatus |= WEBPROGRESS;

	               return fileName;	
				}	   
			    
        } catch (Exception e) {
            e.printStackTrace();
            webError = 404;
            webStatus |= WEBERROR;
    	    ho.pushEvent(ONERROR, 0);
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException ex) { }
        }
	        return null;
	    }

		/**
		 * A finished file is handed to the media scanner so other apps can find it; when the scan
		 * ends WEBLOADED is set, webError cleared and ONLOADCOMPLETE pushed, without updating
		 * webEventCount.
		 */
		protected void onPostExecute(String fileName) {
			if(fileName!=null){
			    MediaScannerConnection.scanFile(ho.getControlsContext().getApplicationContext(),
			            new String[] { fileName }, null,
			            new MediaScannerConnection.OnScanCompletedListener() {
			                public void onScanCompleted(String path, Uri uri) {
			                    Log.i("TAG", "Finished scanning " + path);
			                	webStatus |= WEBLOADED;
			                    webError = 0;
			            	    ho.pushEvent(ONLOADCOMPLETE, 0);
			                }
			    });				
			}
		}
		 
	    /**
	     * Returns -1 on any failure, including the ClassCastException a URL that is not HTTP
	     * raises at the cast.
	     */
	    public int getFileSizeAtURL(URL downloadUrl) 
	    {
		    int size = -1;
		    try {
		        HttpURLConnection urlConnection = (HttpURLConnection) downloadUrl.openConnection();
		        size = urlConnection.getContentLength();
		        urlConnection.disconnect();
		    } catch (Exception e) {
		        Log.d("WebView2", e.toString());
		    }
		
		    return size;
		}
	}  
    
	private CValue GetErrorVal()
	{
		// Returns webError as stored, 0 until an error occurs.
		expRet.forceInt(webError);
		return expRet;
	}
		
	/**
	 * Common pattern for bridge results: clear the field, inject a script that calls back, block
	 * for WEBDELAY, then read the field. If the answer arrives late or the page is not finished,
	 * the result is empty.
	 */
	private CValue GetStatusStr(){
		webStatStr = "";
		if ( webViewPreviousState == PAGE_FINISHED )
		{
			myWebView.loadUrl("javascript:window.HTMLOUT.GetStatus(window.status);");
			webHolding();
		}
		
		expRet.forceString(webStatStr);
		return expRet;
	}
		
	private CValue GetCurrentURL()
	{
		// Returns the address originally requested, before redirects, or empty when none.
		expRet.forceString("");
		if ( myWebView == null )
			return expRet;
		if (myWebView.getOriginalUrl() != null)
			expRet.forceString(myWebView.getOriginalUrl());
		return expRet;
	}
		
	/**
	 * Returns the WebView's current address, which may differ from the original one after
	 * redirects.
	 */
	private CValue GetNavigateURL(){
		expRet.forceString("");
		if ( myWebView == null )
			return expRet;
		if (myWebView.getUrl() != null)
			expRet.forceString(myWebView.getUrl());
		return expRet;
	}
		
	private CValue GetLastClicked()
	{
		// Empty until a link has been intercepted.
		expRet.forceString("");
		if ( webLastClick != null )
			expRet.forceString(webLastClick);
		return expRet;
	}

	private CValue GetHTMLSource()
	{
		// Wraps the html element's innerHTML in html tags, so the doctype and the html element's
		// own attributes are not included.
		webSource = "";
		if ( webViewPreviousState == PAGE_FINISHED )
		{
		   myWebView.loadUrl("javascript:window.HTMLOUT.GetHTMLSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
		   webHolding();
		}
	    expRet.forceString(webSource);
	    return expRet;
	}
		
	private CValue GetExecuteSnippet()
	{
		// Empty until a page script has called HTMLOUT.Execute.
		expRet.forceString("");
		if ( webSnippet != null )
			expRet.forceString(webSnippet);
		return expRet;
	}

	private CValue GetCallFunctionInt()
	{		
	    // Reads the function name, then its argument text: sum and 2,3 inject
	    // ExecuteIntValue(sum(2,3)), giving 5 if it answers within WEBDELAY. Without a finished
	    // page or a timely answer the result is 0.
	    String func = ho.getExpParam().getString();
	    String data = ho.getExpParam().getString();
		webIntRes = 0;
		if (webViewPreviousState == PAGE_FINISHED && func.length() > 0)	
		{
			if (data.length() > 0)
				myWebView.loadUrl("javascript:window.HTMLOUT.ExecuteIntValue("+func+"("+data+"));");
			else
				myWebView.loadUrl("javascript:window.HTMLOUT.ExecuteIntValue("+func+");");
			webHolding();
		}
		expRet.forceInt(webIntRes);
		return expRet;
	}
	
   	private CValue GetCallFunctionFloat()
	{
   		// Same flow as GetCallFunctionInt, returning the parsed float as a double, 0 when
   		// unanswered.
   		String func = ho.getExpParam().getString();
   		String data = ho.getExpParam().getString();
   		webFloatRes = 0;
		if (webViewPreviousState == PAGE_FINISHED && func.length() > 0)	
		{
			if (data.length() > 0)
				myWebView.loadUrl("javascript:window.HTMLOUT.ExecuteFloatValue("+func+"("+data+"));");
			else
				myWebView.loadUrl("javascript:window.HTMLOUT.ExecuteFloatValue("+func+");");
			webHolding();
		}

		expRet.forceDouble(webFloatRes);
	    return expRet;
	} 
   	
	private CValue GetCallFunctionStr()
	{
		// Same flow, returning the function's string result, empty when unanswered.
		webStrRes = "";
		String func = ho.getExpParam().getString();
		String data = ho.getExpParam().getString();
		if (webViewPreviousState == PAGE_FINISHED  && func.length() > 0)	
		{
			if (data.length() > 0)
			   myWebView.loadUrl("javascript:window.HTMLOUT.ExecuteStrValue("+func+"("+data+"));");
			else
			   myWebView.loadUrl("javascript:window.HTMLOUT.ExecuteStrValue("+func+");");
			webHolding();
		}
		
		expRet.forceString(webStrRes);
		return expRet;
	}
		
	private CValue GetWebPageWidth() // width reported by the page script
	{
		// Set by the width query after each full page finish; 0 before the first one.
		expRet.forceInt(webWidth);
		return expRet;
	}
		
	private CValue GetWebPageHeight()
	{
		// Captured in onPageFinished after a full finish.
		expRet.forceInt(webHeight);
		return expRet;
	}
		
	private CValue GetWebOpticalZoom()
	{
        // Current scale factor of the WebView, 0 when none exists.
        float zoom = 0;
		if (myWebView != null)
			zoom = myWebView.getScale();
		expRet.forceDouble(zoom);
		return expRet;
	}
		
	private CValue GetFormItem()
	{
		// Returns the value of the first element with that name. The name is placed between single
		// quotes as is, so it must not contain one; the page must be fully finished with webCount
		// 0.
		webStrRes = "";
		// Let's try to get the value of the form element
		String formElement = ho.getExpParam().getString();
		if (myWebView != null && webCount == 0 && webViewPreviousState == PAGE_FINISHED && formElement.length() > 0)	
		{
			myWebView.loadUrl("javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByName('" + formElement + "')[0].value);");
		   webHolding();
		}
		expRet.forceString(webStrRes);
		return expRet;
	}
		
	private CValue GetTagId() {
		// Index in document.all of the first element with the given tag, or -1: found at 3, the
		// expression returns 5. A late or missing answer leaves -1.
		webIntRes = -1;
		String tagid = ho.getExpParam().getString();
		if (myWebView != null && webCount == 0 && webViewPreviousState == PAGE_FINISHED && tagid.length() > 0)
		{
			String javascriptResult = "Array.from(document.all).indexOf(document.getElementsByTagName(\"" + tagid + "\")[0])";
			String callback = "javascript:window.HTMLOUT.ExecuteIntValue(" + javascriptResult + ");";
			myWebView.loadUrl(callback);		
			webHolding();

			if (webIntRes > -1) {
				webIntRes += 2;// shift the found index by two
			} 
		}
		expRet.forceInt(this.webIntRes);
		return expRet;
	}
	
   	private CValue GetTextId()
	{
   		// num is one-based and clamped: 2 picks the second element of the tag whose id attribute
   		// matches, 0 or 1 the first. When no element matches, the page answers undefined and the
   		// result stays empty.
   		webStrRes = "";
   	    webWait = true;
		String id = ho.getExpParam().getString();
		String tag = ho.getExpParam().getString();
		int num = ho.getExpParam().getInt();		
		num = Math.max(0, num-1);
		if (myWebView != null && webCount == 0 && webViewPreviousState == PAGE_FINISHED && id.length() > 0 && tag.length() > 0)	
		{
			String js_return = "javascript:" + 
									"function getInfoID() {" +
									"var inputs = document.getElementsByTagName(\"" + tag + "\");" +
									"var count = 0;";
			js_return +=			"for (var i=0; i < inputs.length; i++){" + 
									"if (inputs[i].getAttribute(\"id\") == \"" + id + "\"){" + 
									"if(count == " + num + ")return inputs[i].textContent;" ;
			js_return +=		  	"count ++;" + 
									"}" + 
									"}" + 
									"} window.HTMLOUT.GetDOMInfo(getInfoID())";

			myWebView.loadUrl(js_return);
			webHolding();
		}

		expRet.forceString(webStrRes);
		return expRet;
	}
	
	private CValue GetTextClass()
	{
		// Same search as GetTextId but on the class attribute, matched as a whole string, so an
		// element of class "a b" does not match "a". Unlike GetTextId it does not require webCount
		// to be 0.
		webStrRes = "";
		webWait = true;
		String clss = ho.getExpParam().getString();
		String tag = ho.getExpParam().getString();
		int num = ho.getExpParam().getInt();		
		num = Math.max(0, num-1);
		if (myWebView != null && webViewPreviousState == PAGE_FINISHED && clss.length() > 0 && tag.length() > 0 )	
		{
				String js_return = "javascript:" +
						"function getInfoClass() {" +
						"var inputs = document.getElementsByTagName(\"" + tag + "\");" +
						"var count = 0;";
				js_return +=			"for (var i=0; i < inputs.length; i++){" + 
										"if (inputs[i].getAttribute(\"class\") == \"" + clss + "\"){" + 
										"if(count == " + num + ")return inputs[i].textContent;" ;
				js_return +=			"count ++;" + 
										"}" + 
										"}" + 
									"} window.HTMLOUT.GetDOMInfo(getInfoClass())";

				myWebView.loadUrl(js_return);
			webHolding();
		}

		expRet.forceString(webStrRes);
		return expRet;
	}
	
	private CValue GetUserAgent()
	{
		// Empty when there is no WebView.
		webStrRes = "";
		if (myWebView!=null && myWebView.getSettings().getUserAgentString()!=null)
			webStrRes = myWebView.getSettings().getUserAgentString();
		expRet.forceString(webStrRes);
		return expRet;
	}
	
	private CValue GetPosX()
	{
		// Position as last set on the object, updated by the X and Y actions.
		expRet.forceInt(ho.hoX);
		return expRet;
	}
	
	private CValue GetPosY()
	{
		expRet.forceInt(ho.hoY);
		return expRet;		
	}
	
	private CValue GetWidth()
	{
		// Width and height read in createRunView; the resize actions do not change them.
		expRet.forceInt(ho.hoImgWidth);
		return expRet;	
	}
	
	private CValue GetHeight()
	{
		expRet.forceInt(ho.hoImgHeight);
		return expRet;
	}	

//-------------------//-------------------//-------------------//-------------------//-------------------//-------------------//-------------------//-------------------

	public void webHolding(){
        // Blocks the calling thread for WEBDELAY ms (5000, or 300 on API 17 and later). If
        // interrupted, SystemClock.sleep waits the full delay again, since it ignores interrupts.
        try {
            Log.d("WebView2", "About to pause ...");     
            Thread.sleep(WEBDELAY);//milliseconds
		} catch(InterruptedException ex) {  
            SystemClock.sleep(WEBDELAY);
            Log.d("WebView2","using system delay ...");  

		}
	}

@Override
public int getNumberOfConditions() {
	// Equals the seven condition codes handled by condition.
	return CND_LAST;
}

}

/*
 * Tests CRunWebView2 under Robolectric by building the MMFRuntime activity, creating the object
 * through the run header and driving it the way the host does: actions, expressions, Android
 * callbacks and frames. The Page shadow acts as the page. Every javascript: URL the object sends
 * is recorded in ran, and any canned answer whose key it contains calls back into the object's
 * HTMLOUT interface at once. Callbacks only push events, so a test sees a condition only after
 * frame(), which idles the main looper and then runs one frame. Each test starts from create(8) in
 * @Before, and some tests rebuild with other flags.
 */
package Extensions;

import Objects.CExtension;
import RunLoop.CRun;
import Runtime.MMFRuntime;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static Extensions.CRunWebView2.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CRunWebView2Test.Page.class, CRunWebView2Test.MediaScan.class})
public class CRunWebView2Test
{
	// Plays the device's part that Robolectric leaves out: a page that runs the scripts it is given and reaches
	// its progress, and a web view measured to the size the object gives it
	@Implements(WebView.class)
	public static class Page extends ShadowWebView
	{
		@RealObject WebView real;
		/**
		 * Keys are matched as substrings of the sent URL, and the answer runs inside the same
		 * loadUrl call, so the value reaches HTMLOUT before the action or expression that sent the
		 * script returns.
		 */
		Map<String, Runnable> scripts = new HashMap<String, Runnable>(); // what the page answers to a script that holds the key
		List<String> ran = new ArrayList<String>();
		/**
		 * progress and contentHeight are what getProgress and getContentHeight report; tests set
		 * them before loading or scrolling. stops counts stopLoading calls.
		 */
		int progress, contentHeight, stops;

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers)
		{
			// Ordinary URLs go to ShadowWebView, which records the last URL and headers. Each
			// javascript: URL is appended to ran, and every answer whose key it contains is run.
			if (!url.startsWith("javascript:"))
				super.loadUrl(url, headers);
			else if (ran.add(url))
				for (Map.Entry<String, Runnable> script : scripts.entrySet())
					if (url.contains(script.getKey()))
						script.getValue().run();
		}

		@Implementation protected int getProgress() { return progress; }
		@Implementation protected int getContentHeight() { return contentHeight; }
		/**
		 * A fixed scale of 1, so scrolling to the end in viewSettings lands exactly on
		 * contentHeight (900).
		 */
		@Implementation protected float getScale() { return 1; }
		@Implementation protected void stopLoading() { stops++; }

		@Implementation
		protected void onMeasure(int widthSpec, int heightSpec)
		{
			// Ignores the measure specs and takes the size from the view's layout params, so the
			// view measures to the object's width and height (320 by 240 at creation). The view
			// must already have layout params, which setView gives it when adding it to the frame.
			ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
					from(int.class, real.getLayoutParams().width), from(int.class, real.getLayoutParams().height));
		}
	}

	// A media scan that completes
	@Implements(MediaScannerConnection.class)
	public static class MediaScan
	{
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener done)
		{
			// Calls the listener synchronously with a file Uri for each path, so a scan the object
			// starts completes before the calling action returns.
			for (String path : paths)
				done.onScanCompleted(path, Uri.fromFile(new File(path)));
		}
	}

	// Holds the grabbed images and downloaded files; it is emptied after each test.
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	ActivityController<MMFRuntime> controller;
	MMFRuntime activity;
	CRun rh;
	CExtension ho;
	WebView web;
	Page page;
	CRunWebView2.MyJavaScriptInterface htmlout;

	@Before
	public void create()
	{
		// Flags 8; withoutFlag8TheViewStaysHidden shows that without this flag the view stays
		// invisible after the first frame.
		create(8);
	}

	private void create(int flags)
	{
		// setup runs create, start and resume, so MMFRuntime.onCreate has built app and its run
		// header before the object is created.
		controller = Robolectric.buildActivity(MMFRuntime.class).setup();
		activity = controller.get();
		rh = activity.app.run;
		// At 10,20 with size 320 by 240; createObject packs width, height and flags into the
		// property bytes that createRunView reads.
		ho = rh.createObject(new CRunWebView2(), 10, 20, 320, 240, flags);
		web = (WebView) ho.ext.view;
		page = Shadow.extract(web);
		// The object registers this interface on its web view; tests call its methods directly to
		// play the page's answers to scripts.
		htmlout = (CRunWebView2.MyJavaScriptInterface) page.getJavascriptInterface("HTMLOUT");
	}

	private List<Integer> frame()
	{
		// Idling first lets work posted to the main thread run before the frame raises the pushed
		// events.
		shadowOf(getMainLooper()).idle();
		return rh.runFrame();
	}

	// The page loads and reaches page.progress, as a device reports it
	private List<Integer> loadPage(String url)
	{
		WebViewClient client = page.getWebViewClient();
		client.onPageStarted(web, url, null);
		// Follows a device's order: started, progress, finished. The progress reported is
		// page.progress, so a test decides whether the load counts as complete (50 does not, 100
		// does).
		page.getWebChromeClient().onProgressChanged(web, page.progress);
		client.onPageFinished(web, url);
		return frame();
	}

	private FrameLayout.LayoutParams layout()
	{
		return (FrameLayout.LayoutParams) web.getLayoutParams();
	}

	@Test
	public void createShowsFollowsPausesAndDestroys()
	{
		// setView adds the view to the app's control view with the creation size as its layout.
		assertSame(activity.app.controlView, web.getParent());
		assertEquals(320, layout().width);
		assertEquals(240, layout().height);
		// The view is shown only once a frame has run, and only because flag 8 is set.
		frame();
		assertTrue(web.isShown());
		// Moving the header directly; on the next frame the object copies hoX and hoY into the
		// view's margins.
		ho.hoX = 50;
		ho.hoY = 60;
		frame();
		assertEquals(50, layout().leftMargin);
		assertEquals(60, layout().topMargin);

		// Pausing and resuming go through MMFRuntime.onPause and onResume to each object's
		// pauseRunObject and continueRunObject.
		controller.pause();
		assertTrue(page.wasOnPauseCalled());
		controller.resume();
		assertTrue(page.wasOnResumeCalled());

		// Destroying removes the view from the frame, destroys the web view and removes the
		// HTMLOUT interface.
		rh.destroyObject(ho);
		assertEquals(0, activity.app.controlView.getChildCount());
		assertTrue(page.wasDestroyCalled());
		assertNull(page.getJavascriptInterface("HTMLOUT"));
	}

	@Test
	public void withoutFlag8TheViewStaysHidden()
	{
		create(0);
		frame();
		assertEquals(View.INVISIBLE, web.getVisibility());
	}

	@Test
	public void loadUrlAsksForThePageAndRaisesItsEvents()
	{
		ho.action(LOADURL, "https://example.com/");
		assertEquals("https://example.com/", page.getLastLoadedUrl());
		// LOADURL sends its request with a Cache-Control: no-cache header.
		assertEquals("no-cache", page.getLastAdditionalHttpHeaders().get("Cache-Control"));

		// At 50 percent the start and progress conditions fire, but load complete does not.
		page.progress = 50;
		List<Integer> fired = loadPage("https://example.com/");
		assertTrue(fired.contains(STARTEDLOADING) && fired.contains(ONPROGRESS));
		assertFalse(fired.contains(ONLOADCOMPLETE));

		page.progress = 100;
		page.contentHeight = 700;
		// The page width comes back through a script answered with "980"; the height is read from
		// getContentHeight.
		page.scripts.put("javascript:HTMLOUT.GetPageWidth(document.body.clientWidth);", () -> htmlout.GetPageWidth("980"));
		assertTrue(loadPage("https://example.com/").contains(ONLOADCOMPLETE));
		assertEquals("https://example.com/", ho.expression(GETCURRENTURL).getString());
		assertEquals("https://example.com/", ho.expression(GETNAVIGATEURL).getString());
		assertEquals(100, ho.expression(GETWEBPROG).getInt());
		assertEquals(980, ho.expression(GETWEBPAGEWIDTH).getInt());
		assertEquals(700, ho.expression(GETWEBPAGEHEIGHT).getInt());

		// Uses the older onReceivedError signature; its error code is what GETERRORVAL gives.
		page.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.com/");
		assertTrue(frame().contains(ONERROR));
		assertEquals(WebViewClient.ERROR_HOST_LOOKUP, ho.expression(GETERRORVAL).getInt());
	}

	@Test
	public void htmlGivenAsText()
	{
		ho.action(BLOCKHTML, "<p>block</p>");
		assertEquals("<p>block</p>", page.getLastLoadData().data);

		ho.action(LOADDOCDOCUMENT, "<p>doc</p>", "text/html", "https://base/");
		assertEquals("https://base/", page.getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("text/html", page.getLastLoadDataWithBaseURL().mimeType);
		// An empty base URL is passed on as null.
		ho.action(LOADDOCDOCUMENT, "<p>nobase</p>", "text/html", "");
		assertEquals("<p>nobase</p>", page.getLastLoadDataWithBaseURL().data);
		assertNull(page.getLastLoadDataWithBaseURL().baseUrl);
		// Empty data loads nothing, so the previous document is still the last one loaded.
		ho.action(LOADDOCDOCUMENT, "", "text/html", "");
		assertEquals("<p>nobase</p>", page.getLastLoadDataWithBaseURL().data);

		// Parameters are element index, position and HTML. Position 1 becomes 'afterbegin', and
		// the HTML is quoted with \" and <\/. The calls with index -1 and position 4 send no
		// script, so ran holds only the first.
		ho.action(INSERTHTML, "2", "1", "<b class=\"x\">it's</b>");
		ho.action(INSERTHTML, "-1", "1", "<b>x</b>");
		ho.action(INSERTHTML, "2", "4", "<b>x</b>");
		assertEquals(List.of("javascript:document.all[2].insertAdjacentHTML ('afterbegin',\"<b class=\\\"x\\\">it's<\\/b>\");"), page.ran);
	}

	@Test
	public void history()
	{
		page.pushEntryToHistory("https://example.com/1");
		page.pushEntryToHistory("https://example.com/2");
		// Going back and going forward each stop loading first, so stops is 2 before STOPWEB adds
		// a third.
		ho.action(GOBACKWEB);
		assertEquals("https://example.com/1", ho.expression(GETCURRENTURL).getString());
		ho.action(GOFORWARDWEB);
		assertEquals("https://example.com/2", ho.expression(GETCURRENTURL).getString());
		assertEquals(2, page.stops);
		ho.action(STOPWEB);
		assertEquals(3, page.stops);
		ho.action(REFRESHWEB);
		// Refresh is sent as a script that replaces the location, not as a reload.
		assertEquals(List.of("javascript:window.location.replace( location.href );"), page.ran);
	}

	private boolean click(String url)
	{
		// The proxy answers every WebResourceRequest method with the parsed Uri; here it plays
		// getUrl.
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
		return page.getWebViewClient().shouldOverrideUrlLoading(web, request);
	}

	@Test
	public void links()
	{
		// In the default navigation mode, returning false lets the web view follow the link, and
		// both the click and navigate conditions fire.
		assertFalse(click("https://example.com/next"));
		List<Integer> fired = frame();
		assertTrue(fired.contains(ONWEBCLICK) && fired.contains(ONNAVIGATE));
		assertEquals("https://example.com/next", ho.expression(GETLASTCLICKED).getString());

		// In mode 1 the object keeps the link (returns true), and only the click condition fires.
		ho.action(SETNAVMODE, "1");
		assertTrue(click("https://example.com/kept"));
		fired = frame();
		assertTrue(fired.contains(ONWEBCLICK));
		assertFalse(fired.contains(ONNAVIGATE));

		// tel: links open the dialer, and mailto: links open a chooser whose wrapped ACTION_SEND
		// intent carries the address in EXTRA_EMAIL.
		assertTrue(click("tel:123"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:123", dial.getDataString());

		assertTrue(click("mailto:a@b.c"));
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void pageScriptsAnswerThroughHtmlout()
	{
		page.scripts.put("javascript:window.HTMLOUT.ExecuteStrValue(f());", () -> htmlout.ExecuteStrValue("early"));
		// Before a page has loaded (progress 0), the expression gives "" and sends no script.
		assertEquals("", ho.expression(GETCALLFUNCTIONSTR, "f", "").getString());
		assertEquals(List.of(), page.ran);

		page.progress = 100;
		loadPage("https://example.com/");
		// EXECUTESNIPPET builds the call from the function name and its argument list: "snippet"
		// with "1,2" gives snippet(1,2).
		page.scripts.put("javascript:snippet(1,2)", () -> htmlout.Execute("3"));
		page.scripts.put("javascript:window.HTMLOUT.ExecuteIntValue(f(2));", () -> htmlout.ExecuteIntValue("4"));
		page.scripts.put("javascript:window.HTMLOUT.ExecuteFloatValue(f(2));", () -> htmlout.ExecuteFloatValue("2.5"));
		page.scripts.put("javascript:window.HTMLOUT.ExecuteStrValue(f(2));", () -> htmlout.ExecuteStrValue("two"));
		page.scripts.put("javascript:window.HTMLOUT.GetHTMLSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');",
				() -> htmlout.GetHTMLSource("<html><p>x</p></html>"));
		page.scripts.put("javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByName('user')[0].value);", () -> htmlout.GetDOMInfo("ann"));
		page.scripts.put("javascript:window.HTMLOUT.ExecuteIntValue(Array.from(document.all).indexOf(document.getElementsByTagName(\"p\")[0]));",
				() -> htmlout.ExecuteIntValue("3"));
		page.scripts.put("javascript:window.HTMLOUT.GetStatus(window.status);", () -> htmlout.GetStatus("Ready"));
		page.scripts.put("if (inputs[i].getAttribute(\"id\") == \"main\"){if(count == 1)", () -> htmlout.GetDOMInfo("second main"));
		page.scripts.put("if (inputs[i].getAttribute(\"class\") == \"note\"){if(count == 0)", () -> htmlout.GetDOMInfo("first note"));

		ho.action(EXECUTESNIPPET, "snippet", "1,2");
		assertEquals("3", ho.expression(GETEXECUTESNIPPET).getString());
		assertEquals(4, ho.expression(GETCALLFUNCTIONINT, "f", "2").getInt());
		// The float result is read back as the string "2.5".
		assertEquals("2.5", ho.expression(GETCALLFUNCTIONFLOAT, "f", "2").getString());
		assertEquals("two", ho.expression(GETCALLFUNCTIONSTR, "f", "2").getString());
		assertEquals("<html><p>x</p></html>", ho.expression(GETHTMLSOURCE).getString());
		assertEquals("ann", ho.expression(GETFORMITEM, "user").getString());
		// The page answers index 3 and the expression gives 5.
		assertEquals(5, ho.expression(GETTAGID, "p").getInt());
		// With "2" as the last parameter, the script checks count == 1; with "0" it checks count
		// == 0.
		assertEquals("second main", ho.expression(GETTEXTID, "main", "p", "2").getString());
		assertEquals("first note", ho.expression(GETTEXTCLS, "note", "span", "0").getString());
		assertEquals("Ready", ho.expression(GETSTATUSSTR).getString());
		// The status answer pushes ONSTATUSCHANGE, which is raised on the next frame.
		assertTrue(frame().contains(ONSTATUSCHANGE));
	}

	@Test
	public void placeAndSize()
	{
		// The first frame shows the view because of flag 8, so hiding is checked after that frame
		// has run.
		frame();
		ho.action(HIDEWEBWINDOW);
		frame();
		assertEquals(View.INVISIBLE, web.getVisibility());
		ho.action(SHOWWEBWINDOW);
		assertEquals(View.VISIBLE, web.getVisibility());

		// Each setter updates both the view's layout and the header, so the GETPOS and size
		// expressions agree with the margins and size.
		ho.action(SETWEBXPOSITION, "40");
		ho.action(SETWEBYPOSITION, "50");
		ho.action(SETWEBWSIZE, "400");
		ho.action(SETWEBHSIZE, "300");
		assertEquals(40, layout().leftMargin);
		assertEquals(50, layout().topMargin);
		assertEquals(400, layout().width);
		assertEquals(300, layout().height);
		assertEquals(40, ho.expression(GETPOSX).getInt());
		assertEquals(50, ho.expression(GETPOSY).getInt());
		assertEquals(400, ho.expression(GETWIDTH).getInt());
		assertEquals(300, ho.expression(GETHEIGHT).getInt());
	}

	@Test
	public void viewSettings()
	{
		ho.action(RESIZETOFIT, "0");
		assertFalse(web.getSettings().getUseWideViewPort());
		ho.action(RESIZETOFIT, "1");
		assertTrue(web.getSettings().getUseWideViewPort());

		ho.action(INLINEHTML5, "1");
		assertTrue(web.getSettings().getDatabaseEnabled());

		int reloads = page.getReloadInvocations();
		// A zoom of "5" causes no reload; "1.5" causes exactly one.
		ho.action(SETZOOMWEB, "5");
		assertEquals(reloads, page.getReloadInvocations());
		ho.action(SETZOOMWEB, "1.5");
		assertEquals(reloads + 1, page.getReloadInvocations());

		ho.action(SCROLLWEBXY, "30", "40");
		// A negative coordinate leaves the scroll position at 30,40.
		ho.action(SCROLLWEBXY, "-1", "10");
		assertEquals(30, web.getScrollX());
		assertEquals(40, web.getScrollY());
		page.contentHeight = 900;
		ho.action(SCROLLWEBEND);
		assertEquals(900, web.getScrollY());
		ho.action(SCROLLWEBTOP);
		assertEquals(0, web.getScrollY());

		ho.action(SETUSERAGENT, "Agent/2");
		assertEquals("Agent/2", ho.expression(GETUSERAGENT).getString());
	}

	@Test
	public void grabWebImageSavesAFile() throws Exception
	{
		File png = new File(folder.getRoot(), "page.png");
		File jpg = new File(folder.getRoot(), "page.jpg");
		ho.action(GRABWEBIMAGE, png.getPath());
		ho.action(GRABWEBIMAGE, jpg.getPath());
		// Each file's format follows its extension: a PNG signature holds "PNG" at bytes 1 to 3,
		// and a JPEG starts FF D8, so byte 1 is 0xD8.
		assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3, StandardCharsets.US_ASCII));
		assertEquals((byte) 0xD8, Files.readAllBytes(jpg.toPath())[1]);
	}

	@Test
	public void downloadUrlIntoAFolder() throws Exception
	{
		// Port 0 lets the system pick a free port. Paths without a context, such as /missing.txt,
		// get a 404 from the server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] body = "downloaded content".getBytes(StandardCharsets.UTF_8);
		server.createContext("/file.txt", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Runs AsyncTask work on the calling thread, so each download finishes inside its action
		// and the next frame raises its events.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			ho.action(DOWNURLFILE, base + "/file.txt", folder.getRoot().getPath(), "got.txt");
			List<Integer> fired = frame();
			assertTrue(fired.contains(ONPROGRESS) && fired.contains(ONLOADCOMPLETE));
			assertEquals(100, ho.expression(GETWEBPROG).getInt());
			assertArrayEquals(body, Files.readAllBytes(new File(folder.getRoot(), "got.txt").toPath()));

			ho.action(DOWNURLFILE, base + "/missing.txt", folder.getRoot().getPath(), "none.txt");
			assertTrue(frame().contains(ONERROR));
			assertEquals(404, ho.expression(GETERRORVAL).getInt());
		}
		finally
		{
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop(0);
		}
	}

	private JsResult dialog(boolean confirm, int button, List<JsResult> confirmed)
	{
		// Each result that the dialog confirms is added to confirmed.
		JsResult result = new JsResult(confirmed::add);
		WebChromeClient chrome = page.getWebChromeClient();
		if (confirm)
			chrome.onJsConfirm(web, "https://example.com/a", "Sure?", result);
		else
			chrome.onJsAlert(web, "https://example.com/a", "Hello", result);
		answer(button);
		return result;
	}

	@Test
	public void pageDialogs()
	{
		List<JsResult> confirmed = new ArrayList<JsResult>();
		// An alert answered OK and a confirm answered OK are confirmed; a confirm answered with
		// the negative button is cancelled instead.
		JsResult alert = dialog(false, AlertDialog.BUTTON_POSITIVE, confirmed);
		JsResult ok = dialog(true, AlertDialog.BUTTON_POSITIVE, confirmed);
		JsResult cancel = dialog(true, AlertDialog.BUTTON_NEGATIVE, confirmed);
		assertEquals(List.of(alert, ok), confirmed);
		assertTrue(shadowOf(cancel).wasCancelled());
	}

	@Test
	public void fileUploadHandsThePickedFileToThePage()
	{
		// The options value is 0 while the chooser is open and back at 0x400 once the result
		// arrives.
		activity.app.hdr2Options = 0x400;
		List<Uri[]> picked = new ArrayList<Uri[]>();
		ValueCallback<Uri[]> callback = picked::add;
		assertTrue(page.getWebChromeClient().onShowFileChooser(web, callback, null));
		assertEquals(0, activity.app.hdr2Options);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri file = Uri.parse("content://files/1");
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
		assertArrayEquals(new Uri[] {file}, picked.get(0));
		assertEquals(0x400, activity.app.hdr2Options);

		page.getWebChromeClient().onShowFileChooser(web, callback, null);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A cancelled chooser gives the page an empty array, not null.
		assertEquals(0, picked.get(1).length);

		// an older web view's chooser, answered OK with nothing picked
		List<String[]> names = new ArrayList<String[]>();
		// Calls the older showFileChooser(ValueCallback<String[]>, String, boolean) by reflection;
		// an OK answer with no data gives an empty array.
		ReflectionHelpers.callInstanceMethod(page.getWebChromeClient(), "showFileChooser",
				from(ValueCallback.class, (ValueCallback<String[]>) names::add), from(String.class, "image/*"), from(boolean.class, false));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertEquals(0, names.get(0).length);
	}

	@Test
	public void locationIsAskedOfTheUserThenGranted()
	{
		List<Boolean> allowed = new ArrayList<Boolean>();
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.add(allow);
		page.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
		// The first prompt only asks Android for fine location, and the page's callback waits.
		assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		assertEquals(List.of(), allowed);

		// The grant is made on the application first, because MMFRuntime checks
		// checkSelfPermission rather than grantResults. Request code 1 is the one MMFRuntime uses.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
		// Once the permission is granted, geolocation is turned on and the user gets a dialog;
		// only its answer reaches the callback.
		assertTrue(((RoboWebSettings) web.getSettings()).getGeolocationEnabled());
		assertEquals(List.of(), allowed);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of(true), allowed);

		// with the permission held, the user is still asked for each page
		page.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example", callback);
		assertEquals(List.of(true), allowed);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of(true, false), allowed);
	}

	private void answer(int button)
	{
		// Clicks a button of the most recent dialog and idles the looper, so work posted by the
		// click runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private boolean cameraRequest(int button)
	{
		// An array, so the anonymous request can set it.
		boolean[] granted = {false};
		page.getWebChromeClient().onPermissionRequest(new PermissionRequest()
		{
			public Uri getOrigin() { return Uri.parse("https://example.com"); }
			public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
			public void grant(String[] resources) { granted[0] = true; }
			public void deny() { }
		});
		// Without the camera permission no dialog is shown, so nothing is answered and the request
		// stays ungranted.
		if (ShadowAlertDialog.getLatestAlertDialog() != null)
			answer(button);
		return granted[0];
	}

	@Test
	public void cameraIsGrantedOnlyWhenPermitted()
	{
		// The first frame asks Android for the camera permission.
		frame();
		assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
		assertFalse(cameraRequest(AlertDialog.BUTTON_POSITIVE));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {0});
		assertFalse(cameraRequest(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(cameraRequest(AlertDialog.BUTTON_POSITIVE));
	}
}

/*
 * Drives MainActivity under Robolectric through its pairing form, WebView, file chooser, downloads
 * and incoming shares, checking saved preferences, view visibility, loaded URLs, toasts and status
 * text. Each test builds the activity through start, which may first store an address and PIN in
 * the "sp" preferences so the activity opens already paired. Helpers such as click, scanned,
 * chooser and share stand in for what a user does. startPc runs a loopback HTTP server that
 * records each upload, and awaitSent pumps the main looper until the background send finishes, so
 * sharing tests can compare what arrived.
 */
package ir.tordemex.sharepou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String BASE = "http://localhost:8765";

    ActivityController<MainActivity> controller;
    /**
     * The same "sp" file the activity reads, so writing to it before the activity is built makes
     * it start paired.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sp", Context.MODE_PRIVATE);
    }

    MainActivity start(String base, Intent intent) {
        // commit writes synchronously, so the base and PIN are in place before onCreate reads
        // them; a null base leaves the preferences as they are.
        if (base != null) prefs.edit().putString("base", base).putString("pin", "1234").commit();
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup runs the activity through create, start and resume; the controller is kept so
        // later steps can deliver newIntent to the same activity.
        return controller.setup().get();
    }

    /** Clicks the button that shows this text, as a user would. */
    static void click(View view, String text) {
        // Walks the view tree depth first and clicks every Button whose shown text matches, so a
        // label must be given in the device's language.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) click(((ViewGroup) view).getChildAt(i), text);
    }

    static String loaded(MainActivity activity) {
        // Robolectric's WebView fetches nothing, so the last URL passed to loadUrl is what the
        // tests check.
        return shadowOf(activity.web).getLastLoadedUrl();
    }

    @Test
    public void launchShowsTheFormUnpairedAndThePageWhenPaired() {
        MainActivity activity = start(null, null);
        assertEquals(View.VISIBLE, activity.connectView.getVisibility());
        assertEquals(View.GONE, activity.web.getVisibility());

        // A second activity built after the preferences were written opens the page at base +
        // "/?k=" + pin.
        activity = start(BASE, null);
        assertEquals(View.GONE, activity.connectView.getVisibility());
        assertEquals(View.VISIBLE, activity.web.getVisibility());
        assertEquals(BASE + "/?k=1234", loaded(activity));
    }

    /**
     * Presses the scan button, checks that the launched request targets the barcode capture
     * activity limited to QR codes, then returns resultCode; a null code returns no data, as a
     * cancelled scan does.
     */
    static void scanned(MainActivity activity, int resultCode, String code) {
        click(activity.root, "Scan QR code");
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
        shadowOf(activity).receiveResult(scan.intent, resultCode,
                code == null ? null : new Intent().putExtra("SCAN_RESULT", code));
    }

    @Test
    public void qrScanPairsOnlyWithSharePouCodes() {
        MainActivity activity = start(null, null);
        // A cancelled scan leaves the form showing with an empty status.
        scanned(activity, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, activity.connectView.getVisibility());
        assertEquals("", activity.status.getText().toString());

        // Codes that don't pass the check are rejected: one gets a message on the form, and
        // neither leaves a base in the preferences.
        scanned(activity, Activity.RESULT_OK, "https://example.org/?k=1234");
        assertEquals("This is not a SharePou code", activity.status.getText().toString());
        scanned(activity, Activity.RESULT_OK, "http://localhost/?x=1");
        assertFalse(prefs.contains("base"));

        // Surrounding spaces are trimmed; host localhost with k=4321 is stored as BASE and PIN
        // "4321", and the page loads at BASE + "/?k=4321".
        scanned(activity, Activity.RESULT_OK, " http://localhost/?k=4321 ");
        assertEquals(BASE, prefs.getString("base", null));
        assertEquals("4321", prefs.getString("pin", null));
        assertEquals(View.VISIBLE, activity.web.getVisibility());
        assertEquals(BASE + "/?k=4321", loaded(activity));
    }

    @Test
    public void typedPairingNormalisesAddressAndPin() {
        MainActivity activity = start(null, null);
        // An address without a PIN only prompts; nothing is saved.
        activity.addrEdit.setText("localhost");
        click(activity.root, "Connect");
        assertEquals("Enter the address and PIN shown on the PC", activity.status.getText().toString());
        assertFalse(prefs.contains("base"));

        activity.addrEdit.setText(" https://localhost/pair ");
        // The PIN is typed in non-ASCII digits and is stored as the ASCII "1234".
        activity.pinEdit.setText("۱۲٣٤");
        click(activity.root, "Connect");
        assertEquals("http://localhost:8765", prefs.getString("base", null));
        assertEquals("1234", prefs.getString("pin", null));
        assertEquals(BASE + "/?k=1234", loaded(activity));
    }

    /**
     * A minimal request in which only the URL and whether it is the main frame vary; headers are
     * null.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void browsingKeepsOwnLinksAndDisconnects() {
        MainActivity activity = start(BASE, null);
        WebViewClient client = shadowOf(activity.web).getWebViewClient();
        // URLs under the paired base stay in the WebView (false); any other is handed to an
        // ACTION_VIEW intent (true).
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request(BASE + "/f/a.txt", true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://example.org/", true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/", browser.getDataString());

        // With history present, back goes back in the WebView and does not finish the activity.
        shadowOf(activity.web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // An error on a subresource is ignored; only a main-frame error brings back the form, and
        // even then the pairing stays saved.
        client.onReceivedError(activity.web, request(BASE + "/logo.png", false), null);
        assertEquals(View.VISIBLE, activity.web.getVisibility());
        client.onReceivedError(activity.web, request(BASE + "/?k=1234", true), null);
        assertEquals(View.VISIBLE, activity.connectView.getVisibility());
        assertEquals("Can't reach the PC. Is SharePou running, on the same Wi-Fi?",
                activity.status.getText().toString());
        assertEquals(BASE, prefs.getString("base", null));

        // A cookie is set first so the test can show that disconnecting clears cookies for the
        // base.
        CookieManager.getInstance().setCookie(BASE, "k=1234");
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("sharepou://disconnect", true)));
        assertFalse(prefs.contains("base"));
        assertNull(activity.base);
        assertNull(CookieManager.getInstance().getCookie(BASE));
        assertEquals(View.VISIBLE, activity.connectView.getVisibility());
    }

    /**
     * Records every value passed in, so a test can check the page was answered exactly once and
     * with what.
     */
    static class Picked implements ValueCallback<Uri[]> {
        List<Uri[]> values = new ArrayList<>();
        public void onReceiveValue(Uri[] value) { values.add(value); }
    }

    /**
     * Opens the page's file chooser, checks it was accepted and launched a chooser wrapping
     * GET_CONTENT with multiple selection allowed, and returns the started request so a result can
     * be delivered to it.
     */
    IntentForResult chooser(MainActivity activity, Picked picked) {
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(activity.web, picked, null));
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        return chooser;
    }

    @Test
    public void filePickerAnswersThePage() {
        MainActivity activity = start(BASE, null);
        Picked first = new Picked(), second = new Picked(), third = new Picked();
        chooser(activity, first);
        // Opening a new chooser while one is pending answers the earlier callback with null, so
        // its file input isn't left waiting.
        IntentForResult open = chooser(activity, second);
        assertEquals(Collections.singletonList((Uri[]) null), first.values);

        Uri file = Uri.parse("content://media/external/file/7");
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] { file }, second.values.get(0));

        open = chooser(activity, third);
        // A cancelled pick answers the page with null.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList((Uri[]) null), third.values);

        Picked several = new Picked();
        open = chooser(activity, several);
        Uri other = Uri.parse("content://media/external/file/8");
        Intent both = new Intent();
        // Two clip items and no data Uri: both reach the page, in clip order.
        both.setClipData(ClipData.newRawUri("", file));
        both.getClipData().addItem(new ClipData.Item(other));
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, both);
        assertArrayEquals(new Uri[] { file, other }, several.values.get(0));
    }

    @Test
    public void downloadGoesThroughDownloadManager() {
        MainActivity activity = start(BASE, null);
        CookieManager.getInstance().setCookie(BASE, "k=1234");
        // The name "a%3Ab%3F.txt" decodes to "a:b?.txt", and ':' and '?' become '_', giving
        // "a_b_.txt"; the WebView's cookie and user agent are passed on as request headers.
        shadowOf(activity.web).getDownloadListener().onDownloadStart(
                BASE + "/f/a%3Ab%3F.txt", "Agent SharePouApp", "attachment", "text/plain", 3);
        // The shadow records enqueued requests without downloading anything.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(downloads.getRequestCount() - 1);
        assertEquals("a_b_.txt", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/SharePou/a_b_.txt"));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "k=1234")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "Agent SharePouApp")));
        assertEquals("Downloading to Downloads/SharePou", ShadowToast.getTextOfLatestToast());
    }

    /** Plays the PC's upload endpoint, answering each file with the given status. */
    HttpServer pc;
    /**
     * One entry per upload request: X-Name, X-Pin, X-SP and the body, separated by spaces.
     */
    List<String> uploads = new ArrayList<>();
    /**
     * The status every upload gets; tests change it between batches.
     */
    int answer = 200;

    String startPc() throws Exception {
        // Port 0 lets the system choose a free port on loopback; the second 0 asks for the default
        // backlog.
        pc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pc.createContext("/upload", exchange -> {
            uploads.add(exchange.getRequestHeaders().getFirst("X-Name") + " " + exchange.getRequestHeaders().getFirst("X-Pin")
                    + " " + exchange.getRequestHeaders().getFirst("X-SP") + " " + new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        pc.start();
        // Used as the paired base, so the activity posts to this server's /upload.
        return "http://127.0.0.1:" + pc.getAddress().getPort();
    }

    @After
    public void stopPc() {
        // Stops at once so the port is released; only runs if startPc was called.
        if (pc != null) pc.stop(0);
    }

    /** A shared gallery item: its provider gives a display name and a size. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores its arguments and always returns one row: name "photo.jpg", size 4.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            cursor.addRow(new Object[] { "photo.jpg", 4 });
            return cursor;
        }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static Uri file(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.writeString(file.toPath(), text);
        return Uri.fromFile(file);
    }

    static Intent share(Uri... uris) {
        // One Uri is shared with ACTION_SEND and a single extra; more go as ACTION_SEND_MULTIPLE
        // with a list.
        if (uris.length == 1) return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0]);
        return new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    }

    static void awaitSent(MainActivity activity) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds; each round idles the main looper so
        // results posted from the sending thread run. The assertion fails if the send view is
        // still visible.
        for (int i = 0; i < 1000 && activity.sendView.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, activity.sendView.getVisibility());
    }

    @Test
    public void sharedFilesArePostedToThePc() throws Exception {
        String base = startPc();
        MainActivity activity = start(base, share(file("my photo.txt", "hi")));
        awaitSent(activity);
        // "my photo.txt" arrives URL-encoded as my%20photo.txt, with PIN 1234, X-SP 1 and body
        // "hi"; afterwards the page is loaded.
        assertEquals(Arrays.asList("my%20photo.txt 1234 1 hi"), uploads);
        assertEquals("Sent 1 file(s) to the PC", ShadowToast.getTextOfLatestToast());
        assertEquals(base + "/?k=1234", loaded(activity));

        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // Reuses a cache file's path under the "gallery" authority so the provider's openFile can
        // read its "jpeg" text.
        Uri gallery = Uri.parse("content://gallery" + file("g", "jpeg").getPath());
        controller.newIntent(share(gallery, file("b.txt", "b")));
        awaitSent(activity);
        // The provider's display name "photo.jpg" is sent in place of the path name, files go in
        // share order, and the toast counts only this batch.
        assertEquals(Arrays.asList("my%20photo.txt 1234 1 hi", "photo.jpg 1234 1 jpeg", "b.txt 1234 1 b"), uploads);
        assertEquals("Sent 2 file(s) to the PC", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedShareStopsTheBatch() throws Exception {
        String base = startPc();
        // With 500, the first file is refused, the second is never sent, the toast names the code
        // and the page stays shown.
        answer = 500;
        MainActivity activity = start(base, share(file("a.txt", "a"), file("b.txt", "b")));
        awaitSent(activity);
        assertEquals(1, uploads.size());
        assertEquals("Sending failed: HTTP 500", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.web.getVisibility());

        // With 401, one more request is made (two in total), the pairing is dropped and the form
        // shows its message.
        answer = 401;
        controller.newIntent(share(file("a.txt", "a"), file("b.txt", "b")));
        awaitSent(activity);
        assertEquals(2, uploads.size());
        assertFalse(prefs.contains("base"));
        assertEquals(View.VISIBLE, activity.connectView.getVisibility());
        assertEquals("The PIN is no longer valid. Scan the QR code again.", activity.status.getText().toString());
    }

    @Test
    public void shareNeedsPairingAndAFile() throws Exception {
        MainActivity activity = start(null, share(file("a.txt", "a")));
        // Unpaired, the send view is never shown and the status asks the user to connect first.
        assertEquals(View.GONE, activity.sendView.getVisibility());
        assertEquals("Connect to your PC first, then share again", activity.status.getText().toString());

        // ACTION_SEND without a stream extra only toasts, and the page still loads.
        activity = start(BASE, new Intent(Intent.ACTION_SEND));
        assertEquals("Nothing to send", ShadowToast.getTextOfLatestToast());
        assertEquals(BASE + "/?k=1234", loaded(activity));
    }

    /**
     * The "fa" qualifier gives the device Persian resources: the layout turns right to left, so
     * the button must be clicked by its Persian label and the prompt is checked in Persian.
     */
    @Test
    @Config(qualifiers = "fa")
    public void persianDeviceGetsPersianRightToLeft() {
        MainActivity activity = start(null, null);
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.root.getLayoutDirection());
        click(activity.root, "اتصال");
        assertEquals("نشانی و رمز نمایش‌داده‌شده روی کامپیوتر را وارد کنید", activity.status.getText().toString());
    }
}

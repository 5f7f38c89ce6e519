/*
 * Connects this phone to a PC running SharePou over the local network, using one activity whose UI
 * is built in code. Three full-screen children share one FrameLayout: the web view showing the
 * PC's page, the connect form and the sending overlay. The code switches between them by
 * visibility. Pairing comes from a QR scan or from a typed address and PIN. It is stored in
 * preferences and in the base and pin fields, which openWeb and the uploader read. Files shared
 * into the app are posted one by one to the PC on a background thread. Progress is marshalled back
 * to the UI thread, and a rejected PIN clears the pairing.
 */
package ir.tordemex.sharepou;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The UI is built without layout resources, and the activity keeps all pairing and upload state in
 * its own fields.
 */
public class MainActivity extends Activity {
    static final int BLUE = 0xFF0019B1;

    /**
     * Parent of the three screens, stacked in the order they are added, so the send overlay is
     * drawn on top.
     */
    FrameLayout root;
    WebView web;
    ScrollView connectView;
    LinearLayout sendView;
    ProgressBar sendBar;
    TextView sendText, status;
    EditText addrEdit, pinEdit;
    /**
     * Pending callback from the web page's file chooser, held until onActivityResult answers it.
     */
    ValueCallback<Uri[]> fileCb;
    SharedPreferences prefs;
    String base, pin;
    boolean isFarsi;

    /**
     * REQ_FILE separates the file chooser's result from the QR scanner's result in
     * onActivityResult.
     */
    static final int REQ_FILE = 11, REQ_PERM = 12;

    String chooseText(String english, String persian) {
        return isFarsi ? persian : english;
    }

    int toPixels(int dp) {
        // Rounds to the nearest pixel, e.g. 12 dp at density 2.75 gives 33 + 0.5, truncated to 33.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /** Convert Persian/Arabic-Indic digits to Latin digits */
    static String latin(String input) {
        // Shifts each digit in either Indic range down to ASCII and copies every other character
        // unchanged.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= '\u06F0' && c <= '\u06F9') c -= 0x6F0 - '0';
            else if (c >= '\u0660' && c <= '\u0669') c -= 0x660 - '0';
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Width and height are raw pixels, MATCH_PARENT or WRAP_CONTENT; only the top margin is
     * converted from dp.
     */
    LinearLayout.LayoutParams newLayoutParams(int width, int height, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.topMargin = toPixels(topMarginDp);
        return params;
    }

    /**
     * Filled buttons get a solid blue rounded background with white text; otherwise the background
     * is transparent with a thin border and blue text.
     */
    Button button(String text, boolean filled) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(toPixels(12));
        if (filled) {
            drawable.setColor(BLUE);
            button.setTextColor(Color.WHITE);
        } else {
            drawable.setColor(Color.TRANSPARENT);
            drawable.setStroke(toPixels(1), 0xFFC9D0F2);
            button.setTextColor(BLUE);
        }
        button.setBackground(drawable);
        return button;
    }

    TextView label(String text, int textSize, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(textSize);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores a previous pairing so a restart can reopen the PC's page directly.
        prefs = getSharedPreferences("sp", MODE_PRIVATE);
        base = prefs.getString("base", null);
        pin = prefs.getString("pin", null);
        isFarsi = "fa".equals(Locale.getDefault().getLanguage());

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        root.setLayoutDirection(isFarsi ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        setContentView(root);

        // All three views must exist before handle() runs, because showConnect, openWeb and
        // sendFiles each change the visibility of the others.
        buildWeb();
        buildConnect();
        buildSend();
        // Below API 29, DownloadManager needs this permission to write to the public Downloads
        // folder; the request is not awaited, and startup continues.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQ_PERM);
        }
        // Decides the first screen, or starts an upload if the app was launched from a share.
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A share that reaches the running instance goes through the same path as a launch intent.
        handle(intent);
    }

    @Override
    public void onBackPressed() {
        // Moving the task to the back instead of finishing keeps the activity, and so the upload
        // thread, alive.
        if (sendView.getVisibility() == View.VISIBLE) { // keep sending in the background
            moveTaskToBack(true);
            return;
        }
        if (web.getVisibility() == View.VISIBLE && web.canGoBack()) {
            web.goBack();
            return;
        }
        super.onBackPressed();
    }

    // ---- WebView: the PC's own UI ----

    @SuppressLint("SetJavaScriptEnabled")
    void buildWeb() {
        // Starts hidden; openWeb shows it. File access is off, and the user agent gets an app
        // marker appended.
        web = new WebView(this);
        web.setVisibility(View.GONE);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setUserAgentString(settings.getUserAgentString() + " SharePouApp");
        CookieManager.getInstance().setAcceptCookie(true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("sharepou://")) {
                    disconnect();
                    return true;
                }
                // external links -> browser; site links stay inside
                if (base != null && !url.startsWith(base)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {}
                    // The link is consumed even when no app can open it.
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
                // Only a failed top-level page returns to the connect screen; failed images or
                // scripts are ignored. The pairing is kept, so Connect or a rescan can retry.
                if (req.isForMainFrame()) {
                    showConnect(chooseText(
                            "Can't reach the PC. Is SharePou running, on the same Wi-Fi?",
                            "به کامپیوتر وصل نشد. SharePou باز است و هر دو روی یک Wi-Fi هستند؟"));
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A still-pending callback is answered with null before being replaced, so the
                // earlier request is not left open.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    startActivityForResult(Intent.createChooser(intent, "SharePou"), REQ_FILE);
                } catch (Exception e) {
                    fileCb = null;
                    return false;
                }
                return true;
            }
        });

        // downloads -> public Downloads/SharePou via Download Manager
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                try {
                    // The name comes only from the URL path; characters that are illegal in file
                    // names become underscores, e.g. "a:b?.txt" gives "a_b_.txt".
                    String name = Uri.parse(url).getLastPathSegment();
                    if (name == null) name = "file";
                    name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    // The web view's cookies and user agent are copied so the DownloadManager
                    // request carries the same session as the page.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null) request.addRequestHeader("Cookie", cookie);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setTitle(name);
                    request.setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS, "SharePou/" + name);
                    ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                    toast(chooseText("Downloading to Downloads/SharePou",
                            "در حال دانلود در Downloads/SharePou"));
                } catch (Exception e) {
                    toast(chooseText("Download failed", "دانلود ناموفق بود"));
                }
            }
        });

        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    // ---- Connect screen ----

    void buildConnect() {
        // Fill-viewport lets the column stretch to the screen height, and scrolling keeps the form
        // reachable on small screens or with the keyboard open.
        connectView = new ScrollView(this);
        connectView.setFillViewport(true);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(toPixels(24), toPixels(36), toPixels(24), toPixels(24));
        connectView.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.mipmap.ic_launcher);
        column.addView(icon, new LinearLayout.LayoutParams(toPixels(96), toPixels(96)));

        column.addView(label("SharePou", 26, BLUE, true),
                newLayoutParams(WRAP_CONTENT, WRAP_CONTENT, 12));
        column.addView(label(chooseText(
                "Open SharePou on your PC, then scan the QR code shown there.",
                "SharePou را روی کامپیوتر باز کنید و کد QR نمایش‌داده‌شده را اسکن کنید."),
                15, 0xFF5D6591, false), newLayoutParams(WRAP_CONTENT, WRAP_CONTENT, 8));

        Button scanButton = button(chooseText("Scan QR code", "اسکن کد QR"), true);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scan();
            }
        });
        // The height is already converted to pixels by toPixels.
        column.addView(scanButton, newLayoutParams(MATCH_PARENT, toPixels(52), 24));

        column.addView(label(chooseText("or enter manually", "یا دستی وارد کنید"),
                14, 0xFF5D6591, false), newLayoutParams(WRAP_CONTENT, WRAP_CONTENT, 24));

        addrEdit = new EditText(this);
        addrEdit.setHint("192.168.1.5:8765");
        addrEdit.setSingleLine(true);
        addrEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        addrEdit.setGravity(Gravity.CENTER);
        column.addView(addrEdit, newLayoutParams(MATCH_PARENT, WRAP_CONTENT, 8));

        pinEdit = new EditText(this);
        pinEdit.setHint(chooseText("PIN", "رمز"));
        pinEdit.setSingleLine(true);
        // Numeric input with at most 6 characters; manual() still normalises Persian or Arabic
        // digits through latin().
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        pinEdit.setGravity(Gravity.CENTER);
        column.addView(pinEdit, newLayoutParams(MATCH_PARENT, WRAP_CONTENT, 0));

        Button manualButton = button(chooseText("Connect", "اتصال"), false);
        manualButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                manual();
            }
        });
        column.addView(manualButton, newLayoutParams(MATCH_PARENT, toPixels(48), 12));

        // The single red message line written by showConnect, pair, manual and finishSend.
        status = label("", 14, 0xFFC62828, false);
        column.addView(status, newLayoutParams(WRAP_CONTENT, WRAP_CONTENT, 16));

        root.addView(connectView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Hidden at first; handle() picks the first visible screen.
        connectView.setVisibility(View.GONE);
    }

    // ---- Sending overlay ----

    void buildSend() {
        sendView = new LinearLayout(this);
        sendView.setOrientation(LinearLayout.VERTICAL);
        sendView.setGravity(Gravity.CENTER);
        sendView.setPadding(toPixels(32), toPixels(32), toPixels(32), toPixels(32));
        sendView.setBackgroundColor(Color.WHITE);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.mipmap.ic_launcher);
        sendView.addView(icon, new LinearLayout.LayoutParams(toPixels(72), toPixels(72)));

        sendText = label("", 16, Color.BLACK, false);
        sendView.addView(sendText, newLayoutParams(WRAP_CONTENT, WRAP_CONTENT, 16));

        // Horizontal style shows a determinate 0 to 100 percent bar fed by updateSendProgress.
        sendBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        sendBar.setMax(100);
        sendView.addView(sendBar, newLayoutParams(MATCH_PARENT, WRAP_CONTENT, 16));

        root.addView(sendView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        sendView.setVisibility(View.GONE);
    }

    // ---- Screen switching ----

    void showConnect(String message) {
        // Loading about:blank stops the PC's page from running while hidden. Stored pairing is not
        // touched here.
        web.stopLoading();
        web.loadUrl("about:blank");
        web.setVisibility(View.GONE);
        sendView.setVisibility(View.GONE);
        connectView.setVisibility(View.VISIBLE);
        status.setText(message);
    }

    void openWeb() {
        connectView.setVisibility(View.GONE);
        sendView.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        // ?k= passes the PIN to the PC's page
        web.loadUrl(base + "/?k=" + Uri.encode(pin));
    }

    void disconnect() {
        // Clearing preferences first means a restart opens the empty connect screen instead of the
        // old PC.
        prefs.edit().clear().apply();
        base = null;
        pin = null;
        CookieManager.getInstance().removeAllCookies(null);
        showConnect("");
    }

    // ---- QR scanning ----

    void scan() {
        // The scan runs in a separate activity; its text comes back through onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats("QR_CODE");
        integrator.setPrompt(chooseText("Scan the QR code on your PC",
                "کد QR روی کامپیوتر را اسکن کنید"));
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    void pair(String content) {
        try {
            Uri uri = Uri.parse(content.trim());
            String pinFromUrl = uri.getQueryParameter("k");
            if (!"http".equals(uri.getScheme()) || uri.getHost() == null || pinFromUrl == null)
                throw new Exception("bad");
            int port = uri.getPort() < 0 ? 8765 : uri.getPort();
            connect("http://" + uri.getHost() + ":" + port, pinFromUrl);
        } catch (Exception e) {
            status.setText(chooseText("This is not a SharePou code",
                    "این کد SharePou نیست"));
        }
    }

    void manual() {
        // Both fields are trimmed and their digits normalised before use.
        String address = latin(addrEdit.getText().toString().trim());
        String enteredPin = latin(pinEdit.getText().toString().trim());
        if (address.length() == 0 || enteredPin.length() == 0) {
            status.setText(chooseText("Enter the address and PIN shown on the PC",
                    "نشانی و رمز نمایش‌داده‌شده روی کامپیوتر را وارد کنید"));
            return;
        }
        address = address.replaceFirst("^https?://", "").replaceAll("/.*$", "");
        if (!address.contains(":")) address += ":8765";
        connect("http://" + address, enteredPin);
    }

    /**
     * Nothing is checked before saving; an unreachable PC shows up later through onReceivedError,
     * which returns to the connect screen.
     */
    void connect(String newBase, String newPin) {
        base = newBase;
        pin = newPin;
        prefs.edit().putString("base", base).putString("pin", pin).apply();
        openWeb();
    }

    // ---- Results ----

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_FILE) {
            if (fileCb != null) {
                // parseResult gives null on cancel, which still answers the page's callback, and
                // reads one picked file; several picked files arrive as clip data, read here.
                Uri[] picked = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                ClipData clip = data == null ? null : data.getClipData();
                if (resultCode == RESULT_OK && clip != null) {
                    picked = new Uri[clip.getItemCount()];
                    for (int i = 0; i < picked.length; i++) {
                        picked[i] = clip.getItemAt(i).getUri();
                    }
                }
                fileCb.onReceiveValue(picked);
                fileCb = null;
            }
            return;
        }
        // Every other request code is handed to the scanner parser; a cancelled scan has null
        // contents and goes to super, leaving the screen unchanged.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            pair(result.getContents());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---- Share intent -> send files to the PC ----

    void handle(Intent intent) {
        // Only SEND and SEND_MULTIPLE carry files; any other intent just picks the web page or the
        // connect screen by pairing state.
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> uris = new ArrayList<>();
            if (Intent.ACTION_SEND.equals(action)) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) uris.add(uri);
            } else {
                ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (list != null) uris.addAll(list);
            }
            // Replaces the stored intent so later reads of getIntent() no longer see the share.
            setIntent(new Intent());   // consume the share intent
            if (!uris.isEmpty()) {
                // A share that arrives while unpaired is dropped; the user must pair and share
                // again.
                if (base == null) {
                    showConnect(chooseText("Connect to your PC first, then share again",
                            "اول به کامپیوتر وصل شوید، بعد دوباره اشتراک بگذارید"));
                    return;
                }
                sendFiles(uris);
                return;
            }
            // A share with no stream falls through to the normal screen choice below.
            toast(chooseText("Nothing to send", "چیزی برای ارسال نیست"));
        }
        if (base != null) openWeb(); else showConnect("");
    }

    void updateSendProgress(String text, int progress) {
        // The upload thread calls this, so the view changes are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendText.setText(text);
                sendBar.setProgress(progress);
            }
        });
    }

    void sendFiles(final ArrayList<Uri> uris) {
        // Shows only the overlay and keeps the screen on until finishSend clears the flag.
        connectView.setVisibility(View.GONE);
        web.setVisibility(View.GONE);
        sendView.setVisibility(View.VISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Copies base and pin into locals, so the thread keeps the values that were current at the
        // start.
        final String baseUrl = base, pinCode = pin;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ok = 0;
                String err = null;
                boolean auth = false;
                // Files go strictly one after another, and the first failure stops the batch: with
                // three files and a failing second one, ok is 1 and the third is never sent.
                for (int i = 0; i < uris.size(); i++) {
                    String name = queryName(uris.get(i));
                    String text = chooseText("Sending ", "در حال ارسال ") + (i + 1)
                            + "/" + uris.size() + "\n" + name;
                    updateSendProgress(text, 0);
                    try {
                        upload(baseUrl, pinCode, uris.get(i), name, text);
                        ok++;
                    } catch (AuthException e) {
                        err = chooseText("The PIN is no longer valid. Scan the QR code again.",
                                "رمز دیگر معتبر نیست. دوباره QR را اسکن کنید.");
                        auth = true;
                        break;
                    } catch (Exception e) {
                        err = chooseText("Sending failed: ", "ارسال ناموفق بود: ") + e.getMessage();
                        break;
                    }
                }
                // Runs once after the loop ends, whether it completed or broke off.
                finishSend(ok, err, auth);
            }
        }).start();
    }

    void finishSend(int okCount, String err, boolean auth) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread; clears the keep-screen-on flag set by sendFiles.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (auth) {
                    // disconnect calls showConnect(""), which empties the status line, so the
                    // message must be set after it.
                    disconnect();
                    status.setText(err);
                    return;
                }
                if (okCount > 0) {
                    toast(chooseText("Sent " + okCount + " file(s) to the PC",
                            okCount + " فایل به کامپیوتر ارسال شد"));
                }
                // After a partial batch both toasts appear: the sent count and then the error.
                if (err != null) toast(err);
                openWeb();
            }
        });
    }

    /** Streams one file to POST /upload. Throws AuthException when the PC answers 401 or 429. */
    void upload(String baseUrl, String pinCode, Uri fileUri, String name, String progressPrefix)
            throws Exception {
        // A negative size means the provider gave none; the spool branch then copies the file into
        // the cache directory to learn its length.
        long total = querySize(fileUri);
        File spool = null;
        InputStream input = null;
        HttpURLConnection http = null;
        try {
            if (total < 0) {
                // unknown size: spool to a temp file first to get Content-Length
                spool = File.createTempFile("sp_", ".tmp", getCacheDir());
                try (InputStream source = getContentResolver().openInputStream(fileUri);
                     OutputStream sink = new FileOutputStream(spool)) {
                    if (source == null) throw new IOException("cannot open file");
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = source.read(buffer)) != -1) sink.write(buffer, 0, read);
                }
                total = spool.length();
                input = new FileInputStream(spool);
            } else {
                input = getContentResolver().openInputStream(fileUri);
            }
            // openInputStream can return null instead of throwing.
            if (input == null) throw new IOException("cannot open file");

            http = (HttpURLConnection) new URL(baseUrl + "/upload").openConnection();
            // Up to 8 s to connect and 2 min of silence per read.
            http.setConnectTimeout(8000);
            http.setReadTimeout(120000);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            // Fixed-length mode streams the body without buffering it, but needs the exact byte
            // count found above.
            http.setFixedLengthStreamingMode(total);
            // Encoded as UTF-8 so any file name fits in a header; URLEncoder writes spaces as '+',
            // so "my photo.jpg" is sent as "my%20photo.jpg".
            http.setRequestProperty("X-Name", URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            http.setRequestProperty("X-Pin", pinCode);
            http.setRequestProperty("X-SP", "1");
            http.setRequestProperty("Content-Type", "application/octet-stream");

            OutputStream output = http.getOutputStream();
            byte[] buffer = new byte[65536];
            int read;
            long uploaded = 0, lastUi = 0;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                uploaded += read;
                long now = System.currentTimeMillis();
                // Progress updates are throttled to one per 250 ms; total > 0 avoids dividing by
                // zero on empty files. For example, 3 MB of 12 MB gives 25.
                if (now - lastUi > 250 && total > 0) {
                    updateSendProgress(progressPrefix, (int) (uploaded * 100 / total));
                    lastUi = now;
                }
            }
            output.flush();
            output.close();
            int code = http.getResponseCode();
            http.disconnect();
            if (code == 401 || code == 429) throw new AuthException();
            // Any other status besides 200 fails this file, e.g. "HTTP 500", which ends the batch
            // in sendFiles.
            if (code != 200) throw new IOException("HTTP " + code);
            updateSendProgress(progressPrefix, 100);
        } finally {
            // Runs on success or failure: the input stream is closed, the connection is released
            // and the temporary spool file is deleted.
            if (input != null) {
                try { input.close(); } catch (IOException ignored) {}
            }
            if (http != null) http.disconnect();
            if (spool != null) spool.delete();
        }
    }

    /**
     * Marker type with no data, caught separately from other exceptions in sendFiles.
     */
    static class AuthException extends Exception {}

    /**
     * Reads DISPLAY_NAME from the content provider. If the query fails or gives no name, it falls
     * back to the URI's last path segment and then to "file".
     */
    String queryName(Uri uri) {
        Cursor cursor = null;
        String name = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) name = cursor.getString(index);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        if (name == null || name.length() == 0) {
            name = uri.getLastPathSegment();
            if (name == null) name = "file";
        }
        return name;
    }

    /**
     * Returns -1 when the query throws, returns no row, or the SIZE column is missing or null;
     * upload treats that as an unknown size.
     */
    long querySize(Uri uri) {
        Cursor cursor = null;
        long size = -1;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (index >= 0 && !cursor.isNull(index)) size = cursor.getLong(index);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return size;
    }
}

/*
 * Stand-in for the part of a device's WebView provider that MainActivity calls and Robolectric
 * lacks: turning the file chooser's result into the Uri array the page's file input gets. Like the
 * provider, it reads only the result's single data Uri, not clip data; a cancelled or empty result
 * gives null.
 */
package webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] { data.getData() };
    }
}

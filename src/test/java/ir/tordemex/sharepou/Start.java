package ir.tordemex.sharepou;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Starts the app under Robolectric as a user would, against the PC at -Daddress: types the address
 * and -Dpin, presses Connect, then shares the file -Dshare into the app. The README's start
 * command runs it; the tests don't.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.addrEdit.setText(System.getProperty("address"));
        activity.pinEdit.setText(System.getProperty("pin"));
        MainActivityTest.click(activity.root, "Connect");
        // Robolectric's WebView draws nothing, so the page it was given is fetched here to show the PC's answer.
        String page = MainActivityTest.loaded(activity);
        System.out.println("Page " + page + ": HTTP " + ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());

        controller.newIntent(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(System.getProperty("share")).getAbsoluteFile())));
        MainActivityTest.awaitSent(activity);
        // A refused PIN leaves its message on the connect form; every other outcome is a toast.
        CharSequence status = activity.status.getText();
        System.out.println("Share: " + (status.length() > 0 ? status : ShadowToast.getTextOfLatestToast()));
    }
}

package veldanor.net.cut;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import veldanor.net.cut.util.SharedPreferencesHelper;

/** Test data: cuts with three pages at a closed local address, and a look for text on screen. */
class Cuts {
    static ImageCut cut(String name, int daysUnseen, boolean downloaded, boolean finished) {
        ImageCut cut = new ImageCut("http://127.0.0.1:9/" + name + "/1.png", "8.0", name);
        cut.comments = name + " intro";
        for (int i = 2; i <= 4; i++) {
            cut.sourceUrls.put("http://127.0.0.1:9/" + name + "/" + i + ".png", downloaded);
            cut.briefIntro.put("http://127.0.0.1:9/" + name + "/" + i + ".png", name + " page " + i);
        }
        cut.coverDownloaded = downloaded;
        cut.allDownloaded = downloaded;
        cut.hasFinished = finished;
        cut.preShowTime = new Date(System.currentTimeMillis() - daysUnseen * 86400000L);
        return cut;
    }

    /** Stores the cuts as the app does, as if an earlier run had left them. */
    static void store(ImageCut... cuts) {
        for (ImageCut cut : cuts) SharedPreferencesHelper.writeToSP(RuntimeEnvironment.getApplication(), cut);
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}

/*
 * Robolectric test that launches LauncherActivity and follows the chain of activities each screen
 * starts. After each start it runs the main looper for a second, prints the screen's visible texts
 * and writes a PNG of its decor view. It stops at the first screen that starts nothing further.
 * Screens are numbered from 1 in launch order, and each file name pairs that number with the
 * activity's simple class name.
 */
package com.jalnoMex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnoMex.ui.activities.LauncherActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app as its host does (README: the start command): LauncherActivity, then each
 * activity it starts in turn; prints each screen's class and texts and saves a screenshot in
 * target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws IOException {
        Activity activity = start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        for (int n = 1; ; n++) {
            // Advancing the looper clock by one second lets messages posted with delays up to that
            // second run before the screen is captured.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            show(activity, n);
            // Peeking leaves the intent queued, so follow can still take it with
            // getNextStartedActivity.
            if (shadowOf(activity).peekNextStartedActivity() == null) {
                return;
            }
            activity = follow(activity);
        }
    }

    private static void show(Activity activity, int n) throws IOException {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen " + n + ": " + activity.getClass().getName() + texts);
        // The bitmap takes the decor view's laid-out size, and drawing into it needs the native
        // graphics mode set on the class; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder comes from the screens system property, and missing parent directories are
        // created first.
        File file = new File(System.getProperty("screens"), n + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // An invisible or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty text field contributes its hint instead, so input boxes still show what
            // they ask for.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.append("\n  ").append(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

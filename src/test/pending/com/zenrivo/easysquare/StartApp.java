package com.zenrivo.easysquare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenrivo.easysquare.usecases.common.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The README's start command (not a test, not part of `mvn test`): starts the app as its host
 * does — the stub server on loopback as the app's server, the launcher intent to SplashActivity —
 * then follows the screens the app opens, printing each one's visible texts and writing a PNG of
 * it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private final File out = new File("target/screens");
    private int shot;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        StubServer server = StubServer.start(0);
        System.out.println("app server (stub): " + server.baseUrl());
        AppHost.setServer(server.baseUrl());
        AppHost.startProviders();

        Intent intent = AppHost.launcherIntent(SplashActivity.class);
        for (int screens = 0; intent != null && screens < 5; screens++) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
            AppHost.settle(1_500);
            show(activity);
            intent = nextAppScreen(activity);
        }
        server.stop();
    }

    /**
     * The next screen of the app that the activity starts; the system's own screens (such as the
     * permission request) are named and passed by.
     */
    private static Intent nextAppScreen(Activity activity) throws Exception {
        Intent next;
        while ((next = AppHost.nextStartedActivity(activity, 5_000)) != null) {
            if (next.getComponent() != null && activity.getPackageName().equals(next.getComponent().getPackageName())) {
                return next;
            }
            System.out.println("(system screen: " + next.getAction() + ")");
        }
        return null;
    }

    /**
     * One screen; a pager's pages one after another, as a user swipes through them.
     */
    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        ViewPager pager = findPager(root);
        int pages = pager != null && pager.getAdapter() != null ? pager.getAdapter().getCount() : 1;
        for (int page = 0; page < pages; page++) {
            if (pager != null) {
                pager.setCurrentItem(page, false);
                AppHost.settle(300);
            }
            String name = activity.getClass().getSimpleName() + (pager != null ? "-page" + (page + 1) : "");
            System.out.println("== " + name);
            printTexts(root);
            writePng(root, String.format("%02d-%s.png", ++shot, name));
        }
    }

    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager pager = findPager(((ViewGroup) view).getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewPager) {
            // only the page on screen
            ViewPager pager = (ViewPager) view;
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (page.getLeft() - pager.getScrollX() == 0) {
                    printTexts(page);
                }
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void writePng(View root, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(out, file);
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  -> " + png.getPath());
    }
}

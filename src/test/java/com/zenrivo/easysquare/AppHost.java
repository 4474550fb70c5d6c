package com.zenrivo.easysquare;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The host's part around the app under Robolectric (test helper): what Android does before and
 * between the app's screens — the manifest's content providers created at process start, the
 * app's server setting, and the activities the app starts brought up in turn.
 */
public class AppHost {

    /** An exception that no thread of the app caught: Android ends the process, here the test fails (endProcess). */
    private static volatile Throwable uncaught;

    /** The threads that stood when the last process ended: what they still do belongs to no process. */
    private static volatile Set<Thread> endedThreads = Set.of();

    /**
     * Creates the content providers that the manifest declares (Firebase start-up, androidx.startup,
     * the app's file provider), each with its manifest entry,
     * as Android does when the process starts; Robolectric leaves them out.
     */
    @SuppressWarnings("unchecked")
    public static void startProviders() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (endedThreads.contains(thread)) {
                System.out.println("after its process ended, " + thread + ": " + e);
            } else if (uncaught == null) {
                uncaught = e;
            }
        });
        Context context = ApplicationProvider.getApplicationContext();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        if (providers == null) {
            return;
        }
        for (ProviderInfo info : providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(info.name)).create(info);
        }
    }

    /**
     * The app's own server setting: the default preference "userserver".
     */
    public static void setServer(String baseUrl) {
        Context context = ApplicationProvider.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("userserver", baseUrl).commit();
    }

    public static Intent launcherIntent(Class<? extends Activity> launcher) {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(ApplicationProvider.getApplicationContext(), launcher.getName());
    }

    /**
     * Runs the main looper (answers of the server arrive there) until the activity starts another
     * one, or until the time is up; returns that intent or null.
     */
    public static Intent nextStartedActivity(Activity activity, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * A new process for a test: Robolectric keeps static fields between tests, Android doesn't
     * keep them between processes. Drops the app's process-wide singletons (call it before and
     * after a test that starts the app). Fails if a thread of the app ended with an exception.
     */
    public static void endProcess() throws Exception {
        endedThreads = Thread.getAllStackTraces().keySet();
        Throwable e = uncaught;
        uncaught = null;
        com.zenrivo.easysquare.database.roomdatabase.AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).close();
        for (Class<?> singleton : new Class<?>[]{com.zenrivo.easysquare.database.roomdatabase.AppDatabase.class,
                com.zenrivo.easysquare.user.ESQAccountManager.class, com.zenrivo.easysquare.util.ServerBrandConfig.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        if (e != null) {
            throw new AssertionError("uncaught in a thread of the app", e);
        }
    }

    /**
     * Runs the main looper until the condition holds or the time is up; returns the condition.
     */
    public static boolean settleUntil(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * Runs the main looper for a while, so work in flight (server answers, database) can finish.
     */
    public static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer by its toolbar icon, as a user does; returns the captions of its entries. */
    public static List<Integer> openDrawer(DrawerActivity screen) throws InterruptedException {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        menu.getItem(menu.size() - 1).getActionView().performClick();
        settle(500);
        ExpandableListAdapter adapter = screen.expandableListView.getExpandableListAdapter();
        List<Integer> captions = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            captions.add((Integer) adapter.getGroup(i));
        }
        return captions;
    }

    /** Opens the drawer and taps the entry with this caption, the entry of a group in its expanded group. */
    public static void tapDrawerEntry(DrawerActivity screen, int caption) throws InterruptedException {
        openDrawer(screen);
        ExpandableListView list = screen.expandableListView;
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            if ((Integer) adapter.getGroup(group) == caption) {
                list.performItemClick(adapter.getGroupView(group, false, null, list),
                        list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), adapter.getGroupId(group));
                return;
            }
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if ((Integer) adapter.getChild(group, child) == caption) {
                    list.expandGroup(group);
                    list.performItemClick(adapter.getChildView(group, child, false, null, list),
                            list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), adapter.getChildId(group, child));
                    return;
                }
            }
        }
        throw new AssertionError("no drawer entry " + screen.getString(caption));
    }
}

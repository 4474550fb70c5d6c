/*
 * Sets up process-wide services when the application starts and holds shared singletons in static
 * fields. onCreate stores the instance, then sets up a persistent cookie jar, crash reporting
 * through Timber and App Center, date-time support, the tablet flag, Realm, and a process
 * lifecycle observer. Static accessors lazily build an XML serializer with custom type
 * transformers, and a resource cache that uses that serializer. getCookieJar returns null until
 * onCreate has run.
 */
package com.zenrivo.easysquare;

import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.zenrivo.easysquare.cache.CacheDirectoryUtil;
import com.zenrivo.easysquare.cache.ResourceCache;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.actions.SummaryActionType;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.NoteField;
import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.simplexml.ExpressionTransformer;
import com.zenrivo.easysquare.util.simplexml.UpperCaseTransformer;
import com.zenrivo.easysquare.util.simplexml.XMLStrategy;
import com.zenrivo.easysquare.util.simplexml.XMLVisitor;

import io.realm.Realm;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.RegistryMatcher;

import timber.log.Timber;

public class EasysquareApplication extends MultiDexApplication {

    private static PersistentCookieJar cookieJar;
    private static EasysquareApplication instance;
    private static Persister persister;
    private static ResourceCache resourceCache;

    private boolean isTablet;
    private AppLifecycleObserver appLifecycleObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Cookies are kept in memory by SetCookieCache and persisted to SharedPreferences, so
        // sessions survive a restart.
        cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(this));
        // The tree planted here forwards only error logs that carry a throwable.
        Timber.plant(new CrashReportingTree());
        AndroidThreeTen.init(this);
        //init crash library
        AppCenter.start(this, BuildConfig.appcenterKey, Analytics.class, Crashes.class);
        // Tablet is the inverse of portrait_only, the same flag BaseActivity uses to pick the
        // orientation.
        isTablet = !getResources().getBoolean(R.bool.portrait_only);
        Realm.init(this);// init Local db
        initLifecycleObserver();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Removes the observer only if initLifecycleObserver registered one.
        if (appLifecycleObserver != null)
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(appLifecycleObserver);
    }

    public boolean isTablet() {
        return isTablet;
    }

    public static EasysquareApplication getInstance() {
        if (instance == null)
            instance = new EasysquareApplication();
        return instance;
    }

    public static PersistentCookieJar getCookieJar() {
        return cookieJar;
    }

    public static Serializer getSerializer() {
        if (persister == null) {
            // Built on the first call and reused afterwards; the getResourceCache calls share this
            // instance.
            XMLStrategy xmlStrategy = new XMLStrategy(new XMLVisitor());
            // The XML declaration string is passed as the prolog written at the head of serialized
            // output.
            Format xmlFormat = new Format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            RegistryMatcher matcher = new RegistryMatcher();
            // Each listed enum type is handled by an UpperCaseTransformer built for that class,
            // and Expression by an ExpressionTransformer.
            matcher.bind(Action.ActionStyleType.class, new UpperCaseTransformer(Action.ActionStyleType.class));
            matcher.bind(SummaryActionType.SummaryActionConfigurationOption.class, new UpperCaseTransformer(SummaryActionType.SummaryActionConfigurationOption.class));
            matcher.bind(FormElement.Visibility.class, new UpperCaseTransformer(FormElement.Visibility.class));
            matcher.bind(NumberField.RoundingMode.class, new UpperCaseTransformer(NumberField.RoundingMode.class));
            matcher.bind(NoteField.NoteStyle.class, new UpperCaseTransformer(NoteField.NoteStyle.class));
            matcher.bind(Expression.class, new ExpressionTransformer());
            persister = new Persister(xmlStrategy, matcher, xmlFormat);
        }

        return persister;
    }

    public static ResourceCache getResourceCache() {
        if (resourceCache == null) {
            // Erase old disc cache
            FileUtils.deleteRecursive(CacheDirectoryUtil.getDiskCacheDir(EasysquareApplication.getInstance(), "EasySquareDiskCache"));
            File discSource = CacheDirectoryUtil.getDiskCacheDir(getInstance(), "EasySquareDiskCache2");
            // The memory budget is one eighth of the maximum heap; for example, a 256 MB heap
            // gives 32 MB.
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
            // disk cache size of 2000 MB
            resourceCache = new ResourceCache(discSource.getAbsolutePath(), 1024 * 1024 * 2000, cacheSize, getSerializer(), 50);
        }
        return resourceCache;
    }

    private void initLifecycleObserver() {
        // The null guard keeps repeated calls from adding a second observer.
        if (appLifecycleObserver == null) {
            appLifecycleObserver = new AppLifecycleObserver();
            ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);
        }
    }

    private class TimberDebugTree extends Timber.DebugTree {

        @Override
        protected String createStackElementTag(StackTraceElement element) {
            String tag = super.createStackElementTag(element);
            return String.format(Locale.getDefault(), "[TIMBER] %s.%s() [#%d]", tag, element.getMethodName(), element.getLineNumber());
        }
    }

    // Timber Crash Reporter used with App Center
    private static class CrashReportingTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Only ERROR-priority logs with a throwable produce a "catched Exception" event, which
            // carries the throwable's message, the log message and the throwable's toString.
            if (priority == Log.ERROR) {
                if (t != null) {
                    Map<String, String> properties = new HashMap<>();
                    properties.put("exception", t.getMessage());
                    properties.put("message", message);
                    properties.put("exception_full", t.toString());
                    Analytics.trackEvent("catched Exception", properties);
                }
            }
        }
    }


}

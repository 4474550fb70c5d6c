/*
 * Fetches the service list from the server, then either stores and publishes its folder list or
 * tells the drawer view model to keep its current services. Each fetched list also triggers a
 * refresh of a cached imprint PDF when no expiry is stored or the stored expiry has passed. That
 * expiry lives in the "PrefImprint" preferences under "timeInMillisForSaveImprint" and is computed
 * from the imprint response's Cache-Control max-age. Network callbacks run asynchronously, so the
 * Room insert, preference write and file write happen off the caller's thread.
 */
package com.zenrivo.easysquare.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.OkSingleton;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.cache.CacheDirectoryUtil;
import com.zenrivo.easysquare.data.service.ServiceList;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.database.data.FolderList;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.database.roomdatabase.RoomInteractor;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.easysquare.util.esqlog.LogSeverity;
import com.zenrivo.easysquare.viewmodel.DrawerViewModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ServiceListRepository {

    /**
     * Lazily created single instance shared by all callers.
     */
    private static ServiceListRepository instance ;

    /**
     * Synchronized so two threads calling this at the same time cannot each create an instance.
     */
    public static synchronized ServiceListRepository getInstance () {
        if (instance == null) {
            instance = new ServiceListRepository();
        }
        return instance;
    }

    /**
     * Result is never returned; it is delivered to the view model either as new live data or as a
     * call to loadCurrentServices.
     */
    public void getServiceList( final DrawerViewModel drawerViewModel ) {
        final ESQAccount currentAccount = ESQAccountManager.getInstance().getCurrentAccount();

        String serviceListEndpoint;
        EasySquareCall call;
        // A logged-in account queries its own authentication server and sends its user name;
        // without an account the current default server is used with no user parameters.
        if ( currentAccount != null ) {
            serviceListEndpoint = currentAccount.getAuthenticationServerUrl() + APIConstants.SERVICES_PATH_SEGMENT;
            call = new EasySquareCallBuilder()
                            .username(currentAccount)
                            .build();
        } else {
            serviceListEndpoint = APIConstants.currentEasysquareServerUrl() + APIConstants.SERVICES_PATH_SEGMENT;
            call = new EasySquareCallBuilder().build();
        }
        final String endpoint = serviceListEndpoint;

        Call<ServiceList> apiCall = RestClient.getInstance().getApi().getServiceList(serviceListEndpoint, call.getParameters(), call.headerFields());
        apiCall.enqueue(new Callback<ServiceList>() {

            @Override
            public void onResponse(Call<ServiceList> call, Response<ServiceList> response) {

                // Retrofit gives a null body for non-successful responses, which falls through to
                // the loadCurrentServices branch.
                ServiceList newServiceList = response.body();
                ServiceListData newServiceListData = new ServiceListData();
                FolderList newFolderList = new FolderList();

                if (newServiceList != null) {
                    newServiceListData.setHead(newServiceList.getHead());
                    // Without an account a fresh random key is generated, so each anonymous fetch
                    // is stored under a new key.
                    newServiceListData.key = (currentAccount != null) ? currentAccount.getAccountId() : Utils.createUUID();


                    if(newServiceList.getServiceFolders() != null && !newServiceList.getServiceFolders().getServiceFolders().isEmpty()) {
                        newFolderList.addAll(newServiceList.getServiceFolders().getServiceFolders());
                    }

                    // Only a logged-in user with an empty folder list keeps the shown services; an
                    // anonymous user with no folders still stores and publishes an empty list.
                    if (currentAccount != null && (newFolderList.getServiceFolders() == null || newFolderList.getServiceFolders().isEmpty())) {
                        // we stay on the currently shown services

                        drawerViewModel.loadCurrentServices();
                    } else {
                        newServiceListData.setFolderList(newFolderList);
                        addToRoom(newServiceListData);
                        drawerViewModel.setLiveDataServiceList(newServiceListData);
                    }
                    // A default of zero means no imprint expiry has ever been saved.
                    long savedMilliSeconds = EasysquareApplication.getInstance().getSharedPreferences("PrefImprint", Context.MODE_PRIVATE).
                            getLong("timeInMillisForSaveImprint", 0);
                    // get actual saved PDF
                    if (savedMilliSeconds == 0) { // not in cache
                        getImprint(newServiceList.getHead().getImprintUrl());
                    } else if (savedMilliSeconds < Calendar.getInstance().getTimeInMillis()) { // in cache and expired
                        getImprint(newServiceList.getHead().getImprintUrl());
                    }

                } else {
                    drawerViewModel.loadCurrentServices();
                }
            }

            @Override
            public void onFailure(Call<ServiceList> call, Throwable t) {
                // The logger takes an Exception, so other Throwables are wrapped first.
                EsqLog.logException("xml malformed - serviceList [" + endpoint + "]", t instanceof Exception ? (Exception) t : new Exception(t), LogSeverity.WARNING);

                drawerViewModel.loadCurrentServices();
            }

        });

    }

    /**
     * Null data is ignored; otherwise the list is inserted through a Room interactor built on the
     * app-wide database.
     */
    private void addToRoom(ServiceListData serviceListData) {
        if (serviceListData != null) {
            RoomInteractor interactor = new RoomInteractor(AppDatabase.getInstance( EasysquareApplication.getInstance().getApplicationContext() ));
            interactor.insertServiceListData( serviceListData );
        }
    }

    private void getImprint(String url) {
        // A head without an imprint URL skips the download and leaves any cached PDF and expiry as
        // they are.
        if (url == null) return;

        Uri uri = ESQLinkUtil.getUri(url, null);
        Request request = new Request.Builder()
                .url(uri.toString())
                .build();

        OkSingleton.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    String cacheControl = response.headers().get("cache-control");
                    if (cacheControl != null && !cacheControl.isEmpty()) {
                        // Everything after the first '=' is taken as the number, so "max-age=3600"
                        // gives 3600 and an expiry one hour from now; "max-age=3600, public" fails
                        // to parse and leaves 0, making the expiry the current time.
                        String max_age = cacheControl.substring(cacheControl.indexOf("=") + 1);
                        int maxAgeSeconds = 0;
                        try {
                            maxAgeSeconds = Integer.parseInt(max_age);
                        } catch (NumberFormatException e) {
                        }
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.SECOND, maxAgeSeconds);
                        SharedPreferences.Editor editor = EasysquareApplication.getInstance().getSharedPreferences("PrefImprint", Context.MODE_PRIVATE).edit();
                        editor.putLong("timeInMillisForSaveImprint", calendar.getTimeInMillis());
                        // Synchronous commit is acceptable here because OkHttp runs this callback
                        // on a background thread.
                        editor.commit();
                    }
                    // The PDF is written even when no Cache-Control header came back, in which
                    // case the previously stored expiry stays unchanged.
                    savePDF(response.body().bytes());
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Timber.e(e);
            }
        });
    }

    /**
     * Overwrites the imprint PDF in the disk cache; any failure is only logged, leaving no file or
     * a partial one.
     */
    private void savePDF(byte[] bytes){
        try {
            File file = CacheDirectoryUtil.getDiskCacheDir(EasysquareApplication.getInstance().getBaseContext(), AppConstants.FILENAME_PDF_IMPRINT);
            if (file != null) {
                // The old file is removed before the path is resolved again and the new bytes are
                // copied in.
                file.delete();
            }
            file = CacheDirectoryUtil.getDiskCacheDir(EasysquareApplication.getInstance().getBaseContext(), AppConstants.FILENAME_PDF_IMPRINT);
            InputStream inputStream = new ByteArrayInputStream(bytes);

            FileUtils.copyInputStreamToFile(inputStream, file);

        } catch (Exception e) {
            Timber.e(e);
        }
    }

}

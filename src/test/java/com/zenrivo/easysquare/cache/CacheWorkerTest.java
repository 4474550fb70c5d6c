/*
 * Runs CacheWorker once through WorkManager's test builder and checks the offline data it leaves
 * behind. The worker's input names the logged-in account and carries one LoadBoxListData as Gson
 * JSON, which the worker must parse back. After it reports success, the test checks the stub
 * forms, the box list file and the cached photo resource on disk, and polls Room for the stored
 * box list.
 */
package com.zenrivo.easysquare.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.gson.Gson;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.service.StubSession;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Executors;

import stubserver.StubServer;

/**
 * The preload worker, started with the input the services screen gives it, fills the offline
 * files (box list, forms) and the Room box list from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheWorkerTest {
    private StubSession session;

    @Before
    public void setUp() {
        session = new StubSession();
    }

    @After
    public void tearDown() throws Exception {
        session.stop();
    }

    @Test
    public void preloadFillsTheOfflineFiles() throws Exception {
        ESQAccount account = session.login();
        EsqService service = session.service("forms");
        // The input holds the account id and a one-element JSON list whose entry carries the full
        // service URL (server base plus service path) and the id "forms". Both keys are the
        // worker's own constants.
        Data input = new Data.Builder()
                .putString(CacheWorker.accountIdKey, account.getAccountId())
                .putString(CacheWorker.loadBoxDataJsonKey, new Gson().toJson(Collections.singletonList(
                        new LoadBoxListData(account.getBaseServerUrl() + service.getServiceURL(), "forms"))))
                .build();
        // The builder creates the worker directly with the app context and this input, without
        // scheduling it through WorkManager.
        CacheWorker worker = TestListenableWorkerBuilder.from(session.context, CacheWorker.class).setInputData(input).build();

        // startWork returns a future; get() blocks until the worker has finished.
        ListenableWorker.Result result = worker.startWork().get();

        assertEquals(ListenableWorker.Result.success(), result);
        // Each stub form is expected as a file named by its form id inside the account's forms
        // folder.
        String forms = FileUtils.getFormsFolderName(account.getAccountId());
        assertTrue(FileUtils.doesFileExist(forms + StubServer.formId("order")));
        assertTrue(FileUtils.doesFileExist(forms + StubServer.formId("report")));
        // The box list is written as boxlist.xml in a subfolder named after the service id, under
        // the account's services directory.
        assertTrue(FileUtils.doesFileExist(FileUtils.getServicesDirectoryUrlForAccount(session.context, account.getAccountId(), false) + "forms/boxlist.xml"));
        assertTrue(ResourceManager.getInstance().isResourceCacheContains("photo"));
        // Room refuses queries on the main thread.
        StubSession.await(() -> {
            // Room is polled rather than checked once, because the box list row may be written
            // after the worker has already reported success.
            try {
                return Executors.newSingleThreadExecutor().submit(() ->
                        AppDatabase.getInstance(session.context).boxListDataDao().getBoxListDataById("forms")).get() != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}

/*
 * Process-wide holder of the current account that reads that account's cached service list
 * synchronously from servicelist.xml in its account directory. Nothing is returned until
 * setAccount has supplied an account, and each setAccount call also logs the account directory's
 * contents.
 */
package com.zenrivo.easysquare.service;

import android.content.Context;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.service.ServiceList;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.easysquare.util.esqlog.LogSeverity;
import com.zenrivo.easysquare.util.simplexml.AsyncSerializer;

import java.io.File;

public class EsqServiceListManager {

    private static EsqServiceListManager instance;

    /**
     * Synchronized lazy creation, so concurrent first calls still share one instance.
     */
    public synchronized static EsqServiceListManager getInstance(){
        if(instance == null){
            instance = new EsqServiceListManager();
        }
        return instance;
    }

    private EsqServiceListManager(){
        //System init
        asyncSerializer = AsyncSerializer.getInstance();
    }

    // Data
    private ESQAccount account;

    // XML serialization
    private final AsyncSerializer asyncSerializer;

    public void setAccount(ESQAccount newAccount) {
        account = newAccount;

        logServiceDirectory();
    }

    /**
     * Runs the deserialization on the calling thread. It returns null when no account is set, when
     * the file is missing, or when parsing fails; parse failures are logged as warnings.
     */
    public ServiceList getCachedServiceList(){
        if(account == null){
            return null;
        }

        Context context = EasysquareApplication.getInstance();
        String filePath = FileUtils.getAccountDirectoryUrlForAccount(context, account.getAccountId(), false) + "servicelist.xml";
        if (FileUtils.doesFileExist(filePath)) {
            try {
                return asyncSerializer.getSyncSerializer().read(ServiceList.class, new File(filePath));
            } catch (Exception e) {
                EsqLog.logException("xml malformed - cached serviceList [" + filePath + "]", e, LogSeverity.WARNING);
                return null;
            }
        }

        return  null;
    }

    private void logServiceDirectory() {
        if (account != null) {
            Context context = EasysquareApplication.getInstance().getApplicationContext();
            FileUtils.logRecursive(FileUtils.getAccountDirectoryUrlForAccount(context, account.getAccountId(), false));
        }
    }

}

/*
 * Supplies the navigation drawer with a ServiceListData through one LiveData, taken either from
 * the Room row cached for the current account or from ServiceListRepository. The constructor reads
 * the cached row once. startServiceCall then either passes this view model to the repository or
 * republishes the cached copy through loadCurrentServices. setLiveDataServiceList also replaces
 * the cached copy when the new list has a folder list, so later loadCurrentServices calls reuse
 * it. The remaining flags and the head are plain state that callers set and read.
 */
package com.zenrivo.easysquare.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.ServiceListRepository;
import com.zenrivo.easysquare.data.service.ServiceListHead;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.user.ESQAccountManager;

/**
 * ViewModel to load service list for the navigation drawer
 */

public class DrawerViewModel extends ViewModel {

    /**
     * Both loadCurrentServices and setLiveDataServiceList publish here with setValue, which
     * LiveData only allows on the main thread.
     */
    private MutableLiveData<ServiceListData> liveDataServiceList;
    protected boolean forceServiceUpdate = false;
    protected ServiceListHead serviceListHead;
    protected boolean showUserSpecificDrawer = false;
    protected boolean showDrawer = true;
    /**
     * Last known list: first the Room row read in the constructor, later any list with a folder
     * list passed to setLiveDataServiceList; null when no account was signed in or no row existed.
     */
    private ServiceListData sldLiveDataFromRoom;
    /**
     * Fixed at construction: true only if a Room row existed for the account then; it decides
     * whether startServiceCall without force contacts the repository.
     */
    private boolean isInCache;

    public DrawerViewModel() {
        liveDataServiceList = new MutableLiveData<>();
        // The Room lookup is keyed by the current account id; with no account the cache stays null
        // and isInCache becomes false.
        AppDatabase roomDb = AppDatabase.getInstance(EasysquareApplication.getInstance().getApplicationContext());
        // load initial list from room cache
        if (ESQAccountManager.getInstance().getCurrentAccount() != null)
            sldLiveDataFromRoom = roomDb.serviceListDataDao().getServiceListById(ESQAccountManager.getInstance().getCurrentAccount().getAccountId());
        isInCache = sldLiveDataFromRoom != null;
    }

    /**
     * loading services from cache
     */
    public void loadCurrentServices() {
        // Starts empty, so without a cached list that has a folder list, observers receive an
        // empty ServiceListData rather than null.
        ServiceListData sld = new ServiceListData();
        if (sldLiveDataFromRoom != null && sldLiveDataFromRoom.getFolderList() != null) {
            // A cached list whose folders are null or empty is re-read from Room; the re-read
            // folder list replaces it only when it actually has folders, otherwise the empty one
            // is kept.
            if (sldLiveDataFromRoom.getFolderList().getServiceFolders() == null || sldLiveDataFromRoom.getFolderList().getServiceFolders().isEmpty()) {
                // retrieving services from cache
                AppDatabase roomDb = AppDatabase.getInstance(EasysquareApplication.getInstance().getApplicationContext());

                if (ESQAccountManager.getInstance().getCurrentAccount() != null) {
                    ServiceListData sldLocal = roomDb.serviceListDataDao().getServiceListById(ESQAccountManager.getInstance().getCurrentAccount().getAccountId());
                    if (sldLocal != null && sldLocal.getFolderList() != null && sldLocal.getFolderList().getServiceFolders() != null && !sldLocal.getFolderList().getServiceFolders().isEmpty()) {
                        sldLiveDataFromRoom.setFolderList(sldLocal.getFolderList());
                    }
                }
            }

            // Publishes a new wrapper that shares the cached folder list, head and key.
            sld.setFolderList(sldLiveDataFromRoom.getFolderList());
            sld.setHead(sldLiveDataFromRoom.getHead());
            sld.key = sldLiveDataFromRoom.key;
        }
        liveDataServiceList.setValue(sld);
    }

    /**
     * starting to retrieve available services
     *
     * @param forceUpdate flag whether to force an update by server request
     */
    public void startServiceCall(boolean forceUpdate) {
        // Example: forceUpdate false with a row cached at construction only republishes the cache;
        // forceUpdate true, or no cached row, goes to the repository.
        if (forceUpdate || !isInCache) {
            ServiceListRepository.getInstance().getServiceList(this);
        } else {
            this.loadCurrentServices();
        }
    }

    public MutableLiveData<ServiceListData> getLiveData() {
        return this.liveDataServiceList;
    }

    public void setLiveDataServiceList(ServiceListData live) {
        // Only lists with a folder list become the cache for loadCurrentServices, but any value,
        // including null, is published to observers.
        if (live != null && live.getFolderList() != null) {
            this.sldLiveDataFromRoom = live;
        }

        this.liveDataServiceList.setValue(live);
    }

    public ServiceListHead getServiceListHead() {
        return this.serviceListHead;
    }

    public void setServiceListHead(ServiceListHead serviceListHead) {
        this.serviceListHead = serviceListHead;
    }

    public boolean showDrawer() {
        return showDrawer;
    }

    public void setShowDrawer(boolean showDrawer) {
        this.showDrawer = showDrawer;
    }

    public boolean showUserSpecificDrawer() {
        return showUserSpecificDrawer;
    }

    public void setShowUserSpecificDrawer(boolean showUserSpecificDrawer) {
        this.showUserSpecificDrawer = showUserSpecificDrawer;
    }

    public boolean forceServiceUpdate() {
        return forceServiceUpdate;
    }

    public void setForceServiceUpdate(boolean forceServiceUpdate) {
        this.forceServiceUpdate = forceServiceUpdate;
    }

}

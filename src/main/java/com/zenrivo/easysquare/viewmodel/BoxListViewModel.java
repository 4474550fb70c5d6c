/*
 * Holds the box list of one service as LiveData, filled either from the Room row for that service
 * or, when connected, by handing this view model to BoxListRepository.
 */
package com.zenrivo.easysquare.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.BoxListRepository;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.database.data.BoxListData;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;

public class BoxListViewModel extends ViewModel {


    private MutableLiveData<Boxlist> liveDataBoxList;
    private BoxListData resultFromRoom = null;
    private String serviceID;

    /**
     * Reads the Room row synchronously on the constructing thread; the live data stays empty until
     * loadCurrentBox or setLiveDateBoxList sets it.
     */
    public BoxListViewModel(String serviceID) {

        this.serviceID = serviceID;
        resultFromRoom = (AppDatabase.getInstance(EasysquareApplication.getInstance().getApplicationContext())).
                boxListDataDao().getBoxListDataById(serviceID);

        liveDataBoxList = new MutableLiveData<>();
    }

    /**
     * get boxList from roomDB and post it to the live data
     *
     * <p>
     * method not async
     */
    public void loadCurrentBox() {
        // check for persisted BoxListFragmentData
        resultFromRoom = (AppDatabase.getInstance(EasysquareApplication.getInstance().getApplicationContext())).
                boxListDataDao().getBoxListDataById(serviceID);
        // The stored string and path are copied into a fresh object and the list is taken from
        // getBoxList on that copy; when there is no row or it yields null, the live data keeps its
        // previous value.
        BoxListData resultToPost = new BoxListData();
        if (resultFromRoom != null) {
            resultToPost.setBoxListAsString(resultFromRoom.getBoxListAsString());
            resultToPost.setPath(resultFromRoom.getPath());
        }

        if (resultToPost.getBoxList() != null)
            liveDataBoxList.setValue(resultToPost.getBoxList());
    }


    public void startBoxListCall(boolean isConnected, boolean isRefreshList) {
        if (isConnected) {
            // Only this path uses isRefreshList; offline, the cached row is used whatever the flag
            // says.
            BoxListRepository.getInstance().getBoxList(this, serviceID, isRefreshList);

        } else {
            loadCurrentBox();
        }
    }

    public MutableLiveData<Boxlist> getLiveData() {
        return liveDataBoxList;
    }

    public void setLiveDateBoxList(Boxlist boxList) {
        // A null list is ignored, so observers keep the last list.
        if ( boxList == null ) return;
        liveDataBoxList.setValue(boxList);
    }


}

/*
 * Process-wide singleton that fetches a service's box list for the current account and hands it to
 * either a BoxListViewModel or a BoxViewModel. Both getBoxList overloads do nothing when the
 * account, the service ID or the service is missing. Received lists are stored in Room under the
 * service ID before they are published. Right after issuing the request, each overload clears the
 * service's needs-box-list-call flag, outside the callback, so the flag is cleared whether the
 * fetch later succeeds or fails.
 */
package com.zenrivo.easysquare.data;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.database.data.BoxListData;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.database.roomdatabase.RoomInteractor;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.box.FormListFragment;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.viewmodel.BoxListViewModel;
import com.zenrivo.easysquare.viewmodel.BoxViewModel;

import timber.log.Timber;

public class BoxListRepository {

    private static BoxListRepository instance;

    /**
     * Synchronized lazy creation, so concurrent first calls still share a single instance.
     */
    public static synchronized BoxListRepository getInstance() {
        if (instance == null) {
            instance = new BoxListRepository();
        }
        return instance;
    }


    public void getBoxList(final BoxListViewModel boxlistViewModel, final String serviceID,  boolean setIsOpen) {
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        if (account != null && serviceID != null && account.getService(serviceID) != null) {
            account.getService(serviceID).getBoxList(new EsqService.BoxlistReceivedCallback() {

                @Override
                public void onBoxlistReceived(Boxlist boxlist, boolean changed) {
                    // The list is saved before it is published. A null list skips the save but is
                    // still passed to the view model.
                    saveBoxListToRoom(boxlist, serviceID);
                    boxlistViewModel.setLiveDateBoxList(boxlist);
                }

                @Override
                public void onError(String message) {
                    Timber.e(message);
                    // On failure the view model falls back to loadCurrentBox instead of receiving
                    // a list.
                    boxlistViewModel.loadCurrentBox();
                }
            }, true, setIsOpen ? "open" : null);
            account.getService(serviceID).setNeedsBoxListCall(false);
        }
    }

    public void getBoxList(final BoxViewModel boxViewModel, final String serviceID, String reason, FormListFragment.BoxListRefreshedCallback boxListRefreshed) {
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        if (account != null && serviceID != null && account.getService(serviceID) != null) {
            account.getService(serviceID).getBoxList(new EsqService.BoxlistReceivedCallback() {

                @Override
                public void onBoxlistReceived(Boxlist boxlist, boolean changed) {
                    // Obsolete form data is cleaned only when a box is selected, its live data
                    // holds a value and the list arrived. getBoxWithId may still return null,
                    // which cleanObsoleteFormData ignores.
                    if (boxViewModel.boxID != null && boxViewModel.boxLiveData.getValue() != null) {
                        if (boxlist != null) {
                            FormRepository.getInstance().cleanObsoleteFormData(boxViewModel, boxlist.getBoxWithId(boxViewModel.boxID));
                        }
                    }
                    // The refresh callback fires on both success and error, and before the list is
                    // saved or published.
                    if (boxListRefreshed != null)
                        boxListRefreshed.onBoxListRefreshed();
                    saveBoxListToRoom(boxlist, serviceID);
                    boxViewModel.setLiveDateBox(boxlist);
                    // isLoading is reset on both paths so the view model is not left loading after
                    // either outcome.
                    boxViewModel.isLoading = false;
                }

                @Override
                public void onError(String message) {
                    Timber.e(message);
                    if (boxListRefreshed != null)
                        boxListRefreshed.onBoxListRefreshed();
                    boxViewModel.loadCurrentBox();
                    boxViewModel.isLoading = false;
                }
            }, true,  reason);
            account.getService(serviceID).setNeedsBoxListCall(false);
        }
    }

    /**
     * A new interactor is built on each call. A null box list writes nothing. The path stored is
     * the service ID passed in.
     */
    public void saveBoxListToRoom(Boxlist boxlist, String path) {
        RoomInteractor interactor = new RoomInteractor(AppDatabase.getInstance(EasysquareApplication.getInstance().getApplicationContext()));
        if (boxlist != null) {
            BoxListData boxListData = new BoxListData();
            boxListData.setPath(path);
            boxListData.setBoxList(boxlist);
            interactor.insertBoxListData(boxListData);
        }
    }
}

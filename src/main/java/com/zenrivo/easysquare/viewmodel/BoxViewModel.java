/*
 * Keeps the screen state for one box of a service: the Box itself, the form list adapter, search
 * and sort settings, the selected form and the map pins. Box data comes from the service's Room
 * row, in the constructor and loadCurrentBox, or from BoxListRepository, which startBoxListCall
 * hands this view model to. Both setLiveDateBox and loadCurrentBox feed updateBoxValues, which
 * copies box settings and, once an adapter is attached, loads the forms and reruns the search
 * filter. publishFilterResult takes a filtered form list, sorts it, rebuilds pins and refreshes
 * the adapter. Selection is kept in step across selectedFormID, adapter.selectedItemID and each
 * pin's selected flag.
 */
package com.zenrivo.easysquare.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.BoxListRepository;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.boxlist.BoxlistSection;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.database.data.BoxListData;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.box.FormHeadAdapter;
import com.zenrivo.easysquare.usecases.box.FormListFilter;
import com.zenrivo.easysquare.usecases.box.FormListFragment;
import com.zenrivo.easysquare.usecases.box.map.FormPin;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.user.PendingTransactionsJournal;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.easysquare.util.esqlog.LogSeverity;

import java.util.ArrayList;

public class BoxViewModel extends ViewModel {
    /**
     * onFilterTaskFinished is called at the end of publishFilterResult when callBack is set.
     */
    public interface BoxViewModelCallBack<T> {
        void onFilterTaskFinished();
        void onFormLoadFinished();
    }
    /**
     * Written with postValue, so observers see it later than liveDataBox, which gets the same box
     * directly with setValue.
     */
    public MutableLiveData<Box> boxLiveData = new MutableLiveData<>();

    private MutableLiveData<Box> liveDataBox;
    private BoxListData resultFromRoom = null;
    public String boxID;
    public String serviceID;
    public FormHeadAdapter adapter;
    public boolean isQuickMarked;
    private FormListFilter flFilter;
    public String searchText;
    public boolean btnAscEnabled = false;
    public boolean disableBoxCheck;
    public Box.MapSetting mapSetting;
    public String sortValue;
    public String sortTitle;
    public String boxTitle;
    public String boxSubTitle;
    public String selectedFormID;
    public MutableLiveData<Object> updatePinsEvent = new MutableLiveData<>();
    public ArrayList<Action> actions = new ArrayList<>();
    public ArrayList<FormPin> pins = new ArrayList<>();

    public boolean showMapFeature;
    public BoxViewModelCallBack callBack;
    public int filterCount;
    public String viewType;
    public Box.FormWidthType formWidthType;
    public final boolean isFullScreen;
    public String serviceTitle;
    public boolean isLoading;
    /** indicats that there is something to show, either in cache or database or both or somewhere else **/
    private transient boolean hasData;
    /**
     * True when Room had a row for the service at construction; startBoxListCall uses it to answer
     * a non-refresh request from the cache, and nothing in this class updates it later.
     */
    private boolean inCache;
    /**
     * These four LiveData fields are exposed read-only by their getters and written only by the
     * matching on... methods with postValue, so those methods can be called off the main thread.
     */
    private final MutableLiveData<Integer> _emptyBoxVisibility = new MutableLiveData<>();
    private final MutableLiveData<String> _formListCountText = new MutableLiveData<>();
    private final MutableLiveData<String> _emptyBoxText = new MutableLiveData<>();
    private final MutableLiveData<String> _emptyBoxIcon = new MutableLiveData<>();

    public boolean hasData() {
        return hasData;
    }

    /**
     * Linear search over the adapter's current items: returns the original id of the first form
     * whose id matches, else the argument unchanged. Example: a form with id F1 and original id O7
     * gives O7, while an unmatched X gives X. A null argument is logged and becomes the empty
     * string. adapter must be set.
     */
    public String getOriginalIdById(String idAsCurrent){
        if(idAsCurrent == null){
            EsqLog.logException("getOriginalIdById()", new IllegalStateException( "formId is null"), LogSeverity.WARNING);
            return "";
        }
        for(FormHead fh : adapter.getItems()){
            if(fh != null && idAsCurrent.equals(fh.getId())){
                idAsCurrent = fh.getOriginalId();
                break;
            }
        }
            return idAsCurrent;
        }

    /**
     * Inverse of getOriginalIdById with the same fallbacks: O7 maps back to F1, and an unmatched
     * value is returned as passed.
     */
    public String getIdByOriginalId(String original){
        if(original == null){
            EsqLog.logException("getIdByOriginalId()", new IllegalStateException( "formId is null"), LogSeverity.WARNING);
            return "";
        }
        for(FormHead fh : adapter.getItems()){
            if(fh != null && original.equals(fh.getOriginalId())){
                original = fh.getId();
                break;
            }
        }
            return original;
        }

    public boolean firstStart = true;

    /**
     * Reads the Room row synchronously; hasData and inCache both start from whether it exists.
     * adapter is still null here, so a cached box only sets titles, settings and live data, and
     * its forms reach the adapter on a later updateBoxValues call.
     */
    public BoxViewModel(String serviceID, String boxID, boolean showMapFeature, boolean isFullScreen) {
        this.serviceID = serviceID;
        this.boxID = boxID;
        this.isFullScreen = isFullScreen;
        this.showMapFeature = showMapFeature;

        resultFromRoom = (AppDatabase.getInstance(EasysquareApplication.getInstance().getApplicationContext())).
                boxListDataDao().getBoxListDataById(serviceID);
        inCache = (resultFromRoom != null);
        this.hasData = inCache;
        this.isLoading = false;
        liveDataBox = new MutableLiveData<>();

        if (inCache) setLiveDateBox(resultFromRoom.getBoxList());
    }

    /**
     * get boxList from roomDB and post the box with {@link #boxID} to the live data
     *
     * <p>
     * method not async
     */
    public void loadCurrentBox() {
        // check for persisted BoxListFragmentData
        resultFromRoom = (AppDatabase.getInstance(EasysquareApplication.getInstance().getApplicationContext())).
                boxListDataDao().getBoxListDataById(serviceID);

        BoxListData resultToPost = new BoxListData();

        if (resultFromRoom != null) {
            resultToPost.setBoxListAsString(resultFromRoom.getBoxListAsString());
            resultToPost.setPath(resultFromRoom.getPath());
        }

        if (resultToPost.getBoxList() != null){
            Box boxWithId = resultToPost.getBoxList().getBoxWithId(boxID);
            if(boxWithId != null) {
                boxLiveData.postValue(boxWithId);
                updateBoxValues(boxWithId, resultToPost.getBoxList().getServiceTitle());
            }
            // This runs even when no box has boxID, so liveDataBox observers can receive null
            // while boxLiveData keeps its value.
            liveDataBox.setValue(resultToPost.getBoxList().getBoxWithId(boxID));
        }
    }

    /**
     * showMapFeature and isQuickMarked are OR-ed in, so once true they stay true: a quicktoggle of
     * visibleshowmarked sets isQuickMarked, and a later box cannot clear it. getQuicktoggle must
     * not return null. actions is replaced, not merged.
     */
    private void updateBoxValues(Box box, String serviceTtile) {
        boxTitle = box.getTitle();
        boxSubTitle = box.getSubtitle();
        mapSetting = box.getMapSetting();
        showMapFeature |= box.showMapFeature();
        isQuickMarked |= (box.getQuicktoggle().equals("visibleshowmarked") || box.getQuicktoggle().equals
                    ("invisibleshowmarked"));
        actions.clear();
        actions.addAll(box.getActions());
        formWidthType = box.getFormWidthType();
        viewType = box.getViewType();
        this.serviceTitle = serviceTtile;
        // With an adapter, a new filter is built over this box's forms and the saved searchText is
        // applied again; without one, the forms are not loaded.
        if(adapter != null) {
            adapter.setFormList(box.getForms());
            adapter.setData(box, serviceID, isQuickMarked);
            flFilter = new FormListFilter(this, box.getForms());
            flFilter.filter(searchText);
            updatePins();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A form counts as uploading only if the service queue holds a save job for its original id
     * and the pending journal also lists that id; every other form is set to false. Nothing
     * changes when serviceID, the service, the adapter or its items are missing.
     */
    public void updateUploadStatus(){

        EsqService service = null;
        if (serviceID != null) service = (ESQAccountManager.getInstance().getService(serviceID));
        if(adapter != null && adapter.getItems() != null && service != null) {
            for (FormHead f : adapter.getItems()) {
                final String originalId = f.getOriginalId();
                if (service.getQueueController().hasSaveActionJobWithId(originalId)) {
                    final PendingTransactionsJournal pendingTransactionsJournal = service.getPendingTransactionsJournal();
                    f.setIsUploading(
                            pendingTransactionsJournal != null && pendingTransactionsJournal.isFormPending(originalId)
                    );
                } else {
                    f.setIsUploading(false);
                }
            }
        }
    }

    /**
     * Rebuilds pins from the adapter's current items; only forms with a location get a pin, and
     * the one whose id equals selectedFormID is marked. With showMapFeature false the old pins are
     * kept. adapter must be set.
     */
    public void updatePins() {
        if(showMapFeature) {
            pins.clear();

            for (FormHead form : adapter.getItems()) {
                if (form.hasLocation()) {
                    FormPin p = new FormPin(form);
                    if (p.getForm().getId().equals(selectedFormID)) p.setSelected(true);
                    pins.add(p);
                }
            }
        }
    }

    /**
     * A refresh is requested only if the caller asks for one and the service also reports that it
     * needs a box list call; getService must return a service for serviceID, since the Boolean is
     * unboxed below.
     */
    public void onTransactionFinished(boolean isConnected, boolean isRefreshList) {
        // only force a refresh if the service needs a new boxlist call
        Boolean isMessageBox = ESQAccountManager.getInstance().getService
                                (serviceID).isNeedsBoxListCall();

        startBoxListCall(isConnected ,isRefreshList && isMessageBox);
    }


    public void startBoxListCall(boolean isConnected, boolean isRefreshList) {
        startBoxListCall(isConnected, isRefreshList, null, null);
    }

    /**
     * Example: ESQ_MESSAGES with a refresh goes to the repository even when offline. Otherwise an
     * offline call uses Room unless AppConstants.isIsTesting() is true. Online with a cached row
     * and no refresh, the cache is used. Every other case asks the repository. boxID must not be
     * null.
     */
    public void startBoxListCall(boolean isConnected, boolean isRefreshList, String reason,
                                 final FormListFragment.BoxListRefreshedCallback callback) {
        // a refreshed message box always asks the server, other boxes use the cache if possible
        if(boxID.equals("ESQ_MESSAGES") && isRefreshList){
            this.isLoading = true;
            BoxListRepository.getInstance().getBoxList(this, serviceID, reason, callback);
        } else {
            if (!isConnected && !AppConstants.isIsTesting()) {
                loadCurrentBox();
            } else {
                if (inCache && !isRefreshList && !AppConstants.isIsTesting()) {
                    // The callback runs before the cached box is loaded, not after.
                    if(callback != null) callback.onBoxListRefreshed();
                    loadCurrentBox();
                } else {
                    this.isLoading = true;
                    BoxListRepository.getInstance().getBoxList(this, serviceID, reason, callback);
                }
            }
        }
    }

    public MutableLiveData<Box> getLiveData() {
        return liveDataBox;
    }

    /**
     * A hidden ESQ_MESSAGES box is swapped for the first inbox box and boxID is changed to it, so
     * later loadCurrentBox and startBoxListCall calls work on the inbox. With no inbox the hidden
     * box itself is used. A list without boxID changes nothing.
     */
    public void setLiveDateBox(Boxlist boxList) {
        if ( boxList == null ) return;

        Box box = boxList.getBoxWithId(boxID);
        if (box != null && (box.getBoxid().equals("ESQ_MESSAGES") && box.getType() == Box.BoxType.hidden)) {
            Box firstInbox = getFirstInbox(boxList);
            if(firstInbox != null){
                boxID = firstInbox.getBoxid();
                box = firstInbox;
            }
        }
        if (box != null)
        {
            boxLiveData.postValue(box);
            updateBoxValues(box, boxList.getServiceTitle());
            liveDataBox.setValue(box);
        }
    }

    /**
     * Walks sections and their boxes in list order and returns the first box of type inbox, or
     * null.
     */
    private Box getFirstInbox(Boxlist boxList) {
        if(boxList == null) return null;
        for (BoxlistSection bls : boxList.getSections()) {
            for (Box container : bls.getBoxes()) {
                if (container.getType() == Box.BoxType.inbox) return container;
            }
        }
        return null;
    }

    public void removeSelection(){
        if(adapter != null) {
            // The index is looked up before selectedFormID is cleared, so the previously selected
            // row can still be redrawn.
            Integer index = adapter.formsIndexList.get(selectedFormID);
            selectedFormID = null;
            adapter.selectedItemID = null;
            for(FormPin p : pins){
                p.setSelected(false);
            }
            if(index != null){
                adapter.notifyItemChanged(index);
            }
        }
    }

    public void selectForm(String id){
        if(adapter != null) {
            // An id the adapter does not know clears the selection instead.
            if(adapter.formsIndexList.containsKey(id)) {
                String lastId = selectedFormID;
                selectedFormID = id;
                adapter.selectedItemID = id;
                for (FormPin p : pins) {
                    p.setSelected(selectedFormID.equals(p.getForm().getId()));
                }
                Integer index = adapter.formsIndexList.get(selectedFormID);
                // Both the new and the old row are redrawn; lastIndex is null when the previous id
                // has no entry, for example when nothing was selected before.
                Integer lastIndex = adapter.formsIndexList.get(lastId);
                if(index != null) adapter.notifyItemChanged(index);
                if(lastIndex != null) adapter . notifyItemChanged(lastIndex);
            } else {
                removeSelection();
            }
        }
    }

    public boolean containsForm(String id){
        // adapter must be set.
        return adapter.formsIndexList.containsKey(id);
    }

    public void updateSearchResults(String s) {
        // Does nothing until updateBoxValues has created a filter. An empty string is then passed
        // to the filter as null, and filterCount is updated from the filter's callback. s must not
        // be null.
        if(flFilter != null) {
            this.searchText = s;
            final String filterString;
            if (s.isEmpty()) {
                filterString = null;
            } else {
                filterString = s;
            }
            flFilter.filter(filterString, currentFilterCount -> filterCount = currentFilterCount);
        }
    }

    public void publishFilterResult(ArrayList<FormHead> filteredFormList) {
        adapter.setFormList(filteredFormList);
        // adapter.sortData runs only when both sortValue and sortTitle are set; otherwise
        // rearrangeLists is used.
        if(sortValue != null && sortTitle != null) {
            adapter.sortData();
        } else {
            adapter.rearrangeLists();
        }
        // Pins are rebuilt after the adapter gets the filtered list, because updatePins reads the
        // adapter's items.
        updatePins();
        // A new Object on each call makes observers fire on every publish, although the value
        // carries no data.
        updatePinsEvent.postValue(new Object());
        adapter.notifyDataSetChanged();

        if(callBack != null){
            callBack.onFilterTaskFinished();
        }
    }

    public LiveData<Integer> getEmptyBoxVisibilityLiveData() {
        return _emptyBoxVisibility;
    }


    public void onEmptyBoxVisibility(final int visibility) {
        _emptyBoxVisibility.postValue(visibility);
    }

    public LiveData<String> getFormListCountTextLiveData() {
        return _formListCountText;
    }

    public void onFormListCountText(final String formListCountText) {
        _formListCountText.postValue(formListCountText);
    }

    public LiveData<String> getEmptyBoxTextLiveData() {
        return _emptyBoxText;
    }

    public void onEmptyBoxText(final String text) {
        _emptyBoxText.postValue(text);
    }

    public LiveData<String> getEmptyBoxIconLiveData() {
        return _emptyBoxIcon;
    }

    public void onEmptyBoxIcon(final String icon) {
        _emptyBoxIcon.postValue(icon);
    }
}

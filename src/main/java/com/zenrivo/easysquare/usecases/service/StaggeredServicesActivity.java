/*
 * Shows the signed-in user's services as a grid of folder headers and columns of tiles, expands a
 * tapped tile to list its boxes, and opens the form, link or activation screen that a box or
 * service leads to. onCreate builds the adapter, its two renderers and the grid, then moves
 * leftover Realm form rows into Room, checks for an app update and asks for the notification
 * permission. The overridden updateServiceData rebuilds the tiles and the action-bar services,
 * schedules cache preloading, and then either follows a pending entry URI through executeLink or
 * reloads the selected service's box list. loadBoxList attaches boxListObserver to a fresh
 * BoxListViewModel, and updateBoxListData expands the tile or navigates straight into a box. The
 * fields selectedServiceID, selectedView, selectedBoxId, parser and intent are shared by all these
 * paths, and handleServiceAccess fills intent for its callers to start.
 */
package com.zenrivo.easysquare.usecases.service;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.microsoft.appcenter.crashes.Crashes;
import com.zenrivo.easysquare.AuthenticatedBaseActivity;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.jobs.LoadNotificationsJob;
import com.zenrivo.easysquare.cache.CacheWorker;
import com.zenrivo.easysquare.cache.LoadBoxListData;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.boxlist.BoxlistSection;
import com.zenrivo.easysquare.data.notification.NotificationUpdates;
import com.zenrivo.easysquare.data.onboarding.BrandSettings;
import com.zenrivo.easysquare.data.service.ServiceFolder;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.database.ServicesDAO;
import com.zenrivo.easysquare.database.data.FormData;
import com.zenrivo.easysquare.database.data.MigrationFormData;
import com.zenrivo.easysquare.database.data.NotificationData;
import com.zenrivo.easysquare.database.data.RealmLiveData;
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase;
import com.zenrivo.easysquare.database.roomdatabase.RoomInteractor;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.usecases.navigation.DeepLinkURIParser;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.service.column.ColumnModel;
import com.zenrivo.easysquare.usecases.service.column.ColumnRenderer;
import com.zenrivo.easysquare.usecases.service.folder.ServiceFolderViewRenderer;
import com.zenrivo.easysquare.usecases.service.item.ServiceItemHolder;
import com.zenrivo.easysquare.usecases.service.item.ServiceItemViewRenderer;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.ConnectivityUtil;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.EsqLocationManager;
import com.zenrivo.easysquare.util.ServerBrandConfig;
import com.zenrivo.easysquare.util.SwitchChangeEvent;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.VerticalTextView;
import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.easysquare.util.widget.IconTextView;
import com.zenrivo.easysquare.viewmodel.BoxListViewModel;
import com.zenrivo.easysquare.viewmodel.PermissionsViewModel;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

@SuppressWarnings({"squid:S1192"})
public class StaggeredServicesActivity extends AuthenticatedBaseActivity {

    // Keys under which each tile view carries its ServiceItemHolder and its model object; the
    // click listeners and updateBoxListData read both values back from a view with getTag.
    public static final int TAG_HOLDER = R.string.tag_holder;
    public static final int TAG_MODEL = R.string.tag_model;

    // A folder whose service group equals this string is not shown as tiles; instead its first
    // item becomes an action-bar entry with a message counter.
    private static final String MESSAGE_SERVICE_TITLE = "MESSAGES";
    // Badge text used in place of the number whenever the counter is above 99.
    private static final String ROUNDED_VALUE = "99+";
    private static final int REQUEST_UPDATE = 100;

    // The observer is kept in a final field so that each BoxListViewModel created by loadBoxList
    // gets the same observer instance.
    private final Observer<Boxlist> boxListObserver = this::updateBoxListData;
    // Visible boxes of the last received box list, meaning those that are not hidden and have an
    // id; updateBoxListData clears and refills it, and onStop drops the selection when it holds
    // one entry or none.
    private ArrayList<Box> boxList = new ArrayList<>();
    // Services taken from the message folders; onCreateOptionsMenu turns each entry with a service
    // id into a menu item, and it is refilled on every updateServiceData.
    private ArrayList<ServiceItem> actionServices = new ArrayList<>();
    private ProgressDialog progressDialog;
    RecyclerView serviceGroupRecycler;
    // Pending navigation set by handleServiceAccess when a service can't be opened in place (app
    // link or FSC activation); callers start it and then reset it to null.
    private Intent intent;
    int actionGroupId = 0;
    // Parsed deep link, set by executeLink for deepjump and deeplink; while it is non-null,
    // box-list results follow the link's box and form ids. initView and a completed box navigation
    // clear it.
    private DeepLinkURIParser parser;
    // Written on a background executor thread in onCreateOptionsMenu, with the latest read-state
    // rows for one action service.
    private List<NotificationData> results;
    // Room LiveData of notification rows; every emission redraws all adapter items.
    private LiveData<List<NotificationData>> resultsAllEntries;
    // Number of grid columns, and also the number of ColumnModels built for each folder.
    private int viewColumns;
    private Boxlist boxlistXML;
    // Box to open directly; it comes from a deep link, from a service with a single box, or from a
    // tapped box row.
    private String selectedBoxId;
    // Id of the service whose tile is expanded or is being loaded; most listeners and lifecycle
    // methods branch on it, and handleServiceAccess expects it to be set before it is called.
    private String selectedServiceID;
    private AppUpdateManager appUpdateManager;
    private RoomInteractor roomInteractor;

    // Tile view that is currently expanded; a tap on another tile collapses it first, and
    // updateBoxListData expands it once its box list arrives.
    public View selectedView;
    // Last tapped service; onStart passes its xu class to the FSC activation screen.
    public ServiceItem serviceItem;

    // Filled by getLocationOnScreen, so index 1 holds the vertical screen coordinate of the tapped
    // view in pixels.
    int[] selectedViewScreenPosition = new int[2];
    int displayHeight;
    // start and end form an inclusive adapter range refreshed after an expand or collapse
    // animation, through notifyItemRangeChanged(start, end - start + 1).
    int start = 0;
    int end = 0;
    // Set once a deep link has been matched to a service, so that initView then clears the entry
    // URI.
    boolean entryHasBeenUsed = false;
    // Tile height in pixels, used as the offset in the scroll calculations.
    int minHeightTile;
    int animationDuration;
    private BoxListViewModel boxlistViewModel;
    private VerticalTextView verticalTextViewTestLabel;
    // Set while the location permission dialog is open, so the onResume that follows it skips the
    // notification request once.
    boolean permissionHandling = false;
    // Set by a tile tap and read once by loadBoxList, which then asks the view model for a
    // network-only call.
    private boolean boxClicked = false;
    // Link type of the last executed entry URI; after a deeplink, onStop finishes this activity
    // when it is not the task root.
    ESQLinkUtil.LinkNavigationType navType;

    // Registered while the field is initialized, because an activity must register result
    // launchers before it is started; the result callback ignores whether the permission was
    // granted.
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {

    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation so that an entry URI is cleared only after a link of this
        // instance has been matched to a service.
        entryHasBeenUsed = false;
        initContent(R.layout.activity_drawer_logo_recycler, R.layout.content_staggered);

        final Resources resources = getResources();
        // The default tile height is replaced by the small dimension when the lower-cased
        // serviceTileHeight string equals the SMALL constant's toString.
        minHeightTile = (int) resources.getDimension(R.dimen.height_tile_min);
        if (getResources().getString(R.string.serviceTileHeight).toLowerCase().equals(AppConstants.ServiceTileHeight.SMALL.toString())) {
            minHeightTile = (int) resources.getDimension(R.dimen.height_tile_small);
        }
        // Scroll animations in this class run for twice the platform's long animation time.
        animationDuration = resources.getInteger(android.R.integer.config_longAnimTime);
        displayHeight = resources.getDisplayMetrics().heightPixels;
        viewColumns = getResources().getInteger(R.integer.viewColumns);
        // On tablets held in portrait the column count comes from a separate integer resource.
        if (EasysquareApplication.getInstance().isTablet() && Utils.isActualDeviceOrientationPortraitMode(this)) {
            viewColumns = getResources().getInteger(R.integer.viewColumnsPortraitMode);
        }

        // test label
        verticalTextViewTestLabel = findViewById(R.id.testVersionLabelStaggeredActivity);

        // The adapter is created before the notification observer and the renderers, because both
        // refer to it.
        adapter = new StaggeredServiceAdapter();

        roomInteractor = new RoomInteractor(AppDatabase.getInstance(getApplicationContext()));

        AppDatabase db = AppDatabase.getInstance(getApplicationContext());
        // Any change to the read-state rows calls notifyDataSetChanged, so every tile is rebound
        // with fresh data.
        resultsAllEntries = db.notificationsDao().getReadFormResults();
        if (resultsAllEntries != null) {
            resultsAllEntries.observe(this, res -> {
                adapter.notifyDataSetChanged();
            });
        }

        // One ServiceItemViewRenderer is shared: ColumnRenderer draws tiles with it, and
        // updateBoxListData and the tile listener expand and collapse cards through it.
        renderer = new ServiceItemViewRenderer(this, boxItemClickListener);

        // View type 0 draws ServiceFolder headers and type 1 draws ColumnModel objects, the two
        // kinds of objects updateServiceData puts into the adapter list.
        adapter.registerRenderer(new ServiceFolderViewRenderer(0, this));
        adapter.registerRenderer(new ColumnRenderer(1, this, serviceClickListener, widgetListener, renderer));

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, viewColumns, LinearLayoutManager.VERTICAL, false);
        // Each folder header spans every column, while each ColumnModel takes one span; with
        // viewColumns = 2, a folder row is followed by its two columns side by side.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // folder headers span the whole row
                if (adapter.getItems().get(position) instanceof ServiceFolder) {
                    return viewColumns;
                }
                return 1;
            }
        });

        serviceGroupRecycler = findViewById(R.id.service_list_recycler);
        serviceGroupRecycler.setAdapter(adapter);
        ((SimpleItemAnimator) serviceGroupRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        serviceGroupRecycler.setLayoutManager(gridLayoutManager);

        drawerViewModel.setShowUserSpecificDrawer(true);

        // These three steps run in this order after the list is set up; the migration finishes
        // before the update check and the permission request start.
        migrateFormDataFromRealmToRoom(db);
        checkForAppUpdates();
        askNotificationPermission();
    }

    private void askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 onward, so older devices
        // skip the request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // ask only once
                if (!preferences.getBoolean("pref_pushnotifications", false)) {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("pref_pushnotifications", true);
                    editor.apply();
                }
            }
        }
    }

    private void migrateFormDataFromRealmToRoom(AppDatabase db) {
        // Rows waiting in Realm are copied into Room as FormData and then deleted from Realm, with
        // a progress dialog shown while this runs.
        ServicesDAO dataProvider = new ServicesDAO(Realm.getDefaultInstance());
        RealmLiveData<MigrationFormData> result = dataProvider.getAllMigrationFormDataRows();

        // The dialog and the loop run only when at least one migration row exists.
        if (result != null && result.getResults().size() > 0) {
            // show progress dialog to take data from realm and put it in room
            progressDialog = new ProgressDialog(this);
            progressDialog.setMax(100);
            progressDialog.setTitle(getString(R.string.progressDialogTitle_loadData));
            progressDialog.setMessage(getString(R.string.progressDialogMessage_loadData));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();

            // check if dao migration row HAS data first/current time
            // if true then copy data to room
            while (dataProvider.getAllMigrationFormDataRows().getResults().size() > 0) {
                RealmLiveData<MigrationFormData> migrationFormDataRealmLiveData = dataProvider.getAllMigrationFormDataRows();
                for (int i = 0; i < migrationFormDataRealmLiveData.getResults().size(); i++) {
                    // copyFromRealm returns a detached copy, so its key and form string stay
                    // readable after the Realm row is deleted a few lines below.
                    MigrationFormData realmEntry = Realm.getDefaultInstance().copyFromRealm(migrationFormDataRealmLiveData.getResults().get(i));
                    if (realmEntry != null) {
                        FormData formData = new FormData();
                        // The migrated entry keeps the Realm key as its path and the form
                        // contents; timestamp, original id and root id are cleared.
                        formData.setPath(realmEntry.key);
                        formData.clearTimestamp();
                        formData.clearOrigId();
                        formData.clearRootId();
                        formData.setFormString(realmEntry.getFormAsString());

                        // The form is written to a file before the row is inserted into Room.
                        formData.writeFormAsFile();

                        RoomInteractor roomInteractor = new RoomInteractor(AppDatabase.getInstance(EasysquareApplication.getInstance().getApplicationContext()));
                        roomInteractor.insertFormData(formData);
                        // delete realm row here
                        Realm.getDefaultInstance().executeTransaction(realm -> {
                            // Realm allows deletes only inside a write transaction, hence the
                            // executeTransaction wrapper.
                            dataProvider.deleteFormDataRow(realmEntry.key);
                        });
                        if (migrationFormDataRealmLiveData.getResults().size() > 0) {
                            // Progress is i * 100 / size; for example the third of four rows (i =
                            // 2) gives 200 / 4 = 50.
                            int value = (i * 100) / migrationFormDataRealmLiveData.getResults().size();
                            progressDialog.setProgress(value);
                        }
                    }
                }
            }

            progressDialog.dismiss();
        }
    }

    private void checkForAppUpdates() {
        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(this);

        // Returns a task that delivers the update info.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Evaluates the update info once it is available.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // handleUpdate reads getResult from the task, which holds a value here because this is
            // the success listener.
            handleUpdate(appUpdateManager, appUpdateInfoTask);
        });
    }

    /**
     * Shows the app update dialog if an update is available or in progress
     */
    public void handleUpdate(AppUpdateManager appUpdateManager, Task<AppUpdateInfo> appUpdateInfoTask) {
        // An available update and a developer-triggered update in progress both lead to the same
        // daily-limited dialog; other states show nothing.
        if (appUpdateInfoTask.getResult().updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            calculateToShowAppUpdateDialog();
        } else if (appUpdateInfoTask.getResult().updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            calculateToShowAppUpdateDialog();
        }
    }

    private void calculateToShowAppUpdateDialog() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The dialog is limited to one showing per day of the year; the default -1 never equals a
        // real day, so the first check always shows it. Shown on day 45, it is skipped for the
        // rest of day 45 and shown again on day 46.
        int lastTimeShownOfDay = sharedPreferences.getInt("showAppUpdateDialog_last_time", -1);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if(today != lastTimeShownOfDay) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("showAppUpdateDialog_last_time", today);
            // commit writes synchronously, so the day is stored before the dialog appears.
            editor.commit();
            createAppUpdateDialog();
        }
    }

    private void createAppUpdateDialog() {
        // The positive button opens this package's store page through a VIEW intent limited to the
        // store app; the negative button only cancels the dialog.
        DialogManager.showDialog(this,
                getString(R.string.update_available_title),
                String.format(getString(R.string.update_available_message), getString(R.string.app_name)),
                getString(R.string.update_available_positiveButton),
                getString(R.string.update_available_negativeButton),
                ((dialog, which) -> {
                    Intent in = new Intent(Intent.ACTION_VIEW);
                    in.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    in.setPackage("com.android.vending");
                    startActivity(in);
                }),
                                ((dialog, which) -> dialog.cancel())
        );
    }

    /**
     * Adds the action bar services (e.g. messages) with their unread counters to the menu
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu is rebuilt only when action services exist.
        if (menu != null && !actionServices.isEmpty()) {
            menu.clear();

            for (ServiceItem actionServiceItem : actionServices) {
                if (actionServiceItem.getServiceId() != null) {
                    // The item id is the hash code of the service id, and onOptionsItemSelected
                    // matches taps against it.
                    MenuItem serviceItem = menu.add(actionGroupId, actionServiceItem.getServiceId().hashCode(), 1, actionServiceItem.getTitle());
                    serviceItem.setActionView(R.layout.menu_item_service);
                    serviceItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    IconTextView serviceIcon = serviceItem.getActionView().findViewById(R.id.action_icon);
                    serviceIcon.setIcon(getString(R.string.mail_icon));
                    final String serviceId = actionServiceItem.getServiceId();

                    // The unread count comes from Room on a new single-thread executor, because
                    // Room doesn't allow queries on the main thread by default; the badge is then
                    // set through runOnUiThread.
                    Executors.newSingleThreadExecutor().execute(() -> {

                        AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                        results = db.notificationsDao().getReadFormResultList(serviceId, true);

                        int liveCount;

                        // When the first read row of the service has showUnread false, its total
                        // count is shown; otherwise the unread rows whose service id matches the
                        // pattern serviceId% are counted. 5 shows "5", 120 shows "99+", and 0
                        // hides the badge.
                        if (results != null && results.size() > 0 && !results.get(0).getShowUnread()) {
                            liveCount = results.get(0).getTotalCount();
                        } else {
                            List<NotificationData> unreadResults = db.notificationsDao().getReadFormResultList(serviceId + "%", false);
                            liveCount = (unreadResults != null ? unreadResults.size() : 0);
                        }

                        runOnUiThread(() -> {
                            TextView countView = serviceItem.getActionView().findViewById(R.id.service_count);
                            countView.setText(String.valueOf(liveCount > 99 ? ROUNDED_VALUE : liveCount));
                            countView.setVisibility((liveCount > 0) ? View.VISIBLE : View.INVISIBLE);
                            // A custom action view takes the click itself, so the click is passed
                            // on to onOptionsItemSelected by hand.
                            serviceItem.getActionView().setOnClickListener(v -> onOptionsItemSelected(serviceItem));
                        });
                    });
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * call specific service on Options Menu(Top action-icons - hier Message) click
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The tapped id is compared with the hash of every action service id. On a match the
        // service's form screen opens, or, when handleServiceAccess returns false, the intent it
        // prepared (app link or FSC activation) is started.
        for (ServiceItem actionServiceItem : actionServices) {
            if (actionServiceItem.getServiceId() != null && item.getItemId() == actionServiceItem.getServiceId().hashCode()) {
                String selectedActionBarServiceID = actionServiceItem.getServiceId();
                String xuClass = actionServiceItem.getXuClass();

                if (handleServiceAccess(actionServiceItem)) {
                    showOptionsService(selectedActionBarServiceID, xuClass);
                } else {
                    selectedServiceID = null;
                    if (intent != null) {
                        startActivityForwardAnimation(intent);
                        mainViewModel.setNavigating(true);
                        intent = null;
                    }
                }
            }
        }
        // The base class is always called, whether or not an action service matched.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A forced FSC activation starts only when no entry URI is pending, the launching intent
        // has fsc_fst set, the brand registers immediately, and activation hasn't succeeded yet.
        if (mainViewModel.getEntryUri() == null
                && getIntent().getBooleanExtra("fsc_fst", false)
                && ServerBrandConfig.getInstance().regMethod.equals(BrandSettings.RegistrationMethods.immediate)
                && !account.isFscActivationSucceeded()) {

            // Remove the forcedStart flag, otherwise its called on every activity start
            getIntent().removeExtra("fsc_fst");

            // start FSC activation
            Intent forcedIntent = IntentUtils.getInputFSCActivityIntent(serviceItem != null ? serviceItem.getXuClass() : null);
            startActivityForwardAnimation(forcedIntent);
            mainViewModel.setNavigating(true);
        }

        if (this.drawerViewModel != null) {
            // The refresh is continuous only when there is connectivity, no forced service update,
            // and a list head whose continuousRefresh flag is set.
            boolean continuousRefresh = mainViewModel.hasConnectivity()
                    && !this.drawerViewModel.forceServiceUpdate()
                    && this.drawerViewModel.getServiceListHead() != null
                    && this.drawerViewModel.getServiceListHead().getContinuousRefresh();
            this.triggerUpdateServiceData(continuousRefresh);
        }

        // On return, the list scrolls to the adapter position of the column that holds the
        // selected service.
        if (selectedServiceID != null) {
            if (serviceGroupRecycler != null && serviceGroupRecycler.getLayoutManager() instanceof GridLayoutManager) {
                if (adapter != null) {
                    Integer selectedPosition = adapter.getPositionForNestedService(selectedServiceID);
                    if (selectedPosition != null) {
                        serviceGroupRecycler.scrollToPosition(selectedPosition);
                    }
                }
            }
        }

        // After a successful FSC activation the stored service id becomes the selection and its
        // box list is loaded; the id is cleared first so this happens only once. Without success,
        // any stored id is dropped.
        if (account != null && account.isFscActivationSucceeded()) {
            //if FSC-Activation did finish successful, load boxlist of service.
            if (account.getFscActivatedServiceId() != null) {
                selectedServiceID = account.getFscActivatedServiceId();
                account.setFscActivatedServiceId(null);
                loadBoxList();
            }
        } else if (account != null) {
            account.setFscActivatedServiceId(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showTestLabelForTestVersion();

        // The permission dialog pauses and resumes the activity, so the resume that follows it
        // skips the notification request once and then resets the flag.
        if(!permissionHandling) {
            sendNotificationRequest();
        }
        permissionHandling = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && selectedServiceID != null) {
            if (serviceGroupRecycler != null && serviceGroupRecycler.getLayoutManager() instanceof GridLayoutManager) {
                if (adapter != null) {
                    // A stored screen coordinate is passed to scrollToPosition as it is. Without
                    // one, positions up to 3 scroll to 0 (position minus itself) and larger
                    // positions scroll to themselves, and on tablets the target is one less:
                    // position 2 gives 0, position 7 gives 7, and 7 on a tablet gives 6.
                    if (selectedViewScreenPosition[1] != 0) {
                        serviceGroupRecycler.scrollToPosition(selectedViewScreenPosition[1]);
                    } else {
                        if (adapter.getPositionForNestedService(selectedServiceID) != null) {
                            int padding = Objects.requireNonNull(adapter.getPositionForNestedService(selectedServiceID)) <= 3 ? Objects.requireNonNull(adapter.getPositionForNestedService(selectedServiceID)) : 0;
                            if (EasysquareApplication.getInstance().isTablet()) {
                                padding = 1;
                            }
                            serviceGroupRecycler.scrollToPosition(Objects.requireNonNull(adapter.getPositionForNestedService(selectedServiceID)) - padding);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Reset so that the next updateServiceData may load the selected service's box list again.
        mainViewModel.isLoadBoxListForSelectedServiceId = false;
        // An instance opened by a deeplink finishes when it stops, unless it is the root of its
        // task.
        if (navType == ESQLinkUtil.LinkNavigationType.deeplink && !isTaskRoot()) {
            finish();
        }
        // The selection is kept only when the last box list had more than one visible box.
        if(boxList.size() <=1) {
            selectedServiceID = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the notification observer registered in onCreate.
        resultsAllEntries.removeObservers(this);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // Invalidating the menu makes onCreateOptionsMenu rebuild the action-bar services with
        // fresh counters.
        this.invalidateOptionsMenu();
        findViewById(R.id.coordinator).setVisibility(View.VISIBLE);

        // Link state is dropped here; the entry URI itself is cleared only once a link has been
        // matched to a service.
        parser = null;
        if (entryHasBeenUsed) {
            mainViewModel.setEntryUri(null);
        }
        selectedBoxId = null;
    }

    // region - LinkLogic
    private void executeLink() {
        // Nothing happens while a navigation is in progress. The entry URI must be non-null here;
        // updateServiceData checks this before calling.
        if (!mainViewModel.isNavigating()) {
            navType = ESQLinkUtil.getLinkNavigationType(mainViewModel.getEntryUri());

            Intent i = ESQLinkUtil.getNavigationIntent(mainViewModel.getEntryUri().toString(), null);
            // check what link-type the navigation uses
            switch (navType) {
                // A deepquery opens its resolved intent directly, without animation.
                case deepquery:
                    if (i != null) {
                        startActivityWithoutAnimation(i);
                        mainViewModel.setNavigating(true);
                    }
                    break;
                // deepjump and deeplink share one path: a link with an xu class opens that
                // service, and a link with only a service group scrolls to that group.
                case deepjump:
                case deeplink:
                    if (i != null && i.getData() != null) {
                        parser = DeepLinkURIParser.withUri(i.getData());
                        String deepLinkDescription = parser.toString();
                        EsqLog.logPerformDeepTransition(navType.name(), deepLinkDescription);

                        if (parser.getXuclass() != null) {
                            // The grid tiles are searched first; the action-bar services are
                            // checked only when no tile matches, and the loop doesn't break, so
                            // the last match wins.
                            ServiceItem itemWithXuComponent = adapter.getServiceItem(parser.getXuclass());
                            if (itemWithXuComponent == null) {
                                for (ServiceItem actionServiceItem : actionServices) {
                                    // handle action bar service click (e.g. Nachrichten)
                                    if (actionServiceItem.getXuClass().equals(parser.getXuclass())) {
                                        itemWithXuComponent = actionServiceItem;
                                    }
                                }
                            }
                            selectedServiceID = itemWithXuComponent != null ? itemWithXuComponent.getServiceId() : null;
                            if (selectedServiceID != null) {
                                // remember link is connected (with selectedServiceID) for connect entranceUri with correct service
                                entryHasBeenUsed = true;
                                // For a service that can be used in place its box list is loaded,
                                // and updateBoxListData then follows the parser's box id;
                                // otherwise the intent prepared by handleServiceAccess is started.
                                if (handleServiceAccess(itemWithXuComponent)) {
                                    loadBoxList();
                                } else {
                                    selectedServiceID = null;
                                    if (intent != null) {
                                        startActivityWithoutAnimation(intent);
                                        mainViewModel.setNavigating(true);
                                        intent = null;
                                    }
                                }
                            } else {
                                // No service matches the link: the failure is logged, and the view
                                // is reset when this is the task root, otherwise the activity
                                // finishes.
                                EsqLog.logPerformDeepTransition(navType.name(), deepLinkDescription, "service");

                                if (isTaskRoot()) {
                                    initView(null);
                                } else {
                                    finish();
                                }
                            }
                        } else if (parser.getServiceGroup() != null) {
                            // The list scrolls to the index of the group's header.
                            serviceGroupRecycler.scrollToPosition(adapter.getServiceGroupIndex(parser.getServiceGroup()));
                            initView(null);
                        }
                    }
                    break;
                // Any other link type only resets the view.
                default:
                    initView(null);
                    break;
            }
        }
    }
    // endregion

    // region - RecyclerAdapter
    @Override
    protected void updateServiceData(ServiceListData serviceListData) {
        super.updateServiceData(serviceListData);

        if (account == null) {
            // Without an account the error is reported and the base class's onboarding fallback
            // runs.
            Crashes.trackError(new Exception("Account object is null"));
            fallBackToOnBoardingOnIllegalState();
        } else {
            if (serviceListData != null) {
                drawerViewModel.setServiceListHead(serviceListData.getHead());
                //Rebuild Services (especially folders could have changed)
                account.getEsqServices().clear();

                ArrayList<Object> tempItems = new ArrayList<>();
                actionServices.clear();
                if (serviceListData.getFolderList() != null && serviceListData.getFolderList().getServiceFolders() != null) {
                    List<LoadBoxListData> listData = new ArrayList<>();

                    for (ServiceFolder folder : serviceListData.getFolderList().getServiceFolders()) {
                        // A message folder with items gives its first item to the action bar; an
                        // EsqService is created for it only when it has no app link.
                        if (MESSAGE_SERVICE_TITLE.equals(folder.getServiceGroup()) && !folder.getServiceItems().isEmpty()) {
                            ServiceItem actionServiceItem = folder.getServiceItems().get(0);
                            if (actionServiceItem != null) {
                                actionServices.add(actionServiceItem);

                                if (actionServiceItem.getApp() == null) {
                                    EsqService esqService = EsqService.createServiceFromServiceItem(actionServiceItem, account, this);
                                    account.getEsqServices().add(esqService);
                                }
                            }
                        } else {
                            // Every other folder adds its header followed by viewColumns
                            // ColumnModels, flagged as first (index 0) and last (index viewColumns
                            // - 1).
                            tempItems.add(folder);

                            List<ColumnModel> columns = new ArrayList<>();
                            for (int i = 0; i < viewColumns; i++) {
                                columns.add(new ColumnModel(i == 0, i == viewColumns - 1));
                            }

                            int index = -1;
                            for (ServiceItem item : folder.getServiceItems()) {
                                index++;
                                // Items are dealt out in turn with index % viewColumns: five items
                                // in two columns put items 0, 2 and 4 in column 0 and items 1 and
                                // 3 in column 1.
                                columns.get(index % viewColumns).getItems().add(item);

                                // Only items without an app link get an EsqService with a caching
                                // strategy, and only these can be queued for preloading.
                                if (item.getApp() == null) {
                                    EsqService esqService = EsqService.createServiceFromServiceItem(item, account, this);
                                    esqService.setCachingStrategy(item.getCachingStrategy(getBaseContext()));
                                    account.getEsqServices().add(esqService);

                                    if(item.getPreloadContent()) {
                                        Timber.d("=== isPreload: %s", item.getTitle());
                                        // The preload URL is the account's base server URL
                                        // followed by the service URL.
                                        String baseServerUrl = this.account.getBaseServerUrl() + esqService.getServiceURL();
                                        String serviceId = esqService.getServiceId();
                                        listData.add(new LoadBoxListData(baseServerUrl, serviceId));
                                    }
                                }
                            }

                            tempItems.addAll(columns);
                        }
                    }

                    // The preload list is sent to CacheWorker as JSON together with the account
                    // id; with ExistingWorkPolicy.KEEP, a pending or running work item of the same
                    // unique name stays and this request is dropped.
                    if(listData.size() > 0) {
                        Gson gSon = new Gson();
                        String gSonListData = gSon.toJson(listData, new TypeToken<List<LoadBoxListData>>(){}.getType());

                        // Create the input data for the WorkManager using the preload data and the account id
                        Data.Builder builder = new Data.Builder();
                        builder.putString("key_load_box_data_json", gSonListData);
                        builder.putString("key_account_id", this.account.getAccountId());

                        // Create a OneTimeWorkRequest with input data
                        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(CacheWorker.class)
                                .setInputData(builder.build())
                                .build();

                        // Enqueue the work request
                        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("cache_worker_name", ExistingWorkPolicy.KEEP, workRequest);
                    }
                }

                // An empty result, for example data with only a message folder, leaves the
                // adapter's previous items in place.
                if (adapter != null && tempItems.size() > 0) {
                    adapter.setItems(tempItems);
                }

                // A pending entry URI takes priority. Otherwise the selected service's box list is
                // reloaded once, guarded by the flag that onStop resets, and then the view is
                // reset.
                if (mainViewModel.getEntryUri() != null) {
                    executeLink();
                } else {
                    if (selectedServiceID != null) {
                        if (!mainViewModel.isLoadBoxListForSelectedServiceId) { // condition to prevent double box call of deep link
                            loadBoxList();
                            mainViewModel.isLoadBoxListForSelectedServiceId = true;
                        }
                    }
                    initView(null);
                }
            } else {
                // A null service list is logged as a failed transition and shown as an error
                // dialog; dismissing it resets the view.
                EsqLog.logPerformDeepTransition(mainViewModel, parser, "service");
                showBasicDialog((dialog, which) -> {
                    if (dialog != null) {
                        dialog.dismiss();
                        initView(null);
                    }
                }, R.string.service_errorservices);
            }
        }

        // The progress bar is hidden after every path above.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void loadBoxList() {

        // Observers of the previous view model are removed first, so results for an earlier
        // selection no longer reach updateBoxListData.
        if (boxlistViewModel != null && boxlistViewModel.getLiveData().hasObservers()) {
            boxlistViewModel.getLiveData().removeObservers(this);
        }

        // Each load creates a new view model bound to the current selectedServiceID, so that id
        // must be set before this call.
        boxlistViewModel = new BoxListViewModel(selectedServiceID);
        boxlistViewModel.getLiveData().observe(this, boxListObserver);
        // boxClicked is true only for a load started by a tile tap, and it is cleared here so
        // later loads use the default call.
        boolean onlyNetworkCall = boxClicked;
        boxClicked = false;
        EsqService service = account.getService(selectedServiceID);
        service.getCachedBoxlist();
        boxlistViewModel.startBoxListCall(mainViewModel.hasConnectivity(), onlyNetworkCall);

    }

    // endregion

    /**
     * call specific service one Options Menu(Top action-icons - hier Message) click
     */
    private void showOptionsService(String selectedActionBarServiceID, String xuClass) {
        // Opens the form screen of an action-bar service with the current entry URI.
        startActivityForwardAnimation(IntentUtils.getFormActivityIntent(selectedActionBarServiceID, xuClass, false, false, mainViewModel.getEntryUri()));
    }

    private void updateBoxListData(Boxlist boxlist) {
        // Results that arrive while another screen is opening are ignored.
        if (mainViewModel.isNavigating()) {
            return;
        }
        this.boxlistXML = boxlist;
        // delete old data
        boxList.clear();

        // A missing selection, a null list or a list without sections ends here. With a selection
        // an error dialog appears, and dismissing it clears the selection only when a deep link is
        // being followed; without a selection the view is simply reset.
        if (selectedServiceID == null || boxlistXML == null || boxlistXML.getSections().isEmpty()) {
            if (selectedServiceID != null) {
                EsqLog.logPerformDeepTransition(mainViewModel, parser, "boxList");
                showBasicDialog((dialog, which) -> {
                    if (dialog != null) {
                        dialog.dismiss();
                        if (parser != null) {
                            initView(null);
                            selectedServiceID = null;
                        }
                    }
                }, R.string.service_errorboxlist);
            } else {
                initView(null);
            }
            return;
        }

        // fill list with all boxes
        for (BoxlistSection boxlistSection : boxlistXML.getSections()) {
            List<Box> notHiddenBoxes = boxlistSection.getBoxes();
            for (Box box : notHiddenBoxes) {
                // Hidden boxes and boxes without an id are left out of boxList.
                if (!(box.getType() == Box.BoxType.hidden) && box.getBoxid() != null) {
                    boxList.add(box);
                }
            }
        }

        // if parser is not null and has values filled, check-if-boxWithId exists and set selectedBoxId.
        selectedBoxId = (parser != null && boxlistXML.getBoxWithId(parser.getBoxid()) != null) ? parser.getBoxid() : null;
        // A single box is selected automatically and opened by the navigation step below, so the
        // tile is not expanded.
        if (boxList.size() == 1) {
            // set selectedBoxId No matter if deeplinkusing is one or not, because only one box is available
            // for check if selectedBoxId is empty or null
            selectedBoxId = selectedBoxId == null ? boxList.get(0).getBoxid() : selectedBoxId;
        } else {
            // update box list corresponding to received boxList-xml
            if (selectedView != null) {
                ServiceItemHolder holder = (ServiceItemHolder) selectedView.getTag(TAG_HOLDER);
                ServiceItem model = (ServiceItem) selectedView.getTag(TAG_MODEL);
                renderer.expandCardView(holder, model, boxList, selectedServiceID,
                        () -> adapter.notifyItemRangeChanged(start, end - start + 1));
            } else {
                renderer.setBoxListData(boxList, selectedServiceID);

                Integer boxListPosition = adapter.getPositionForNestedService(selectedServiceID);
                if (boxListPosition != null && serviceGroupRecycler.getLayoutManager() != null) {
                    ColumnModel co = (ColumnModel) adapter.getItems().get(boxListPosition);
                    // scroll to center current visible column of service item
                    int position = co.getIndexInColumn(selectedServiceID);
                    int point[] = {0, 0};
                    serviceGroupRecycler.getLocationOnScreen(point);
                    // scroll to top (minimal scroll to top) depending on position of item in grid list
                    serviceGroupRecycler.smoothScrollBy(0, (displayHeight - serviceGroupRecycler.getMeasuredHeight()) + (minHeightTile * (position + 1)), null, animationDuration * 2);
                }
                if (boxListPosition != null) {
                    adapter.notifyItemChanged(boxListPosition);
                }
            }
        }

        // A box with a link opens the resolved intent, and a link that resolves to nothing clears
        // selectedBoxId. A box without a link opens the form screen, without animation unless a
        // deep link is being followed.
        if (selectedBoxId != null) {
            Box alreadySelectedBox = boxlist.getBoxWithId(selectedBoxId);
            if (alreadySelectedBox != null) {
                String alreadySelectedBoxLink = alreadySelectedBox.getLink();
                if (alreadySelectedBoxLink != null) {
                    EsqService service = account.getService(selectedServiceID);
                    Intent intent = ESQLinkUtil.getNavigationIntent(alreadySelectedBoxLink, service != null ? service.getXuClass() : null);
                    if (intent != null) {
                        startActivityForwardAnimation(intent);
                        mainViewModel.setNavigating(true);
                    } else {
                        selectedBoxId = null;
                    }
                } else {
                    if (parser == null) {
                        startActivityWithoutAnimation(getFormActivityIntent(alreadySelectedBox));
                    } else {
                        startActivityForwardAnimation(getFormActivityIntent(alreadySelectedBox));
                    }
                }
                // The navigating flag is set only while a box is still selected, that is, unless
                // its link failed to resolve.
                if (selectedBoxId != null) {
                    mainViewModel.setNavigating(true);
                }
                // The parser is used up once its box has been handled.
                parser = null;
            }
        } else if (parser != null) {
            // The deep link named a box that isn't in the list, so an error dialog appears; a link
            // without a box id only resets the view.
            if (parser.getBoxid() != null) {
                EsqLog.logPerformDeepTransition(mainViewModel, parser, "box");
                showBasicDialog((dialog, which) -> {
                    if (dialog != null) {
                        dialog.dismiss();
                        initView(null);
                    }
                }, R.string.service_errorbox);
            } else {
                initView(null);
            }
        }
    }

    private Intent getFormActivityIntent(Box usedBox) {
        // Full screen is chosen when the box asks for it or the device isn't a tablet, so on
        // phones it is always true.
        boolean startFullScreen = usedBox.isFullscreen() || !EasysquareApplication.getInstance().isTablet() ? true : false;
        Intent i;

        if (parser == null) {
            // A box that should filter at start but has no filter form id is only logged; the
            // branches below then pick the screen as usual.
            if (usedBox.shouldFilterAtStart() && (usedBox.getFilterFormId() == null || usedBox.getFilterFormId().isEmpty())) {
                IllegalStateException e = new IllegalStateException("shouldFilterOnStart");
                EsqLog.logException("filterOnStart without set filterFormId for boxID: " + usedBox.getBoxid(), e);
            }

            // An unfiltered box with a filter-at-start form opens that form first, full screen,
            // marked with is_filter; FLAG_ACTIVITY_NO_HISTORY keeps that screen out of the back
            // stack once it is left.
            if (usedBox.getFilterFormId() != null && usedBox.shouldFilterAtStart() && !usedBox.isFiltered()) {
                Uri entranceUri = DeepLinkURIParser.createURI(selectedServiceID, selectedBoxId, null, usedBox.getFilterFormId(), "deeplink");
                i = IntentUtils.getFormActivityIntent(selectedServiceID, selectedBoxId, usedBox.showMapFeature(), true, entranceUri);
                i.putExtra("is_filter", true);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            } else if (usedBox.isSingleForm() && (!startFullScreen || !usedBox.getForceShowList())) {
                Uri entranceUri = null;
                if (startFullScreen) {
                    entranceUri = DeepLinkURIParser.createURI(selectedServiceID, selectedBoxId, null, usedBox.getForms().get(0).getId(), "deeplink");
                }
                i = IntentUtils.getFormActivityIntent(selectedServiceID, selectedBoxId, usedBox.showMapFeature(), startFullScreen, entranceUri);
            } else {
                i = IntentUtils.getFormActivityIntent(selectedServiceID, selectedBoxId, usedBox.showMapFeature(), startFullScreen, null);
            }
        } else if (usedBox.isFiltered()) {
            // With a deep link, a filtered box passes the entry URI through unchanged.
            i = IntentUtils.getFormActivityIntent(selectedServiceID, selectedBoxId, usedBox.showMapFeature(), startFullScreen, mainViewModel.getEntryUri());
        } else if (parser.getFormid() == null && usedBox.getForms().size() == 1 && (!startFullScreen || !usedBox.getForceShowList())) {
            Uri entranceUri = null;
            if (startFullScreen) {
                entranceUri = DeepLinkURIParser.createURI(selectedServiceID, selectedBoxId, parser.getBoxfilter(), usedBox.getForms().get(0).getId(), "deeplink");
            }
            i = IntentUtils.getFormActivityIntent(selectedServiceID, selectedBoxId, usedBox.showMapFeature(), startFullScreen, entranceUri);
        } else {
            // Every other case falls back to the entry URI.
            i = IntentUtils.getFormActivityIntent(selectedServiceID, selectedBoxId, usedBox.showMapFeature(), startFullScreen, mainViewModel.getEntryUri());
        }

        // Set to false on every intent built here.
        i.putExtra("loadBoxWhenComeFromServiceItem", false);
        return i;
    }

    StaggeredServiceAdapter adapter;
    ServiceItemViewRenderer renderer;

    // some click listeners
    private View.OnClickListener serviceClickListener = view -> {
        Object modelObject = view.getTag(TAG_MODEL);

        // Only views tagged with a ServiceItem are handled.
        if (!(modelObject instanceof ServiceItem)) {
            return;
        }

        final ServiceItem item = (ServiceItem) modelObject;

        EsqLog.logServiceTipped(item);
        // ignore taps while a navigation is in progress
        if (!mainViewModel.isNavigating()) {
            // Kept for onStart, which passes its xu class to a forced FSC activation.
            serviceItem = item;
            // check if another item is expanded and collapse first
            if (selectedView != null) {
                // store location on screen
                int[] currentPosRecycler = new int[2];
                selectedView.getLocationOnScreen(currentPosRecycler);
                start = 0;
                end = 0;

                if (selectedServiceID != null) {
                    Integer selectedIndex = adapter.getPositionForNestedService(selectedServiceID);
                    if (selectedIndex != null) {
                        // For the selected position p, p % 4 sets the refreshed range: p = 6 gives
                        // remainder 2, so start 5 and end 7, three items. A remainder of 0 leaves
                        // the range at 0..0.
                        switch (selectedIndex % 4) {
                            case 1:
                                start = selectedIndex;
                                end = selectedIndex + 2;
                                break;
                            case 2:
                                start = selectedIndex - 1;
                                end = selectedIndex + 1;
                                break;
                            case 3:
                                start = selectedIndex - 2;
                                end = selectedIndex;
                                break;
                            default:
                        }

                    }
                }

                // When the old tile's top is still below the screen's top, it collapses with a
                // callback: for the same service the range is refreshed, for another service the
                // list scrolls to the tapped view once the collapse ends.
                if (currentPosRecycler[1] > 0) {
                    boolean sameService = TextUtils.equals(item.getServiceId(), selectedServiceID);
                    renderer.collapseCardView((ServiceItemHolder) selectedView.getTag(TAG_HOLDER), (ServiceItem) selectedView.getTag(TAG_MODEL), sameService, sameService ?
                            () -> adapter.notifyItemRangeChanged(start, end - start + 1) :
                            new StaggeredCallBack() {
                                @Override
                                public void onTaskEnded() {
                                    view.getLocationOnScreen(selectedViewScreenPosition);
                                    serviceGroupRecycler.smoothScrollBy(0, selectedViewScreenPosition[1] - ((displayHeight - serviceGroupRecycler.getMeasuredHeight()) + minHeightTile), null, animationDuration * 2);
                                }
                            });
                } else {
                    renderer.collapseCardView((ServiceItemHolder) selectedView.getTag(TAG_HOLDER), (ServiceItem) selectedView.getTag(TAG_MODEL), false, null);

                    view.getLocationOnScreen(selectedViewScreenPosition);
                    // scroll recycler after currentposrecycler has not changed for expanding
                    int spaceAbove = 0;
                    if (currentPosRecycler[1] < 0) {
                        // An old tile above the screen adds space for its visible part plus one
                        // tile: y = -300, height 500 and a 200 px tile give 400.
                        spaceAbove = (currentPosRecycler[1] + selectedView.getMeasuredHeight()) + minHeightTile;
                    }
                    // The offset is y - ((displayHeight - list height) + minHeightTile) -
                    // spaceAbove; y = 1200, 2000, 1700, 200 and spaceAbove 400 give 1200 - 500 -
                    // 400 = 300 px.
                    int offsetScroll = (selectedViewScreenPosition[1] - ((displayHeight - serviceGroupRecycler.getMeasuredHeight()) + minHeightTile) - spaceAbove);
                    serviceGroupRecycler.smoothScrollBy(0, offsetScroll, null, animationDuration * 2);
                }

            } else {
                // With nothing expanded, the tapped view is simply scrolled towards the top.
                view.getLocationOnScreen(selectedViewScreenPosition);
                // scroll the tapped item towards the top of the list
                serviceGroupRecycler.smoothScrollBy(0, selectedViewScreenPosition[1] - ((displayHeight - serviceGroupRecycler.getMeasuredHeight()) + minHeightTile), null, animationDuration * 2);
            }

            // check if selectedServiceID was already expanded and remember the position for collapse
            if (TextUtils.equals(item.getServiceId(), selectedServiceID)) {
                selectedServiceID = null;
                selectedView = null;
            } else {
                selectedServiceID = item.getServiceId();

                if (handleServiceAccess(item)) {
                    selectedView = view;
                    ((ServiceItemHolder) view.getTag(TAG_HOLDER)).progressBar.setVisibility(View.VISIBLE);
                    ((ServiceItemHolder) view.getTag(TAG_HOLDER)).boxListIcon.setVisibility(View.INVISIBLE);
                    boxClicked = true;
                    checkForLocationPermission(item, () -> {
                    });
                } else {
                    selectedServiceID = null;
                    selectedView = null;
                    if (intent != null) {
                        startActivityForwardAnimation(intent);
                        mainViewModel.setNavigating(true);
                        intent = null;
                    }
                }
            }
        }
    };

    private View.OnClickListener widgetListener = view -> {
        Object modelObject = view.getTag(TAG_MODEL);

        if (!(modelObject instanceof ServiceItem)) {
            return;
        }

        final ServiceItem item = (ServiceItem) modelObject;

        EsqLog.logWidgetTipped(item);
        if (!mainViewModel.isNavigating()) {
            // The service is selected; when it can be used in place nothing more happens here,
            // otherwise the app link or activation intent is started.
            selectedServiceID = item.getServiceId();

            // open the app link or FSC activation if the service can't be used directly
            if (!handleServiceAccess(item)) {
                selectedServiceID = null;
                selectedView = null;
                if (intent != null) {
                    startActivityForwardAnimation(intent);
                    intent = null;
                }
            }
        }
    };

    private View.OnClickListener boxItemClickListener = boxRowView -> {
        Object modelObject = boxRowView.getTag(TAG_MODEL);

        if (!(modelObject instanceof Box)) {
            return;
        }

        final Box box = (Box) modelObject;
        final String clickedBoxId = box.getBoxid();

        // ignore taps while a navigation is in progress
        if (!mainViewModel.isNavigating()) {
            // check if a different box was clicked
            if (selectedServiceID != null) {
                selectedBoxId = clickedBoxId;

                // check if link exists
                String boxLink = box.getLink();
                // A box with a link opens the resolved intent, and a link that resolves to nothing
                // clears selectedBoxId again.
                if (boxLink != null) {
                    EsqService service = account.getService(selectedServiceID);
                    Intent intent = ESQLinkUtil.getNavigationIntent(boxLink, service != null ? service.getXuClass() : null);
                    if (intent != null) {
                        startActivityForwardAnimation(intent);
                        mainViewModel.setNavigating(true);
                    } else {
                        selectedBoxId = null;
                    }
                } else {
                    // no link exists
                    if (boxList != null) {
                        // Without a link the matching entry of boxList opens its form screen;
                        // return skips the plain log line at the end because this path logs the
                        // title too. When no entry matches, an error dialog appears.
                        for (Box assignedBox : boxList) {
                            if (TextUtils.equals(selectedBoxId, assignedBox.getBoxid())) {
                                startActivityForwardAnimation(getFormActivityIntent(assignedBox));
                                mainViewModel.setNavigating(true);
                                EsqLog.logBoxTipped(assignedBox.getTitle() + " - " + selectedBoxId);
                                return;
                            }
                        }
                        showBasicDialog((dialog, which) -> {
                            if (dialog != null) {
                                dialog.dismiss();
                                initView(null);
                                selectedServiceID = null;
                            }
                        }, R.string.service_errorbox);
                    }
                }
            }
        }

        // Reached whenever the method doesn't return early, so the box id is logged even during a
        // navigation or without a selection.
        EsqLog.logBoxTipped(clickedBoxId);
    };

    private void checkForLocationPermission(ServiceItem item, @NonNull LocationPermissionCallback callback) {

        boolean locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Location is needed only when the app's useLocation flag is on and the item asks for it;
        // every path ends in prepareLoadBoxList.
        if (getResources().getBoolean(R.bool.useLocation) && item.isNeedsLocation()) {

            if (!locationPermission) {
                // Marks the coming resume, so onResume skips the notification request once.
                permissionHandling = true;
                PermissionsViewModel permViewModel = ViewModelProviders.of(this).get(PermissionsViewModel.class);
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 702);

                // Answers arrive through the lists of the shared PermissionsViewModel. On a grant,
                // location starts and the callback waits for one fix, but the box list loads right
                // away.
                permViewModel.getGrantedPermissions().observe(this, grantedPermissions -> {
                    if (grantedPermissions != null) {
                        if (grantedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            EsqLocationManager.shared.startLocationIfAllowed(this);
                            EsqLocationManager.shared.awaitLocationOnce(location -> {
                                callback.onPermissionDialogDismissed();
                            });
                            prepareLoadBoxList(item);
                        }
                    }
                });

                permViewModel.getDeniedPermissions().observe(this, deniedPermissions -> {
                    if (deniedPermissions!= null) {
                        if (deniedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            callback.onPermissionDialogDismissed();
                            // The denied entry is removed, so the same denial isn't handled again
                            // later.
                            permViewModel.removeDeniedPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                            prepareLoadBoxList(item);
                        }
                    }
                });
            } else {
                // With the permission already granted, location starts at once and the box list
                // loads without waiting for a fix.
                EsqLocationManager.shared.startLocationIfAllowed(this);
                EsqLocationManager.shared.awaitLocationOnce(location -> {
                    callback.onPermissionDialogDismissed();
                });
                prepareLoadBoxList(item);
            }
        } else {
            callback.onPermissionDialogDismissed();
            prepareLoadBoxList(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void prepareLoadBoxList(ServiceItem item) {
        loadBoxList();
        // Items that update their box list in the background also load the current box on the view
        // model just created by loadBoxList.
        if (item != null && item.shouldUpdateBoxlistInBackground()) {
            BoxListViewModel modelp = this.boxlistViewModel;
            if (modelp != null) {
                modelp.loadCurrentBox();
            }
        }
    }

    // Returns true when the service can be used in place; false means the caller should start
    // this.intent if it is set. The app-link intent uses the xu class of the service found by
    // selectedServiceID, so callers set that id first.
    @SuppressWarnings("squid:S1121")
    private boolean handleServiceAccess(ServiceItem item) {
        if (account == null) {
            fallBackToOnBoardingOnIllegalState();
            return false;
        }

        String appLink = item.getApp();
        if (appLink != null && !appLink.isEmpty()) {

            EsqService service = account.getService(selectedServiceID);
            intent = ESQLinkUtil.getNavigationIntent(appLink, service != null ? service.getXuClass() : null);
            return false;
        }

        switch (item.getFSCStatus()) {
            case needed:
            // Needed or requested FSC status remembers the service id when activation hasn't
            // succeeded yet, so onStart can load that service after activation.
            case requested:
                // If FSC activation was succeeded, the service can be used.
                // Otherwise start FSC activation flow.
                if (account.isFscActivationSucceeded()) {
                    return true;
                } else {
                    account.setFscActivatedServiceId(selectedServiceID);
                    intent = IntentUtils.getInputFSCActivityIntent(item.getXuClass());
                    return false;
                }
            // Every other FSC status allows direct use.
            default:
                return true;
        }
    }

    // Passed into checkForLocationPermission and called once location handling has settled.
    interface LocationPermissionCallback {
        void onPermissionDialogDismissed();
    }

    // Completion action passed to the renderer's expand and collapse calls; the lambdas given
    // there implement it.
    public interface StaggeredCallBack {
        void onTaskEnded();
    }

    private void sendNotificationRequest() {
        if (account == null) {
            return;
        }
        // The request runs only with a network connection. Loaded updates go into Room through
        // roomInteractor, and errors are only logged.
        if (ConnectivityUtil.isConnectedToNetwork(this)) {
            account.setActivityContext(this);
            new LoadNotificationsJob(account, new LoadNotificationsJob.LoadNotificationsCallback() {
                @Override
                public void onNotificationLoaded(NotificationUpdates notificationUpdates) {
                    roomInteractor.insertNotifications(notificationUpdates);
                }

                @Override
                public void onNotificationLoadError(Throwable throwable) {
                    Timber.e(throwable);
                }
            }).execute(RestClient.getInstance().getApi(), account.getBaseServerUrlWithAliasForNotificationsRequest() != null ? account.getBaseServerUrlWithAliasForNotificationsRequest() : "");
        }
    }

    // EventBus delivers this on the main thread, where the test label's visibility follows the
    // switch state.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchChangeEvent(SwitchChangeEvent event) {
        if(event.switchIsChecked) {
            verticalTextViewTestLabel.setVisibility(View.VISIBLE);
        } else {
            verticalTextViewTestLabel.setVisibility(View.GONE);
        }
    }

    private void showTestLabelForTestVersion() {
    }

    // Read-only access to the current selection.
    public String getSelectedServiceID () {
        return this.selectedServiceID;
    }

    // Returns the view model of the last loadBoxList call, or null before the first one.
    public BoxListViewModel getBoxlistViewModel () {
        return this.boxlistViewModel;
    }
}

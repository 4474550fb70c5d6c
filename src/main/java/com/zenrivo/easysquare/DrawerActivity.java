/*
 * Provides a base activity that gives its subclasses a collapsing app bar, an end-side navigation
 * drawer and a service-data loading cycle. onCreate points Realm at the user data directory and
 * wires the DrawerViewModel's LiveData to updateServiceData. Subclasses then call one of the
 * initContent variants to set their layout and initView to bind the toolbar, drawer and search
 * views. On each start, and whenever connectivity returns, the progress bar is shown, the content
 * is hidden and a service call is requested; the observer shows the content again. Opening the
 * drawer rebuilds its expandable list from string-array resources, filtered by the current account
 * and the service list head, and each click is routed by its string resource id to an activity or
 * a URL.
 */
package com.zenrivo.easysquare;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.common.LicensesListActivity;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.developermode.DeveloperModeActivity;
import com.zenrivo.easysquare.usecases.servicelevelsearch.ServiceLevelSearch;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.widget.IconTextView;
import com.zenrivo.easysquare.viewmodel.DrawerViewModel;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Abstract so that concrete screens supply their own layout. The view fields are filled by
 * initContent*, initView and initNavigationView and stay null when a layout lacks the matching
 * view, which is why most methods here null-check them first.
 */
public abstract class DrawerActivity extends MainActivity {

    /**
     * Preference key for showing the developer entry in the drawer. It is written as true after
     * five taps on the version label, and read in onCreate and again in onStart.
     */
    private static final String SHOW_DEVELOPER_ENTRY = "showDeveloperEntryInDrawer";

    /**
     * Serves as both the group id and the item id of the drawer toggle action. It is the hash of a
     * fresh random UUID taken at class load, so the value differs between processes and is only
     * ever compared with itself in onOptionsItemSelected.
     */
    private static final int DRAWER_ACTION_ICON = Utils.createUUID().hashCode();

    protected AppBarLayout appBarLayout;
    protected CollapsingToolbarLayout collapsingToolbarLayout;
    public Toolbar toolbar;
    protected DrawerLayout drawer;
    protected NestedScrollView scrollView;
    protected ImageView collapseIcon;
    public DrawerViewModel drawerViewModel;
    public ExpandableListView expandableListView;
    protected TextView fullNameTextView;
    protected FrameLayout dynamicContent;
    protected ProgressBar progressBar;
    protected ServiceLevelSearch serviceLevelSearch;
    /**
     * Counts taps on the version label. It is reset in onCreate, so all five taps must land within
     * one activity instance.
     */
    private int developerCounter;
    /**
     * Cached copy of the preference, refreshed in onStart so that a change made in another
     * activity is picked up on return.
     */
    private boolean showDeveloperEntry;

    /**
     * Registered in onCreate. It delegates to updateServiceData, so a subclass override of that
     * method receives every LiveData emission.
     */
    protected final Observer<ServiceListData> listObserver = this::updateServiceData;

    /**
     * Attached only when the drawer is enabled. The list is rebuilt on every open so that item
     * availability reflects the latest service head and account, and the soft keyboard is hidden
     * on any drag or settle state change.
     */
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

        @Override
        public void onDrawerSlide(View view, float v) {

        }

        @Override
        public void onDrawerOpened(View view) {
            drawerPrepare();
        }

        @Override
        public void onDrawerClosed(View view) {

        }

        @Override
        public void onDrawerStateChanged(int i) {
            hideSoftKeyboard();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        developerCounter = 0;
        showDeveloperEntry = PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance()).getBoolean(SHOW_DEVELOPER_ENTRY, false);


        // Replaces the default Realm configuration only when none exists or when it points at a
        // different directory. Repeated activity creation therefore reuses the existing
        // configuration, while a changed user data path re-points it. If no path is returned, the
        // current default is left as it is. With deleteRealmIfMigrationNeeded, a schema change
        // discards the stored data instead of migrating it.
        File realmPath = FileUtils.getUserDataPath("realm");
        if (realmPath != null) {
            RealmConfiguration realmConfiguration = Realm.getDefaultConfiguration();
            if (realmConfiguration == null ||
                    !realmConfiguration.getRealmDirectory().getAbsolutePath().equals(realmPath.getAbsolutePath())) {
                Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                        .directory(realmPath)
                        .deleteRealmIfMigrationNeeded()
                        .allowWritesOnUiThread(true)
                        .build());
            }
        }

        // The view model is scoped to this activity, so it survives configuration changes, and the
        // observer follows this activity's lifecycle.
        drawerViewModel = new ViewModelProvider(this).get(DrawerViewModel.class);
        drawerViewModel.getLiveData().observe(this, listObserver);

        // The "s_update" flag is copied into the view model and then removed from the intent, so
        // later reads of getIntent() in this instance no longer see it. The flag is consumed by
        // the next onStart or checkConnectivity.
        drawerViewModel.setForceServiceUpdate(getIntent().getBooleanExtra("s_update", false));
        getIntent().removeExtra("s_update");

        // Keeps the keyboard closed when the screen is entered, even if a text field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The toggle is added only when the drawer is enabled. Order 1001 places it after menu
        // items with a lower order. A custom action view does not route its clicks through the
        // normal menu callback, so the click listener forwards them to onOptionsItemSelected by
        // hand. Returning true makes the menu visible even when it is empty.
        if (drawerViewModel.showDrawer()) {
            MenuItem item = menu.add(DRAWER_ACTION_ICON, DRAWER_ACTION_ICON, 1001, "");
            item.setActionView(R.layout.menu_item_service);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            IconTextView iconTextView = item.getActionView().findViewById(R.id.action_icon);
            iconTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_secondary_variant));
            iconTextView.setIcon(getString(R.string.drawer_icon));
            item.getActionView().setOnClickListener(v -> onOptionsItemSelected(item));
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start, so a developer entry enabled elsewhere appears without
        // recreating this activity.
        showDeveloperEntry = PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance()).getBoolean(SHOW_DEVELOPER_ENTRY, false);
        if (drawerViewModel != null) {
            // Content stays hidden behind the progress bar until the observer reports data. An
            // update is forced only when the device is online and the flag is set. The flag is
            // then cleared, so only the first qualifying start forces a fetch. For example,
            // s_update=true while online gives startServiceCall(true) once; every later start
            // calls startServiceCall(false).
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (dynamicContent != null) {
                dynamicContent.setVisibility(View.GONE);
            }
            drawerViewModel.startServiceCall(mainViewModel.hasConnectivity() && drawerViewModel.forceServiceUpdate());
            drawerViewModel.setForceServiceUpdate(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closes the drawer and clears the list selection on stop, so returning to this screen
        // never shows a stale open drawer or a highlighted item.
        if (drawer != null) {
            if (drawer.isDrawerOpen(Gravity.END)) {
                drawer.closeDrawer(Gravity.END);
            }
        }
        if (expandableListView != null) {
            expandableListView.clearChoices();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no selection is passed on to the superclass.
        if (item.getItemId() == DRAWER_ACTION_ICON) {
            if (drawer != null) {
                // The list is rebuilt before either branch, so an open drawer always holds current
                // entries. The header name is refreshed only when opening, and only if the service
                // head carries a full name.
                drawerPrepare();
                if (drawer.isDrawerOpen(Gravity.END)) {
                    drawer.closeDrawer(Gravity.END);
                } else {
                    if (drawerViewModel.getServiceListHead() != null && fullNameTextView != null) {
                        if (drawerViewModel.getServiceListHead().getFullname() != null)
                            fullNameTextView.setText(drawerViewModel.getServiceListHead().getFullname());
                    }
                    drawer.openDrawer(Gravity.END);
                }
            }
        }
        return true;
    }

    /**
     * Needs expandableListView, which is set only by initNavigationView when the drawer is
     * enabled. A new adapter is built on each call from setupListData, and the click listeners are
     * attached again each time.
     */
    private void drawerPrepare() {
        expandableListView.setAdapter(new EsqExpandableListAdapter(this, setupListData(), expandableListView));
        setupItemClickListener();
    }

    /**
     * Inflates dynamicId with the content container as parent but without attaching it, so the
     * container's layout params apply before addView. On phones the in-content search view is
     * kept. On tablets it is hidden, which is the reverse of initView's choice for the toolbar
     * search view.
     */
    public void initContent(final int contentId, final int dynamicId) {
        setContentView(contentId);
        dynamicContent = findViewById(R.id.scroll_drawer_content);
        View main = getLayoutInflater().inflate(dynamicId, dynamicContent, false);
        dynamicContent.addView(main);
        progressBar = findViewById(R.id.progress_bar);
        ServiceLevelSearch view = findViewById(R.id.sls_service_list);

        if (!EasysquareApplication.getInstance().isTablet()) {
            serviceLevelSearch = view;
        } else {
            if (view != null) {
                view.hideView(true);
            }
        }
    }

    /**
     * Variant for a prebuilt view placed in the drawer_content container. It sets up no search
     * view.
     */
    public void initContentCompose(final int contentId, final View main) {
        setContentView(contentId);
        dynamicContent = findViewById(R.id.drawer_content);
        dynamicContent.addView(main);
        progressBar = findViewById(R.id.progress_bar);
    }

    /**
     * Variant for a prebuilt, for example data-bound, view placed in the scrolling container. It
     * sets up no search view.
     */
    public void initContentBinding(final int contentId, final View main) {
        setContentView(contentId);
        dynamicContent = findViewById(R.id.scroll_drawer_content);
        dynamicContent.addView(main);
        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    protected void connectionChanged() {
        super.connectionChanged();
        // Connectivity is re-checked with the toolbar as the layout argument, and only once
        // initView has set the toolbar.
        if (toolbar != null) {
            checkConnectivity(toolbar);
        }
    }

    @Override
    protected void checkConnectivity(View layout) {
        super.checkConnectivity(layout);

        // A reload happens only when online and follows the same steps as onStart, including
        // consuming the force flag. While offline, nothing beyond the superclass handling happens
        // here.
        if (mainViewModel.hasConnectivity()) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (dynamicContent != null) {
                dynamicContent.setVisibility(View.GONE);
            }
            drawerViewModel.startServiceCall(mainViewModel.hasConnectivity() && drawerViewModel.forceServiceUpdate());
            drawerViewModel.setForceServiceUpdate(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only leaves the screen when the drawer is already
        // closed.
        if (drawer != null && drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    protected void updateServiceData(ServiceListData serviceListData) {
        // A null emission keeps the previous service head. The content is made visible in every
        // case, including after a failed or empty load, so the hiding done in onStart and
        // checkConnectivity is always undone.
        if (serviceListData != null) {
            drawerViewModel.setServiceListHead(serviceListData.getHead());
        }
        if (dynamicContent != null) {
            dynamicContent.setVisibility(View.VISIBLE);
        }
    }

    protected void initView(View parentView) {
        // Guarded by appBarLayout, so the binding runs once per layout. If the layout has no app
        // bar, the guard stays open and the lookups run again on the next call. A non-null
        // parentView searches inside that view instead of the activity.
        if (appBarLayout == null) {
            toolbar = (parentView != null) ? parentView.findViewById(R.id.toolbar) : findViewById(R.id.toolbar);

            collapsingToolbarLayout = (parentView != null) ? parentView.findViewById(R.id.toolbar_layout) : findViewById(R.id.toolbar_layout);
            appBarLayout = (parentView != null) ? parentView.findViewById(R.id.app_bar) : findViewById(R.id.app_bar);
            scrollView = (parentView != null) ? parentView.findViewById(R.id.nested_scroll) : findViewById(R.id.nested_scroll);

            drawer = (parentView != null) ? parentView.findViewById(R.id.drawer_layout) : findViewById(R.id.drawer_layout);
            ServiceLevelSearch view = (parentView != null) ? parentView.findViewById(R.id.slstb_service_list) : findViewById(R.id.slstb_service_list);

            // On tablets the toolbar's search view is used. On phones it is hidden, because
            // initContent keeps the in-content one there.
            if (EasysquareApplication.getInstance().isTablet()) {
                serviceLevelSearch = view;
            } else {
                if (view != null) {
                    view.hideView(true);
                }
            }

            // Must run before the drawer listener is added. It fills expandableListView, which the
            // listener's drawerPrepare relies on.
            initNavigationView(parentView);

            //Setup Toolbar Action Bar
            setSupportActionBar(toolbar);

            // When the drawer is enabled, the layout must contain drawer_layout, because the
            // drawer is dereferenced here without a check.
            if (drawerViewModel.showDrawer()) {
                drawer.addDrawerListener(this.drawerListener);
            }

            collapseIcon = (parentView != null) ? parentView.findViewById(R.id.collapseIcon) : findViewById(R.id.collapseIcon);
            // Both offset listeners are attached only when the layout has a collapse icon. The
            // first one resizes the icon. The second hides the search view whenever the app bar is
            // not fully expanded, since an offset of 0 means fully expanded.
            if (collapseIcon != null && appBarLayout != null) {
                appBarLayout.addOnOffsetChangedListener(new DrawerActivity.AppBarStateChangeListener() {


                });
                appBarLayout.addOnOffsetChangedListener(new AppBarLayout.BaseOnOffsetChangedListener() {

                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                        if (serviceLevelSearch != null) {
                            serviceLevelSearch.hideView(i != 0);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs only when the drawer is enabled. The navigation view and its close button, header and
     * footer views are then dereferenced without checks, so the layout must provide all of them.
     */
    protected void initNavigationView(View parentView) {
        if (drawerViewModel.showDrawer()) {
            //Setup Drawer Layout!
            NavigationView navigationView = (parentView != null) ? parentView.findViewById(R.id.nav_view) : findViewById(R.id.nav_view);
            IconTextView closeDrawerButton = navigationView.findViewById(R.id.drawer_close);
            fullNameTextView = navigationView.findViewById(R.id.header_fullname);
            TextView versionTextView = navigationView.findViewById(R.id.footer_appversion);
            versionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the fifth tap acts. Later taps move the counter past 5 and do nothing.
                    // If the entry is already shown, the fifth tap does nothing either. The
                    // preference is saved asynchronously with apply(), and the list is rebuilt at
                    // once so the entry appears while the drawer is open.
                    developerCounter++;
                    if (developerCounter == 5) {
                        if (!showDeveloperEntry) {
                            showDeveloperEntry = true;
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance());
                            final SharedPreferences.Editor edit = sharedPreferences.edit();
                            edit.putBoolean(SHOW_DEVELOPER_ENTRY, true);
                            edit.apply();
                            drawerPrepare();
                        }
                    }
                }
            });


            expandableListView = navigationView.findViewById(R.id.expandableListView_items);
            versionTextView.setText(String.format(getString(R.string.version), "v6.163-4-gaea9ac"));

            // Fills the header from data that was already loaded. onOptionsItemSelected refreshes
            // it again when the drawer is opened.
            if (drawerViewModel.getServiceListHead() != null) {
                if (drawerViewModel.getServiceListHead().getFullname() != null)
                    fullNameTextView.setText(drawerViewModel.getServiceListHead().getFullname());
            }

            closeDrawerButton.setOnClickListener(v -> {
                if (drawer != null) {
                    if (drawer.isDrawerOpen(Gravity.END)) {
                        drawer.closeDrawer(Gravity.END);
                    }
                }
            });
        }
    }

    private void setupItemClickListener() {
        // Group and child clicks share one handler. The adapter's value at the clicked position is
        // cast to an int string resource id, and taskToNavigator acts on that id.
        OnExpandableListViewItemClickListener onExpandableListViewItemClickListener = new OnExpandableListViewItemClickListener() {
            @Override
            boolean onItemClick(
                    ExpandableListView expandableListView,
                    View v,
                    int groupId,
                    int groupOrChildId,
                    long id) {

                ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
                int stringId = isGroup(groupOrChildId)
                        ? (int) adapter.getGroup(groupId)
                        : (int) adapter.getChild(groupId, groupOrChildId);

                // For a group that has children, the indicator is expected as the second child of
                // the row view. Its target rotation is chosen from the state before the click: an
                // expanded group is about to collapse, so the indicator turns back to 0°, and
                // otherwise it turns to 180°.
                if (isGroup(groupOrChildId)
                        && adapter.getChildrenCount(groupId) != 0
                        && adapter.getChildrenCount(groupId) > 0) {
                    //Group indicator icon
                    IconTextView groupIconTextView = (IconTextView) ((ViewGroup) v).getChildAt(1);
                    //Expand collapse
                    if (expandableListView.isGroupExpanded(groupId)) {
                        groupIconTextView.animate().rotation(0);
                    } else {
                        groupIconTextView.animate().rotation(180);
                    }
                }

                taskToNavigator(stringId);
                // Returning false for groups lets ExpandableListView perform its default expand or
                // collapse. Returning true for children marks the click as handled.
                return !isGroup(groupOrChildId);
            }
        };

        expandableListView.setOnGroupClickListener(onExpandableListViewItemClickListener);
        expandableListView.setOnChildClickListener(onExpandableListViewItemClickListener);
    }

    private LinkedHashMap<Integer, List<Integer>> setupListData() {
        // Gives an empty map, and so an empty drawer, when there is neither a service head nor a
        // current account. The drawer_items array is used once showUserSpecificDrawer is true, and
        // drawer_items_before otherwise.
        if ((drawerViewModel.getServiceListHead() != null) || (mainViewModel.getAccountManager().getCurrentAccount() != null)) {
            Resources resources = getResources();

            String[] groups = resources.getStringArray(drawerViewModel.showUserSpecificDrawer() ? R.array.drawer_items : R.array.drawer_items_before);

            LinkedHashMap<Integer, List<Integer>> groupsAndStrings = new LinkedHashMap<>();

            for (String item : groups) {
                List<Integer> strings = new ArrayList<>();
                // Each array entry is a resource name resolved in a fixed package. If a name
                // resolves to a string, it is a leaf group. If it resolves only to an array, it is
                // a group with children.
                int groupMenuString = resources.getIdentifier(item, "string", "com.easysquare.live.tag");
                int groupArrayId = resources.getIdentifier(item, "array", "com.easysquare.live.tag");

                // For a group array, the first entry gives the group title and the remaining
                // entries become its children. Any child whose id equals the title id is skipped.
                // For example, the array [title, a, b] is stored as title → [a, b].
                if ((groupMenuString == 0) && (groupArrayId != 0)) {
                    String[] groupArray = resources.getStringArray(groupArrayId);
                    groupMenuString = resources.getIdentifier(groupArray[0], "string", "com.easysquare.live.tag");
                    for (String s : groupArray) {
                        int groupChildMenuString = resources.getIdentifier(s, "string", "com.easysquare.live.tag");
                        if (groupMenuString != groupChildMenuString) {
                            strings.add(groupChildMenuString);
                        }
                    }
                }
                // A repeated key replaces the earlier children but keeps the position where that
                // key was first inserted, because this is a LinkedHashMap.
                groupsAndStrings.put(groupMenuString, strings);
            }

            // Filtering keeps the original order. A group with children keeps only its available
            // children and is dropped if none remain. A leaf group is kept when it is available,
            // and the imprint is always kept because taskToNavigator has a PDF fallback for it.
            LinkedHashMap<Integer, List<Integer>> tmpGroupsAndStrings = new LinkedHashMap<>();
            for (Integer item : groupsAndStrings.keySet()) {
                List<Integer> tmpChilds = new ArrayList<>();

                if (groupsAndStrings.get(item).size() > 0) {
                    List<Integer> childList = groupsAndStrings.get(item);
                    for (Integer child : childList) {
                        if (checkAvailability(child))
                            tmpChilds.add(child);
                    }
                    if (tmpChilds.size() > 0) {
                        tmpGroupsAndStrings.put(item, tmpChilds);
                    }
                } else if (checkAvailability(item) || item == R.string.menu_caption_imprint) {
                    tmpGroupsAndStrings.put(item, tmpChilds);
                }
            }
            return tmpGroupsAndStrings;
        } else {
            return new LinkedHashMap<>();
        }
    }

    private void taskToNavigator(int stringId) {
        // The URL is resolved up front, but only the web-link branch near the end uses it.
        String url = getUrlForIdentifier(stringId);
        boolean isImpressumPdf = (stringId == R.string.menu_caption_imprint);
        if (stringId == R.string.menu_caption_password) {
            startActivityForwardAnimation(IntentUtils.getPasswordChangeActivity(false));
        } else if (stringId == R.string.menu_caption_profile) {
            startActivityForwardAnimation(IntentUtils.getProfileActivity());
        } else if (stringId == R.string.menu_caption_activationcode) {
            startActivityForwardAnimation(IntentUtils.getInputFSCActivityIntent(null));
        } else if (stringId == R.string.menu_caption_rateapp) {
            // Tries the store app's market URI first. If no activity can handle it, the equivalent
            // https store page is opened instead.
            try {
                startActivityForwardAnimation(getOpenPlayStoreForRatingIntent());
            } catch (ActivityNotFoundException e) {
                startActivityForwardAnimation(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.easysquare.live.tag")));
            }
        } else if (stringId == R.string.menu_caption_logout) {
            // Logout and the three onboarding branches use the back animation, since they leave
            // the signed-in area.
            startActivityBackAnimation(IntentUtils.getLogoutActivityIntent());
        } else if (stringId == R.string.menu_caption_register) {
            //Register request for demo account
            ESQAccountManager.getInstance().logoutCurrentAccount();
            // Logs out the current account, then starts onboarding with a deep link built from the
            // server URL plus the path "deepjump" and the query q=registration. The login branch
            // below follows the same pattern with q=login.
            startActivityBackAnimation(IntentUtils.getOnBoardingActivityIntent(Uri.parse(APIConstants.EASYSQUARE_SERVER_URL).buildUpon().appendPath("deepjump").appendQueryParameter("q"
                    , "registration").build()));
        } else if (stringId == R.string.menu_caption_login) {
            //Login request for demo account
            ESQAccountManager.getInstance().logoutCurrentAccount();
            startActivityBackAnimation(IntentUtils.getOnBoardingActivityIntent(Uri.parse(APIConstants.EASYSQUARE_SERVER_URL).buildUpon().appendPath("deepjump").appendQueryParameter("q"
                    , "login").build()));
        } else if (stringId == R.string.menu_caption_landing) {
            //Back to onboarding for demo account
            ESQAccountManager.getInstance().logoutCurrentAccount();
            startActivityBackAnimation(IntentUtils.getOnBoardingActivityIntent(null));
        } else if (stringId == R.string.menu_caption_developer) {
            // This activity finishes after opening developer mode, so it is not left on the back
            // stack.
            startActivity(new Intent(this, DeveloperModeActivity.class));
            finish();
        } else if (stringId == R.string.menu_caption_licenses) {
            startActivity(new Intent(this, LicensesListActivity.class));
        } else if (stringId == R.string.menu_caption_support ||
                stringId == R.string.menu_caption_claim ||
                stringId == R.string.menu_caption_delivery ||
                stringId == R.string.menu_caption_requires ||
                stringId == R.string.menu_caption_terms ||
                stringId == R.string.menu_caption_privacy ||
                stringId == R.string.menu_caption_privacy_eu ||
                stringId == R.string.menu_caption_imprint ||
                stringId == R.string.menu_caption_notifications ||
                stringId == R.string.menu_caption_custom0 ||
                stringId == R.string.menu_caption_custom1 ||
                stringId == R.string.menu_caption_custom2) {
            // A web item with a URL opens through the link utility, and the imprint additionally
            // gets a PDF flag on that intent. Without a URL, only the imprint has a fallback,
            // which is the bundled PDF screen. Any other item with no URL does nothing.
            if (url != null) {
                Intent intent = ESQLinkUtil.getNavigationIntent(url, null);
                if (isImpressumPdf) {
                    intent.putExtra("extra_pdf_impressum", true);
                }
                startActivityForwardAnimation(intent);
            } else if (isImpressumPdf) {
                startActivityForwardAnimation(IntentUtils.getPDFActivityIntent(null, true, false));
            }
        }
    }

    /**
     * NO_HISTORY keeps the store activity out of the back stack. NEW_DOCUMENT together with
     * MULTIPLE_TASK opens it as a separate task, so returning from it lands back on this screen.
     */
    static Intent getOpenPlayStoreForRatingIntent() {
        Uri uri = Uri.parse("market://details?id=com.easysquare.live.tag");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    private boolean checkAvailability(final int stringId) {
        ESQAccount account = mainViewModel.getAccountManager().getCurrentAccount();
        // When an account exists, account-dependent items are decided in this block and the method
        // returns. Any id not handled here falls through to the shared rules below.
        if (account != null) {
            if (stringId == R.string.menu_caption_login) {
                return (account.isDemoAccount());
            } else if (stringId == R.string.menu_caption_register) {
                return (account.isDemoAccount() && getResources().getBoolean(R.bool.hasRegister));
            } else if (stringId == R.string.menu_caption_landing) {
                return (account.isDemoAccount());
            } else if (stringId == R.string.menu_caption_password) {
                return !account.isDemoAccount() && !getResources().getBoolean(R.bool.useMicrosoftLogin);
            } else if (stringId == R.string.menu_caption_profile) {
                return !getResources().getBoolean(R.bool.useMicrosoftLogin) && !account.isDemoAccount();
            } else if (stringId == R.string.menu_caption_activationcode) {
                // Each of the account's services is looked up again through the account manager.
                // The activation code entry is shown if any looked-up service has an FS code
                // status of needed, requested or activated, and it is hidden when the account has
                // no services.
                List<EsqService> services = account.getEsqServices();

                for (EsqService service : services) {
                    EsqService esqService = ESQAccountManager.getInstance().getService(service.getServiceId());
                    if (esqService != null && (esqService.getFsCodeStatus() == EsqService.FS_CODE_STATUS.needed
                            || esqService.getFsCodeStatus() == EsqService.FS_CODE_STATUS.requested || esqService.getFsCodeStatus() == EsqService.FS_CODE_STATUS.activated)) {
                        return true;
                    }
                }
                return false;
            } else if (stringId == R.string.menu_caption_notifications) {
                // The custom entries follow a count rule: customN is shown only when the head has
                // more than N custom URLs. For example, a count of 2 shows custom0 and custom1 but
                // not custom2.
                return (drawerViewModel.getServiceListHead() != null && drawerViewModel.getServiceListHead().getSettingsUrl() != null);
            } else if (stringId == R.string.menu_caption_custom0)
                return (drawerViewModel.getServiceListHead() != null && drawerViewModel.getServiceListHead().getCustomUrlsCount() > 0);
            else if (stringId == R.string.menu_caption_custom1)
                return (drawerViewModel.getServiceListHead() != null && drawerViewModel.getServiceListHead().getCustomUrlsCount() > 1);
            else if (stringId == R.string.menu_caption_custom2)
                return (drawerViewModel.getServiceListHead() != null && drawerViewModel.getServiceListHead().getCustomUrlsCount() > 2);
        }

        // These rules also apply without an account. Licenses are always shown, the developer
        // entry follows the cached preference, and the trial hint is always hidden.
        if (stringId == R.string.menu_caption_developer)
            return showDeveloperEntry;
        else if (stringId == R.string.menu_caption_licenses)
            return true;
        else if (stringId == R.string.menu_caption_rateapp)
            return getResources().getBoolean(R.bool.showSideMenuEntryRateApp);
        else if (stringId == R.string.menu_caption_show_trial_version_hint) {
            return false;
        } else {
            // A null URL hides the item. An empty string marks an item that has no URL; such an
            // item is shown only for a non-demo account. For example, terms with no service head
            // gives null and is hidden, while the login id with no account gives an empty string
            // and, lacking an account, is hidden too.
            if (!"".equals(getUrlForIdentifier(stringId))) {
                return getUrlForIdentifier(stringId) != null;
            }
            return (account != null && !account.isDemoAccount());
        }
    }

    /**
     * Returns one of three kinds of result. Web items give the head's URL, or null when either the
     * head or the URL is missing. Every other id gives an empty string, which checkAvailability
     * treats as "not a URL item".
     */
    private String getUrlForIdentifier(final int stringId) {
        if (stringId == R.string.menu_caption_claim)
            return (drawerViewModel.getServiceListHead() != null) ? drawerViewModel.getServiceListHead().getClaimUrl() : null;
        else if (stringId == R.string.menu_caption_delivery)
            return (drawerViewModel.getServiceListHead() != null) ? drawerViewModel.getServiceListHead().getDeliveryUrl() : null;
        else if (stringId == R.string.menu_caption_requires)
            return (drawerViewModel.getServiceListHead() != null) ? drawerViewModel.getServiceListHead().getRequiresUrl() : null;
        else if (stringId == R.string.menu_caption_terms)
            return (drawerViewModel.getServiceListHead() != null) ? drawerViewModel.getServiceListHead().getTermsUrl() : null;
        else if (stringId == R.string.menu_caption_privacy)
            return (drawerViewModel.getServiceListHead() != null) ? drawerViewModel.getServiceListHead().getPrivacyUrl() : null;
        else if (stringId == R.string.menu_caption_privacy_eu)
            return (drawerViewModel.getServiceListHead() != null) ? drawerViewModel.getServiceListHead().getPrivacyEuUrl() : null;
        else if (stringId == R.string.menu_caption_imprint)
            return (drawerViewModel.getServiceListHead() != null) ? drawerViewModel.getServiceListHead().getImprintUrl() : null;
        else if (stringId == R.string.menu_caption_support)
            return (drawerViewModel.getServiceListHead() != null) ? drawerViewModel.getServiceListHead().getSupportUrl() : null;
        else if (stringId == R.string.menu_caption_notifications)
            return (drawerViewModel.getServiceListHead() != null) ? drawerViewModel.getServiceListHead().getSettingsUrl() : null;
        else if (stringId == R.string.menu_caption_custom0)
            return (drawerViewModel.getServiceListHead() != null) ? drawerViewModel.getServiceListHead().getCustomUrlUrl(0) : null;
        else if (stringId == R.string.menu_caption_custom1)
            return (drawerViewModel.getServiceListHead() != null) ? drawerViewModel.getServiceListHead().getCustomUrlUrl(1) : null;
        else if (stringId == R.string.menu_caption_custom2)
            return (drawerViewModel.getServiceListHead() != null) ? drawerViewModel.getServiceListHead().getCustomUrlUrl(2) : null;
        else
            return "";
    }

    /**
     * Shrinks the collapse icon linearly from the expanded height to the collapsed height as the
     * app bar scrolls. onOffsetChanged is final, so subclasses can only add members and cannot
     * change this behaviour. As an inner class, it reads the activity's resources and its
     * collapseIcon.
     */
    public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

        private final float maxHeight = getResources().getDimension(R.dimen.height_toolbar_iconexpanded);

        private static final double ONE_PERCENT = 0.01;

        @Override
        public final void onOffsetChanged(AppBarLayout appBarLayout, int i) {
            int range = appBarLayout.getTotalScrollRange();
            // A zero scroll range keeps the full height. For example, with maxHeight 100,
            // collapsed height 40, range 200 and offset −100: 100/(200·0.01)=50, then
            // 50·((100−40)·0.01)=30, giving a height of 70. At offset −200 the height reaches 40.
            double height = (range == 0) ? maxHeight : maxHeight - ((Math.abs(i) / (range * ONE_PERCENT)) * ((maxHeight - getResources().getDimension(R.dimen.height_toolbar_iconcollapsed)) * ONE_PERCENT));
            // The height is truncated to an int, and layout is requested only when the computed
            // value differs from the current height.
            if (collapseIcon.getLayoutParams().height != height) {
                collapseIcon.getLayoutParams().height = (int) height;
                collapseIcon.requestLayout();
            }
        }
    }

    /**
     * Clearing the scroll flags stops the toolbar from collapsing, and removing the scroll view's
     * behavior detaches its scrolling from the app bar. Both casts require the parents to be an
     * AppBarLayout and a CoordinatorLayout.
     */
    protected void disableScrollingForLanding() {
        if (collapsingToolbarLayout != null && scrollView != null) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
            params.setScrollFlags(0);
            collapsingToolbarLayout.setLayoutParams(params);
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) scrollView.getLayoutParams();
            p.setBehavior(null);
            scrollView.setLayoutParams(p);
        }
    }

    /**
     * Requests data directly. Unlike onStart, it neither shows the progress bar nor reads or
     * clears the force flag.
     */
    protected void triggerUpdateServiceData(Boolean force) {
        drawerViewModel.startServiceCall(force);
    }

    /**
     * Requires a loaded service head. The index follows the same 0–2 numbering as the custom
     * entries.
     */
    public CharSequence getCustomUrlTitle(int index) {
        return drawerViewModel.getServiceListHead().getCustomUrlTitle(index);
    }
}

/*
 * Maps a user name and authentication server to a stable account id, and keeps the account's
 * settings in private shared preferences under keys prefixed by that id. The constructor finds the
 * id through an index key "server|username", or creates and records a new uppercase UUID on first
 * use. It then loads password, registration id and language into fields, and each setter writes
 * both the field and the preference. Profile, flags, activity context and the service list live
 * only in the object.
 */
package com.zenrivo.easysquare.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.data.onboarding.Profile;
import com.zenrivo.easysquare.service.EsqService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A user on one authentication server. The account id names the account's folders and preference
 * keys; user name, server, password, registration id and language are kept in the preferences
 * "esqaccounts" under that id (and held by the object), so that an account can be restored from
 * its id (fromAccountID) or found again by user name and server.
 */
public class ESQAccount {
    /**
     * This is the name of the preferences file shared by all accounts; each value key is accountId
     * + "_" + name.
     */
    private static final String PREFERENCES = "esqaccounts";

    private final String accountId;
    private String username;
    private final String authenticationServerUrl;
    private String password;
    private String regId;
    private String languageCode;
    private Profile profile;
    private boolean forcedPassword;
    private boolean verification;
    private boolean fscActivationSucceeded;
    private String fscActivatedServiceId;
    private Context activityContext;
    /**
     * Callers fill this through getEsqServices. getService and clearQueuesForCurrentServices walk
     * it in list order.
     */
    private final List<EsqService> esqServices = new ArrayList<>();

    public ESQAccount(String username, String authenticationServerUrl) {
        this.username = username;
        this.authenticationServerUrl = authenticationServerUrl;
        // Lookup uses the exact user name, so a differently cased name finds no id and gets a new
        // account.
        String id = preferences().getString(indexKey(username, authenticationServerUrl), null);
        if (id == null) {
            // A new id is written together with its index entry and the user name and server,
            // which fromAccountID needs. apply() saves to disk later, but the in-memory
            // preferences return the new values at once.
            id = UUID.randomUUID().toString().toUpperCase();
            preferences().edit()
                    .putString(indexKey(username, authenticationServerUrl), id)
                    .putString(id + "_username", username)
                    .putString(id + "_server", authenticationServerUrl)
                    .apply();
        }
        this.accountId = id;
        password = get("password");
        regId = get("regid");
        languageCode = get("language");
    }

    /**
     * The stored account with this id, or null if there is none.
     */
    public static ESQAccount fromAccountID(String accountId) {
        SharedPreferences preferences = preferences();
        // The constructor writes both keys together, so if either one is missing, no account was
        // ever created under this id.
        String username = preferences.getString(accountId + "_username", null);
        String server = preferences.getString(accountId + "_server", null);
        if (username == null || server == null) {
            return null;
        }
        // This goes through the public constructor, which finds the id again through the index key
        // built from these two values.
        return new ESQAccount(username, server);
    }

    private static SharedPreferences preferences() {
        return EasysquareApplication.getInstance().getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String indexKey(String username, String server) {
        return server + "|" + username;
    }

    private String get(String name) {
        return preferences().getString(accountId + "_" + name, null);
    }

    private void put(String name, String value) {
        preferences().edit().putString(accountId + "_" + name, value).apply();
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUsername() {
        return username;
    }

    public String getAuthenticationServerUrl() {
        return authenticationServerUrl;
    }

    /**
     * Scheme, host and port of the authentication server, e.g. https://server.example.
     */
    public String getBaseServerUrl() {
        Uri uri = Uri.parse(authenticationServerUrl);
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    /**
     * The base URL with the server's alias, the first path segment, e.g. https://server.example/customer.
     */
    public String getBaseServerUrlWithAlias() {
        List<String> segments = Uri.parse(authenticationServerUrl).getPathSegments();
        return segments.isEmpty() ? getBaseServerUrl() : getBaseServerUrl() + "/" + segments.get(0);
    }

    public String getBaseServerUrlWithAliasForNotificationsRequest() {
        return getBaseServerUrlWithAlias() + APIConstants.API5_REQUEST + APIConstants.NOTIFICATIONS_PATH_SEGMENT;
    }

    public String getOnlinePassword() {
        return password;
    }

    /**
     * The same stored password as getOnlinePassword (Kotlin callers write it as account.password).
     */
    public String getPassword() {
        return getOnlinePassword();
    }

    public void setPassword(String password) {
        this.password = password;
        // The field and the stored value change together, so an account rebuilt from its id has
        // the same password. putString with null removes the key.
        put("password", password);
    }

    /**
     * The offline check: the password equals the one the server last accepted.
     */
    public boolean isPasswordValid(String password) {
        String stored = getOnlinePassword();
        // Null never matches, so with no stored password the check fails even for null input. The
        // comparison is exact and case-sensitive.
        return stored != null && stored.equals(password);
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
        put("language", languageCode);
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
        put("regid", regId);
    }

    /**
     * After a confirmed e-mail change: the account goes on under the new address and registration id.
     */
    public void updateAccountValues(String email, String regId) {
        if (email != null && !email.isEmpty()) {
            preferences().edit()
                    .remove(indexKey(username, authenticationServerUrl))
                    .putString(indexKey(email.toLowerCase(), authenticationServerUrl), accountId)
                    .putString(accountId + "_username", email.toLowerCase())
                    .apply();
            username = email.toLowerCase();
        }
        // A null regId keeps the current one; an empty one is stored.
        if (regId != null) {
            setRegId(regId);
        }
    }

    public boolean isDemoAccount() {
        // This compares case-insensitively with the demo user name from the app's string
        // resources. A null user name is never the demo account.
        return username != null && username.equalsIgnoreCase(EasysquareApplication.getInstance().getString(R.string.demoUser));
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public boolean isForcedPassword() {
        return forcedPassword;
    }

    public boolean getForcedPassword() {
        return forcedPassword;
    }

    public void setForcedPassword(boolean forcedPassword) {
        this.forcedPassword = forcedPassword;
    }

    /**
     * The server asks for a new password before the account may go on (same flag as the forced password).
     */
    public void setMustChangePassword(boolean mustChangePassword) {
        setForcedPassword(mustChangePassword);
    }

    public boolean getVerification() {
        return verification;
    }

    public boolean isFscActivationSucceeded() {
        return fscActivationSucceeded;
    }

    public void setFscActivationSucceeded(boolean fscActivationSucceeded) {
        this.fscActivationSucceeded = fscActivationSucceeded;
    }

    public String getFscActivatedServiceId() {
        return fscActivatedServiceId;
    }

    public void setFscActivatedServiceId(String fscActivatedServiceId) {
        this.fscActivatedServiceId = fscActivatedServiceId;
    }

    public Context getActivityContext() {
        return activityContext;
    }

    public void setActivityContext(Context activityContext) {
        this.activityContext = activityContext;
    }

    public List<EsqService> getEsqServices() {
        // This returns the live list, not a copy, so callers that add services change this
        // account's list.
        return esqServices;
    }

    public EsqService getService(String serviceId) {
        for (EsqService service : esqServices) {
            // Services with a null id never match. If ids repeat, the first in list order wins.
            if (service.getServiceId() != null && service.getServiceId().equals(serviceId)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Empties the request queues of this account's services; true if any held a request.
     */
    public boolean clearQueuesForCurrentServices() {
        boolean removed = false;
        for (EsqService service : esqServices) {
            // A service without a queue controller is skipped. Clearing goes on after the first
            // non-empty queue, so every queue is emptied, and the result is true if at least one
            // held a request.
            if (service.getQueueController() != null && !service.getQueueController().isQueueEmpty()) {
                service.getQueueController().clearQueueAll();
                removed = true;
            }
        }
        return removed;
    }
}

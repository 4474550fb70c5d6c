/*
 * Holds permission names in two observable lists, granted and denied, both starting empty in the
 * constructor. The granted list is rebuilt on each addGrantedPermissions call by asking the
 * package manager which requested permissions are currently granted to a fixed package name, then
 * adding the given name if it is missing. The denied list changes only through addDeniedPermission
 * and removeDeniedPermission. Every change is published with setValue, so calls belong on the main
 * thread.
 */
package com.zenrivo.easysquare.viewmodel;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

public class PermissionsViewModel extends AndroidViewModel {

    private final MutableLiveData<List<String>> grantedPermissions = new MutableLiveData<>();
    private final MutableLiveData<List<String>> deniedPermissions;

    public PermissionsViewModel(Application application) {
        super(application);
        grantedPermissions.setValue(new ArrayList<>());
        deniedPermissions = new MutableLiveData<>();
        deniedPermissions.setValue(new ArrayList<>());
    }

    /**
     * adds a permission that has been granted
     */
    public void addGrantedPermissions(String permission) {
        // Example: if the package reports CAMERA granted and the call passes a name not yet
        // reported, the published list holds both; a name already reported is not added twice.
        List<String> grantedPerms = grantedPermissions();
        if(!grantedPerms.contains(permission)) {
            grantedPerms.add(permission);
        }
        grantedPermissions.setValue(grantedPerms);
    }

    /**
     * adds a permission that has been denied
     */
    public void addDeniedPermission(String permission) {
        List<String> deniedPerms = deniedPermissions.getValue();
        if(deniedPerms == null) {
            deniedPerms = new ArrayList<>();
        }
        // Appends without a duplicate check, so a permission denied twice appears twice and
        // removeDeniedPermission then removes only one occurrence.
        deniedPerms.add(permission);
        deniedPermissions.setValue(deniedPerms);
    }

    /**
     * removes a permission from the list of denied permissions
     */
    public void removeDeniedPermission(String permission) {
        List<String> stillDeniedPerms = deniedPermissions.getValue();
        // A null permission or list leaves the LiveData untouched; otherwise the list is
        // republished even when nothing was removed.
        if(stillDeniedPerms != null && permission != null) {
            int index = stillDeniedPerms.indexOf(permission);
            if(index >= 0) {
                stillDeniedPerms.remove(index);
            }
            deniedPermissions.setValue(stillDeniedPerms);
        }
    }

    /**
     * returns observable list of granted permissions
     */
    public LiveData<List<String>> getGrantedPermissions() {
        return grantedPermissions;
    }

    /**
     * returns observable list of denied permissions
     */
    public LiveData<List<String>> getDeniedPermissions() {
        return deniedPermissions;
    }

    /**
     * go through all requested permissions for easy square and return all granted permissions
     */
    private List<String> grantedPermissions() {
        // Flags and names are parallel arrays read at the same index. Any exception, such as the
        // package not being found, is swallowed, and the names collected so far, possibly none,
        // are returned.
        List<String> ret = new ArrayList<>();
        PackageInfo pInfo;
        try {
            pInfo = getApplication().getPackageManager().getPackageInfo(
                    "com.easysquare.live.tag", PackageManager.GET_PERMISSIONS);
            for (int i = 0; i < pInfo.requestedPermissions.length; i++) {
                if ((pInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    ret.add(pInfo.requestedPermissions[i]);
                }
            }
        } catch (Exception e) {}
        return ret;
    }

}

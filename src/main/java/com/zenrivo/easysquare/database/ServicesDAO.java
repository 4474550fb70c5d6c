/*
 * Reads and deletes migration form rows in a Realm supplied by the caller; this class never opens
 * or closes that Realm.
 */
package com.zenrivo.easysquare.database;

import com.zenrivo.easysquare.database.data.MigrationFormData;
import com.zenrivo.easysquare.database.data.RealmLiveData;

import io.realm.Realm;
import io.realm.RealmResults;

public class ServicesDAO {

    public static final String summary = "smy";

    private final Realm mRealm;

    public ServicesDAO(Realm realm) {
        mRealm = realm;
    }


    public RealmLiveData<MigrationFormData> getAllMigrationFormDataRows() {
        RealmResults<MigrationFormData> result = mRealm.where(MigrationFormData.class).findAll();
        return new RealmLiveData<>(result);
    }


    public void deleteFormDataRow(String path) {
        // Deletes every row whose key equals path and does nothing if none match; Realm requires
        // this call to run inside a write transaction.
        mRealm.where(MigrationFormData.class).equalTo(RealmConstants.REALM_PRIMARY_KEY, path).findAll().deleteAllFromRealm();
    }

}

/*
 * Wraps one RealmResults object. The constructor hands it to LiveData as the initial value, so
 * observers receive it when they become active, and getResults returns that same object.
 */
package com.zenrivo.easysquare.database.data;

import androidx.lifecycle.LiveData;

import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * The results of a Realm query as LiveData.
 */
public class RealmLiveData<T extends RealmObject> extends LiveData<RealmResults<T>> {

    private final RealmResults<T> results;

    public RealmLiveData(RealmResults<T> results) {
        super(results);
        this.results = results;
    }

    public RealmResults<T> getResults() {
        return results;
    }
}

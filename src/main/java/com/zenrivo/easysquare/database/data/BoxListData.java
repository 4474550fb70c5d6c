/*
 * Room entity that stores a Boxlist as a JSON string keyed by path. setBoxList turns the object
 * into text with custom Gson serializers. getBoxList turns the text back with matching
 * deserializers and keeps the result in memory.
 */
package com.zenrivo.easysquare.database.data;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenrivo.easysquare.data.actions.ActionType;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.boxlist.SortCaptionItem.SortCaptionItem;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.database.serializer.ActionTypeDeserializer;
import com.zenrivo.easysquare.database.serializer.ActionTypeSerializer;
import com.zenrivo.easysquare.database.serializer.FieldDeserializer;
import com.zenrivo.easysquare.database.serializer.FieldSerializer;
import com.zenrivo.easysquare.database.serializer.SortCriteriaDeserializer;
import com.zenrivo.easysquare.database.serializer.SortCriteriaSerializer;

@Entity(tableName = "boxlistdata_table")
public class BoxListData {

    /**
     * In-memory cache only; Room skips this field, so the JSON column is the stored copy.
     */
    @Ignore
    private Boxlist boxlist;
    /**
     * The path is the primary key, stored in a column named key.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "key")
    private String path;
    private String boxListAsString;

    public String getBoxListAsString() {
        return boxListAsString;
    }

    public void setBoxListAsString(String boxListAsString) {
        this.boxListAsString = boxListAsString;
    }

    public Boxlist getBoxList() {
        // Parses at most once per instance while the result is non-null; if the stored text is
        // null, Gson returns null, so parsing is tried again on each call.
        if (boxlist == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Field.class, new FieldDeserializer());
            builder.registerTypeAdapter(ActionType.class, new ActionTypeDeserializer());
            builder.registerTypeAdapter(SortCaptionItem.class, new SortCriteriaDeserializer());
            Gson gson = builder.create();
            boxlist = gson.fromJson(boxListAsString, Boxlist.class);
        }
        return boxlist;
    }

    public void setBoxList(Boxlist boxList) {
        GsonBuilder builder = new GsonBuilder();
        // These three serializers must mirror the deserializers in getBoxList, or the stored text
        // for Field, ActionType and SortCaptionItem values cannot be read back.
        builder.registerTypeAdapter(Field.class, new FieldSerializer());
        builder.registerTypeAdapter(ActionType.class, new ActionTypeSerializer());
        builder.registerTypeAdapter(SortCaptionItem.class, new SortCriteriaSerializer());
        Gson gson = builder.create();
        boxListAsString = gson.toJson(boxList);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

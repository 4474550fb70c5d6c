/*
 * Realm object stored under the class name from DATABASE_TABLE_FORMDATA, holding a form as JSON
 * text under a required primary key. setForm writes the text with custom Gson serializers. getForm
 * parses it once with matching deserializers and caches the Form, which Realm does not store.
 * ServicesDAO reads all of these rows and deletes them by key.
 */
package com.zenrivo.easysquare.database.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenrivo.easysquare.data.actions.ActionType;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.database.RealmConstants;
import com.zenrivo.easysquare.database.serializer.ActionTypeDeserializer;
import com.zenrivo.easysquare.database.serializer.ActionTypeSerializer;
import com.zenrivo.easysquare.database.serializer.FieldDeserializer;
import com.zenrivo.easysquare.database.serializer.FieldSerializer;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass(name = RealmConstants.DATABASE_TABLE_FORMDATA)
public class MigrationFormData extends RealmObject {

    @Ignore
    private Form form;
    /**
     * Realm rejects null here, and the field name must equal REALM_PRIMARY_KEY for ServicesDAO
     * queries by key to match.
     */
    @PrimaryKey
    @Required
    public String key;

    private String formAsString;


    public String getFormAsString() {
        return formAsString;
    }

    public void setFormAsString(String formAsString) {
        this.formAsString = formAsString;
    }

    public Form getForm() {
        // Leaves form null and skips parsing when no text is stored.
        if (form == null && formAsString != null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Field.class, new FieldDeserializer());
            builder.registerTypeAdapter(ActionType.class, new ActionTypeDeserializer());
            final Gson gson = builder.create();
            form = gson.fromJson(formAsString, Form.class);
        }
        return form;
    }

    public void setForm(Form form) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Field.class, new FieldSerializer());
        builder.registerTypeAdapter(ActionType.class, new ActionTypeSerializer());
        final Gson gson = builder.create();
        formAsString = gson.toJson(form);
    }
}

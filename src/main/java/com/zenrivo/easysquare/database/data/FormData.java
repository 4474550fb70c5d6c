/*
 * Room entity holding one form keyed by path, kept three ways: a parsed Form, a Gson JSON tree and
 * a JSON string. Of these, only the string is stored as a column, alongside the ids and timestamp.
 * The first call to getFormString moves an older column, formAsString, into formString. loadForm
 * fills the Form from the tree, then from the string, then from a file whose name comes from path.
 * writeFormAsFile, deleteFormFile and fileExists all use that same file name.
 */
package com.zenrivo.easysquare.database.data;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.zenrivo.easysquare.data.actions.ActionType;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.database.serializer.ActionTypeDeserializer;
import com.zenrivo.easysquare.database.serializer.ActionTypeSerializer;
import com.zenrivo.easysquare.database.serializer.FieldDeserializer;
import com.zenrivo.easysquare.database.serializer.FieldSerializer;
import com.zenrivo.easysquare.util.FileUtils;

import java.io.File;

@Entity(tableName = "expose_table")
public class FormData {

    @Ignore
    private Form form;
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "key")
    private String path;
    /**
     * Legacy column; getFormString moves its text into formString and leaves it null.
     */
    private String formAsString;
    private String formString;
    /**
     * Not a column, so after Room rebuilds the object it stays null until loadForm or setForm
     * fills it.
     */
    @Ignore
    private JsonElement formJson;
    @ColumnInfo(name = "a")
    private String origId;
    @ColumnInfo(name = "b")
    private String rootId;
    /**
     * Boxed, so it can be null; clearTimestamp sets 0 instead.
     */
    private Long timestamp;

    public FormData() {

    }

    /**
     * Reads the string through getFormString, so a legacy formAsString on the source is moved into
     * formString first. The JSON tree is shared by reference and the Form is not copied, so the
     * copy rebuilds it in loadForm.
     */
    public FormData(FormData oldFormData) {
        this.path = oldFormData.getPath();
        this.origId = oldFormData.getOrigId();
        this.rootId = oldFormData.getRootId();
        this.formString = oldFormData.getFormString();
        this.formJson = oldFormData.formJson;
        this.timestamp = oldFormData.getTimestamp();
    }

    public String getFormAsString() {
        return formAsString;
    }

    public void setFormAsString(String formAsString) {
        this.formAsString = formAsString;
    }

    public String getFormString() {
        // Example: formString is null and formAsString holds a JSON text; after this call
        // formString holds that text and formAsString is null, so later reads skip this branch.
        if(formString == null){
            if(formAsString != null){
                formString = formAsString;
                formAsString = null;
            }
        }
        return formString;
    }

    public void setFormString(String formAsString) {
        this.formString = formAsString;
    }

    public Form getForm() {
        return form;
    }

    public Form loadForm() {
        if (form == null && formJson != null) {
            form = getFormFromJson(formJson);
        }
        // Reached only when the tree was missing or gave null; getFormString may move legacy text
        // into formString first.
        if (form == null && getFormString() != null) {
            form = getFormFromJson(getFormString());
        }
        if (form == null) { // so try to read form from file
            if (path != null) {
                // Slashes become underscores, so path a/b names the file built from a_b.
                String fileName = FileUtils.getDbFormFileName(path.replace('/', '_'));
                if (FileUtils.doesFileExist(fileName)) {
                    formString = FileUtils.readStringFromFile(fileName);
                    if (formString != null) {
                        form = getFormFromJson(formString);
                        // Rebuilds the tree so that copies made from this object carry the parsed
                        // form.
                        formJson = getJsonFromForm (form);
                    }
                }
            }
        }
        return form;
    }

    private Form getFormFromJson(String form) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Field.class, new FieldDeserializer());
        builder.registerTypeAdapter(ActionType.class, new ActionTypeDeserializer());
        Gson gson = builder.create();
        return gson.fromJson(form, Form.class);
    }

    private Form getFormFromJson(JsonElement form) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Field.class, new FieldDeserializer());
        builder.registerTypeAdapter(ActionType.class, new ActionTypeDeserializer());
        Gson gson = builder.create();
        return gson.fromJson(form, Form.class);
    }

    private JsonElement getJsonFromForm (Form form) {
        // Uses plain Gson with no custom adapters registered.
        return new GsonBuilder().create().toJsonTree(form);
    }

    public void writeFormAsFile() {
        // Removes any existing file before writing the current form string.
        String fileName = FileUtils.getDbFormFileName(path.replace('/', '_'));
        if (FileUtils.doesFileExist(fileName)) {
            FileUtils.deleteRecursive(new File (fileName));
        }
        FileUtils.writeStringToFile(getFormString(), fileName);
    }

    public void deleteFormFile() {
        String fileName = FileUtils.getDbFormFileName(path.replace('/', '_'));
        if (FileUtils.doesFileExist(fileName)) {
            FileUtils.deleteRecursive(new File (fileName));
        }
    }

    public void setForm(Form form) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Field.class, new FieldSerializer());
        builder.registerTypeAdapter(ActionType.class, new ActionTypeSerializer());

        this.form = form;
        formJson = getJsonFromForm(form);
        // The Form, its tree and the string derived from that tree are all replaced together,
        // which keeps the three views of the form in step.
        this.formString = builder.create().toJson(formJson);
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void clearTimestamp() {
        this.timestamp = 0L;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String key) {
        this.path = key;
    }

    public String getOrigId() {
        return origId;
    }

    public void setOrigId(String id) {
        this.origId = id;
    }

    /**
     * Sets an empty string rather than null, as clearRootId does.
     */
    public void clearOrigId() {
        this.origId = "";
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String id) {
        this.rootId = id;
    }

    public void clearRootId() {
        this.rootId = "";
    }

    public boolean fileExists() {
        String fileName = FileUtils.getDbFormFileName(path.replace('/', '_'));
        return FileUtils.doesFileExist(fileName);
    }
}

/*
 * Records field edits of one form as an EditScript stored per account and form id, and replays
 * them onto a rebuilt form. The owning FormEditSession registers each field by its edit-script
 * path with putFieldWithPath and may then call resumeEditScript, which looks up each recorded
 * change by path and reapplies it through the session. Each new edit gets a running count, the
 * user name, a UTC timestamp and, when permitted, a location, and is written asynchronously as
 * XML. deleteEditScript removes the file and nulls the script, after which addEdit and
 * addEditWithoutSave record nothing.
 */
package com.zenrivo.easysquare.editsession;

import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.microsoft.appcenter.crashes.Crashes;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.editscript.EditScript;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.easysquare.util.esqlog.LogSeverity;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;
import com.zenrivo.easysquare.util.simplexml.AsyncSerializer;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

import timber.log.Timber;

public class EditScriptManager {

    private final AsyncSerializer asyncSerializer = AsyncSerializer.getInstance();
    /**
     * Filled by putFieldWithPath, and replay finds fields only through this map, so fields must be
     * registered before resumeEditScript. A duplicate path keeps the last field put.
     */
    private final HashMap<String,Field> pathToFieldMap;
    private final String formId;
    private final ESQAccount account;
    private EditScript editScript;
    /**
     * Count of the most recent edit. It starts at 0 and is restored from the saved script on
     * resume, so numbering continues across sessions.
     */
    private int editCounter;
    private final FormEditSession formEditSession;


    EditScriptManager(final String formId,final ESQAccount account,FormEditSession formEditSession){
        this.editCounter=0;
        this.pathToFieldMap=new HashMap<>();
        this.account = account;
        this.formId = formId;
        this.formEditSession=formEditSession;
        // account and formId must already be set before this check, because the file name is built
        // from them.
        if(hasOpenEditScript()){
            loadEditScript();
        }else{
            editScript =new EditScript(formId, "1.0");
        }
    }

    void putFieldWithPath(Field field){
        pathToFieldMap.put(field.getEditScriptPath(),field);
    }

    void saveEditScript(){
        String path=getEditScriptFileName();
        File f = new File(path);

        // Returns before the file is written, and a write error is only logged, so the in-memory
        // script and the file can differ.
        asyncSerializer.write(editScript, f, new AsyncSerializer.AsyncSerializationCallback() {
            @Override
            public void onWriteXmlFinished() {

            }

            @Override
            public void onError(Exception e) {
                Timber.e(e,"Error while writing the edit script");
            }
        });
    }

    boolean hasOpenEditScript(){
        String fileUrl=getEditScriptFileName();
        return FileUtils.doesFileExist(fileUrl);
    }

    private void loadEditScript(){
        String fileUrl=getEditScriptFileName();
        File file=new File(fileUrl);
        if (file.isFile()) {
            try {
                // A file that can't be parsed is deleted and replaced by an empty script for
                // formId.
                this.editScript = this.asyncSerializer.getSyncSerializer().read(EditScript.class, file);
            } catch (Exception e) {
                EsqLog.logException("Error while loading edit script for form with id: "+this.formId,e,LogSeverity.WARNING);
                FileUtils.deleteRecursive(file); // delete the file since we cannot make anything out of it
                this.editScript = new EditScript(formId, "1.0");
            }
        } else {
            // Reached when the path exists but is not a regular file; the no-argument EditScript
            // is used here instead of one tied to formId.
            editScript=new EditScript();
        }
    }

    void deleteEditScript(){
        if(hasOpenEditScript()){
            EsqLog.logEditScript("delete", formEditSession);
            String fileUrl=getEditScriptFileName();
            FileUtils.deleteRecursive(new File(fileUrl));
            // With the script null, addEdit and addEditWithoutSave skip recording for the rest of
            // this manager's life.
            editScript=null;
        }
    }

    /**
     * Static variant for callers that have no manager; it deletes whatever is at the path, without
     * an existence check or logging.
     */
    public static void deleteEditScriptFile(final ESQAccount account, final String formId){
        String fileUrl=getEditScriptFileName(account,formId);
        FileUtils.deleteRecursive(new File(fileUrl));
    }

    void resumeEditScript(){
        EsqLog.logEditScript("restore start", this.formEditSession);
        // A script recorded for another form is not replayed; the mismatch is reported to crash
        // tracking and nothing is applied.
        if (!Objects.equals(formEditSession.getParentForm().getId(), editScript.getForm())){
            Crashes.trackError(
                new Exception(String.format("resumeEditScript not applied -> wrong form id %s for editscript %s", formEditSession.getParentForm().getId(), editScript.getForm()))
            );
            return;
        }
        for(Edit edit:editScript.getEdits()){
            for(EditChange change: edit.getChanges()){
                Field field=pathToFieldMap.get(change.getPath());
                // Ends the whole replay, not just this change, when a path has no registered field
                // or the recorded class differs from the field's identifier. Later changes stay
                // unapplied and editCounter keeps its old value.
                if(field==null || !Objects.equals(change.getClazz(),field.getEditScriptIdentifier())) return;
                switch (change.getChangeType()){
                    case SET:
                        resumeSetEditChange(field,edit,change);
                        break;
                    case REMOVE_SECTION:
                        // Section changes are stored against the section itself (see
                        // addEditContent), so the field found here is the section and its parent
                        // is its sheet.
                        Section removedSection=(Section)field;
                        Sheet removedContainerSheet =(Sheet)removedSection.getParent();
                        removedContainerSheet.removeSubElement(removedSection);
                        formEditSession.fieldValueEdited(removedContainerSheet,null);
                        formEditSession.reIndexParentForm();
                        break;
                    case COPY_SECTION:
                        Section copiedSection=(Section)field;
                        Section copy=copiedSection.makeCopyForSectionAdding();
                        Sheet containerSheet =(Sheet)copiedSection.getParent();
                        int positionToAdd=containerSheet.getIndexOfSection(copiedSection);
                        // The copy goes directly after the original: a section at index 2 yields a
                        // copy at index 3.
                        containerSheet.insertSubElementAtIndex(copy,positionToAdd+1);
                        formEditSession.fieldValueEdited(containerSheet,null);
                        formEditSession.reIndexParentForm();
                        break;
                    default:
                        break;
                }
            }
        }
        // For example, if the last saved edit has count 7, the next addEdit records count 8.
        if (!editScript.getEdits().isEmpty()) {
            editCounter=editScript.getEdits().get(editScript.getEdits().size()-1).getCount();
        }
    }

    private void resumeSetEditChange(Field field,Edit edit,EditChange change) {
        field.setValueFromEditScript(edit, (EditChangeFieldContent) change);
        formEditSession.fieldValueEdited(field,null);
    }

    /**
     * Records one edit and writes the whole script right away. Fields not supported by the edit
     * script are ignored and do not advance the counter.
     */
    void addEdit(final Field field, final EditChange content, LocationManager locationManager){
        if(editScript!=null && field.isSupportedByEditScript()){
            editCounter=editCounter+1;
            Edit edit=new Edit();
            edit.setTimestamp(EasysquareDateFormatter.getUtcTimestamp());
            edit.setUsername(account.getUsername());
            addLocation(locationManager, edit);
            edit.setCount(editCounter);
            addEditContent(edit,field,content);
            editScript.addEdit(edit);
            this.saveEditScript();
        }
    }

    /**
     * Same as addEdit but leaves persisting to a later saveEditScript; edits recorded here are
     * lost if no save follows.
     */
    void addEditWithoutSave(final Field field, final EditChange content, LocationManager locationManager){
        if(editScript!=null && field.isSupportedByEditScript()){
            editCounter=editCounter+1;
            Edit edit=new Edit();
            edit.setTimestamp(EasysquareDateFormatter.getUtcTimestamp());
            edit.setUsername(account.getUsername());
            addLocation(locationManager, edit);
            edit.setCount(editCounter);
            addEditContent(edit,field,content);
            editScript.addEdit(edit);
        }
    }

    private void addLocation(LocationManager locationManager, final Edit edit) {
        // The provider is looked up even without permission. Coordinates are set only when fine
        // location is granted and a last known fix exists; otherwise the edit carries none.
        String bestProvider = locationManager.getBestProvider(new Criteria(), false);
        if (EasysquareApplication.getInstance().checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = locationManager.getLastKnownLocation(bestProvider);
            if (location != null) {
                edit.setLatitude(location.getLatitude());
                edit.setLongitude(location.getLongitude());
            }
        }
    }

    private void addEditContent(Edit edit, Field field, EditChange content) {
        // When the change names a section, path and class are taken from that section instead of
        // the edited field, which is how replay resolves section changes.
        Field section = content.getSection();
        if (section != null) {
            field = section;
        }
        content.setPath(field.getEditScriptPath());
        content.setClazz(field.getEditScriptIdentifier());
        edit.addChange(content);
    }

    private String getEditScriptFileName(){
        return getEditScriptFileName(this.account,this.formId);
    }

    /**
     * Builds the account's services directory plus editscript/ plus formId, creating the
     * editscript folder if it is absent, so even an existence check can create that folder.
     */
    public static String getEditScriptFileName(final ESQAccount account, final String formId){
        String urlString=FileUtils.getServicesDirectoryUrlForAccount(EasysquareApplication.getInstance(),account.getAccountId(),true);
        urlString=urlString+"editscript/";
        if(FileUtils.doesFileExist(urlString)){
            urlString=urlString+formId;
        }else{
            FileUtils.createFolder(urlString);
            urlString=urlString+formId;
        }
        return urlString;
    }

}

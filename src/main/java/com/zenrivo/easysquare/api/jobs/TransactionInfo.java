/*
 * Holds the ids, session, server action and creation time that describe one transaction, along
 * with a list of dirty resource ids gathered for it. It is built for a bare id, from a template
 * form and action, or from the JSON that toJSONObject writes; SendActionJob nests that JSON under
 * the transaction info key. Ids missing from restored JSON become empty strings, and a missing
 * trash list becomes empty. isObsolete checks the stored timestamp against the current time.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.data.actions.ServerActionType;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;

/**
 * A small data class used for storing all necessary information to generate an Easysquare transaction.
 */
public class TransactionInfo implements Serializable {

  private static final String JSON_DIRTYTRASH = "dirtytrash";
  private static final String JSON_FROM_TEMPLATE = "fromTemplate";
  private static final String JSON_NEW_ID = "newId";
  private static final String JSON_ORIGINAL_ID = "originalId";
  private static final String JSON_PREVIOUS_ID = "previousId";
  private static final String JSON_SERVER_ACTION_TYPE = "serverActionType";
  private static final String JSON_SESSION_ID = "sessionId";
  private static final String JSON_TIMESTAMP = "timestamp";
  public static final String JSON_TRANSACTION_ID = "transactionId";
  public static final String JSON_TRANSACTION_INFO = "transactionInfo";

  public final String transactionId;
  public final String previousId;
  public final String originalId;
  public final String sessionId;
  /**
   * SendActionJob sends newId as the resource id and originalId as the original id.
   */
  public final String newId;
  public final ServerActionType serverActionType;
  boolean fromTemplate;
  private String timeStamp;
  /**
   * False only from the bare id constructor; the other constructors set it true, and
   * setFullPrepared changes it later.
   */
  private boolean fullyPrepared;
  /**
   * Transient and not written by toJSONObject, so it comes back false after both Java and JSON
   * restore.
   */
  transient boolean lastActionForOriginalId;

  private List<String> dirtyItemTrash;

  public TransactionInfo(final String transactionId, final String newId) {
    this.transactionId = transactionId;
    // With only a new id, previous and original ids equal it, the session is empty and there is no
    // server action, so SendActionJob treats such a transaction as serial.
    this.previousId = newId;
    this.originalId = newId;
    this.sessionId = "";
    this.newId = newId;
    this.serverActionType = null;
    this.fromTemplate = false;

    timeStamp = EasysquareDateFormatter.getTimeStamp();
    fullyPrepared = false;
    this.lastActionForOriginalId = false;
    dirtyItemTrash = new ArrayList<>();
  }

  /**
   * Previous and original ids come from the template form, which still carries the id it is saved
   * from; this form counts as fully prepared at once.
   */
  public TransactionInfo(final String transactionId,
                         final String sessionId,
                         final Form formTemplate,
                         final String newId,
                         final ServerActionType serverActionType,
                         final boolean fromTemplate) {
    this.transactionId = transactionId;
    this.previousId = formTemplate.getId();
    this.originalId = formTemplate.getOriginalId();
    this.sessionId = sessionId;
    this.newId = newId;
    this.serverActionType = serverActionType;
    this.fromTemplate = fromTemplate;

    timeStamp = EasysquareDateFormatter.getTimeStamp();
    fullyPrepared = true;
    lastActionForOriginalId = false;

    dirtyItemTrash = new ArrayList<>();
  }

  public TransactionInfo(final JSONObject parent) throws JSONException {
    this.transactionId = parent.getString(JSON_TRANSACTION_ID);
    previousId = parent.optString(JSON_PREVIOUS_ID, "");
    originalId = parent.optString(JSON_ORIGINAL_ID, "");
    sessionId = parent.optString(JSON_SESSION_ID, "");
    newId = parent.optString(JSON_NEW_ID, "");
    // optJSONObject gives null when the key is absent or not an object, and that null is what
    // fromJson receives.
    serverActionType = ServerActionType.fromJson(parent.optJSONObject(JSON_SERVER_ACTION_TYPE));
    fromTemplate = parent.optBoolean(JSON_FROM_TEMPLATE, false);
    timeStamp = parent.optString(JSON_TIMESTAMP, "");

    Object jsonObjects = parent.opt(JSON_DIRTYTRASH);
    // A value held as an ArrayList or a JSONArray is kept; anything else, or no value, gives an empty list.
    if (jsonObjects instanceof ArrayList) {
      dirtyItemTrash = (List<String>) jsonObjects;
    } else if (jsonObjects instanceof JSONArray) {
      JSONArray array = (JSONArray) jsonObjects;
      dirtyItemTrash = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        dirtyItemTrash.add(array.getString(i));
      }
    } else {
      dirtyItemTrash = new ArrayList<>();
    }

    // Every restored transaction counts as fully prepared, since the flag is not written to JSON.
    fullyPrepared = true;
    lastActionForOriginalId = false;
  }

  /**
   * A save-only transaction (no serverActionType) is written without that key.
   */
  JSONObject toJSONObject() throws JSONException {
    JSONObject current = new JSONObject();
    current.put(JSON_TRANSACTION_ID, transactionId);
    current.put(JSON_PREVIOUS_ID, previousId);
    current.put(JSON_ORIGINAL_ID, originalId);
    current.put(JSON_SESSION_ID, sessionId);
    current.put(JSON_NEW_ID, newId);
    current.put(JSON_SERVER_ACTION_TYPE, serverActionType != null ? serverActionType.toJSONObject() : null);
    current.put(JSON_FROM_TEMPLATE, fromTemplate);
    current.put(JSON_TIMESTAMP, timeStamp);

    // Written as a JSON array, the form the JSON constructor reads back element by element.
    current.put(JSON_DIRTYTRASH, new JSONArray(dirtyItemTrash));

    return current;
  }

  /**
   * With a limit of 3 days, a timestamp from day 1 at 10:00 is obsolete from day 4 at 10:00 on,
   * the boundary included via isEqual. The current time passes through the same formatter, so both
   * sides share the timestamp's precision. If either string doesn't parse to a date, the
   * transaction is never obsolete.
   */
  boolean isObsolete() {
    LocalDateTime now = EasysquareDateFormatter.getDateFromString(EasysquareDateFormatter.getTimeStamp());

    LocalDateTime time = EasysquareDateFormatter.getDateFromString(timeStamp);
    if (now == null || time == null) {
      return false;
    }
    time = time.plusDays(AppConstants.getMaxDaysToKeepSerialRequest());

    return now.isAfter(time) || now.isEqual(time);
  }

  /**
   * Adds to the live list that getDirtyItemTrash returns; duplicates are kept and all entries
   * reach the next toJSONObject.
   */
  public void appendDirtyResource(String dirtyResourceId) {
    dirtyItemTrash.add(dirtyResourceId);
  }

  public List<String> getDirtyItemTrash() {
    return dirtyItemTrash;
  }

  public boolean isFullyPrepared() {
    return fullyPrepared;
  }

  public void setFullPrepared(boolean fullyPrepared) {
    this.fullyPrepared = fullyPrepared;
  }

  public boolean isLastActionForOriginalId() {
    return lastActionForOriginalId;
  }

  public boolean isFromTemplate() {
    return fromTemplate;
  }
}

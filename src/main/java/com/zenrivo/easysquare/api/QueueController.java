/*
 * Runs the app's server jobs. Serial jobs wait in an in-memory queue that is saved to a JSON file,
 * while other jobs run at once against the configured endpoint. Three things call workSerialQueue:
 * a one-shot timer that re-arms itself, network-regained events and finishJob. Each pass starts
 * waiting jobs, mostly one per transaction id and original id, honours retry times and an optional
 * fast-lane transaction, and returns the delay before the next timed pass. Queue changes are
 * written through serializeSerialQueue and read back by restoreQueuesFromServiceData, and the
 * parent service's pending-transactions journal is pruned as jobs and transactions finish.
 */
package com.zenrivo.easysquare.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.microsoft.appcenter.utils.HandlerUtils;
import com.zenrivo.easysquare.OkSingleton;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.jobs.BaseQueueJob;
import com.zenrivo.easysquare.api.jobs.ErrorMessageHandler;
import com.zenrivo.easysquare.api.jobs.LoadBoxlistJob;
import com.zenrivo.easysquare.api.jobs.LoadFormJob;
import com.zenrivo.easysquare.api.jobs.LoadResourceJob;
import com.zenrivo.easysquare.api.jobs.OpenFormJob;
import com.zenrivo.easysquare.api.jobs.QueryResourceSaveJob;
import com.zenrivo.easysquare.api.jobs.QueueJob;
import com.zenrivo.easysquare.api.jobs.SaveFormJob;
import com.zenrivo.easysquare.api.jobs.SaveResourceJob;
import com.zenrivo.easysquare.api.jobs.SendActionJob;
import com.zenrivo.easysquare.api.jobs.SendFilterActionJob;
import com.zenrivo.easysquare.api.jobs.SimpleFormSaveJob;
import com.zenrivo.easysquare.api.jobs.SimpleResourceSaveJob;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.ConnectivityUtil;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.NetworkChangeReceiver;

import java.io.File;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class QueueController {

    /**
     * Interval in milliseconds (30 s). It is the default timer delay, the upper bound on the wait
     * that workSerialQueue returns, and the minimum gap between timed passes when no fast-lane job
     * is waiting.
     */
    final long DELAY = 30000;
    private final ErrorMessageHandler errorMessageHandler;
    private String apiEndpoint;
    private final Context applicationContext;
    private EsqService parentEsqService;
    private Timer repetitionTimer = new Timer();

    /**
     * A concurrent queue, so the loops below can remove jobs while iterating it; iteration follows
     * the order in which jobs were added or restored.
     */
    private Queue<QueueJob> serialJobQueue;

    /**
     * True only while workSerialQueue is walking the queue; a timer task that sees it set skips
     * its pass.
     */
    private boolean queueIsWorking;
    /**
     * Set by clearQueue for the length of its removal loop; while it is set, workSerialQueue
     * returns at once or leaves its loop.
     */
    private boolean clearing = false;

    /**
     * Schedules a single task that hops to the UI thread, runs a timed pass and re-arms itself
     * with the delay that pass returned, so passes repeat every 21 ms to DELAY. If a pass is
     * marked working when the task fires, no new task is scheduled.
     */
    private void rescheduleTimer(long delay) {
        try {
            repetitionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    HandlerUtils.runOnUiThread(() -> {
                        if (!queueIsWorking) {
                            long newDelay = workSerialQueue(true);
                            rescheduleTimer(newDelay);
                        }
                    });
                }
            }, delay);
        } catch (IllegalStateException ex) {
            // Timer.schedule throws IllegalStateException once stopWorking has cancelled the
            // timer, and the chain of timed passes simply ends.
            Timber.e("Error: Tried to schedule canceled timer");
        }
    }

    private boolean stopWorking = false;
    /**
     * Ends timed passes and network events for this instance; a cancelled Timer cannot be
     * rescheduled, so timed passes do not resume on this object.
     */
    public void stopWorking() {
        stopWorking = true;
        repetitionTimer.cancel();
        repetitionTimer.purge();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Stops and removes each queued job and drops its transaction from the journal. It then
     * re-checks the fast lane and saves the queue, which deletes the file when the queue is empty.
     */
    public void clearQueueAll() {
        for (QueueJob queueJob : serialJobQueue) {
            queueJob.stopJob();
            // Removing inside the for-each works because this queue's iterator is weakly
            // consistent and never throws ConcurrentModificationException.
            serialJobQueue.remove(queueJob);
            if (parentEsqService != null) {
                parentEsqService.getPendingTransactionsJournal().removeTransactionForId(queueJob.getTransactionId(),true);
            }
        }
        resetFastlaneIfEmpty();
        serializeSerialQueue();
    }

    public boolean isQueueEmpty() {
        return serialJobQueue.isEmpty();
    }

    /**
     * Stops and removes only the jobs whose transaction id equals aTransactionId; a null id
     * matches nothing. The clearing flag keeps workSerialQueue from starting jobs while this loop
     * runs.
     */
    public void clearQueue(String aTransactionId) {
        clearing = true;
        for (QueueJob queueJob : serialJobQueue) {
            if (queueJob.getTransactionId() != null && queueJob.getTransactionId().equals(aTransactionId)) {
                queueJob.stopJob();
                serialJobQueue.remove(queueJob);
                if (parentEsqService != null) {
                    parentEsqService.getPendingTransactionsJournal().removeTransactionForId(queueJob.getTransactionId());
                }
            }
        }
        clearing = false;
        serializeSerialQueue();
    }

    /**
     * EventBus delivers this on the main thread once the constructor has registered. A regained
     * network triggers an untimed pass, which bypasses the DELAY gap check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final NetworkChangeReceiver.NetworkChangeEvent event) {
        if (event.hasNetwork) {
            workSerialQueue(true);
        }
    }
    
    /**
     * Transaction that gets exclusive use of the queue while it has waiting jobs; set by
     * setFastLaneTransactionId and cleared by resetFastlaneIfEmpty.
     */
    private String fastLaneTransactionId = null;
    /**
     * Epoch milliseconds of the last timed pass that got past the minimum-gap check.
     */
    private long lastRun = 0;

    public QueueController(Context applicationContext, EsqService aParentService) {
        this.errorMessageHandler = new ErrorMessageHandler(applicationContext);
        this.applicationContext = applicationContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // The endpoint is read from the "userserver" key of the default shared preferences, with a
        // built-in fallback; setApiEndpoint can replace it later.
        apiEndpoint = prefs.getString("userserver", "http://192.168.0.140:8191/");
        parentEsqService = aParentService;
        serialJobQueue = new ConcurrentLinkedQueue<>();
        // Registering lets onEvent receive network changes; stopWorking undoes it.
        EventBus.getDefault().register(this);
        queueIsWorking = false;
        // The first timed pass runs DELAY ms after construction.
        rescheduleTimer(DELAY);
    }

    /**
     * Restore queues from serialized data
     */
    public void restoreQueuesFromServiceData() {
        // Without a parent service there is no account or file path, so the current queue stays
        // unchanged.
        if (parentEsqService == null) {
            return;
        }

        ESQAccount account = parentEsqService.getAccount();

        String queueFileName = FileUtils.getServiceQueuePath(false, applicationContext, parentEsqService);

        // A missing file likewise leaves the current queue as it is.
        if (!FileUtils.doesFileExist(queueFileName)){
            return;
        }

        // From here on the old in-memory jobs are gone, even if the file then fails to parse.
        serialJobQueue = new ConcurrentLinkedQueue<>();
        try {
            JSONArray serialJobs = new JSONArray(FileUtils.readStringFromFile(queueFileName));
            for (int i = 0; i < serialJobs.length(); ++i) {
                JSONObject serialJob = serialJobs.getJSONObject(i);

                // Entries that do not turn into a job come back null and are skipped.
                QueueJob queueJob = BaseQueueJob.fromJSONObject(account, serialJob);
                if (queueJob != null) {
                    queueJob.resetDelay();
                    serialJobQueue.add(queueJob);
                }
            }
        } catch (JSONException e) {
            // A JSON error ends the loop, and the jobs already added stay queued.
            Timber.e(e);
        }

        // Restored jobs lack the links that addJob normally sets, so they are reattached before
        // any pass can execute them.
        for (QueueJob queueJob : serialJobQueue) {
            restoreDependenciesForQueueJob(queueJob, account);
        }

        // An untimed pass, so the minimum gap between timed passes does not hold back restored
        // work.
        workSerialQueue(false);
    }

    /**
     * Sets the same controller and error handler that addJob sets, plus the current account.
     */
    private void restoreDependenciesForQueueJob(QueueJob aQueueJob, ESQAccount aCurrentAccount) {
        aQueueJob.setCurrentAccount(aCurrentAccount);
        aQueueJob.setQueueController(this);
        aQueueJob.setErrorMessageHandler(errorMessageHandler);
    }

    /**
     * Serialize the serial job queue
     */
    public void serializeSerialQueue() {
        // Without a service there is no file path, so nothing is written.
        if (parentEsqService == null) {
            return;
        }

        String queueFileName = FileUtils.getServiceQueuePath(true, applicationContext, parentEsqService);

        // A null or empty queue deletes the file, so a later restore finds nothing and keeps the
        // queue it has.
        if (serialJobQueue != null && !serialJobQueue.isEmpty()) {
            JSONArray serialJobs = new JSONArray();
            try {
                for (QueueJob queueJob : serialJobQueue) {
                    serialJobs.put(queueJob.toJSONObject());
                }
            } catch (JSONException e) {
                // On a JSON error the array holds only the jobs serialised before it, and that
                // partial list is still written.
                Timber.e(e);
            }
            String jsonString = serialJobs.toString();
            // When the first job's JSON is null the text begins with "[null]", and the file is
            // deleted instead of written.
            if (jsonString.startsWith("[null]")) {
                FileUtils.deleteRecursive(new File(queueFileName));
            } else {
                FileUtils.writeStringToFile(jsonString, queueFileName);
            }
        } else {
            FileUtils.deleteRecursive(new File(queueFileName));
        }
    }

    public void setApiEndpoint(String apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
    }
    // SERIAL SECTION

    public void addJob(QueueJob aQueueJob) {
        addJob(aQueueJob, true, true);
    }

    /**
     * Both kinds of job first get this controller and the shared error handler. A serial job is
     * queued, optionally saved and started by an untimed pass. Any other type runs immediately
     * with the current endpoint and is never queued or saved.
     */
    public void addJob(QueueJob aQueueJob, boolean doSerialise, boolean doExecuteQueue) {
        aQueueJob.setQueueController(this);
        aQueueJob.setErrorMessageHandler(errorMessageHandler);
        if (aQueueJob.getQueueJobType() == QueueJob.QueueJobType.SERIAL) {
            serialJobQueue.add(aQueueJob);
            if (doSerialise) {
                serializeSerialQueue();
            }
            if (doExecuteQueue) {
                workSerialQueue(false);
            }
        } else {
            if (aQueueJob instanceof LoadFormJob) {
                Timber.d("*** [Request] Parallel resourceId: %s", ((LoadFormJob) aQueueJob).getResourceId());
            }
            aQueueJob.execute(RestClient.getInstance().getApi(), apiEndpoint);
        }
    }

    /**
     * Leaves lastActionForOriginalId true only on the final queued job with
     * aTransactionOriginalId, because each later match clears the flag on the previous one.
     * Example: jobs A, B and C, all with original id X, end as false, false, true. A null id
     * changes nothing.
     */
    private void findLastActionForOriginalId(String aTransactionOriginalId) {
        QueueJob lastActionJob = null;
        for (QueueJob q : serialJobQueue) {
            if (q != null &&
                    aTransactionOriginalId != null && q.getTransactionOriginalId() != null &&
                    q.getTransactionOriginalId().equals(aTransactionOriginalId)) {
                if (lastActionJob != null) {
                    lastActionJob.setLastActionForOriginalId(false);
                }
                q.setLastActionForOriginalId(true);
                lastActionJob = q;
            }
        }
    }

    /**
     * Starts the jobs that may run now and returns how long the timer should wait. synchronized
     * serialises calls from different threads. DELAY comes back with nothing started while
     * clearing, on a timed call while a pass is marked working, or without a network.
     */
    private synchronized long workSerialQueue(boolean isTimed) {
        if (clearing) {
            return DELAY;
        }
        if (isTimed && queueIsWorking) {
            return DELAY;
        }
        // Ids that already had their turn in this pass; a later job sharing either id waits for a
        // later pass. A null id is stored like any other, so jobs without an id are limited the
        // same way.
        Set<String> touchedIds = new HashSet<>();
        Set<String> touchedOriginalIds = new HashSet<>();
        queueIsWorking = false;
        if (!ConnectivityUtil.isConnectedToNetwork(applicationContext)) {
            // No network => stop here and try later...
            return DELAY;
        }

        // If a fast-lane transactionId is set and one of its jobs is still waiting to run,
        //   only jobs of that transaction are worked on in this run.
        boolean wouldNotBeExecutingFastLaneJobs = true;

        if (fastLaneTransactionId != null) {
            for (QueueJob queueJob:serialJobQueue) {
                if (queueJob == null) {
                    continue;
                }
                if (queueJob.getTransactionId() != null && queueJob.getTransactionId().equals(fastLaneTransactionId) &&
                    // Only jobs that are not already running count here
                    !queueJob.isExecuting()) {
                    wouldNotBeExecutingFastLaneJobs = false;
                    break;
                }
                if (clearing) {
                    break;
                }
            }
        }
        // After the flip, the flag is true only when the fast lane has a queued job that is not
        // executing; it is false when no fast lane is set.
        wouldNotBeExecutingFastLaneJobs = !wouldNotBeExecutingFastLaneJobs;

        // The gap applies only to timed passes with no waiting fast-lane job. Example: if lastRun
        // was 10 s ago, 10000 < 30000, so DELAY is returned and nothing starts.
        if (!wouldNotBeExecutingFastLaneJobs && isTimed) {
            // Too soon for a timer-triggered run: keep a minimum time between such runs.
            if (System.currentTimeMillis() - lastRun < DELAY) {
                return DELAY;
            }
            lastRun = System.currentTimeMillis();
        }

        queueIsWorking = true;
        // Shortest wait found so far, capped at DELAY.
        long actuallyWaitFor = DELAY;

        for (QueueJob queueJob:serialJobQueue) {
            if (queueJob == null) {
                continue;
            }
            // Obsolete jobs are dropped and the file is rewritten straight away.
            if (queueJob.isObsolete()) {
                serialJobQueue.remove(queueJob);
                serializeSerialQueue();
                continue;
            }
            // If we're prioritizing a certain transaction (fast lane) by locking up all other jobs while processing it,
            //   skip all other jobs (inc. jobs with transactionId == null)
            if (fastLaneTransactionId != null && wouldNotBeExecutingFastLaneJobs) {
                if ((queueJob.getTransactionId() != null && !queueJob.getTransactionId().equals(fastLaneTransactionId))
                        || queueJob.getTransactionId() == null) {
                    continue;
                }
            }
            // Only one job per transactionId and transactionOriginalId at any one time - resource load/save jobs
            //   that are not yet running may still start as long as no more than 4 calls are running.
            if (queueJob.isExecuting() ||
                    touchedIds.contains(queueJob.getTransactionId()) ||
                    touchedOriginalIds.contains(queueJob.getTransactionOriginalId())) {
                // A resource load/save job that is blocked only by a touched id may still start
                // while the HTTP client runs at most 4 calls. Example: with 4 running calls the
                // job goes ahead; with 5 it waits and marks its ids. An executing job only marks
                // its ids.
                if ((queueJob instanceof LoadResourceJob || queueJob instanceof SaveResourceJob) && !queueJob.isExecuting()) {
                    if (OkSingleton.getInstance().getOkHttpClient().dispatcher().runningCallsCount() > 4) {
                        touchedIds.add(queueJob.getTransactionId());
                        touchedOriginalIds.add(queueJob.getTransactionOriginalId());
                        continue;
                    }
                } else {
                    touchedIds.add(queueJob.getTransactionId());
                    touchedOriginalIds.add(queueJob.getTransactionOriginalId());
                    continue;
                }
            }
            // Runs before execution so the flag is up to date when the job runs.
            findLastActionForOriginalId(queueJob.getTransactionOriginalId());
            if (queueJob instanceof LoadFormJob) {
                Timber.e("*** [Request] Serial resourceId: %s", ((LoadFormJob) queueJob).getResourceId());
            }
            // Serial jobs must extend BaseQueueJob, or this cast throws ClassCastException.
            long retryTime = ((BaseQueueJob) queueJob).getTimeForRetry();
            long currentTimeMillis = System.currentTimeMillis();
            // A future retry time shortens the returned wait to the time left plus 20 ms when that
            // is below DELAY. Example: a retry due in 5000 ms gives 5020; one due in 29990 ms is
            // not below 29980, so DELAY stays.
            if (retryTime > currentTimeMillis) {
                long timeLeft = retryTime - currentTimeMillis;
                if (timeLeft < actuallyWaitFor - 20) {
                    actuallyWaitFor = timeLeft + 20;
                }
            }
            // A retry time of 0 or in the past starts the job. A job still waiting has its ids
            // marked below as well, so later jobs of the same transaction stay behind it.
            if (retryTime == 0 || retryTime < currentTimeMillis) {
                queueJob.execute(RestClient.getInstance().getApi(), apiEndpoint);
            }
            touchedIds.add(queueJob.getTransactionId());
            touchedOriginalIds.add(queueJob.getTransactionOriginalId());
            if (clearing) {
                break;
            }
        }
        queueIsWorking = false;
        return actuallyWaitFor;
    }

    /**
     * Keeps the fast lane only if its transaction is in the journal, fully prepared, and still has
     * a queued job. Otherwise its journal entry is removed and the lane cleared, so a lane whose
     * transaction is not yet fully prepared is dropped too.
     */
    public void resetFastlaneIfEmpty() {
        boolean isPrepared = (fastLaneTransactionId != null &&
                parentEsqService != null &&
                parentEsqService.getPendingTransactionsJournal().getTransaction(fastLaneTransactionId) != null &&
                parentEsqService.getPendingTransactionsJournal().getTransaction(fastLaneTransactionId).isFullyPrepared());
        // The fast lane is kept only while its prepared transaction still has jobs in the queue
        boolean keepFastLane = false;
        if (isPrepared) {
            for (QueueJob queueJob : serialJobQueue) {
                if (queueJob.getTransactionId() != null && queueJob.getTransactionId().equals(fastLaneTransactionId)) {
                    keepFastLane = true;
                    break;
                }
            }
        }
        if (!keepFastLane) {
            if (parentEsqService != null) {
                parentEsqService.getPendingTransactionsJournal().removeTransactionForId(fastLaneTransactionId);
            }
            fastLaneTransactionId = null;
        }
    }

    /**
     * Removes the journal entry for aTransactionOriginalId once no queued job carries that
     * original id; while any job does, nothing changes.
     */
    public void removeTransactionIfFinished(String aTransactionOriginalId) {
        boolean needsRemoval = false;
        for (QueueJob queueJob : serialJobQueue) {
            if (queueJob.getTransactionOriginalId() != null &&
                    queueJob.getTransactionOriginalId().equals(aTransactionOriginalId)) {
                needsRemoval = true;
                break;
            }
        }
        if (!needsRemoval) {
            if (parentEsqService != null && parentEsqService.getPendingTransactionsJournal() != null) {
                parentEsqService.getPendingTransactionsJournal().removeTransactionForOriginalId(aTransactionOriginalId);
            }
        }
    }

    /**
     * Acts only on jobs still queued, so a repeated call or a parallel job does nothing. The order
     * matters: the fast-lane check sees the queue without this job, the file is rewritten, and
     * then an untimed pass starts the next jobs.
     */
    public void finishJob(QueueJob aQueueJob) {
        if (serialJobQueue.contains(aQueueJob)) {
            serialJobQueue.remove(aQueueJob);
            resetFastlaneIfEmpty();
            serializeSerialQueue();
            workSerialQueue(false);
        }
    }

    public EsqService getParentEsqService() {
        return parentEsqService;
    }

    /**
     * These factories only build jobs; callers pass them to addJob, which links each one to this
     * controller.
     */
    public SaveFormJob createSaveFormJob(ESQAccount esqAccount, TransactionInfo transactionInfo) {
        return new SaveFormJob(transactionInfo, esqAccount);
    }

    public SendActionJob createServerActionJob(ESQAccount esqAccount, TransactionInfo transactionInfo, String locationInformation) {
        return new SendActionJob(esqAccount, transactionInfo, locationInformation);
    }

    public SendFilterActionJob createSendFilterActionJob(ESQAccount esqAccount, String boxId, String activeFilter, String locationInformation) {
        return new SendFilterActionJob(esqAccount, boxId, activeFilter, locationInformation);
    }

    public LoadFormJob createLoadFormJob(ESQAccount esqAccount, String resourceId, String locationInformation, TransactionInfo transactionInfo) {
        return new LoadFormJob(resourceId, esqAccount, locationInformation, transactionInfo);
    }

    public LoadBoxlistJob createLoadBoxlistJob(ESQAccount esqAccount, String searchText, String activeFilter) {
        return new LoadBoxlistJob(esqAccount, searchText, activeFilter);
    }

    /**
     * The image, choice-catalog, PDF and audio load factories differ only in the resource type
     * they pass on.
     */
    public LoadResourceJob createLoadImageResourceJob(ESQAccount esqAccount, String resourceId, String locationInformation, TransactionInfo transactionInfo) {
        return new LoadResourceJob(resourceId, APIConstants.ResourceType.IMAGE, esqAccount, locationInformation, transactionInfo);
    }

    public LoadResourceJob createLoadChoiceCatalogResourceJob(ESQAccount esqAccount, String resourceId, String locationInformation, TransactionInfo transactionInfo) {
        return new LoadResourceJob(resourceId, APIConstants.ResourceType.CHOICE, esqAccount, locationInformation, transactionInfo);
    }

    public LoadResourceJob createLoadPdfResourceJob(ESQAccount esqAccount, String resourceId, String locationInformation, TransactionInfo transactionInfo) {
        return new LoadResourceJob(resourceId, APIConstants.ResourceType.PDF, esqAccount, locationInformation, transactionInfo);
    }

    public SaveResourceJob createSaveResourceJob(ESQAccount esqAccount, TransactionInfo transactionInfo, Resource resource, String actionId, APIConstants.ResourceType resourceType) {
        return new SaveResourceJob(resource, transactionInfo, actionId, resourceType, esqAccount);
    }

    public LoadResourceJob createLoadAudioResourceJob(ESQAccount esqAccount, String resourceId, String locationInformation, TransactionInfo transactionInfo) {
        return new LoadResourceJob(resourceId, APIConstants.ResourceType.AUDIO, esqAccount, locationInformation, transactionInfo);
    }

    public SimpleFormSaveJob createSimpleFormJob(ESQAccount account, Form savedForm) {
        return new SimpleFormSaveJob(account, savedForm);
    }

    public SimpleResourceSaveJob createSimpleResourceJob(ESQAccount esqAccount, Resource toUpload, APIConstants.ResourceType resourceType) {
        return new SimpleResourceSaveJob(esqAccount, toUpload, resourceType);
    }

    public QueryResourceSaveJob createQueryResourceSaveJob(ESQAccount account, Resource resource, APIConstants.ResourceType resourceType) {
        return new QueryResourceSaveJob(account, resource, resourceType);
    }

    public OpenFormJob createOpenFormJob(ESQAccount account, String resourceId) {
        return new OpenFormJob(account, resourceId);
    }

    /**
     * While this is set, workSerialQueue runs only this transaction's jobs for as long as one of
     * them is waiting; resetFastlaneIfEmpty clears it.
     */
    public void setFastLaneTransactionId(String aTransactionId) {
        this.fastLaneTransactionId = aTransactionId;
    }

    /**
     * Matches only SendActionJob instances whose original id equals the argument; a null argument
     * matches nothing, because equals on a non-null id returns false.
     */
    public boolean hasSaveActionJobWithId(String transactionOriginalId) {
        if (serialJobQueue.isEmpty()) {
            return false;
        }
        for (QueueJob q : serialJobQueue) {
            if (q.getTransactionOriginalId() != null && q.getTransactionOriginalId().equals(transactionOriginalId) && q instanceof SendActionJob) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Process-wide registry of TransactionPerformedCallback listeners that relays each transaction
 * event to every registered listener. Events are forwarded synchronously on the caller's thread,
 * in registration order.
 */
package com.zenrivo.easysquare.service;

import com.zenrivo.easysquare.api.jobs.TransactionInfo;

import java.util.ArrayList;
import java.util.List;

class EsqServiceTransactionListenerManager {

    private List<EsqService.TransactionPerformedCallback> transactionListeners;
    private static EsqServiceTransactionListenerManager instance;

    public synchronized static EsqServiceTransactionListenerManager getInstance(){
        if(instance == null){
            instance = new EsqServiceTransactionListenerManager();
        }
        return instance;
    }

    private EsqServiceTransactionListenerManager(){
        //System init
        transactionListeners = new ArrayList<>();
    }

    /**
     * The contains check, which uses equals, stops duplicates, so a listener registered twice
     * still receives each event once.
     */
    void addTransactionListener(EsqService.TransactionPerformedCallback callback) {
        if(!transactionListeners.contains(callback)){
            transactionListeners.add(callback);
        }
    }

    void removeTransactionListener(EsqService.TransactionPerformedCallback callback) {
        // Removing a listener that was never registered does nothing.
        transactionListeners.remove(callback);
    }

    /**
     * Listeners run one after another in the loop, so an exception thrown by one stops delivery to
     * the listeners after it.
     */
    void notifyTransactionListenersFormSaved(String formId) {
        for(EsqService.TransactionPerformedCallback listener : transactionListeners){
            listener.onFormSaved(formId);
        }
    }

    void notifyTransactionListenersOnError(TransactionInfo transactionInfo, String errorMessage) {
        for (EsqService.TransactionPerformedCallback listener : transactionListeners) {
            listener.onError(transactionInfo, errorMessage);
        }
    }

    void notifyTransactionListenersOnAction(String url, TransactionInfo transactionInfo) {
        for (EsqService.TransactionPerformedCallback listener : transactionListeners) {
            listener.onActionCompleted(url, transactionInfo);
        }
    }

    void notifyTransactionListenerOnFinished(TransactionInfo transactionInfo, String responseUrl, String contentType){
        for(EsqService.TransactionPerformedCallback listener : transactionListeners){
            listener.onTransactionFinished(transactionInfo, responseUrl, contentType);
        }
    }

    void notifyTransactionListenerOnQueued(TransactionInfo transactionInfo){
        for(EsqService.TransactionPerformedCallback listener : transactionListeners){
            listener.onTransactionQueued(transactionInfo);
        }
    }
}

/*
 * Adds no behaviour of its own: it only forwards the account, resource and type to
 * QueryResourceSaveJob, giving the standalone save its own class.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.user.ESQAccount;

/**
 * Saves one resource outside any transaction: the same upload as {@link QueryResourceSaveJob}.
 */
public class SimpleResourceSaveJob extends QueryResourceSaveJob {

    public SimpleResourceSaveJob(final ESQAccount account, final Resource resource, final APIConstants.ResourceType resourceType) {
        super(account, resource, resourceType);
    }
}

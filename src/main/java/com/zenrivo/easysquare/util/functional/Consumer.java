package com.zenrivo.easysquare.util.functional;

/**
 * A piece of work without input or result, run once by its holder (e.g. the start of a resource
 * download in ResourceManager.queueResourceDownload).
 */
@FunctionalInterface
public interface Consumer {
    void accept();
}

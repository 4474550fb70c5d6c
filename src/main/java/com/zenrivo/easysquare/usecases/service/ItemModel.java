/*
 * Gives each grid entry the view type the adapter uses to pick its renderer.
 */
package com.zenrivo.easysquare.usecases.service;

/**
 * An entry of the services grid. The type selects the ViewRenderer that draws it.
 */
public interface ItemModel {

    int getType();
}

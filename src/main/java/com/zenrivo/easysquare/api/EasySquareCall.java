/*
 * Both maps are stored and returned as given, not copied, so any change made to them afterwards
 * shows in the call. LinkedHashMap keeps parameters and headers in the order they were added.
 */
package com.zenrivo.easysquare.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One built API call: the query parameters and the header fields that EasySquareCallBuilder
 * collected, handed to Retrofit's QueryMap and HeaderMap.
 */
public class EasySquareCall {
    private final LinkedHashMap<String, String> parameters;
    private final LinkedHashMap<String, String> headerFields;

    public EasySquareCall(LinkedHashMap<String, String> parameters, LinkedHashMap<String, String> headerFields) {
        this.parameters = parameters;
        this.headerFields = headerFields;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public Map<String, String> headerFields() {
        return headerFields;
    }
}

/*
 * Plain public fields mirror the nesting of the search answer. A caller walks hits.hits to each
 * Hit and reads cType, cTitle and mLink from its Source as they come.
 */
package com.zenrivo.easysquare.data;

import java.util.List;

/**
 * The JSON answer of /search: hits.hits, each with its source's type, title and link.
 */
public class SearchListResponse {
    public Hits hits;

    public static class Hits {
        public List<Hit> hits;
    }

    public static class Hit {
        public Source source;
    }

    public static class Source {
        public String cType;
        public String cTitle;
        public String mLink;
    }
}

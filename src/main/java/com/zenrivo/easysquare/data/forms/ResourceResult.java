/*
 * Maps the text of a ResourceResult element to one string. The setter lets the same class be
 * filled for a request, and the getter reads the text back from an answer.
 */
package com.zenrivo.easysquare.data.forms;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A resource upload: in the request its text is the local file path, in the answer the resource's
 * id.
 */
@Root(name = "ResourceResult")
public class ResourceResult {

    @Text(required = false)
    private String resourceUrl;

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }
}

// Stand-in for the Freshchat SDK's ConversationOptions (the SDK is not on Maven Central); keeps the tag filter and its title.
package com.freshchat.consumer.sdk;

import java.util.List;

public class ConversationOptions {
    private List<String> tags;
    private String filteredViewTitle;

    public void filterByTags(List<String> tags, String filteredViewTitle) {
        this.tags = tags;
        this.filteredViewTitle = filteredViewTitle;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getFilteredViewTitle() {
        return filteredViewTitle;
    }
}

/*
 * Pairs a message id with a UI JSON string kept as raw text; nothing here parses or checks it.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsTemplateRuntime extends AvsItem {

    private String mUIJson;

    public AvsTemplateRuntime(String messageId, String UIJson) {
        super(messageId);
        mUIJson = UIJson;
    }

    public String getUIJson() {
        return mUIJson;
    }
}

/*
 * Item holding only a message id, which goes straight to the superclass.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.system;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsReportSoftwareInfoItem extends AvsItem {
    public AvsReportSoftwareInfoItem(String messageId) {
        super(messageId);
    }
}

package com.zentalia.lpvr.iotlib.iot.model;

import com.zentalia.lpvr.utils.NotProguard;

/**
 * One contact found by name: reported back in the shadow's resultObj.contactList, with the same keys
 * as the desired state's contactName and contactPhoneNumber.
 */
@NotProguard
public class ContactBean {
    /**
     * Both fields stay null until a setter is called, and each setter stores its value unchecked,
     * null included.
     */
    private String contactName;
    private String contactPhoneNumber;

    public String getContactName() {
        return contactName;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }
}

/*
 * Mutable carrier for one feedback submission, filled through its public fields and read when the
 * upload request text is built.
 */
package com.selnevex.bean;

import java.io.Serializable;

public class LogInfoItem implements Serializable {
    public String name;
    public String email;
    /**
     * project, confirmID and zipFileName start as empty strings, so they appear empty rather than
     * as "null" when concatenated into text; the other strings start null.
     */
    public String project = "";
    public String appName;
    public String appNameES;
    public String comment;
    public String subject;
    public String confirmID = "";
    public String desc;
    public String issueType;
    public String zipFileName = "";
    public boolean bOnlyCrash = false;

    public String musicService;
}

/*
 * Request body carrying a skill code and a skill token as two independent strings, set and read
 * through plain accessors with no validation.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.utils.NotProguard;

@NotProguard
public class EnabledSkillUpload
{
    private String skillCode;
    private String skillToken;

    public String getSkillCode()
    {
        return skillCode;
    }

    public String getSkillToken()
    {
        return skillToken;
    }

    public void setSkillCode(String skillCode)
    {
        this.skillCode = skillCode;
    }

    public void setSkillToken(String skillToken)
    {
        this.skillToken = skillToken;
    }
}

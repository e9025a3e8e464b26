package com.zentalia.lpvr.iotlib.enableskill;

import com.zentalia.lpvr.avslib.avsauthorize.activity.AlexaLoginActivity;
import com.zentalia.lpvr.iotlib.LPAWSIOTManager;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

/**
 * Shows the skill-linking page from the "enable_skill_url" extra and forwards its single result to
 * the IoT account's Alexa request listener. Leaving the screen without a result counts as a cancel.
 */
public class EnableSkillActivety extends AlexaLoginActivity {

    @Override
    protected String pageUrl() {
        // Null when the intent carries no "enable_skill_url" extra.
        return getIntent().getStringExtra("enable_skill_url");
    }

    @Override
    protected AmazonAlexaRequestListener resultListener() {
        // Looked up on every call, so this is the listener set on the IoT account at that moment.
        return LPAWSIOTManager.getInstance(this).getLPAWSIOTAccount().getAmazonAlexaRequestListener();
    }
}

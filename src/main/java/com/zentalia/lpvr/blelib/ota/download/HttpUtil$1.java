package com.zentalia.lpvr.blelib.ota.download;

import com.zentalia.lpvr.R;

import sdk.common.aws.AwsCredentials;
import sdk.common.aws.BasicAwsCredentials;
import sdk.common.aws.CredentialsProvider;

class HttpUtil$1 implements CredentialsProvider {
    HttpUtil owner;

    HttpUtil$1(HttpUtil httpUtil) {
        this.owner = httpUtil;
    }

    @Override
    public AwsCredentials getCredentials() {
        BasicAwsCredentials basicAwsCredentials = new BasicAwsCredentials(
                this.owner.context.getString(R.string.access_key), this.owner.context.getString(R.string.secret_key));
        return basicAwsCredentials;
    }

    public void refresh() {
    }
}

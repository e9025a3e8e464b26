/*
 * Builds AWS credentials from two string resources of the owning HttpUtil's context, reading them
 * again on each getCredentials call; refresh does nothing.
 */
package com.zentalia.lpvr.blelib.ota.download;

import com.zentalia.lpvr.R;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

class HttpUtil$1 implements AWSCredentialsProvider {
    HttpUtil owner;

    HttpUtil$1(HttpUtil httpUtil) {
        this.owner = httpUtil;
    }

    @Override
    public AWSCredentials getCredentials() {
        BasicAWSCredentials basicAwsCredentials = new BasicAWSCredentials(
                this.owner.context.getString(R.string.access_key), this.owner.context.getString(R.string.secret_key));
        return basicAwsCredentials;
    }

    public void refresh() {
    }
}

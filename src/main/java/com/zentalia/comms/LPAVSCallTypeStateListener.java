/*
 * Listener with four call-type callbacks: three receive a CallEntity, while onLPAVSCallTypeNone
 * takes no argument.
 */
package com.zentalia.comms;

import com.zentalia.lpvr.lpvrbean.CallEntity;

public interface LPAVSCallTypeStateListener {

    void onLPAVSCallTypeInbounding(CallEntity callEntity);

    void onLPAVSCallTypeOutbounding(CallEntity callEntity);

    void onLPAVSCallTypeActive(CallEntity callEntity);

    void onLPAVSCallTypeNone();
}

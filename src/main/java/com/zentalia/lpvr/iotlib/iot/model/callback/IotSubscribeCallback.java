/*
 * Declares four listener methods through which an implementer receives notifications: a
 * destination bean, a selected type string, a NovemberBean, and a list of ContactBean entries;
 * none returns a value.
 */
package com.zentalia.lpvr.iotlib.iot.model.callback;

import com.zentalia.lpvr.iotlib.iot.model.ContactBean;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.utils.NotProguard;

import java.util.List;

@NotProguard
public interface IotSubscribeCallback
{

    public void onLPAVSSetDestinationNotify(DestinationBean noticeBean);

    public void onSelected(String type);

    public void onNovemberListMessageCome(NovemberBean novemberBean);

    public void onContactsListMessageCome(List<ContactBean> contactsList);
}

// Stands in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which cannot be had: only the members
// this project calls, written from its callers.
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * Result of one request to the device: exactly one of the two methods is called.
 */
public interface IActionCallback<T> {

    void onSuccess(T result);

    void onError(BaseError error);
}

// Stands in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which cannot be had: only the members
// this project calls, written from its callers.
package com.jieli.jl_bt_ota.model.response;

/**
 * The device's answer to queryMandatoryUpdate. Its callers read nothing from it.
 */
public class TargetInfoResponse {
}

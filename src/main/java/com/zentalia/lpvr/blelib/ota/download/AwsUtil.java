/*
 * Declares an empty public class with no members.
 */
package com.zentalia.lpvr.blelib.ota.download;

public class AwsUtil {
}

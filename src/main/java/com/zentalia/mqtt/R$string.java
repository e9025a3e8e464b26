/*
 * Integer resource ID of the application name string.
 */
package com.zentalia.mqtt;

public final class R$string {
  public static final int app_name = 0x7f0c002c;

  private R$string() {
  }
}

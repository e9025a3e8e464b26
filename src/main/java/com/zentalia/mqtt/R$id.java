/*
 * Integer view IDs that the MQTT screens look up with findViewById.
 */
package com.zentalia.mqtt;

public final class R$id {
  public static final int button = 0x7f07004d;

  public static final int et_unique = 0x7f070066;

  public static final int text = 0x7f0700c8;

  private R$id() {
  }
}

/*
 * Integer layout IDs that the two activities pass to setContentView.
 */
package com.zentalia.mqtt;

public final class R$layout {
  public static final int mqtt_layout = 0x7f090025;

  public static final int unique_layout = 0x7f09003c;

  private R$layout() {
  }
}

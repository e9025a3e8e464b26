package com.zentalia.oontz_component.api;

/**
 * Declares no methods. Each implementation defines its own onDataReceived.
 */
public interface Hunter {
}

/*
 * Declares an empty interface with no methods or constants.
 */
package com.zentalia.oontz_component.api;

public interface Marker {
}

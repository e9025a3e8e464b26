/*
 * Declares a class with only a no-argument constructor and no fields or other methods.
 */
package com.zentalia.lpvr.avslib.notifications;

import java.util.ArrayList;

public class NotificationBuilder {

    public NotificationBuilder() {
        new ArrayList<>();
    }
}

package com.zentalia.lpvr.avslib.connection;

/**
 * Declares no members, so subclasses inherit nothing from it.
 */
public abstract class SendEvent {
}

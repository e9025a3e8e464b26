// Stand-in for React Native's ViewManager: the type of a package's view managers (none are made here).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}

// Stand-in for the App Inventor runtime that hosts this extension.
package com.google.appinventor.components.runtime;

/** Hands a component's event to its screen, where the app's handler receives it. */
public final class EventDispatcher {
  public static boolean dispatchEvent(Component component, String eventName, Object... args) {
    return ((AndroidNonvisibleComponent) component).form.dispatchEvent(component, eventName, args);
  }
}

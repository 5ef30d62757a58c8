// Stand-in for the App Inventor runtime that hosts this extension.
package com.google.appinventor.components.runtime;

/** A screen of the app: it keeps the components that asked to hear of its destruction. */
public class Form extends android.app.Activity implements ComponentContainer {
  private final java.util.List<OnDestroyListener> onDestroyListeners = new java.util.ArrayList<>();

  @Override
  public Form $form() {
    return this;
  }

  @Override
  public android.app.Activity $context() {
    return this;
  }

  public void registerForOnDestroy(OnDestroyListener listener) {
    onDestroyListeners.add(listener);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    for (OnDestroyListener listener : onDestroyListeners) {
      listener.onDestroy();
    }
  }

  /** The app's event handlers override this; without one an event does nothing. */
  public boolean dispatchEvent(Component component, String eventName, Object... args) {
    return false;
  }
}

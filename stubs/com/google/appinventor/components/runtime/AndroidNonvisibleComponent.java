// Stand-in for the App Inventor runtime that hosts this extension.
package com.google.appinventor.components.runtime;

/**
 * Unlike App Inventor's, this does not implement Component.
 */
public abstract class AndroidNonvisibleComponent {
  protected final Form form;

  protected AndroidNonvisibleComponent(Form form) {
    this.form = form;
  }
}

// Stand-in for the App Inventor runtime that hosts this extension.
package com.google.appinventor.components.annotations;

public @interface SimpleObject {
  /**
   * Required here; App Inventor's defaults to false.
   */
  boolean external();
}

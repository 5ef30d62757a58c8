// Stand-in for the App Inventor runtime that hosts this extension.
package com.google.appinventor.components.annotations;

public @interface DesignerComponent {
  int version();
  boolean nonVisible();
  com.google.appinventor.components.common.ComponentCategory category();
  String iconName();
  String description();
  String helpUrl();
}

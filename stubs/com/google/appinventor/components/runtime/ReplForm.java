// Stand-in for the App Inventor runtime that hosts this extension.
package com.google.appinventor.components.runtime;

/** The Companion's screen. */
public class ReplForm extends Form {
}

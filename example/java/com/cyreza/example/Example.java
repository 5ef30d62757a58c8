/*
 * Robolectric cannot take the command-line arguments directly, so main joins them with newlines
 * into a system property. The test method reads that property back to pick the screen class. The
 * screen's onCreate then reads it again to run the blocks. Any event TaifunSqlite raises comes
 * back through the screen's dispatchEvent override to handle, which prints it. The process exits 0
 * only when the JUnit run succeeded, and each failure's trace goes to stderr.
 */
package com.cyreza.example;

import android.os.Bundle;

import com.cyreza.TaifunSqlite;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.ReplForm;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does App Inventor's part under Robolectric: a screen creates TaifunSqlite, calls the blocks given
 * on the command line in order, prints each result and each ErrorOccurred message that its handler
 * receives, then is destroyed. With --companion first, the screen is the Companion's (a ReplForm).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  public static void main(String[] args) {
    // Only system properties reach Robolectric's sandbox.
    System.setProperty("example.blocks", String.join("\n", args));
    // runClasses runs run() under RobolectricTestRunner and catches its exceptions, so a failing
    // block ends up in result rather than ending main.
    Result result = JUnitCore.runClasses(Example.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() {
    boolean companion = System.getProperty("example.blocks").startsWith("--companion");
    Class<? extends Form> screen = companion ? CompanionScreen.class : Screen.class;
    // setup() drives the activity through create, start and resume, so onCreate runs every block
    // before destroy() fires the screen's onDestroy.
    Robolectric.buildActivity(screen).setup().destroy();
  }

  static void runBlocks(Form screen) {
    TaifunSqlite sqlite = new TaifunSqlite(screen);
    String[] blocks = System.getProperty("example.blocks").split("\n");
    // Arguments are read as block-name/argument pairs after an optional --companion. For example,
    // "--companion Execute 'select 1'" starts at index 1 and runs Execute once. A trailing name
    // without an argument is skipped. With no arguments the property is "", which splits to one
    // empty entry, so the loop never runs.
    for (int i = blocks[0].equals("--companion") ? 1 : 0; i + 1 < blocks.length; i += 2) {
      String arg = blocks[i + 1];
      System.out.println("> " + blocks[i] + " " + arg);
      switch (blocks[i]) {
        case "Execute": System.out.println(sqlite.Execute(arg)); break;
        // parseBoolean gives true only for "true" in any letter case, so every other argument
        // turns the header off.
        case "IgnoreHeader": sqlite.IgnoreHeader(Boolean.parseBoolean(arg)); break;
        case "Import": sqlite.Import(arg); break;
        case "Export": sqlite.Export(arg); break;
        // This throws inside onCreate during setup, so the JUnit run fails and main exits 1.
        default: throw new IllegalArgumentException("no such block: " + blocks[i]);
      }
    }
  }

  /**
   * This prints only the first argument, so it expects each event to carry at least one, as
   * ErrorOccurred's message does. Returning true reports the event as handled.
   */
  static boolean handle(String eventName, Object... args) {
    System.out.println(eventName + ": " + args[0]);
    return true;
  }

  public static class Screen extends Form {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // runBlocks must follow super.onCreate, because TaifunSqlite is built on a screen that has
      // already been created.
      runBlocks(this);
    }

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
      return handle(eventName, args);
    }
  }

  /**
   * TaifunSqlite treats a ReplForm as the Companion; the tests show it then keeps its database and
   * assets under external storage.
   */
  public static class CompanionScreen extends ReplForm {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      runBlocks(this);
    }

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
      return handle(eventName, args);
    }
  }
}

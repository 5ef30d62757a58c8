/*
 * JUnit makes a new instance for each test method, so every test gets its own freshly set-up
 * screen and TaifunSqlite. The screen subclass catches ErrorOccurred events so tests can assert on
 * the messages. Results are checked as the CSV strings Execute returns. Files are checked under
 * Robolectric's external storage directory, where Export writes and the Companion looks.
 */
package com.cyreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.ReplForm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class TaifunSqliteTest {
  /** A screen whose ErrorOccurred handler keeps each message. */
  public static class Screen extends Form {
    final List<Object> errors = new ArrayList<>();

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
      // Only ErrorOccurred is recorded and reported handled, since ArrayList.add always returns
      // true. Every other event returns false.
      return eventName.equals("ErrorOccurred") && errors.add(args[0]);
    }
  }

  /**
   * The controller is kept so destroyingScreenClosesDatabase can end the screen's life cycle.
   */
  private final ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
  private final Screen screen = controller.get();
  private final TaifunSqlite sqlite = new TaifunSqlite(screen);
  private final File sd = Environment.getExternalStorageDirectory();

  /**
   * The row holds a comma-bearing string, a null and a real, which exercises CSV quoting and empty
   * fields.
   */
  private void table() {
    assertEquals("done", sqlite.Execute("create table t(a,b,c,d)"));
    assertEquals("done", sqlite.Execute("insert into t values(1,'x,y',null,2.5)"));
  }

  @Test
  public void startOpensDatabaseInFilesFolderOrCompanionFolder() {
    assertTrue(new File(screen.getFilesDir(), "TaifunSqlite.db").exists());
    // A ReplForm screen takes the Companion path, which puts the database under external storage
    // instead of the files folder.
    new TaifunSqlite(Robolectric.buildActivity(ReplForm.class).setup().get());
    assertTrue(new File(sd, "AppInventor/databases/TaifunSqlite.db").exists());
  }

  @Test
  public void selectGivesCsv() {
    table();
    // This shows the header line, then the row, joined by "\n" with no trailing newline. 'x,y' is
    // quoted for its comma, null becomes an empty field, and 2.5 stays as written.
    assertEquals("a,b,c,d\n1,\"x,y\",,2.5", sqlite.Execute("select * from t"));
    // Detection of a select statement ignores letter case.
    assertEquals("a\n1", sqlite.Execute("sElect a from t"));
    assertTrue(sqlite.Execute("select * from nosuch").startsWith("ERROR: "));
    // A blob column gives an ERROR: string too, rather than a CSV row.
    assertTrue(sqlite.Execute("select x'01'").startsWith("ERROR: "));
    // Cursors must be closed even on the error paths, or CloseGuard would report
    // AbstractCursor.close.
    assertFalse(ShadowCloseGuard.getErrors().toString().contains("AbstractCursor.close"));
  }

  @Test
  public void otherStatementGivesDoneOrError() {
    assertEquals("done", sqlite.Execute("create table u(a)"));
    assertTrue(sqlite.Execute("insert into nosuch values(1)").startsWith("ERROR: "));
  }

  @Test
  public void ignoreHeaderDropsHeaderLine() {
    table();
    assertFalse(sqlite.IgnoreHeader());
    sqlite.IgnoreHeader(true);
    assertTrue(sqlite.IgnoreHeader());
    assertEquals("1", sqlite.Execute("select a from t"));
    // With the header off, an empty result is "" with no header line.
    assertEquals("", sqlite.Execute("select a from t where a = 2"));
  }

  @Test
  public void exportCopiesDatabaseToExternalStorage() {
    sqlite.Export("x.db");
    // Paths resolve under external storage in three ways: "x.db" gives sd/x.db, "/dir/x.db" gives
    // sd/dir/x.db, and a path already under sd is used as is rather than nested.
    sqlite.Export("/dir/x.db");
    sqlite.Export(sd + "/y.db");
    assertTrue(new File(sd, "x.db").exists() && new File(sd, "dir/x.db").exists());
    assertTrue(new File(sd, "y.db").exists());
    // A leading "//" names assets, which Export refuses. The assertion also proves the three
    // exports above raised no error.
    sqlite.Export("//x");
    assertEquals(List.of("Sorry, can't export to assets."), screen.errors);
  }

  @Test
  public void importReplacesDatabase() {
    table();
    sqlite.Export("x.db");
    sqlite.Execute("delete from t");
    // Importing replaces the whole database, so the row deleted above comes back.
    sqlite.Import("x.db");
    assertEquals("a\n1", sqlite.Execute("select a from t"));
    sqlite.Import("nosuch.db");
    // A missing external file's error message includes its name.
    assertTrue(screen.errors.get(0).toString().contains("nosuch.db"));
  }

  @Test
  public void importFromAssets() {
    // A "//" prefix reads from the app's assets; fruit.db must be in the test assets.
    sqlite.Import("//fruit.db");
    assertEquals("name,price\napple,1.5\npear,2", sqlite.Execute("select * from fruit"));
    sqlite.Import("//nosuch.db");
    // For a missing asset, the error message is the bare asset name.
    assertEquals(List.of("nosuch.db"), screen.errors);
  }

  @Test
  public void companionImportsAssetsFromExternalStorage() {
    table();
    // The Companion reads "//" assets from sd/AppInventor/assets, so exporting there makes t.db
    // importable as "//t.db".
    sqlite.Export("/AppInventor/assets/t.db");
    TaifunSqlite companion = new TaifunSqlite(Robolectric.buildActivity(ReplForm.class).setup().get());
    companion.Import("//t.db");
    assertEquals("a\n1", companion.Execute("select a from t"));
  }

  @Test
  public void destroyingScreenClosesDatabase() {
    controller.destroy();
    // After destroy, Execute throws IllegalStateException instead of returning an ERROR: string,
    // so that exception is not turned into a result.
    assertThrows(IllegalStateException.class, () -> sqlite.Execute("select 1"));
  }
}

/*
 * Drives the system channel's export and share methods through DartSide against the DocumentTree
 * provider and Robolectric's activity shadow, which records started activities so a test can
 * answer a picker or chooser with receiveResult. Each test gets a fresh activity and an empty tree
 * from launch. Calls that wait for an activity result use open, so their answer stays pending
 * until a result is fed in; the others use call, which waits for the answer. The tests check both
 * the replies and their effects: files in the folder, persisted URI grants and the intents sent.
 */
package com.meldevo.drums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import androidx.core.content.FileProvider;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExportShareTest {
  static final String TREE = DocumentTree.TREE;

  DartSide dart;
  ShadowActivity android;

  @Before
  public void launch() throws Exception {
    dart = new DartSide();
    android = shadowOf(dart.activity);
    // install replaces the provider's static folder and zeroes its query counter, giving each test
    // an empty tree.
    DocumentTree.install();
    // Each Robolectric test has its own files folder; a process has one, as FileProvider caches.
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
  }

  private DartSide.Answer pickExportDirectory(int resultCode, Intent data) {
    DartSide.Answer answer = dart.open("system", "pickExportDirectory", null);
    // receiveResult needs the intent the app started, so the picker is taken from the shadow's
    // list of activities started for a result first.
    Intent picker = android.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    android.receiveResult(picker, resultCode, data);
    return answer;
  }

  @Test
  public void pickExportDirectoryAnswersTheTreeAndKeepsOnlyAGrantGiven() {
    assertEquals(Map.of("reference", TREE, "label", "Music"),
        pickExportDirectory(Activity.RESULT_OK, new Intent().setData(Uri.parse(TREE))).value);
    // Without grant flags on the result the tree is still answered, but no permission is
    // persisted.
    assertTrue(dart.activity.getContentResolver().getPersistedUriPermissions().isEmpty());
    pickExportDirectory(Activity.RESULT_OK, new Intent().setData(Uri.parse(TREE))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    // With read and write flags, exactly one grant is persisted for the tree.
    assertEquals(1, dart.activity.getContentResolver().getPersistedUriPermissions().size());
    // A cancelled picker answers success with null, not an error.
    assertEquals("success null", pickExportDirectory(Activity.RESULT_CANCELED, null).toString());
    assertEquals("export-directory-picker-failed", pickExportDirectory(Activity.RESULT_OK, new Intent()).code);
    // This open is left unanswered, so the next call finds a picker still pending and is refused
    // at once.
    dart.open("system", "pickExportDirectory", null);
    assertEquals("export-directory-picker-busy", dart.open("system", "pickExportDirectory", null).code);
  }

  /**
   * overwrite may be null, which DartSide.args allows because it fills a HashMap; Map.of would
   * reject a null value.
   */
  private DartSide.Answer save(String filename, String mimeType, byte[] bytes, Boolean overwrite) throws Exception {
    return dart.call("system", "saveExportedDocument", DartSide.args("directoryReference", TREE,
        "filename", filename, "mimeType", mimeType, "bytes", bytes, "overwrite", overwrite));
  }

  private DartSide.Answer system(String method, Object... keysAndValues) throws Exception {
    return dart.call("system", method, DartSide.args(keysAndValues));
  }

  @Test
  public void saveExportedDocumentWritesAndOverwritesOnlyWhenAsked() throws Exception {
    File saved = new File(DocumentTree.folder, "beat.json");
    // The reference is the tree URI, then /document/, then the encoded id primary:Music/beat.json,
    // with %3A for ':' and %2F for '/'; a null overwrite still lets the first save create the
    // file.
    assertEquals(Map.of("referenceKind", "uri", "reference", TREE + "/document/primary%3AMusic%2Fbeat.json"),
        save("beat.json", "application/json", new byte[] {1, 2}, null).value);
    assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(saved.toPath()));
    // With overwrite false an existing name is refused, and the bytes on disk stay 1, 2.
    assertEquals("export-file-exists", save("beat.json", "application/json", new byte[] {3}, false).code);
    assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(saved.toPath()));
    assertEquals("uri", ((Map<?, ?>) save("beat.json", "application/json", new byte[] {3}, true).value).get("referenceKind"));
    assertArrayEquals(new byte[] {3}, Files.readAllBytes(saved.toPath()));
    // A missing mime type or a missing byte array is rejected as an invalid document.
    assertEquals("invalid-export-document", save("b.json", null, new byte[] {3}, null).code);
    assertEquals("invalid-export-document", save("b.json", "application/json", null, null).code);
  }

  @Test
  public void exportDocumentExistsMatchesTheExactNameAndRejectsUnsafeOnes() throws Exception {
    new File(DocumentTree.folder, "beat.json").createNewFile();
    assertEquals(true, system("exportDocumentExists", "directoryReference", TREE, "filename", "beat.json").value);
    // A name that differs only in case is expected to be reported absent.
    assertEquals(false, system("exportDocumentExists", "directoryReference", TREE, "filename", "Beat.json").value);
    // Zeroed so the final assertion shows that the bad names and the file reference are rejected
    // without querying the provider.
    DocumentTree.queries = 0;
    // A blank name, a dot, a double dot and names holding either slash are each expected to fail;
    // the name is the assertion message, so a failure shows which one.
    for (String name : new String[] {" ", ".", "..", "a/b", "a\\b"}) {
      assertEquals(name, "invalid-export-document", system("exportDocumentExists", "directoryReference", TREE, "filename", name).code);
    }
    assertEquals("invalid-export-document", system("exportDocumentExists",
        "directoryReference", "file:///sdcard/Music", "filename", "beat.json").code);
    assertEquals(0, DocumentTree.queries);
  }

  @Test
  public void shareTextOpensAChooserAtOnce() throws Exception {
    DartSide.Answer answer = system("shareText", "text", "groove");
    // A single answer straight after call shows shareText replies without waiting for the chooser
    // to return.
    assertEquals(1, answer.answers);
    // The started activity is the chooser, and the send intent travels in its EXTRA_INTENT.
    Intent send = android.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/plain", send.getType());
    assertEquals("groove", send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("Drums", send.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("empty-share-text", system("shareText", "text", " ").code);
  }

  @Test
  public void shareFileGrantsAProviderUriAndAnswersWhenTheChooserReturns() throws Exception {
    File file = new File(dart.activity.getFilesDir(), "beat.mid");
    file.createNewFile();
    DartSide.Answer answer = dart.open("system", "shareFile",
        Map.of("path", file.getPath(), "mimeType", "audio/midi", "subject", "Beat"));
    // While the file share still waits for its chooser result, even a text share is refused as
    // busy.
    assertEquals("system-share-busy", dart.open("system", "shareText", Map.of("text", "x")).code);
    ShadowActivity.IntentForResult chooser = android.getNextStartedActivityForResult();
    assertEquals(4101, chooser.requestCode);
    Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    // The file in the activity's files directory is expected as a content URI under the app's file
    // provider, never as its raw path.
    Uri shared = Uri.parse("content://com.meldevo.drums.fileprovider/files/beat.mid");
    assertEquals(shared, send.getParcelableExtra(Intent.EXTRA_STREAM));
    // The URI is set both as EXTRA_STREAM and as clip data, and the send intent carries the read
    // grant flag.
    assertEquals(shared, send.getClipData().getItemAt(0).getUri());
    assertEquals("Beat", send.getStringExtra(Intent.EXTRA_TITLE));
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Nothing is answered until the chooser returns, and even a cancelled chooser then answers
    // success with null.
    assertEquals(0, answer.answers);
    android.receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
    assertEquals("success null", answer.toString());
  }

  @Test
  public void shareFileRefusesBadArguments() throws Exception {
    File outside = File.createTempFile("beat", ".mid");
    String missing = new File(dart.activity.getFilesDir(), "none.mid").getPath();
    assertEquals("share-file-not-found", system("shareFile", "path", missing, "mimeType", "audio/midi").code);
    // A file outside the files directory is refused as invalid, while a missing file inside it
    // gets its own code above.
    assertEquals("invalid-share-file", system("shareFile", "path", outside.getPath(), "mimeType", "audio/midi").code);
    // Path and uri together are invalid, and so are no path at all and a bare uri without a path
    // or mime type.
    assertEquals("invalid-share-file", system("shareFile", "path", missing, "uri", TREE, "mimeType", "audio/midi").code);
    assertEquals("invalid-share-file", system("shareFile", "mimeType", "audio/midi").code);
    assertEquals("invalid-share-file", system("shareFile", "uri", TREE).code);
  }
}

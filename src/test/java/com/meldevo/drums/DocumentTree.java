/*
 * A fake documents provider, registered under com.android.externalstorage.documents, serves the
 * primary:Music tree from a temporary folder, so app code using DocumentsContract can list, look
 * up, create and open documents as plain files. install must run before any use, since it sets the
 * static folder and zeroes the query counter that tests read to show that no lookup happened.
 * Document ids are primary:Music/ followed by a file name that lies directly in the folder.
 */
package com.meldevo.drums;

import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.provider.DocumentsContract;
import java.io.*;
import java.net.URLConnection;

/** The device's storage provider for the tree primary:Music, kept in a folder. */
public class DocumentTree extends ContentProvider {
  static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3AMusic";
  static File folder;
  static int queries;

  static void install() throws java.io.IOException {
    folder = java.nio.file.Files.createTempDirectory("tree").toFile();
    queries = 0;
    org.robolectric.Robolectric.setupContentProvider(DocumentTree.class, "com.android.externalstorage.documents");
  }

  static Uri document(String name) {
    return DocumentsContract.buildDocumentUriUsingTree(Uri.parse(TREE), "primary:Music/" + name);
  }

  private static File file(Uri uri) {
    String id = DocumentsContract.getDocumentId(uri);
    // For id primary:Music/beat.json the first slash is at index 13, so the name beat.json maps to
    // folder/beat.json; an id without a slash maps as a whole.
    return new File(folder, id.substring(id.indexOf('/') + 1));
  }

  @Override public boolean onCreate() { return true; }
  /** A document's row, or the rows of the tree's children. */
  @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
    queries++;
    MatrixCursor cursor = new MatrixCursor(new String[] {"document_id", "_display_name", "_size"});
    // A URI ending in /children lists every file in the folder; any other URI is treated as one
    // document, and a missing file gives an empty cursor rather than an error.
    String[] names = uri.getPath().endsWith("/children") ? folder.list() : new String[] {file(uri).getName()};
    for (String name : names) {
      File file = new File(folder, name);
      if (file.exists()) cursor.addRow(new Object[] {"primary:Music/" + name, name, file.length()});
    }
    return cursor;
  }
  /** createDocument. */
  @Override public Bundle call(String method, String arg, Bundle extras) {
    Bundle out = new Bundle();
    // Method and arg are ignored: any call answers the document URI for the display name in
    // extras, and no file exists until that URI is opened for writing.
    out.putParcelable(DocumentsContract.EXTRA_URI, document(extras.getString("_display_name")));
    return out;
  }
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }
  /**
   * The type is guessed from the file name's extension alone, not from the file's content.
   */
  @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(file(uri).getName()); }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

/*
 * Activity that registers the app's message channels and connects them to Android results.
 * Incoming intent data paths go to pathHandler once it exists; until then they queue in
 * pendingPaths. Each awaited result has its own request code and callback: 4101 for the share
 * chooser, 4102 for the export directory picker, and 4103 for the song picker held in pickerState.
 * Each callback is cleared before it is answered, so it completes only once. Static helpers
 * validate display names and tree URIs, and findChildDocument looks up a file by name inside a
 * granted tree.
 */
package com.meldevo.drums;

import strings.StringChecks;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;

import bridge.SongDecoder;

import results.ResultCallback;

import app.auth.MethodCallRouter;
import app.auth.SongFileChannel;

import channels.PlaybackListener;

import functions.PathHandler;

import java.io.IOException;
import java.util.ArrayDeque;

import messaging.ChannelMessenger;

import values.NamedValue;

import maps.JsonEncoder;

import ui.BaseActivity;

import util.Equality;

public final class MainActivity extends BaseActivity {
  public static final int DEFAULT_STATE = 0;
  /**
   * Holds paths in arrival order while pathHandler is still null.
   */
  public final ArrayDeque pendingPaths = new ArrayDeque();
  public SongDecoder pendingRequest;
  public ResultCallback shareCallback;
  public ResultCallback exportCallback;
  public PathHandler pathHandler;
  public SongFileChannel pickerState;

  /**
   * Example: "  song.mid " trims to "song.mid" and passes; null, "  ", ".", "..", "a/b" and "a\\b"
   * all fail.
   */
  public static boolean isSafeDisplayName(String value) {
    String displayName = value == null ? null : StringChecks.trim(value).toString();
    displayName = displayName == null ? "" : displayName;
    return displayName.length() > 0
        && !displayName.equals(".")
        && !displayName.equals("..")
        && displayName.indexOf('/', 0) < 0
        && displayName.indexOf('\\', 0) < 0;
  }

  public static Uri parseTreeUri(String value) {
    String uriText = value == null ? null : StringChecks.trim(value).toString();
    uriText = uriText == null ? "" : uriText;
    if (uriText.length() == 0) return null;
    final Uri parsed;
    try {
      parsed = Uri.parse(uriText);
    } catch (Exception exception) {
      return null;
    }
    return Equality.areEqual(parsed.getScheme(), "content")
            && DocumentsContract.isTreeUri(parsed)
        ? parsed
        : null;
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent result) {
    SongFileChannel picker = pickerState;
    // Picker results return before super is called, so the base class never sees request 4103.
    if (picker != null && requestCode == 4103) {
      ResultCallback cb = picker.callback;
      if (cb != null) {
        picker.callback = null;
        Uri uri = result != null ? result.getData() : null;
        // pickerOpenedAt is an elapsedRealtime stamp.
        Log.i("SongImport", "picker_return_ms=" + (SystemClock.elapsedRealtime() - picker.pickerOpenedAt));
        // A cancel or a missing URI completes the picker with success(null) rather than an error.
        if (resultCode == RESULT_OK && uri != null) {
          picker.uri = uri;
          cb.success(uri.toString());
        } else {
          cb.success(null);
        }
      }
      return;
    }
    super.onActivityResult(requestCode, resultCode, result);
    if (requestCode == 4102) {
      ResultCallback cb = exportCallback;
      if (cb == null) return;
      exportCallback = null;
      if (resultCode != RESULT_OK) {
        cb.success(null);
        return;
      }
      Uri tree = result != null ? result.getData() : null;
      if (tree == null) {
        cb.error("export-directory-picker-failed", "directory picker returned no directory", null);
        return;
      }
      // Keeps only the read and write grant bits, and asks for a persistable grant only when at
      // least one is present.
      int flags =
          result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
              | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      if (flags != 0) {
        try {
          getContentResolver().takePersistableUriPermission(tree, flags);
        } catch (SecurityException ignored) {
          // Export can still proceed for ephemeral grants when persistence is refused.
        }
      }
      String directoryUri = tree.toString();
      NamedValue referenceField = new NamedValue("reference", directoryUri);
      // Example: a last segment "primary:Drums/Export" has its last colon at index 7, giving the
      // label "Drums/Export". Without a colon the whole segment is used, and a null segment gives
      // an empty label.
      String documentId = tree.getLastPathSegment() != null ? tree.getLastPathSegment() : "";
      int colon = documentId.lastIndexOf(':', documentId.length() - 1);
      if (colon != -1) {
        documentId = documentId.substring(colon + 1, documentId.length());
      }
      NamedValue labelField =
          new NamedValue("label", StringChecks.trim(documentId).toString());
      cb.success(JsonEncoder.toMap(new NamedValue[] {referenceField, labelField}));
    } else if (requestCode == 4101) {
      ResultCallback cb = shareCallback;
      if (cb != null) {
        shareCallback = null;
        cb.success(null);
      }
    }
  }

  /**
   * Registers every channel under the "dongcidaci/" prefix and hands on the practice status
   * channel, the deep link handler and the song picker state.
   */
  @Override
  public final void configureFlutterEngine(ChannelMessenger messenger) {
    // The practice channel is also published statically so PracticePlaybackService can report
    // "stop" events through it.
    PlaybackListener practice = new PlaybackListener(messenger, "dongcidaci/practice_runtime", 1);
    practice.setHandler(new MethodCallRouter(this, 0));
    PracticePlaybackService.statusCallback = practice;
    new PlaybackListener(messenger, "dongcidaci/auth", 1).setHandler(new MethodCallRouter(this, 1));
    new PlaybackListener(messenger, "dongcidaci/system", 1).setHandler(new MethodCallRouter(this, 2));
    PlaybackListener deepLinks = new PlaybackListener(messenger, "dongcidaci/deep_link", 1);
    deepLinks.setHandler(new MethodCallRouter(this, 3));
    // From here on, dispatched paths go straight to the deep_link channel as "onDeepLink" instead
    // of into pendingPaths.
    pathHandler = path -> deepLinks.send("onDeepLink", path, null);
    pickerState = new SongFileChannel(this, messenger);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    // This runs before super.onCreate; if pathHandler is still null at this point, the launch path
    // is queued.
    dispatchPath(intent != null ? intent.getDataString() : null);
    super.onCreate(savedInstanceState);
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newest intent.
    setIntent(intent);
    dispatchPath(intent.getDataString());
  }

  public final void dispatchPath(String value) {
    String path = value == null ? null : StringChecks.trim(value).toString();
    path = path == null ? "" : path;
    // Null or blank paths are dropped rather than queued.
    if (path.length() == 0) return;
    PathHandler handler = pathHandler;
    if (handler != null) {
      handler.handle(path);
    } else {
      pendingPaths.addLast(path);
    }
  }

  /**
   * Returns the first child whose display name equals displayName. It returns null if the query
   * gives no cursor, either column is missing, or nothing matches.
   */
  public final Uri findChildDocument(Uri treeUri, String displayName) throws IOException {
    String documentId = DocumentsContract.getTreeDocumentId(treeUri);
    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
    Cursor cursor =
        getContentResolver().query(
            childrenUri,
            new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
              DocumentsContract.Document.COLUMN_DISPLAY_NAME },
            null,
            null,
            null);
    if (cursor == null) return null;
    // try-with-resources closes the cursor on every return path.
    try (Cursor matches = cursor) {
      int idColumn = matches.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
      int nameColumn = matches.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
      while (idColumn >= 0 && nameColumn >= 0 && matches.moveToNext()) {
        if (Equality.areEqual(matches.getString(nameColumn), displayName)) {
          return DocumentsContract.buildDocumentUriUsingTree(treeUri, matches.getString(idColumn));
        }
      }
      return null;
    }
  }

  public final void startShare(Intent intent, String title, ResultCallback cb, boolean awaitResult) {
    // Only one awaited share may be pending; any new share, awaited or not, is rejected while it
    // is.
    if (shareCallback != null) {
      cb.error("system-share-busy", "another share is already active", null);
      return;
    }
    try {
      // An awaited share completes in onActivityResult with code 4101; otherwise success is sent
      // as soon as the chooser launches.
      if (awaitResult) {
        shareCallback = cb;
        startActivityForResult(
            Intent.createChooser(intent, title),
            4101);
      } else {
        startActivity(Intent.createChooser(intent, title));
        cb.success(null);
      }
    } catch (ActivityNotFoundException exception) {
      // The pending callback is cleared on failure so later shares are not rejected as busy.
      if (awaitResult) shareCallback = null;
      String message = exception.getMessage();
      cb.error(
          "system-share-unavailable",
          message == null ? "no compatible share target" : message,
          null);
    } catch (SecurityException exception) {
      if (awaitResult) shareCallback = null;
      String message = exception.getMessage();
      cb.error("system-share-denied", message == null ? "share permission denied" : message, null);
    } catch (Exception exception) {
      if (awaitResult) shareCallback = null;
      String message = exception.getMessage();
      cb.error("system-share-failed", message == null ? "unable to open system share" : message, null);
    }
  }
}

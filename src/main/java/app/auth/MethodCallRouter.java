/*
 * Routes method-channel calls by the kind fixed at construction. Kind 0 starts and stops the
 * practice playback service. Kind 1 hands every call to a BackgroundCommand on
 * MembershipAuth.executor. Kind 2 serves export, share, language and screen-awake calls. Any other
 * kind answers only getInitialDeepLink. Start, stop and the export picker park the result in
 * static or activity fields so it can be answered later; every other path answers it at once with
 * success, error or notImplemented, or passes it on to startShare or BackgroundCommand.
 */
package app.auth;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import bridge.BackgroundCommand;

import com.meldevo.drums.MainActivity;
import com.meldevo.drums.PracticePlaybackService;
import com.meldevo.drums.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import calls.CommandRequest;
import results.ResultCallback;
import channels.MethodCallHandler;
import streams.Closeables;
import values.NamedValue;
import maps.JsonEncoder;
import strings.StringChecks;
import support.LocalizedStrings;

/**
 * 按 kind 分发各方法通道的方法调用。
 */
public final class MethodCallRouter implements MethodCallHandler {
  public final int kind;
  public final MainActivity activity;
  public MethodCallRouter(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void handleMethodCall(CommandRequest call, ResultCallback result) {
    switch (kind) {
      case 0: {
      // One intent naming the service class serves both start and stop.
      Intent serviceIntent = new Intent(this.activity, PracticePlaybackService.class);
        switch (call.method) {
            case "start":
                try {
                    // Only one start may be pending. A second start throws here and reaches the
                    // catch, which leaves the first start's callback in place.
                    if (PracticePlaybackService.startCallback != null) {
                        throw new IllegalStateException("练习服务正在启动");
                    }
                    // The callback and generation wait in statics until the service answers.
                    // arguments must be a Number; otherwise the cast throws and the catch reports
                    // practice-runtime-start-failed.
                    PracticePlaybackService.startCallback = result;
                    PracticePlaybackService.startGeneration = ((Number)call.arguments).intValue();
                    serviceIntent.putExtra("generation", ((Number)call.arguments).intValue());
                    // On API 26 and above the start goes through
                    // AndroidCompat.startForegroundCompat; older versions use plain startService.
                    if (Build.VERSION.SDK_INT >= 26) {
                        AndroidCompat.startForegroundCompat(this.activity, serviceIntent);
                    } else {
                        this.activity.startService(serviceIntent);
                    }
                } catch (Exception e) {
                    // Only this call's own statics are reset, so a later start is not refused as
                    // busy and a pending first start still gets its result.
                    if (PracticePlaybackService.startCallback == result) {
                        PracticePlaybackService.startCallback = null;
                        PracticePlaybackService.startGeneration = null;
                    }
                  result.error("practice-runtime-start-failed", e.getMessage(), null);
                }
                break;
            case "stop":
                // A stop still pending is answered before this call takes its place, so its caller
                // is not left waiting.
                if (PracticePlaybackService.stopCallback != null) {
                    // The replaced stop is answered with null.
                    PracticePlaybackService.stopCallback.success(null);
                }
                PracticePlaybackService.stopCallback = result;
                // stopService returns false when no such service was running, so the parked
                // callback is taken back and answered at once.
                if (!this.activity.stopService(serviceIntent)) {
                    PracticePlaybackService.stopCallback = null;
                result.success(null);
                }
                break;
            default: {
              result.notImplemented();
                break;
            }
        }
        break;
      }
      case 1: {
      // The work runs on MembershipAuth.executor so this handler returns at once. The result is
      // handed to BackgroundCommand.
      MembershipAuth.executor.execute(new BackgroundCommand(this.activity, call, result, 1));
        break;
      }
      case 2: {
        switch (call.method) {
            case "exportDocumentExists": {
                // A directoryReference that cannot be parsed, or an unsafe filename, is rejected
                // before any document lookup.
                Uri treeUri = MainActivity.parseTreeUri((String)call.argument("directoryReference"));
                String exportFilename = (String)call.argument("filename");
                if (treeUri == null || !MainActivity.isSafeDisplayName(exportFilename)) {
                  result.error("invalid-export-document", "directoryReference and a safe filename are required", null);
                    return;
                }
                try {
                  // Answers true only when a child document with that display name exists in the
                  // tree.
                  result.success(this.activity.findChildDocument(treeUri, exportFilename) != null);
                } catch (SecurityException e) {
                  result.error("export-permission-denied", e.getMessage() != null ? e.getMessage() : "directory permission denied", null);
                } catch (Exception e) {
                  result.error("export-file-exists-failed", e.getMessage() != null ? e.getMessage() : "unable to inspect export directory", null);
                }
                return;
            }
            case "pickExportDirectory": {
                // Only one directory picker may be open at a time, so a second caller cannot
                // overwrite the first caller's parked result.
                if (this.activity.exportCallback != null) {
                  result.error("export-directory-picker-busy", "another directory picker is already active", null);
                    return;
                }
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // Parked before launching so the activity result can find it. Both catch branches
                // clear it, so a failed launch does not leave the picker marked busy.
                this.activity.exportCallback = result;
                try {
                    this.activity.startActivityForResult(picker, 4102);
                } catch (ActivityNotFoundException e) {
                  this.activity.exportCallback = null;
                  result.error("export-directory-picker-unavailable", e.getMessage() != null ? e.getMessage() : "no directory picker available", null);
                } catch (Exception e) {
                  this.activity.exportCallback = null;
                  result.error("export-directory-picker-failed", e.getMessage() != null ? e.getMessage() : "unable to open directory picker", null);
                }
                return;
            }
            case "saveExportedDocument": {
                Uri treeUri = MainActivity.parseTreeUri((String)call.argument("directoryReference"));
                String exportFilename = (String)call.argument("filename");
                String mimeType = (String)call.argument("mimeType");
                byte[] bytes = (byte[])call.argument("bytes");
                Boolean overwriteArg = (Boolean)call.argument("overwrite");
                // A missing overwrite flag counts as false.
                boolean overwrite = overwriteArg != null ? overwriteArg : false;
                if (treeUri == null || !MainActivity.isSafeDisplayName(exportFilename) || mimeType == null || StringChecks.isBlank(mimeType) || bytes == null) {
                  result.error("invalid-export-document", "directory, filename, mimeType and bytes are required", null);
                    return;
                }
                // Exceptions map to codes: SecurityException gives export-permission-denied,
                // FileNotFoundException and any other IOException give export-file-write-failed,
                // and anything else gives export-file-save-failed.
                try {
                  Uri existing = this.activity.findChildDocument(treeUri, exportFilename);
                    // An existing file is refused unless overwrite is set; with overwrite, the
                    // existing document is written over in place.
                    if (existing != null && !overwrite) {
                      result.error("export-file-exists", "export file already exists", null);
                        return;
                    }
                    Uri document = existing;
                    if (document == null) {
                        // The parent is the tree's root document, built from the tree URI and its
                        // own document id, so new files go straight into the picked directory.
                        document = DocumentsContract.createDocument(
                                this.activity.getContentResolver(),
                                DocumentsContract.buildDocumentUriUsingTree(
                                        treeUri,
                                        DocumentsContract.getTreeDocumentId(treeUri)),
                                mimeType,
                                exportFilename);
                    }
                    if (document == null) {
                      result.error("export-file-create-failed", "unable to create export document", null);
                        return;
                    }
                    // Mode "wt" truncates, so an overwritten document ends up holding only the new
                    // bytes.
                    OutputStream stream = this.activity.getContentResolver().openOutputStream(document, "wt");
                    if (stream == null) {
                      result.error("export-file-write-failed", "unable to open export document", null);
                        return;
                    }
                    try {
                        stream.write(bytes);
                        stream.flush();
                    } catch (Throwable throwable) {
                        // 写入失败时关闭流并保留原始异常
                        Closeables.closeFinally(stream, throwable);
                        // After the stream is closed, the first failure is rethrown to the outer
                        // catches, which turn it into an error code.
                        throw throwable;
                    }
                    stream.close();
                  // Success returns a map with referenceKind "uri" and reference set to the
                  // document URI string.
                  result.success(JsonEncoder.toMap(new NamedValue[] {
                          new NamedValue("referenceKind", "uri"),
                          new NamedValue("reference", document.toString())}));
                } catch (SecurityException e) {
                  result.error("export-permission-denied", e.getMessage() != null ? e.getMessage() : "directory permission denied", null);
                } catch (FileNotFoundException e) {
                  result.error("export-file-write-failed", e.getMessage() != null ? e.getMessage() : "export document is unavailable", null);
                } catch (IOException e) {
                  result.error("export-file-write-failed", e.getMessage() != null ? e.getMessage() : "unable to write export document", null);
                } catch (Exception e) {
                  result.error("export-file-save-failed", e.getMessage() != null ? e.getMessage() : "unable to save export document", null);
                }
                return;
            }
            // default matches only methods not named by any case, wherever it sits in the switch.
            default: {
              result.notImplemented();
                break;
            }
            case "shareText": {
                String sharedText = (String)call.argument("text");
                // Null or blank text is refused before any intent is built.
                if (sharedText == null || StringChecks.isBlank(sharedText)) {
                  result.error("empty-share-text", "text is empty", null);
                    return;
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, sharedText);
                String subject = (String)call.argument("subject");
                // With no subject, the localized app name is used as the title.
                share.putExtra(Intent.EXTRA_TITLE, subject != null ? subject : LocalizedStrings.get(this.activity, R.string.app_name));
                // The result is handed to startShare and is not answered here.
                this.activity.startShare(share, "分享鼓谱", result, false);
                break;
            }
            case "shareFile": {
                String sharedPath = (String)call.argument("path");
                String sharedUri = (String)call.argument("uri");
                String mimeType = (String)call.argument("mimeType");
                // The == is true when path and uri are both given or both missing, so exactly one
                // must be given, plus a non-blank mimeType. Example: path "a.mid" with a null uri
                // gives false == true, which is false, so the call passes.
                if ((sharedPath == null || StringChecks.isBlank(sharedPath)) == (sharedUri == null || StringChecks.isBlank(sharedUri)) || mimeType == null || StringChecks.isBlank(mimeType)) {
                  result.error("invalid-share-file", "exactly one of path and uri is required", null);
                    return;
                }
                Uri uriValue;
                try {
                    if (sharedPath != null && !StringChecks.isBlank(sharedPath)) {
                        File sharedFile = new File(sharedPath);
                        if (!sharedFile.isFile()) {
                          result.error("share-file-not-found", "file does not exist", null);
                            return;
                        }
                        // FileProvider.getUriForFile throws IllegalArgumentException for files
                        // outside its configured paths; the catch below reports that as
                        // invalid-share-file.
                        uriValue = FileProvider.getUriForFile(
                                this.activity,
                                this.activity.getApplicationContext().getPackageName() + ".fileprovider",
                                sharedFile);
                    } else {
                        if (sharedUri == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        uriValue = Uri.parse(sharedUri);
                    }
                } catch (IllegalArgumentException e) {
                  result.error("invalid-share-file", e.getMessage() != null ? e.getMessage() : "file is outside the shareable paths", null);
                    return;
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType(mimeType);
                share.putExtra(Intent.EXTRA_STREAM, uriValue);
                String subject = (String)call.argument("subject");
                share.putExtra(Intent.EXTRA_TITLE, subject != null ? subject : LocalizedStrings.get(this.activity, R.string.app_name));
                // The read grant, with the URI also set as ClipData, lets the receiving app open
                // the shared content.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setClipData(ClipData.newRawUri("shared-file", uriValue));
                this.activity.startShare(share, "分享文件", result, true);
                break;
            }
            case "setAppLanguage": {
              // A missing or non-String argument falls back to "en".
              String selected = call.arguments instanceof String ? (String)call.arguments : null;
                if (selected == null) {
                    selected = "en";
                }
                this.activity.getSharedPreferences("app_brand", Context.MODE_PRIVATE).edit().putString("language", selected).apply();
                // A running engine refreshes its session title and notification so they show the
                // new language.
                if (PracticePlaybackService.practiceEngine != null) {
                    PracticePlaybackService.practiceEngine.refreshSessionAndNotification();
                }
            result.success(null);
                return;
            }
            case "setScreenAwake": {
              Boolean awake = call.arguments instanceof Boolean ? (Boolean)call.arguments : null;
                // Only Boolean true keeps the screen on; null or any other value clears the flag.
                if (awake != null ? awake : false) {
                    this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                result.success(null);
                return;
            }
        }
        break;
      }
      default: {
        switch (call.method) {
            default: {
                result.notImplemented();
                break;
            }
            case "getInitialDeepLink":
                // Each call removes and returns the oldest queued path, or null once none are
                // left.
                result.success(this.activity.pendingPaths.isEmpty() ? null : (String) this.activity.pendingPaths.removeFirst());
        }
      }
    }
  }
}

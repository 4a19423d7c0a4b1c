/*
 * A manual run rather than a check. It copies the files named in the mods.files system property
 * into the provider's root the way a file manager would, then prints each child's name, MIME type
 * and size. Last, it calls openModsDirectory and prints its result with the started intent's data
 * and type. Nothing is asserted; all output goes to standard out.
 */
package com.renrevex.mods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the provider in its Robolectric host on a person's own files (README: "Start"). Its name
 * keeps the plain test run from picking it up.
 */
@RunWith(RobolectricTestRunner.class)
public class ModsExample {
  private static final String AUTHORITY = "com.tordetro.flatworld.mods.documents";

  @Test
  public void run() throws IOException {
    // A comma-separated list of paths. If the property is absent, requireNonNull throws with a
    // message showing how to pass it.
    final String files =
        Objects.requireNonNull(System.getProperty("mods.files"), "give -Dmods.files=a.zip,b.zip");
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final ContentResolver resolver = activity.getContentResolver();

    // What the file manager does when a person copies a mod in.
    final Uri root = DocumentsContract.buildDocumentUri(AUTHORITY, "mods");
    // Entries are not trimmed, so a space after a comma becomes part of the next path.
    for (final String path : files.split(",")) {
      final File file = new File(path);
      // Only the base name is sent, so two paths ending in the same file name produce a second
      // document with a " (1)" suffix.
      final Uri document =
          DocumentsContract.createDocument(
              resolver, root, "application/octet-stream", file.getName());
      try (final OutputStream output = resolver.openOutputStream(document)) {
        Files.copy(file.toPath(), output);
      }
    }
    try (final Cursor cursor =
        resolver.query(
            DocumentsContract.buildChildDocumentsUri(AUTHORITY, "mods"),
            null,
            (Bundle) null,
            null)) {
      while (cursor.moveToNext()) {
        System.out.println(
            cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME))
                + "\t"
                + cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE))
                + "\t"
                + cursor.getLong(cursor.getColumnIndexOrThrow(Document.COLUMN_SIZE)));
      }
    }

    // What the game's activity does to show the Mods folder.
    final boolean opened =
        FlatWorldModDocumentsProvider.openModsDirectory(
            activity, activity.getExternalFilesDir(null) + "/Mods");
    // The shadow holds the intent that openModsDirectory launched, letting its URI and type be
    // printed.
    final Intent intent = shadowOf(activity).getNextStartedActivity();
    System.out.println(opened + "\t" + intent.getData() + "\t" + intent.getType());
  }
}

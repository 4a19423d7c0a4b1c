/*
 * Drives the mods documents provider through the ContentResolver under Robolectric, reaching it
 * only by its authority, so every call goes through DocumentsContract as an outside file manager's
 * would. Small helpers build document URIs, create files and folders, move UTF-8 text in and out,
 * and read cursor columns. Each test then compares the provider's answers with the real Mods
 * folder under the app's external files directory. Document ids take the form "mods" for the root
 * and "mods:" plus a path relative to it, e.g. "mods:dst/src/pack.zip".
 */
package com.renrevex.mods;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import com.tordetro.flatworld.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.NotifiedUri;

/** Reaches the provider as the file manager and the game do: through the manifest's authority. */
@RunWith(RobolectricTestRunner.class)
public class FlatWorldModDocumentsProviderTest {
  /**
   * Must equal the authority the provider is registered under, or the resolver has no provider to
   * route these calls to.
   */
  private static final String AUTHORITY = "com.tordetro.flatworld.mods.documents";
  /**
   * Flags expected on every non-root document, file or folder alike. Files add FLAG_SUPPORTS_WRITE
   * and folders add FLAG_DIR_SUPPORTS_CREATE, while the root row carries none of these.
   */
  private static final int MUTABLE =
      Document.FLAG_SUPPORTS_DELETE
          | Document.FLAG_SUPPORTS_RENAME
          | Document.FLAG_SUPPORTS_COPY
          | Document.FLAG_SUPPORTS_MOVE;

  /**
   * Robolectric's application; its external files directory holds the Mods folder the provider
   * serves.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = context.getContentResolver();

  private static Uri doc(final String documentId) {
    return DocumentsContract.buildDocumentUri(AUTHORITY, documentId);
  }

  /**
   * Null projection and Bundle ask for the provider's default columns. Tests treat a null cursor
   * as a refused id.
   */
  private Cursor query(final Uri uri) {
    return resolver.query(uri, null, (Bundle) null, null);
  }

  /**
   * Returns the id the provider assigned, not the requested name, because a clash renames the
   * document. For example, a second "pack.zip" comes back as "mods:pack (1).zip", so callers must
   * keep the returned id.
   */
  private String create(final String parentId, final String mimeType, final String name)
      throws FileNotFoundException {
    return DocumentsContract.getDocumentId(
        DocumentsContract.createDocument(resolver, doc(parentId), mimeType, name));
  }

  private String mkdir(final String parentId, final String name) throws FileNotFoundException {
    return create(parentId, Document.MIME_TYPE_DIR, name);
  }

  /**
   * The root's location on disk, so tests can check the real files against what the provider
   * reports.
   */
  private File mods() {
    return new File(context.getExternalFilesDir(null), "Mods");
  }

  /**
   * The mode string is forwarded unchanged to the provider's openDocument; tests use "w" and "wt".
   */
  private void write(final String documentId, final String mode, final String text)
      throws IOException {
    try (final OutputStream output = resolver.openOutputStream(doc(documentId), mode)) {
      output.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  private String read(final String documentId) throws IOException {
    try (final InputStream input = resolver.openInputStream(doc(documentId))) {
      return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * getColumnIndexOrThrow makes a missing column fail the test with an exception rather than read
   * a wrong index.
   */
  private static String column(final Cursor cursor, final String name) {
    return cursor.getString(cursor.getColumnIndexOrThrow(name));
  }

  private static long number(final Cursor cursor, final String name) {
    return cursor.getLong(cursor.getColumnIndexOrThrow(name));
  }

  /**
   * Fails the test unless the query yields a row, then leaves the cursor on that row for the
   * caller to read and close.
   */
  private Cursor single(final String documentId) {
    final Cursor cursor = query(doc(documentId));
    assertTrue(cursor.moveToFirst());
    return cursor;
  }

  /**
   * Sorted by natural String order (sort(null)), so tests can compare against a sorted List.of
   * without depending on the provider's listing order.
   */
  private List<String> childNames(final String parentId) {
    final List<String> names = new ArrayList<>();
    try (final Cursor cursor =
        query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentId))) {
      while (cursor.moveToNext()) {
        names.add(column(cursor, Document.COLUMN_DISPLAY_NAME));
      }
    }
    names.sort(null);
    return names;
  }

  /**
   * A started Activity whose shadow records the intents launched from it, for the
   * openModsDirectory tests.
   */
  private Activity activity() {
    return Robolectric.buildActivity(Activity.class).setup().get();
  }

  /**
   * The final assertion expects the Mods directory to exist after nothing but a roots query.
   */
  @Test
  public void queryRootsShowsTheModsRoot() {
    try (final Cursor cursor = query(DocumentsContract.buildRootsUri(AUTHORITY))) {
      assertEquals(1, cursor.getCount());
      assertTrue(cursor.moveToFirst());
      assertEquals("mods", column(cursor, Root.COLUMN_ROOT_ID));
      assertEquals("mods", column(cursor, Root.COLUMN_DOCUMENT_ID));
      assertEquals("FlatWorld MOD", column(cursor, Root.COLUMN_TITLE));
      // Exact equality, so the root may carry no flags beyond create, isChildDocument support and
      // local-only.
      assertEquals(
          Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD | Root.FLAG_LOCAL_ONLY,
          number(cursor, Root.COLUMN_FLAGS));
      assertEquals("*/*", column(cursor, Root.COLUMN_MIME_TYPES));
      // The icon column holds the resource id as a number.
      assertEquals(R.mipmap.app_icon, number(cursor, Root.COLUMN_ICON));
    }
    assertTrue(mods().isDirectory());
  }

  /**
   * Covers three MIME cases: a known extension, an unknown extension falling back to
   * application/octet-stream, and folders.
   */
  @Test
  public void queryDocumentDescribesTheRootAndItsDocuments() throws IOException {
    final String file = create("mods", "text/plain", "notes.txt");
    write(file, "w", "abc");
    create("mods", "text/plain", "mod.unknownext");
    final String folder = mkdir("mods", "maps");
    try (final Cursor root = single("mods")) {
      assertEquals("FlatWorld MOD", column(root, Document.COLUMN_DISPLAY_NAME));
      assertEquals(Document.MIME_TYPE_DIR, column(root, Document.COLUMN_MIME_TYPE));
      assertEquals(Document.FLAG_DIR_SUPPORTS_CREATE, number(root, Document.COLUMN_FLAGS));
    }
    try (final Cursor row = single(file)) {
      assertEquals("notes.txt", column(row, Document.COLUMN_DISPLAY_NAME));
      assertEquals("text/plain", column(row, Document.COLUMN_MIME_TYPE));
      // 3 is the UTF-8 byte length of "abc", written just above.
      assertEquals(3, number(row, Document.COLUMN_SIZE));
      // The reported time must equal the file's own timestamp on disk.
      assertEquals(
          new File(mods(), "notes.txt").lastModified(),
          number(row, Document.COLUMN_LAST_MODIFIED));
      assertEquals(Document.FLAG_SUPPORTS_WRITE | MUTABLE, number(row, Document.COLUMN_FLAGS));
    }
    // Written by hand to show the "mods:" + name form that create returns.
    try (final Cursor row = single("mods:mod.unknownext")) {
      assertEquals("application/octet-stream", column(row, Document.COLUMN_MIME_TYPE));
    }
    try (final Cursor row = single(folder)) {
      assertEquals(Document.MIME_TYPE_DIR, column(row, Document.COLUMN_MIME_TYPE));
      assertEquals(Document.FLAG_DIR_SUPPORTS_CREATE | MUTABLE, number(row, Document.COLUMN_FLAGS));
    }
  }

  /**
   * Three refusals, each expecting a null cursor. "x" lacks the "mods" prefix even though a folder
   * x exists beside Mods, and "mods:../x" resolves out of the root to that same folder. The
   * vanished id names a file deleted behind the provider's back.
   */
  @Test
  public void unknownEscapingAndVanishedIdsAreRefused() throws IOException {
    final String vanished = create("mods", "text/plain", "gone.txt");
    assertTrue(new File(mods(), "gone.txt").delete());
    // The folder is made so the escaping ids cannot pass merely because their target is missing.
    Files.createDirectories(new File(mods().getParentFile(), "x").toPath());
    for (final String documentId : new String[] {"x", "mods:../x", vanished}) {
      // The id doubles as the failure message, naming which case went wrong.
      assertNull(documentId, query(doc(documentId)));
    }
  }

  @Test
  public void queryChildDocumentsListsChildrenAndWatchesTheFolder() throws IOException {
    create("mods", "application/zip", "pack.zip");
    mkdir("mods", "maps");
    // A link out of the root must not show up in the listing.
    Files.createSymbolicLink(new File(mods(), "link").toPath(), context.getCacheDir().toPath());
    assertEquals(List.of("maps", "pack.zip"), childNames("mods"));

    // A one-element array lets the anonymous observer set a flag that the test reads after the
    // cursor closes.
    final boolean[] changed = {false};
    try (final Cursor cursor =
        query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "mods"))) {
      // Registered on the child listing, so creating a document in "mods" must notify this
      // cursor's notification URI.
      cursor.registerContentObserver(
          new ContentObserver(null) {
            @Override
            public void onChange(final boolean selfChange) {
              changed[0] = true;
            }
          });
      create("mods", "application/zip", "more.zip");
      // Runs the main looper's queued work so any pending notification is delivered before the
      // cursor closes.
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(changed[0]);
  }

  /**
   * Checks that descent is transitive (mods → a → b → c.zip), that a document is not its own
   * child, that an ancestor is not a child of its descendant, and that a nonexistent id is never a
   * child.
   */
  @Test
  public void isChildDocumentFollowsDescent() throws FileNotFoundException {
    final String folder = mkdir("mods", "a");
    final String sub = mkdir(folder, "b");
    final String file = create(sub, "application/zip", "c.zip");
    assertTrue(DocumentsContract.isChildDocument(resolver, doc("mods"), doc(file)));
    assertTrue(DocumentsContract.isChildDocument(resolver, doc(folder), doc(file)));
    // sub lies inside folder, so the reverse relation must be false.
    assertFalse(DocumentsContract.isChildDocument(resolver, doc(sub), doc(folder)));
    assertFalse(DocumentsContract.isChildDocument(resolver, doc(file), doc(file)));
    assertFalse(DocumentsContract.isChildDocument(resolver, doc("mods"), doc("mods:nope")));
  }

  @Test
  public void openDocumentReadsAndWritesFilesOnly() throws IOException {
    final String file = create("mods", "text/plain", "mod.cfg");
    write(file, "w", "hello");
    assertEquals("hello", read(file));
    // "wt" with the shorter "hi" must leave none of "hello" behind on the next read.
    write(file, "wt", "hi");
    assertEquals("hi", read(file));
    // Folders cannot be opened as file descriptors.
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(doc("mods"), "r"));

    // The signal is already cancelled, so openDocument must check it before doing any work.
    final CancellationSignal signal = new CancellationSignal();
    signal.cancel();
    try (final ContentProviderClient client = resolver.acquireContentProviderClient(AUTHORITY)) {
      // The provider instance is reachable directly because Robolectric runs it in-process, which
      // lets the test pass its own signal.
      final DocumentsProvider provider = (DocumentsProvider) client.getLocalContentProvider();
      assertThrows(
          OperationCanceledException.class, () -> provider.openDocument(file, "r", signal));
    }
  }

  @Test
  public void closingAWritingDescriptorNotifiesTheDocumentAndItsFolder() throws IOException {
    final String folder = mkdir("mods", "maps");
    final String file = create(folder, "text/plain", "map.txt");
    // The shadow's live list of notifyChange calls. Its size is recorded first so the
    // notifications from mkdir and create above are ignored.
    final List<NotifiedUri> notified = shadowOf(resolver).getNotifiedUris();
    final int before = notified.size();
    final ParcelFileDescriptor descriptor = resolver.openFileDescriptor(doc(file), "rw");
    shadowOf(Looper.getMainLooper()).idle();
    // Opening for "rw" alone must notify nothing.
    assertEquals(before, notified.size());
    descriptor.close();
    shadowOf(Looper.getMainLooper()).idle();
    // Closing must give exactly two notifications, in order: the document's URI, then its parent
    // folder's children URI.
    assertEquals(before + 2, notified.size());
    assertEquals(doc(file), notified.get(before).uri);
    assertEquals(
        DocumentsContract.buildChildDocumentsUri(AUTHORITY, folder), notified.get(before + 1).uri);
  }

  @Test
  public void createDocumentMakesFilesAndFoldersUnderUniqueNames() throws FileNotFoundException {
    assertEquals("mods:pack.zip", create("mods", "application/zip", "pack.zip"));
    // The counter goes before the extension, so "pack.zip" becomes "pack (1).zip".
    assertEquals("mods:pack (1).zip", create("mods", "application/zip", "pack.zip"));
    assertTrue(new File(mods(), "pack (1).zip").isFile());
    // substring(5) drops the five-character "mods:" prefix, leaving the path relative to Mods.
    assertTrue(new File(mods(), mkdir("mods", "maps").substring(5)).isDirectory());
  }

  @Test
  public void namesWithoutAnExtensionOrWithSeparatorsAreHandled() throws FileNotFoundException {
    create("mods", "text/plain", ".cfg");
    // A name that starts with its only dot counts as having no extension, so the counter goes at
    // the end: ".cfg (1)", not " (1).cfg".
    assertEquals("mods:.cfg (1)", create("mods", "text/plain", ".cfg"));
    // With "a" in place, only the name check keeps "a/b" from landing inside it.
    mkdir("mods", "a");
    for (final String name : new String[] {"", "..", "a/b"}) {
      // The name doubles as the failure message; empty, "..", and names containing a separator
      // must all be refused.
      assertThrows(name, FileNotFoundException.class, () -> create("mods", "text/plain", name));
    }
  }

  @Test
  public void renameDocumentReturnsTheNewId() throws FileNotFoundException {
    final String file = create("mods", "application/zip", "old.zip");
    create("mods", "application/zip", "taken.zip");
    final Uri renamed = DocumentsContract.renameDocument(resolver, doc(file), "new.zip");
    assertEquals(doc("mods:new.zip"), renamed);
    assertTrue(new File(mods(), "new.zip").isFile());
    // Renaming to the current name is not a clash and returns the same URI; only another
    // document's name triggers the " (1)" suffix.
    assertEquals(renamed, DocumentsContract.renameDocument(resolver, renamed, "new.zip"));
    assertEquals(
        doc("mods:taken (1).zip"),
        DocumentsContract.renameDocument(resolver, renamed, "taken.zip"));
  }

  @Test
  public void deleteDocumentRemovesAWholeTree() throws FileNotFoundException {
    final String folder = mkdir("mods", "tree");
    create(mkdir(folder, "sub"), "application/zip", "pack.zip");
    // The folder holds a subfolder with a file, so deletion must be recursive.
    assertTrue(DocumentsContract.deleteDocument(resolver, doc(folder)));
    assertFalse(new File(mods(), "tree").exists());
  }

  @Test
  public void copyDocumentCopiesATreeUnderAUniqueName() throws IOException {
    final String source = mkdir("mods", "src");
    write(create(source, "application/zip", "pack.zip"), "w", "data");
    final String target = mkdir("mods", "dst");
    final Uri copy = DocumentsContract.copyDocument(resolver, doc(source), doc(target));
    // The copy keeps the source folder's name under the target, and its contents come along.
    assertEquals(doc("mods:dst/src"), copy);
    assertEquals("data", read("mods:dst/src/pack.zip"));
    // A second copy into the same target clashes with "src" and becomes "src (1)".
    assertEquals(
        doc("mods:dst/src (1)"),
        DocumentsContract.copyDocument(resolver, doc(source), doc(target)));
  }

  @Test
  public void aFailedCopyLeavesNoPartialTree() throws IOException {
    final String source = mkdir("mods", "src");
    create(source, "application/zip", "pack.zip");
    // A link inside the source makes the copy fail. Its name sorts after pack.zip, so a walk in
    // name order meets the link only after copying pack.zip.
    Files.createSymbolicLink(
        new File(mods(), "src/zz-link").toPath(), context.getCacheDir().toPath());
    final String target = mkdir("mods", "dst");
    assertThrows(
        FileNotFoundException.class,
        () -> DocumentsContract.copyDocument(resolver, doc(source), doc(target)));
    // dst must be empty, with not even a partial "src" left behind.
    assertArrayEquals(new String[0], new File(mods(), "dst").list());
  }

  @Test
  public void moveDocumentMovesIntoAnotherFolder() throws FileNotFoundException {
    final String file = create("mods", "application/zip", "pack.zip");
    final String target = mkdir("mods", "dst");
    create(target, "application/zip", "pack.zip");
    // The moved file clashes with dst's own pack.zip, so it arrives as "pack (1).zip" and its old
    // place is emptied.
    assertEquals(
        doc("mods:dst/pack (1).zip"),
        DocumentsContract.moveDocument(resolver, doc(file), doc("mods"), doc(target)));
    assertFalse(new File(mods(), "pack.zip").exists());
  }

  @Test
  public void moveChecksTheSourceParentAndKeepsTheIdWithinAFolder() throws FileNotFoundException {
    final String folder = mkdir("mods", "a");
    final String file = create(folder, "application/zip", "pack.zip");
    // Moving within the same folder returns the unchanged id.
    assertEquals(
        doc(file), DocumentsContract.moveDocument(resolver, doc(file), doc(folder), doc(folder)));
    // "mods" is not the file's parent, so the move is refused and the file stays in "a".
    assertThrows(
        FileNotFoundException.class,
        () -> DocumentsContract.moveDocument(resolver, doc(file), doc("mods"), doc("mods")));
    assertTrue(new File(mods(), "a/pack.zip").isFile());
  }

  @Test
  public void theRootCannotBeChanged() throws FileNotFoundException {
    final Uri root = doc("mods");
    final Uri folder = doc(mkdir("mods", "a"));
    // Each change uses the root as its source, and each must fail with the Mods folder surviving.
    final ThrowingRunnable[] changes = {
      () -> DocumentsContract.renameDocument(resolver, root, "x"),
      () -> DocumentsContract.deleteDocument(resolver, root),
      () -> DocumentsContract.copyDocument(resolver, root, folder),
      () -> DocumentsContract.moveDocument(resolver, root, root, folder),
    };
    for (final ThrowingRunnable change : changes) {
      assertThrows(FileNotFoundException.class, change);
    }
    assertTrue(mods().isDirectory());
  }

  @Test
  public void aFolderCannotGoIntoItselfOrItsSubfolder() throws FileNotFoundException {
    final String folder = mkdir("mods", "a");
    final String sub = mkdir(folder, "b");
    // Both the folder itself and its own subfolder are invalid targets for copying or moving it.
    for (final String target : new String[] {folder, sub}) {
      assertThrows(
          FileNotFoundException.class,
          () -> DocumentsContract.copyDocument(resolver, doc(folder), doc(target)));
      assertThrows(
          FileNotFoundException.class,
          () -> DocumentsContract.moveDocument(resolver, doc(folder), doc("mods"), doc(target)));
    }
    // Only "b" remains, so no refused copy or move left anything inside the folder.
    assertEquals(List.of("b"), childNames(folder));
  }

  @Test
  public void openModsDirectoryShowsTheRootInTheFileManager() throws IOException {
    final Activity activity = activity();
    // Given the exact Mods path, the call returns true and starts an ACTION_VIEW intent on the
    // root URI with the root MIME type.
    assertTrue(
        FlatWorldModDocumentsProvider.openModsDirectory(
            activity, activity.getExternalFilesDir(null) + "/Mods"));
    final Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("content://" + AUTHORITY + "/root/mods"), intent.getData());
    assertEquals("vnd.android.document/root", intent.getType());
  }

  @Test
  public void openModsDirectoryFailsWithoutAFileManagerOrForAnotherPath() throws IOException {
    final Activity activity = activity();
    final String path = activity.getExternalFilesDir(null).getPath();
    // A path other than the Mods folder throws IOException and starts no activity.
    assertThrows(
        IOException.class, () -> FlatWorldModDocumentsProvider.openModsDirectory(activity, path));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // With activity checking on, Robolectric's startActivity fails for an intent no installed
    // activity handles. The method must then report false rather than throw.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertFalse(FlatWorldModDocumentsProvider.openModsDirectory(activity, path + "/Mods"));
  }
}

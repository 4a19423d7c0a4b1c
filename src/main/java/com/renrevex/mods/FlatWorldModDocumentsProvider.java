/*
 * Exposes one directory, "Mods" under the app's external files directory, to the system document
 * UI through the Storage Access Framework. Document IDs are "mods" for the root or "mods:" plus a
 * path relative to it, and every incoming ID is turned back into a file by resolveDocumentFile,
 * which rejects paths that leave the root or pass through symbolic links. Mutating calls are
 * synchronized on the provider instance, refuse to alter the root, and pick a free name through
 * uniqueDestination. Rename, move and delete revoke URI grants, and every change notifies both the
 * document URI and its parent's children URI. The static openModsDirectory lets an activity open a
 * document manager on this root.
 */
package com.renrevex.mods;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FlatWorldModDocumentsProvider extends DocumentsProvider {
  /**
   * Serves both as the root's document ID and as the prefix of every other ID, e.g.
   * "mods:pack/a.zip".
   */
  private static final String ROOT_ID = "mods";
  /**
   * Used as the root title, as the root document's display name and as the log tag.
   */
  private static final String TITLE = "FlatWorld MOD";
  /**
   * Default projection for queryRoots when the caller passes null.
   */
  private static final String[] ROOT_COLUMNS = {
    Root.COLUMN_ROOT_ID,
    Root.COLUMN_DOCUMENT_ID,
    Root.COLUMN_TITLE,
    Root.COLUMN_FLAGS,
    Root.COLUMN_MIME_TYPES,
    Root.COLUMN_ICON,
  };
  /**
   * Default projection for document cursors when the caller passes null.
   */
  private static final String[] DOCUMENT_COLUMNS = {
    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
    DocumentsContract.Document.COLUMN_MIME_TYPE,
    DocumentsContract.Document.COLUMN_FLAGS,
    DocumentsContract.Document.COLUMN_SIZE,
    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
  };

  /**
   * Returns true once an activity has been started on the root URI. Returns false instead of
   * throwing when no activity handles the request or launching it is denied. Throws IOException
   * when path is not the provider root or external storage is unavailable.
   */
  public static boolean openModsDirectory(final Activity activity, final String path)
      throws IOException {
    // modsRoot returns a canonical file, so path is canonicalized too; spellings with "." or ".."
    // segments that land on the same directory still match.
    if (!modsRoot(activity).equals(new File(path).getCanonicalFile())) {
      throw new IOException("MOD directory does not match the document provider");
    }
    final Intent request = new Intent(Intent.ACTION_VIEW);
    request.setDataAndType(
        DocumentsContract.buildRootUri(authority(activity), ROOT_ID),
        DocumentsContract.Root.MIME_TYPE_ITEM);
    try {
      activity.startActivity(request);
      return true;
    } catch (ActivityNotFoundException | SecurityException exception) {
      Log.w(TITLE, "No compatible document manager", exception);
      return false;
    }
  }

  /**
   * No setup happens here; rootDirectory looks up the directory, creating it if absent, on each
   * call that needs it.
   */
  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor queryRoots(final String[] projection) throws FileNotFoundException {
    // Called only for its side effects: it creates Mods if missing and throws when external
    // storage is unavailable, so no root is returned in that case.
    rootDirectory();
    final MatrixCursor cursor =
        new MatrixCursor(projection == null ? ROOT_COLUMNS : projection);
    // The root advertises creation and isChildDocument support and is local only; delete, rename,
    // copy and move are granted per document in addDocument.
    cursor
        .newRow()
        .add(Root.COLUMN_ROOT_ID, ROOT_ID)
        .add(Root.COLUMN_DOCUMENT_ID, ROOT_ID)
        .add(Root.COLUMN_TITLE, TITLE)
        .add(Root.COLUMN_MIME_TYPES, "*/*")
        .add(
            Root.COLUMN_FLAGS,
            Root.FLAG_SUPPORTS_CREATE
                | Root.FLAG_SUPPORTS_IS_CHILD
                | Root.FLAG_LOCAL_ONLY)
        .add(Root.COLUMN_ICON, getContext().getApplicationInfo().icon);
    return cursor;
  }

  @Override
  public Cursor queryDocument(final String documentId, final String[] projection)
      throws FileNotFoundException {
    // The cursor watches the document's own URI, so notifyDocumentAndParent on this ID makes
    // observers requery.
    final MatrixCursor cursor =
        documentCursor(projection, DocumentsContract.buildDocumentUri(authority(getContext()), documentId));
    addDocument(cursor, resolveDocumentFile(documentId));
    return cursor;
  }

  @Override
  public Cursor queryChildDocuments(
      final String parentDocumentId, final String[] projection, final String sortOrder)
      throws FileNotFoundException {
    final MatrixCursor cursor =
        documentCursor(projection, childrenUri(parentDocumentId));
    // Each child is checked again with requireContainedFile, so symbolic links inside the tree are
    // never listed or given an ID. Rows appear in the order listFiles returns.
    for (final File child : listDirectory(resolveDirectory(parentDocumentId))) {
      try {
        addDocument(cursor, requireContainedFile(child));
      } catch (FileNotFoundException ignored) {
        // Children that vanished or escape the MOD directory are left out.
      }
    }
    return cursor;
  }

  @Override
  public boolean isChildDocument(final String parentDocumentId, final String documentId) {
    // Strict descendants only, by path prefix: a directory is not its own child, and any ID that
    // fails to resolve yields false.
    try {
      return isDescendant(resolveDirectory(parentDocumentId), resolveDocumentFile(documentId));
    } catch (FileNotFoundException ignored) {
      return false;
    }
  }

  @Override
  public ParcelFileDescriptor openDocument(
      final String documentId, final String mode, final CancellationSignal cancellationSignal)
      throws FileNotFoundException {
    // Cancellation is checked once, before any file work; the open itself is not interruptible.
    if (cancellationSignal != null) {
      cancellationSignal.throwIfCanceled();
    }
    final File file = resolveDocumentFile(documentId);
    // Directories, the root included, cannot be opened as file descriptors.
    if (!file.isFile()) {
      throw new FileNotFoundException("Document is not a file");
    }

    // parseMode turns strings such as "r", "w" or "rwt" into mode bits; a mode without write
    // access opens with no close listener.
    final int accessMode = ParcelFileDescriptor.parseMode(mode);
    if ((accessMode & ParcelFileDescriptor.MODE_WRITE_ONLY) == 0) {
      return ParcelFileDescriptor.open(file, accessMode);
    }
    // The close listener runs on the main looper after the client closes a writable descriptor and
    // notifies the file and its parent listing, so size and modification time refresh. It notifies
    // whether or not the close reported an error.
    try {
      return ParcelFileDescriptor.open(
          file,
          accessMode,
          new Handler(Looper.getMainLooper()),
          error -> notifyDocumentAndParent(documentId, file.getParentFile()));
    } catch (final IOException exception) {
      // The overridden signature declares only FileNotFoundException, so the IOException is
      // rewrapped with its message and cause.
      throw fileFailure(exception);
    }
  }

  /**
   * mimeType only decides between directory and file; a file's type is later derived from its
   * extension. A taken name gets a numeric suffix, so the returned ID reflects the name actually
   * created, e.g. "mods:a (1).txt".
   */
  @Override
  public synchronized String createDocument(
      final String parentDocumentId, final String mimeType, final String displayName)
      throws FileNotFoundException {
    final File parent = resolveDirectory(parentDocumentId);
    final File destination = uniqueDestination(parent, displayName);
    try {
      final boolean created =
          DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)
              ? destination.mkdir()
              : destination.createNewFile();
      // mkdir and createNewFile return false when the name already exists, for instance if it
      // appeared after uniqueDestination checked it.
      if (!created) {
        throw new IOException("Cannot create document");
      }
    } catch (final IOException exception) {
      throw fileFailure(exception);
    }

    final String documentId = documentId(destination);
    notifyDocumentAndParent(documentId, parent);
    return documentId;
  }

  @Override
  public synchronized String renameDocument(
      final String documentId, final String displayName) throws FileNotFoundException {
    final File source = resolveMutableDocument(documentId);
    validateDisplayName(displayName);
    // Renaming to the current name is a no-op that keeps the existing ID.
    if (source.getName().equals(displayName)) {
      return documentId;
    }

    // getParentFile is non-null because the root is excluded above and every other document lies
    // below it.
    final File destination = uniqueDestination(source.getParentFile(), displayName);
    return relocateDocument(documentId, source, destination);
  }

  @Override
  public synchronized void deleteDocument(final String documentId)
      throws FileNotFoundException {
    // Deletion runs children first; if one fails, entries already removed stay removed and the
    // exception propagates.
    deleteDirectoryTree(resolveMutableDocument(documentId));
  }

  @Override
  public synchronized String copyDocument(
      final String sourceDocumentId, final String targetParentDocumentId)
      throws FileNotFoundException {
    final File source = resolveMutableDocument(sourceDocumentId);
    final File target = resolveDirectory(targetParentDocumentId);
    // Copying a directory into itself or a descendant would keep finding the new copies while
    // recursing, so it is refused.
    requireSeparateDestination(source, target);
    final File destination = uniqueDestination(target, source.getName());
    try {
      copyDirectoryTree(source, destination);
    } catch (final IOException exception) {
      // A partial copy is removed; a cleanup failure is attached as suppressed so the copy failure
      // stays the reported cause. The target listing is notified either way since entries may have
      // appeared.
      try {
        if (destination.exists()) {
          deleteDirectoryTree(destination);
        }
      } catch (final FileNotFoundException cleanupFailure) {
        exception.addSuppressed(cleanupFailure);
      }
      notifyDocumentAndParent(targetParentDocumentId, target);
      throw fileFailure(exception);
    }
    final String documentId = documentId(destination);
    notifyDocumentAndParent(documentId, target);
    return documentId;
  }

  @Override
  public synchronized String moveDocument(
      final String sourceDocumentId,
      final String sourceParentDocumentId,
      final String targetParentDocumentId)
      throws FileNotFoundException {
    final File source = resolveMutableDocument(sourceDocumentId);
    final File target = resolveDirectory(targetParentDocumentId);
    final File currentParent = resolveDirectory(sourceParentDocumentId);
    // The caller's stated parent must equal the file's actual parent; otherwise the request is
    // treated as stale and refused.
    if (!source.getParentFile().equals(currentParent)) {
      throw new FileNotFoundException("Source parent has changed");
    }

    requireSeparateDestination(source, target);
    // Moving into the current parent is a no-op that keeps the source ID.
    if (source.getParentFile().equals(target)) {
      return sourceDocumentId;
    }
    final File destination = uniqueDestination(target, source.getName());
    return relocateDocument(sourceDocumentId, source, destination);
  }

  /**
   * Shared by rename and move. Renaming "mods:pack" to "pack2" collects "mods:pack" and every ID
   * below it, e.g. "mods:pack/a.txt", renames once, then revokes every collected ID, because
   * grants on old IDs would no longer point at the moved files.
   */
  private String relocateDocument(
      final String sourceDocumentId, final File source, final File destination)
      throws FileNotFoundException {
    // Collect the IDs of the whole tree before the rename so that their grants
    // can be revoked afterwards.
    final List<String> affectedDocumentIds = new ArrayList<>();
    // This must run before renameTo because the old directory can no longer be listed afterwards.
    collectDirectoryTreeDocumentIds(source, affectedDocumentIds);
    // File.renameTo reports failure only through its return value, not by throwing.
    if (!source.renameTo(destination)) {
      throw new FileNotFoundException("Cannot move or rename document");
    }

    final String destinationId = documentId(destination);
    for (final String documentId : affectedDocumentIds) {
      revokeDocumentPermission(documentId);
    }
    // Listings opened on a renamed directory's old ID are told to requery and will then find it
    // gone.
    getContext().getContentResolver().notifyChange(childrenUri(sourceDocumentId), null);
    notifyDocumentAndParent(sourceDocumentId, source.getParentFile());
    notifyDocumentAndParent(destinationId, destination.getParentFile());
    return destinationId;
  }

  /**
   * Recomputed on every call, so a deleted Mods directory is recreated; storage errors become
   * FileNotFoundException.
   */
  private File rootDirectory() throws FileNotFoundException {
    try {
      return modsRoot(getContext());
    } catch (final IOException exception) {
      throw fileFailure(exception);
    }
  }

  /**
   * Accepts a file only when its absolute and canonical paths are equal, meaning no symbolic link
   * or "."/".." segment anywhere, and the canonical path is the root or below it. Example:
   * root/pack/../x is rejected even though it resolves inside. getCanonicalFile also works for
   * paths that do not exist yet, which create and copy destinations rely on.
   */
  private File requireContainedFile(final File file) throws FileNotFoundException {
    try {
      final File root = rootDirectory();
      final File absolute = file.getAbsoluteFile();
      final File canonical = file.getCanonicalFile();
      if (!absolute.equals(canonical)
          || (!canonical.equals(root) && !isDescendant(root, canonical))) {
        throw new FileNotFoundException(
            "Document is outside the MOD directory or uses a symbolic link");
      }
      return canonical;
    } catch (final IOException exception) {
      throw fileFailure(exception);
    }
  }

  /**
   * Inverse of documentId: "mods" maps to the root, "mods:pack/a.zip" to root/pack/a.zip, and null
   * or any other prefix is unknown.
   */
  private File resolveDocumentFile(final String documentId) throws FileNotFoundException {
    final File root = rootDirectory();
    final File file;
    if (ROOT_ID.equals(documentId)) {
      file = root;
    } else if (documentId != null && documentId.startsWith(ROOT_ID + ":")) {
      file = requireContainedFile(new File(root, documentId.substring(ROOT_ID.length() + 1)));
    } else {
      throw new FileNotFoundException("Unknown document ID");
    }
    // Containment is checked first; an ID for a deleted file then fails here.
    if (!file.exists()) {
      throw new FileNotFoundException("Document no longer exists");
    }
    return file;
  }

  private File resolveDirectory(final String documentId) throws FileNotFoundException {
    final File directory = resolveDocumentFile(documentId);
    if (!directory.isDirectory()) {
      throw new FileNotFoundException("Document is not a directory");
    }
    return directory;
  }

  /**
   * Excludes the root from rename, delete, copy and move.
   */
  private File resolveMutableDocument(final String documentId) throws FileNotFoundException {
    final File file = resolveDocumentFile(documentId);
    if (file.equals(rootDirectory())) {
      throw new FileNotFoundException("The MOD root cannot be changed");
    }
    return file;
  }

  /**
   * Example: with root /x/Mods, /x/Mods/pack/a.zip becomes "mods:pack/a.zip"; the substring drops
   * the root path and one separator, which containment guarantees is present.
   */
  private String documentId(final File file) throws FileNotFoundException {
    final File contained = requireContainedFile(file);
    final File root = rootDirectory();
    if (contained.equals(root)) {
      return ROOT_ID;
    }
    return ROOT_ID + ":" + contained.getPath().substring(root.getPath().length() + 1);
  }

  private static boolean isDescendant(final File parent, final File child) {
    // The appended separator keeps "/x/Mods2" from counting as inside "/x/Mods"; equal paths
    // return false. Paths are compared as given, and callers here pass resolved canonical files.
    return child.getPath().startsWith(parent.getPath() + File.separator);
  }

  private static void requireSeparateDestination(final File source, final File target)
      throws FileNotFoundException {
    if (source.equals(target) || isDescendant(source, target)) {
      throw new FileNotFoundException("Cannot copy or move a directory into itself");
    }
  }

  /**
   * Rejects names that are empty, refer to the current or parent directory, span more than one
   * path segment, or contain a NUL character.
   */
  private static void validateDisplayName(final String displayName) throws FileNotFoundException {
    if (displayName == null
        || displayName.isEmpty()
        || displayName.equals(".")
        || displayName.equals("..")
        || displayName.indexOf('/') >= 0
        || displayName.indexOf('\\') >= 0
        || displayName.indexOf('\0') >= 0) {
      throw new FileNotFoundException("Invalid document name");
    }
  }

  /**
   * Example: if "a.txt" exists, "a (1).txt" is tried, then "a (2).txt", until a free name is
   * found. A leading dot is not treated as an extension, so ".cfg" becomes ".cfg (1)". The check
   * is not atomic with the later create, so callers handle that failure.
   */
  private File uniqueDestination(final File directory, final String displayName)
      throws FileNotFoundException {
    validateDisplayName(displayName);
    File candidate = requireContainedFile(new File(directory, displayName));
    final int extensionStart = displayName.lastIndexOf('.');
    final String baseName =
        extensionStart > 0 ? displayName.substring(0, extensionStart) : displayName;
    final String extension = extensionStart > 0 ? displayName.substring(extensionStart) : "";
    int index = 1;
    while (candidate.exists()) {
      candidate =
          requireContainedFile(
              new File(directory, baseName + " (" + index + ")" + extension));
      index++;
    }
    return candidate;
  }

  /**
   * listFiles returns null when the directory cannot be read or is not a directory.
   */
  private static File[] listDirectory(final File directory) throws FileNotFoundException {
    final File[] files = directory.listFiles();
    if (files == null) {
      throw new FileNotFoundException("Cannot list directory");
    }
    return files;
  }

  /**
   * Children go first because File.delete fails on non-empty directories. documentId runs
   * requireContainedFile before anything is deleted, so a symbolic link in the tree stops the
   * deletion at that point. Each removed entry has its grants revoked and is notified, e.g.
   * "mods:p/a" before "mods:p".
   */
  private void deleteDirectoryTree(final File file) throws FileNotFoundException {
    final String documentId = documentId(file);
    if (file.isDirectory()) {
      for (final File child : listDirectory(file)) {
        deleteDirectoryTree(child);
      }
    }
    if (!file.delete()) {
      throw new FileNotFoundException("Cannot delete document");
    }
    revokeDocumentPermission(documentId);
    notifyDocumentAndParent(documentId, file.getParentFile());
  }

  /**
   * Pre-order: a directory's ID is added before its descendants'.
   */
  private void collectDirectoryTreeDocumentIds(
      final File file, final List<String> documentIds) throws FileNotFoundException {
    documentIds.add(documentId(file));
    if (file.isDirectory()) {
      for (final File child : listDirectory(file)) {
        collectDirectoryTreeDocumentIds(child, documentIds);
      }
    }
  }

  /**
   * Every source entry is checked for containment, so a symbolic link aborts the copy with
   * FileNotFoundException, which copyDocument treats like any other IOException. Directories are
   * created before their children, and createNewFile prevents overwriting an existing file.
   */
  private void copyDirectoryTree(final File source, final File destination) throws IOException {
    requireContainedFile(source);
    if (source.isDirectory()) {
      if (!destination.mkdir()) {
        throw new IOException("Cannot create destination directory");
      }
      for (final File child : listDirectory(source)) {
        copyDirectoryTree(child, new File(destination, child.getName()));
      }
      return;
    }

    if (!destination.createNewFile()) {
      throw new IOException("Destination already exists");
    }
    final byte[] buffer = new byte[32 * 1024];
    try (final FileInputStream input = new FileInputStream(source);
        final FileOutputStream output = new FileOutputStream(destination)) {
      for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
        output.write(buffer, 0, read);
      }
    }
  }

  /**
   * Observers of notificationUri are told to requery when notifyDocumentAndParent or
   * relocateDocument fires for it.
   */
  private MatrixCursor documentCursor(final String[] projection, final Uri notificationUri) {
    final MatrixCursor cursor =
        new MatrixCursor(projection == null ? DOCUMENT_COLUMNS : projection);
    cursor.setNotificationUri(getContext().getContentResolver(), notificationUri);
    return cursor;
  }

  private void addDocument(final MatrixCursor cursor, final File file)
      throws FileNotFoundException {
    // Directories accept new children and files accept writes. Only non-root documents get delete
    // and rename, and copy and move only from Android N, where the framework calls copyDocument
    // and moveDocument.
    final boolean directory = file.isDirectory();
    final boolean root = file.equals(rootDirectory());
    int flags = 0;
    if (directory) {
      flags |= DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE;
    } else {
      flags |= DocumentsContract.Document.FLAG_SUPPORTS_WRITE;
    }
    if (!root) {
      flags |=
          DocumentsContract.Document.FLAG_SUPPORTS_DELETE
              | DocumentsContract.Document.FLAG_SUPPORTS_RENAME;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        flags |=
            DocumentsContract.Document.FLAG_SUPPORTS_COPY
                | DocumentsContract.Document.FLAG_SUPPORTS_MOVE;
      }
    }

    cursor
        .newRow()
        .add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId(file))
        .add(
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            root ? TITLE : file.getName())
        .add(DocumentsContract.Document.COLUMN_MIME_TYPE, documentMimeType(file))
        .add(DocumentsContract.Document.COLUMN_FLAGS, flags)
        .add(DocumentsContract.Document.COLUMN_SIZE, directory ? 0L : file.length())
        .add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified());
  }

  /**
   * The extension is the text after the last dot, lowercased with Locale.ROOT, so "PNG" matches on
   * every device locale. With no dot, lastIndexOf gives -1 and the whole name is looked up;
   * unknown extensions fall back to application/octet-stream.
   */
  private static String documentMimeType(final File file) {
    if (file.isDirectory()) {
      return DocumentsContract.Document.MIME_TYPE_DIR;
    }
    final String name = file.getName();
    final int extensionStart = name.lastIndexOf('.');
    final String mimeType =
        MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(
                name.substring(extensionStart + 1).toLowerCase(Locale.ROOT));
    return mimeType == null ? "application/octet-stream" : mimeType;
  }

  private Uri childrenUri(final String parentDocumentId) {
    return DocumentsContract.buildChildDocumentsUri(authority(getContext()), parentDocumentId);
  }

  /**
   * The parent's ID comes from documentId; if that throws, only the document URI is notified.
   */
  private void notifyDocumentAndParent(final String documentId, final File parent) {
    final ContentResolver resolver = getContext().getContentResolver();
    resolver.notifyChange(
        DocumentsContract.buildDocumentUri(authority(getContext()), documentId), null);
    try {
      resolver.notifyChange(childrenUri(documentId(parent)), null);
    } catch (FileNotFoundException ignored) {
      // The parent directory was deleted or moved before notification.
    }
  }

  private static FileNotFoundException fileFailure(final IOException exception) {
    return (FileNotFoundException)
        new FileNotFoundException(exception.getMessage()).initCause(exception);
  }

  /**
   * The external directory is canonicalized first so that links above Mods are resolved. Mods
   * itself must not be a symbolic link and is created with mkdirs when absent.
   */
  private static File modsRoot(final Context context) throws IOException {
    final File externalRoot = context.getExternalFilesDir(null);
    if (externalRoot == null) {
      throw new IOException("External app storage is unavailable");
    }
    final File modsRoot = new File(externalRoot.getCanonicalFile(), "Mods");
    if (!modsRoot.equals(modsRoot.getCanonicalFile())) {
      throw new IOException("MOD root cannot be a symbolic link");
    }
    if (!modsRoot.isDirectory() && !modsRoot.mkdirs()) {
      throw new IOException("Cannot create MOD directory");
    }
    return modsRoot;
  }

  /**
   * Every URI this class builds or notifies uses this authority, e.g. package com.example gives
   * "com.example.mods.documents".
   */
  private static String authority(final Context context) {
    return context.getPackageName() + ".mods.documents";
  }
}

// Stand-in for androidx.documentfile (an AAR, not served as a jar): DocumentFile, a file or folder
// named by a File, a file:// uri, or a document uri of a DocumentsProvider (through DocumentsContract).
package androidx.documentfile.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class DocumentFile {
    private final DocumentFile parent;

    DocumentFile(DocumentFile parent) {
        this.parent = parent;
    }

    public static DocumentFile fromFile(File file) {
        return new RawDocumentFile(null, file);
    }

    public static DocumentFile fromSingleUri(Context context, Uri uri) {
        // A file uri gives a RawDocumentFile here. androidx fromSingleUri always returns a
        // single-document file whose listFiles, createFile and createDirectory throw
        // UnsupportedOperationException. This stub uses one uri-backed class for both single and
        // tree uris.
        if ("file".equals(uri.getScheme())) return new RawDocumentFile(null, new File(uri.getPath()));
        return new ContractDocumentFile(null, context, uri);
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        // androidx fromTreeUri has no special case for file uris; this stub returns a
        // RawDocumentFile for them.
        if ("file".equals(treeUri.getScheme())) return new RawDocumentFile(null, new File(treeUri.getPath()));
        String id = DocumentsContract.isDocumentUri(context, treeUri) ? DocumentsContract.getDocumentId(treeUri)
                : DocumentsContract.getTreeDocumentId(treeUri);
        return new ContractDocumentFile(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, id));
    }

    public DocumentFile getParentFile() {
        return parent;
    }

    public abstract Uri getUri();

    public abstract String getName();

    public abstract String getType();

    public abstract boolean isDirectory();

    public abstract boolean isFile();

    public abstract long lastModified();

    public abstract long length();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract boolean delete();

    public abstract boolean exists();

    public abstract DocumentFile[] listFiles();

    public abstract DocumentFile createFile(String mimeType, String displayName);

    public abstract DocumentFile createDirectory(String displayName);

    public abstract boolean renameTo(String displayName);

    public DocumentFile findFile(String displayName) {
        for (DocumentFile f : listFiles()) {
            if (displayName.equals(f.getName())) return f;
        }
        return null;
    }

    static final class RawDocumentFile extends DocumentFile {
        private File file;

        RawDocumentFile(DocumentFile parent, File file) {
            super(parent);
            this.file = file;
        }

        @Override public Uri getUri() { return Uri.fromFile(file); }
        @Override public String getName() { return file.getName(); }
        @Override public String getType() {
            if (file.isDirectory()) return null;
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            return mime != null ? mime : "application/octet-stream";
        }
        @Override public boolean isDirectory() { return file.isDirectory(); }
        @Override public boolean isFile() { return file.isFile(); }
        @Override public long lastModified() { return file.lastModified(); }
        @Override public long length() { return file.length(); }
        @Override public boolean canRead() { return file.canRead(); }
        @Override public boolean canWrite() { return file.canWrite(); }
        @Override public boolean exists() { return file.exists(); }

        @Override public boolean delete() {
            deleteContents(file);
            return file.delete();
        }

        private static void deleteContents(File dir) {
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File f : files) {
                if (f.isDirectory()) deleteContents(f);
                f.delete();
            }
        }

        @Override public DocumentFile[] listFiles() {
            File[] files = file.listFiles();
            if (files == null) return new DocumentFile[0];
            DocumentFile[] out = new DocumentFile[files.length];
            for (int i = 0; i < files.length; i++) out[i] = new RawDocumentFile(this, files[i]);
            return out;
        }

        @Override public DocumentFile createFile(String mimeType, String displayName) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // The extension is skipped when the name already ends with it. androidx
            // RawDocumentFile appends it whenever the MIME type maps to one, so a name already
            // ending in that extension gets it twice there.
            if (ext != null && !displayName.endsWith("." + ext)) displayName += "." + ext;
            File target = new File(file, displayName);
            try {
                target.createNewFile();
                return new RawDocumentFile(this, target);
            } catch (IOException e) {
                return null;
            }
        }

        @Override public DocumentFile createDirectory(String displayName) {
            File target = new File(file, displayName);
            return target.isDirectory() || target.mkdir() ? new RawDocumentFile(this, target) : null;
        }

        @Override public boolean renameTo(String displayName) {
            File target = new File(file.getParentFile(), displayName);
            if (file.renameTo(target)) {
                file = target;
                return true;
            }
            return false;
        }
    }

    static final class ContractDocumentFile extends DocumentFile {
        private final Context context;
        private Uri uri;

        ContractDocumentFile(DocumentFile parent, Context context, Uri uri) {
            super(parent);
            this.context = context;
            this.uri = uri;
        }

        private String queryString(String column) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
            } catch (Exception e) {
                // absent or unreadable: no value
            }
            return null;
        }

        private long queryLong(String column) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
            } catch (Exception e) {
                // absent or unreadable: no value
            }
            return 0;
        }

        @Override public Uri getUri() { return uri; }
        @Override public String getName() { return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME); }
        @Override public String getType() {
            String t = queryString(DocumentsContract.Document.COLUMN_MIME_TYPE);
            return DocumentsContract.Document.MIME_TYPE_DIR.equals(t) ? null : t;
        }
        @Override public boolean isDirectory() {
            return DocumentsContract.Document.MIME_TYPE_DIR.equals(queryString(DocumentsContract.Document.COLUMN_MIME_TYPE));
        }
        @Override public boolean isFile() {
            String t = queryString(DocumentsContract.Document.COLUMN_MIME_TYPE);
            return t != null && !DocumentsContract.Document.MIME_TYPE_DIR.equals(t);
        }
        @Override public long lastModified() { return queryLong(DocumentsContract.Document.COLUMN_LAST_MODIFIED); }
        @Override public long length() { return queryLong(DocumentsContract.Document.COLUMN_SIZE); }
        /**
         * Both checks here only ask whether the document exists. androidx also checks the caller's
         * uri permission and, for writing, the document's flags for write, delete or create
         * support.
         */
        @Override public boolean canRead() { return exists(); }
        @Override public boolean canWrite() { return exists(); }
        @Override public boolean exists() { return queryString(DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null; }

        @Override public boolean delete() {
            try {
                return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            } catch (Exception e) {
                return false;
            }
        }

        @Override public DocumentFile[] listFiles() {
            ContentResolver resolver = context.getContentResolver();
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
            List<DocumentFile> out = new ArrayList<>();
            try (Cursor c = resolver.query(children, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    out.add(new ContractDocumentFile(this, context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0))));
                }
            } catch (Exception e) {
                // unreadable folder: no children
            }
            return out.toArray(new DocumentFile[0]);
        }

        @Override public DocumentFile createFile(String mimeType, String displayName) {
            try {
                Uri result = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
                return result == null ? null : new ContractDocumentFile(this, context, result);
            } catch (Exception e) {
                return null;
            }
        }

        @Override public DocumentFile createDirectory(String displayName) {
            return createFile(DocumentsContract.Document.MIME_TYPE_DIR, displayName);
        }

        @Override public boolean renameTo(String displayName) {
            try {
                Uri result = DocumentsContract.renameDocument(context.getContentResolver(), uri, displayName);
                if (result != null) {
                    uri = result;
                    return true;
                }
            } catch (Exception e) {
                // rename refused
            }
            return false;
        }
    }
}

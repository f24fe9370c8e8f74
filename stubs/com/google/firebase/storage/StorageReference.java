// Stand-in for a Cloud Storage StorageReference: a path under the storage folder; uploads and
// downloads really copy files (on the calling thread), listeners come through a real Task.
package com.google.firebase.storage;

import android.net.Uri;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;

public final class StorageReference {
    private final String path;

    StorageReference(String path) { this.path = path; }

    /** Joins and normalises the path; ".." never climbs above the root. */
    public StorageReference child(String childPath) {
        Deque<String> parts = new ArrayDeque<>();
        for (String part : (path + "/" + childPath).split("/")) {
            if (part.equals("..")) parts.pollLast();
            else if (!part.isEmpty() && !part.equals(".")) parts.addLast(part);
        }
        return new StorageReference(String.join("/", parts));
    }

    private File file() {
        String root = System.getProperty("keymemo.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "keymemo-storage").getPath());
        return new File(root, path);
    }

    /** Copies from to to; returns the failure, or null on success. */
    private static Exception copy(File from, File to) {
        try {
            if (!from.isFile()) throw new FileNotFoundException("Object does not exist: " + from);
            File dir = to.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    public UploadTask putFile(Uri uri) {
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return new UploadTask(new IOException("Only file:// uris are supported: " + uri));
        }
        return new UploadTask(copy(new File(uri.getPath()), file()));
    }

    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(copy(file(), destination));
    }
}

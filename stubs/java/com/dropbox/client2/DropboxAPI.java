// Stand-in for the Dropbox Core SDK v1 for Android (com.dropbox.client2), which is not served and
// whose server can't be reached. The "remote" Dropbox is a local folder named by the system
// property dropbox.remote; metadata and getFile read it for real.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;

public class DropboxAPI<S extends Session> {
    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    /**
     * What the remote folder holds at one path; modified is in RESTUtility's date form.
     */
    public static class Entry {
        public String path;
        public String modified;
    }

    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        File file = remote(path);
        Entry entry = new Entry();
        entry.path = path;
        entry.modified = RESTUtility.formatDate(new Date(file.lastModified()));
        return entry;
    }

    public void getFile(String path, String rev, OutputStream os, Object listener)
            throws DropboxException {
        File file = remote(path);
        try {
            Files.copy(file.toPath(), os);
            os.close();
        } catch (IOException e) {
            throw new DropboxException(e.getMessage());
        }
    }

    private static File remote(String path) throws DropboxException {
        File file = new File(System.getProperty("dropbox.remote", ""), path);
        if (!file.exists()) {
            throw new DropboxException("not found: " + path);
        }
        return file;
    }
}

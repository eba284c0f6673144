// Stand-in for the Dropbox Core SDK v1's Session (see DropboxAPI).
package com.dropbox.client2.session;

public interface Session {
    enum AccessType { DROPBOX }

    boolean isLinked();
}

// Stand-in for the Dropbox Core SDK v1's AndroidAuthSession (see DropboxAPI). Sign-in is plain:
// once startOAuth2Authentication has been called, authentication has succeeded, and
// finishAuthentication links the session with a new token.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession extends AbstractSession {
    private final AppKeyPair appKeyPair;
    private boolean started = false;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void startOAuth2Authentication(Context context) {
        started = true;
    }

    public boolean authenticationSuccessful() {
        return started;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (!started) {
            throw new IllegalStateException("authentication was not started");
        }
        setOAuth2AccessToken(appKeyPair.key + "-" + UUID.randomUUID());
    }
}

// Stand-in for the Dropbox Core SDK v1's AbstractSession (see DropboxAPI): linked once it holds
// an OAuth2 token.
package com.dropbox.client2.session;

public abstract class AbstractSession implements Session {
    private String token = null;

    public boolean isLinked() {
        return token != null;
    }

    public String getOAuth2AccessToken() {
        return token;
    }

    public void setOAuth2AccessToken(String token) {
        this.token = token;
    }
}

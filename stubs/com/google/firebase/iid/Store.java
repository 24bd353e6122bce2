// Stand-in for com.google.firebase.iid.Store (firebase-iid): the token cache of an instance id.
package com.google.firebase.iid;

public final class Store {
    public static final class Token {
        final String token;
        final long timestamp;

        Token(String token, long timestamp) {
            this.token = token;
            this.timestamp = timestamp;
        }

        public static String getTokenOrNull(Token token) {
            return token == null ? null : token.token;
        }
    }
}

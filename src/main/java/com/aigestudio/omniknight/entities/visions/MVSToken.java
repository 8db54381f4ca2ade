/*
 * Holds a token string and its type; the constructor takes token before type.
 */
package com.aigestudio.omniknight.entities.visions;

public final class MVSToken {
    public String type;
    public String token;

    public MVSToken(String token, String type) {
        this.type = type;
        this.token = token;
    }
}

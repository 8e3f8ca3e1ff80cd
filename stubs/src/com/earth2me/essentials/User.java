// Stand-in for an EssentialsX user: only what EssentialsHook calls.
package com.earth2me.essentials;

public class User {
    volatile String nickname;

    /** The nickname as the player set it, colour codes unapplied, or null. */
    public String getNickname() { return nickname; }
}

// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit.profile;

import java.net.URL;

public class PlayerTextures {
    private URL skin;

    public void setSkin(URL skin) { this.skin = skin; }

    public URL getSkin() { return skin; }
}

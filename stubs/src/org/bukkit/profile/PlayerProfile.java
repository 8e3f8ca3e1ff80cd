// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit.profile;

import java.util.UUID;

public class PlayerProfile {
    private PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID uuid) {
    }

    public PlayerTextures getTextures() { return textures; }

    public void setTextures(PlayerTextures textures) { this.textures = textures; }
}

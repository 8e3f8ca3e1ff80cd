// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
    private PlayerProfile owner;

    public void setOwnerProfile(PlayerProfile profile) { owner = profile; }

    @Override
    public String toString() { return super.toString() + (owner == null ? "" : " skin " + owner.getTextures().getSkin()); }
}

// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit.permissions;

/** An attachment a player has. */
public class PermissionAttachmentInfo {
    private final PermissionAttachment attachment;

    public PermissionAttachmentInfo(PermissionAttachment attachment) { this.attachment = attachment; }

    public PermissionAttachment getAttachment() { return attachment; }
}

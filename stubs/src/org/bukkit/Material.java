// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit;

public enum Material {
    AIR, ARROW, BOOK, STONE, PLAYER_HEAD, LIME_DYE, RED_DYE, GRAY_STAINED_GLASS_PANE,
    LIGHT_BLUE_WOOL, YELLOW_WOOL, BLUE_WOOL, BLACK_WOOL, GREEN_WOOL, PINK_WOOL, WHITE_WOOL, RED_WOOL,
    LIGHT_GRAY_WOOL, ORANGE_WOOL, CYAN_WOOL, PURPLE_WOOL, RED_CONCRETE, LIGHT_BLUE_CONCRETE, ORANGE_CONCRETE;

    /** The constant with this name, in any case, or null. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase().replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

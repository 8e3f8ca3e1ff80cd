/*
 * Drives the language selector through clicks and restarts. It covers the menu that opens on join,
 * clicks outside it, and picking a language with its message, permissions and stored preference.
 * It also covers page arrows when a page holds one row, the dye that toggles translation, and
 * languages set in config with their own slots, materials, heads and permissions.
 */
package com.Welbetix.chattranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class SelectorTest extends ServerTestBase {
    @Test
    void chosenLanguageIsStoredAndFoundAgainAfterRestart() throws Exception {
        start(false);
        steps("join Alice");
        // No /translate is needed: a player with no stored language gets the menu on join.
        Inventory gui = awaitGui(server.player("Alice"));
        assertEquals("§b§lChat Translator", gui.getTitle());
        assertTrue(gui.getItem(14).toString().startsWith("ORANGE_CONCRETE \"§6§lDutch\""));
        Player alice = server.player("Alice");
        // Clicking slot 54 after a stone is given must neither close the menu nor move the stone
        // from the player's first inventory slot.
        steps("give Alice stone", "click Alice 54");
        assertEquals(gui, alice.getOpenView().getTopInventory());
        assertEquals(Material.STONE, alice.getInventory().getItem(0).getType());
        steps("click Alice 1");
        await(alice, "Your language is now §6§lSpanish");
        assertTrue(alice.messages.stream().noneMatch(m -> m.contains("English")));
        assertNull(alice.getOpenView());
        assertTrue(alice.hasPermission("chattranslator.languageselected.es"));
        assertFalse(alice.hasPermission("chattranslator.languageselected.en"));

        restart();
        // The wait lets the stored preference load after join; it must come back as es without
        // opening the menu.
        steps("join Alice", "sleep 1500", "Alice: /translate status");
        await(server.player("Alice"), "Language: §fes");
        assertNull(server.player("Alice").getOpenView());
        assertTrue(server.log.contains("[INFO] [ChatTranslator] Loaded language preference for Alice: es"));
    }

    @Test
    void arrowsTurnThePages() throws Exception {
        // One row per page pushes the later languages onto a second page.
        configure("gui.page-size-rows", 1);
        start(false);
        steps("join Bob", "Bob: /translate");
        Player bob = server.player("Bob");
        assertEquals(Material.ARROW, awaitGui(bob).getItem(53).getType());
        // On the first page only the next arrow at 53 shows; 45 holds a pane.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, bob.getOpenView().getTopInventory().getItem(45).getType());
        steps("click Bob 53");
        Inventory second = bob.getOpenView().getTopInventory();
        assertTrue(second.getItem(0).toString().contains("Arabic"));
        assertEquals(Material.ARROW, second.getItem(45).getType());
        // On the last page the arrows swap: previous at 45, pane at 53.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, second.getItem(53).getType());
        steps("click Bob 1");
        await(bob, "Your language is now §3§lPortuguese");
        steps("Bob: /translate", "click Bob 45");
        // Clicking 45 after reopening must leave the first page, led by English, on show.
        assertTrue(bob.getOpenView().getTopInventory().getItem(0).toString().contains("English"));
    }

    @Test
    void dyeAndCommandToggleTranslation() throws Exception {
        start(false);
        steps("join Carol", "Carol: /translate", "click Carol 49");
        Player carol = server.player("Carol");
        await(carol, "Translation disabled.");
        assertEquals(Material.RED_DYE, carol.getOpenView().getTopInventory().getItem(49).getType());
        // The menu is still open after the dye click; slot 0 picks English, then the command turns
        // translation back on.
        steps("click Carol 0", "Carol: /translate toggle", "Carol: /translate status");
        await(carol, "Translation enabled.");
        await(carol, "Translation: §aEnabled");
        restart();
        steps("join Carol", "Carol: /translate status");
        await(server.player("Carol"), "Translation: §aEnabled");
    }

    @Test
    void configuredLanguagesWithPermissionsHeadsAndOwnSlots() throws Exception {
        // Map.of gives no order, so each language states its own slot; "it" gets an unknown
        // material and nl a slot in the bottom row.
        configure("gui.enable-pagination", false, "languages", Map.of(
            "es", Map.of("display-name", "&6Espanol", "material", "yellow_wool", "slot", 3),
            "fr", Map.of("display-name", "Francais", "slot", 4, "head-texture", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZnIifX19"),
            "de", Map.of("display-name", "Deutsch", "slot", 5, "permission", "lang.de", "head-texture", "e30="),
            "it", Map.of("material", "nonsense", "slot", 6),
            "nl", Map.of("slot", 46)));
        start(false);
        steps("join Dave", "Dave: /translate");
        Inventory gui = awaitGui(server.player("Dave"));
        assertTrue(gui.getItem(3).toString().startsWith("YELLOW_WOOL \"§6Espanol\""));
        assertTrue(gui.getItem(4).toString().endsWith("skin http://textures.minecraft.net/texture/fr"));
        // de needs lang.de, which Dave lacks, so its slot shows a pane.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, gui.getItem(5).getType());
        // The unknown material given to "it" falls back to stone.
        assertEquals(Material.STONE, gui.getItem(6).getType());
        // nl's slot 46 shows a pane, not Dutch.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, gui.getItem(46).getType());
        steps("perm Dave lang.de", "Dave: /translate");
        // Once Dave holds lang.de, Deutsch appears as a player head even though its texture is
        // logged as invalid.
        assertTrue(server.player("Dave").getOpenView().getTopInventory().getItem(5).toString().startsWith("PLAYER_HEAD \"Deutsch\""));
        assertTrue(server.log.stream().anyMatch(line -> line.startsWith("[WARNING] [ChatTranslator] Invalid head-texture for language 'de'")));
        steps("click Dave 5");
        await(server.player("Dave"), "Your language is now Deutsch");
    }
}

package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import harness.Game;

/** Role and skill sprites from the jar in the running game, and the role image cache as Fighter uses it. */
public class SpritesInGameTest {
    Game game;

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void roleAndSkillSpritesLoadFromTheJarAndAnimate() {
        game = Game.start();
        InWorld.logIn(game, InWorld.ACCOUNT, InWorld.PASSWORD);
        InWorld.pickServer(game);
        InWorld.pickLine(game);
        InWorld.openCreationForm(game);
        InWorld.fillCreationForm(game, "hero", false, false);
        game.press(Game.RSK);
        game.waitUntil("MainCanvas.screenState", 10);
        for (int i = 0; i < 3; i++) {
            assertEquals(12, ((short[][]) game.get("MenuPanel.roleSprites[" + i + "].frames")).length);
            assertNotNull(game.get("MenuPanel.roleSprites[" + i + "].image"));
        }
        // the sect picker shows roleSprites[selection[0]]: each paint steps it, from the last frame back to the first
        game.waitUntil("MenuPanel.roleSprites[0].frame", 2);
        game.waitUntil("MenuPanel.roleSprites[0].frame", 0);
        assertEquals(6, game.getInt("MenuPanel.roleSprites[0].action"));

        // OK on the first sect: sendLogin(21) builds the player with its role sprite and its school's skill sprite
        game.press(Game.FIRE);
        InWorld.waitForList(game, "the line list after the creation", 2);
        String roleId = game.getString("BattleController.player.roleId");
        assertSame(((Hashtable<?, ?>) game.get("Sprite.imageCache")).get(roleId), game.get("BattleController.player.sprite.image"));
        assertEquals(12, ((short[][]) game.get("BattleController.player.sprite.frames")).length);
        assertEquals("/skill1.sprite", game.getString("BattleController.player.skillSprite.name"));
        assertEquals(10, ((short[][]) game.get("BattleController.player.skillSprite.frames")).length);
        assertNotNull(game.get("BattleController.player.skillSprite.image"));

        // In the world (entering builds the player again) it casts Heal, its fourth skill (slot 3, no target), from
        // key 1: the chant (role action 8), then the cast (9), whose frame 1 raises hitFlag; the frame loop then plays
        // the skill sprite's action for that skill (slot - 1) to its last frame. The binding is set as assignShortcut
        // sets it (the skill menu's way to it is SkillTest's).
        InWorld.pickLine(game);
        InWorld.enterRole(game, InWorld.slotOf(game, "hero"));
        InWorld.leaveMenu(game);
        assertEquals("/skill1.sprite", game.getString("BattleController.player.skillSprite.name"));
        game.call("BattleController.setBinding", 0, 3, 3, 0, 1);
        game.press(Game.NUM1);
        game.waitUntil("BattleController.player.sprite.action", 9);
        game.waitFor("the skill sprite to play Heal's action to its end", () -> game.getInt("BattleController.player.skillSprite.action") == 2
            && game.getInt("BattleController.player.skillSprite.frame") == 1 && !game.getBool("BattleController.player.hitFlag"));
        game.waitUntil("BattleController.player.sprite.action", 0);
    }

    @Test
    public void aDownloadedRoleImageLeavesTheCacheWhenItsFighterLeaves() throws Exception {
        game = Game.start();
        @SuppressWarnings("unchecked")
        Hashtable<Object, Object> downloads = (Hashtable<Object, Object>) game.get("GraphicsUtil.resourceCache");
        downloads.put("r215", png(72, 60));
        Hashtable<?, ?> cache = (Hashtable<?, ?>) game.get("Sprite.imageCache");
        // another player's fighter, as GameMessageHandler builds it: the image comes from the download and is cached
        Object fighter = game.gameClass("Fighter").getConstructor(int.class, int.class).newInstance(0, 215);
        assertNotNull(cache.get("215"));
        assertSame(cache.get("215"), Game.field(fighter, "sprite.image"));
        // the player leaves (GameMessageHandler drops its reference): the count reaches 0 and the image goes
        game.call("Sprite.adjustRef", "215", false);
        assertFalse(cache.containsKey("215"));
    }

    private static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}

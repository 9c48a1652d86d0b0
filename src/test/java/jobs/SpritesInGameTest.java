package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
        // log in on CMNET: the stand-in answers with its server list
        game.mainMenuItem(0);
        game.press(Game.FIRE);
        game.waitUntil("MainCanvas.screenState", 8);
        game.type("13800138000");
        game.press(Game.DOWN);
        game.type("123456");
        game.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
        game.waitUntil("MainCanvas.screenState", 7);
        // The role slots' create entry opens the role form (MainCanvas.handleLoginInput); the slots come after the
        // server and line lists, so the test opens the form as that entry does.
        game.set("MainCanvas.sceneId", 21);
        game.call("FenmeRio.showForm", (byte) 1, "Tạo ký tự");
        game.waitFor("the role form", () -> game.current().getClass().getName().equals("unnamed.DialogForm"));
        game.type("abc");
        game.press(Game.RSK);
        game.waitUntil("MainCanvas.screenState", 10);
        for (int i = 0; i < 3; i++) {
            assertEquals(12, ((short[][]) game.get("MenuPanel.menus[" + i + "].frames")).length);
            assertNotNull(game.get("MenuPanel.menus[" + i + "].image"));
        }
        // the sect picker shows menus[selection[0]]: each paint steps it, from the last frame back to the first
        game.waitUntil("MenuPanel.menus[0].frame", 2);
        game.waitUntil("MenuPanel.menus[0].frame", 0);
        assertEquals(6, game.getInt("MenuPanel.menus[0].action"));

        // The player's sprites are built by sendLogin. Its create scene (21) stops before the skill sprite today (it
        // looks the new role's school up under other names), so the test takes the guest scene; the stand-in refuses
        // the guest, and the game resets 3 s after that.
        game.set("MainCanvas.sceneId", 13);
        game.set("MainCanvas.levelText", "1");
        game.call("MainCanvas.sendLogin", 13);
        String roleId = game.getString("BattleController.player.roleId");
        assertSame(((Hashtable<?, ?>) game.get("Sprite.imageCache")).get(roleId), game.get("BattleController.player.caption.image"));
        assertEquals(12, ((short[][]) game.get("BattleController.player.caption.frames")).length);
        assertTrue(game.getString("BattleController.player.skillSprite.name").startsWith("/skill"));
        assertEquals(10, ((short[][]) game.get("BattleController.player.skillSprite.frames")).length);
        assertNotNull(game.get("BattleController.player.skillSprite.image"));
        // an attack action raises hitFlag on its frame 1; the game loop then plays the skill sprite to its last frame
        game.call("BattleController.player.caption.setAction", 9);
        game.set("BattleController.player.state3", 3);
        game.call("BattleController.player.updateAnimation");
        game.call("BattleController.player.updateAnimation");
        game.waitFor("the skill sprite to end", () -> game.getInt("BattleController.player.skillSprite.frame") == 1
            && !game.getBool("BattleController.player.hitFlag"));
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
        assertSame(cache.get("215"), Game.field(fighter, "caption.image"));
        // the player leaves (GameMessageHandler drops its reference): the count reaches 0 and the image goes
        game.call("Sprite.setCached", "215", false);
        assertFalse(cache.containsKey("215"));
    }

    private static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/** The animation rules the callers rest on, on a role sprite's data from the jar and an emulator image. */
public class SpriteTest {
    private static Sprite roleSprite() {
        return new Sprite("/role_base1.sprite", new J2SEMutableImage(72, 60));
    }

    @Test
    public void anActionsFramesAdvanceEndOnTheLastAndWrap() {
        Sprite s = roleSprite();
        s.setAction(9);
        s.nextFrame();
        assertFalse(s.isFinished());
        s.nextFrame();
        assertTrue(s.isFinished());
        s.nextFrame();
        assertEquals(0, s.getFrame());
        // setting the action it plays (as a walk does every update) keeps its frame; another starts at frame 0
        s.nextFrame();
        s.setAction(9);
        assertEquals(1, s.getFrame());
        s.setAction(5);
        assertEquals(0, s.getFrame());
        // with a frame delay (the sect picker's), a step sooner than the delay after the last one waits
        s.setFrameDelay(60000);
        s.nextFrame();
        s.nextFrame();
        assertEquals(1, s.getFrame());
    }

    @Test
    public void aCopySharesTheDataButPlaysOnItsOwn() {
        // GameMessageHandler gives each monster of a kind a copy of the kind's sprite
        Sprite kind = roleSprite();
        kind.setAction(3);
        Sprite copy = new Sprite(kind);
        assertSame(kind.frames, copy.frames);
        assertSame(kind.image, copy.image);
        copy.setAction(2);
        copy.nextFrame();
        assertEquals(3, kind.getAction());
        assertEquals(0, kind.getFrame());
    }
}

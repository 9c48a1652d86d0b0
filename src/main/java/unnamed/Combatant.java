/*
 * Holds a battle-map unit's position, facing and movement, and moves it in fixed steps along one
 * axis at a time. setDirectionTo sets direction (1 up, 2 down, 3 left, 4 right) and stepsLeft,
 * then step is called repeatedly, each call turning or moving once after checkCollision tests the
 * BattleController map limits. Mode -126 marks the player, whose moves refresh the
 * BattleController view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Combatant {

    protected Sprite sprite;

    protected boolean visible;


    protected short moveSpeed;

    protected int[] hitNumbers = new int[3];

    protected int stepsLeft;

    protected  int mode ;
    int posX;

    int posY;

    boolean saEffect;

    boolean dodged;

    boolean missed;

    protected int color = 0xFFFFFF;

    protected byte lastDir;

    protected byte stepSize;

    boolean inCombat;

    protected byte hitNumberTicks;

    protected byte level;

    protected String name;

    protected byte direction = 0;

    protected int hp = 1;

    protected  byte state;

    protected byte nameHalfWidth;

    byte lockState;

    boolean chanting;

    boolean active = false;

    protected boolean shown;

    protected void setSprite(String spriteName, Image image) {
        sprite = new Sprite(spriteName, image);
    }

    protected void setSprite(String spriteName, int mode) {
        sprite = new Sprite(spriteName, mode);
    }


    /**
     * Does nothing unless stepSize is positive. With stepSize 8, distance 20 gives 1 + 12/8 = 2
     * steps, distance 4 gives 1 + (-4)/8 = 1 because Java truncates toward zero, and distance 0
     * gives 0 steps.
     */
    protected void setDirectionTo(boolean moveX, int destinationX, int destinationY) {
        if (stepSize > 0) {
	    if (moveX) {
                if (destinationX > posX) {
                    direction = 4;
                    stepsLeft = 1 + (destinationX - posX - stepSize) / stepSize;
                } else {
                    direction = 3;
                    stepsLeft = 1 + (posX - destinationX - stepSize)
                                / stepSize;
                }
	    } else if (destinationY > posY) {
		direction = 2;
		stepsLeft =
		        1 + (destinationY - posY - stepSize) / stepSize;
	    } else {
		direction = 1;
		stepsLeft = 1 + (posY - destinationY - stepSize)
		            / stepSize;
	    }
	}
    }


    /**
     * Rectangles are corner plus size and edges that only touch do not overlap, so x 0 width 10
     * against x 10 gives false.
     */
    protected static boolean intersects(int firstObjX, int firstObjY,
					int firstObjWidth, int firstObjHeight, int secondObjX,
					int secondObjY, int secondObjWidth, int secondObjHeight) {

	return firstObjX+firstObjWidth > secondObjX && firstObjX < secondObjX+secondObjWidth && firstObjY+firstObjHeight > secondObjY && firstObjY < secondObjY+secondObjHeight;

    }


    /**
     * Facing a new direction costs a call that only turns and returns false, though stepsLeft
     * still drops by one.
     */
    protected boolean step() {

	int deltaX = 0;
	int deltaY = 0;

	boolean rotateOnly = false;

	switch (direction) {

	case 1 :
	    if (lastDir != 1) {
		rotateOnly = true;
	    }

	    lastDir = 1;
	    deltaY = -stepSize;

	    break;

	case 2 :
	    if (lastDir != 2) {
		rotateOnly = true;
	    }

	    lastDir = 2;
	    deltaY = stepSize;

	    break;

	case 3 :
	    if (lastDir != 3) {
		rotateOnly = true;
	    }

	    lastDir = 3;
	    deltaX = -stepSize;

	    break;

	case 4 :
	    if (lastDir != 4) {
		rotateOnly = true;
	    }

	    lastDir = 4;
	    deltaX = stepSize;

	    break;
	}

	if (stepsLeft > 0) {
	    stepsLeft--;
	}

	// jen otoceni
	if (rotateOnly) {
	    return false;
	}

	if (!checkCollision(posX + deltaX, posY + deltaY)) {
	    // Ending at -1 marks a blocked walk, unlike the 0 a completed walk reaches.
	    stepsLeft = -1;

	    return false;
	}

	posX += deltaX;
	posY += deltaY;

	if(mode == -126)
        {
            BattleController.updateView();
            BattleController.taskHelpStale = true;
        }

	return true;
    }


    /**
     * The parameters shadow the fields, so this.posX and this.posY are the real position, clamped
     * back inside when a map edge is hit. The left edge stops the unit only while it faces left.
     * Past the edge checks every path returns true.
     */
    protected final boolean checkCollision(int posX, int posY) {

	boolean playerMode = (mode == -126);

	if (posX < stepSize && lastDir == 3) {
	    this.posX = 12;
            return false;
	} else if (posX >= BattleController.mapLimit - stepSize) {
	    this.posX = BattleController.mapLimit - 12;
            return false;
	}

	if (posY < BattleController.objectYOffset) {
	    this.posY = BattleController.objectYOffset;
            return false;
        } else if (posY >= BattleController.mapBottom) {
	    this.posY = 288;
            return false;
        }


	if (mode == 0 || mode == 1 || (playerMode && BattleController.following)) {
	    return true;
	}

        if(playerMode){

            int boxLeft = posX - 12;

            // Any creature present skips the NPC scan.
            if(0 < BattleController.creatureCount)
                return true;

            for (int i = 0; i < BattleController.npcCount; i++) {

                    // The player box is 24 by 20 centred on posX, while each NPC box starts half
                    // its width left of its posX and is twice its width wide.
                    if (intersects(boxLeft, posY, 24,
                                    20,
                                    BattleController.npcUnits[i].posX
                                    - (BattleController.npcUnits[i].width
                                       >> 1),
                                    BattleController.npcUnits[i].posY,
                                    BattleController.npcUnits[i].width
                                    << 1,
                                    BattleController.npcUnits[i].height)) {
                        // Only the first overlapping NPC is considered; a '-' after its first
                        // character stores element 1 of the split name, otherwise lastNpcName is
                        // cleared.
                        if(BattleController.npcUnits[i].name.indexOf('-') > 0)
                            BattleController.lastNpcName = GraphicsUtil.splitToStrings(BattleController.npcUnits[i].name, '-')[1];
                        else
                            BattleController.lastNpcName = null;
                        return true;
                    }
		}
	}else{

                if(intersects(posX, posY, 24,
                        20, BattleController.player.posX,
                        BattleController.player.posY,
                        24,
                        20)){
                    return true;
                }
	}

	return true;
    }


    protected void paint(Graphics g) {

    }

}

/*
 * Plain holder for one map cell's tile coordinates, kind byte and tile image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

class MapCell {
   short tileX;
   short tileY;
   byte kind;
   Image tileImage;
}

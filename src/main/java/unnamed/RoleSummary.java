package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoleSummary {

	Image icon;
	Image darkIcon;

	String camp, description, name, level, faction, gender;

	int iconId;

	/**
	 * arr needs at least five entries, read in order: name, level, faction, gender,
	 * description.
	 */
	public RoleSummary(String[] arr) {

		this.name = arr[0];
		this.level = arr[1];
		this.faction = arr[2];
		this.gender = arr[3];
		this.description = arr[4];

		iconId = MenuPanel.getAvatarId(faction, gender);

		this.camp = MenuPanel.resolveFaction(faction, gender);

		// An avatar id of 3 loads "/role_icon3.png" here and "/role_icon3_dark.png" below.
		this.icon = GraphicsUtil.loadImage("/role_icon" + (MenuPanel.getAvatarId(faction, gender)) + ".png");
		this.darkIcon = GraphicsUtil.loadImage("/role_icon" + (MenuPanel.getAvatarId(faction, gender)) + "_dark.png");

	}

	public Image getIcon() {
		return icon;

	}

	// Draws the normal icon when enabled, otherwise the dark variant.
	public void draw(Graphics g, int x, int y, boolean enabled) {

		if (enabled) {
			// Anchor 0 places x,y at the image's top-left corner.
			g.drawImage(icon, x, y, 0);
		} else {
			g.drawImage(darkIcon, x, y, 0);
		}

	}

}

package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoleIcon {

	Image icon;
	Image darkIcon;

	String label, description, title, subtitle, category, kind;

	int iconId;

	/**
	 * arr needs at least five entries, read in order: title, subtitle, category, kind,
	 * description.
	 */
	public RoleIcon(String[] arr) {

		this.title = arr[0];
		this.subtitle = arr[1];
		this.category = arr[2];
		this.kind = arr[3];
		this.description = arr[4];

		iconId = MenuPanel.getAvatarId(category, kind);

		this.label = MenuPanel.resolveFaction(category, kind);

		// An avatar id of 3 loads "/role_icon3.png" here and "/role_icon3_dark.png" below.
		this.icon = GraphicsUtil.loadImage("/role_icon" + (MenuPanel.getAvatarId(category, kind)) + ".png");
		this.darkIcon = GraphicsUtil.loadImage("/role_icon" + (MenuPanel.getAvatarId(category, kind)) + "_dark.png");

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

package unnamed;

/**
 * Plain holder for a menu entry's texts, flags and sizes.
 */
public class MenuItem {
	  String caption;
	  String text;
	  String icon;
	  String key;
	  String hint;
	  String sound;
	  boolean visible;
	  boolean enabled;
	  boolean selected;
	  boolean focused;
	  int width;
	  int height;
	  int slot;
	  short cost;
	  byte level;

	  public MenuItem() {
	    
	  }

	  public MenuItem(String key, String icon) {
	    this.key = key;
	    this.icon = icon;
	  }

	  /**
	   * The setters ignore null, keeping the previous value.
	   */
	  protected void setText(String text) {
	    if (text != null) {
	      this.text = text;
	    }
	  }

	  protected void setIcon(String icon) {
	    if (icon != null) {
	      this.icon = icon;
	    }
	  }

	  protected void setHint(String hint) {
	    if (hint != null) {
	      this.hint = hint;
	    }
	  }
	}

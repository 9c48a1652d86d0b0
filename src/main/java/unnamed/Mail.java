/*
 * Holds one letter's texts, sender, time, attachment details, fee and flags in package-visible
 * fields, with setters that ignore null.
 */
package unnamed;

/**
 * Plain holder for a letter of the mail box: its texts, attachment, fee and flags.
 */
public class Mail {
	  String id;
	  String title;
	  String body;
	  String key;
	  String correspondent;
	  String time;
	  boolean visible;
	  boolean hasAttachment;
	  boolean opened;
	  boolean hasFee;
	  int fee;
	  int attachmentId;
	  int attachmentCount;
	  short attachmentIcon;
	  byte attachmentKind;

	  public Mail() {
	    
	  }

	  public Mail(String key, String body) {
	    this.key = key;
	    this.body = body;
	  }

	  /**
	   * A null title leaves the current one in place; setBody and setCorrespondent skip null the
	   * same way.
	   */
	  protected void setTitle(String title) {
	    if (title != null) {
	      this.title = title;
	    }
	  }

	  protected void setBody(String body) {
	    if (body != null) {
	      this.body = body;
	    }
	  }

	  protected void setCorrespondent(String correspondent) {
	    if (correspondent != null) {
	      this.correspondent = correspondent;
	    }
	  }
	}

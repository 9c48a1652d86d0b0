/*
 * Singly linked entry for Queue, holding one value and the next entry.
 */
package unnamed;

class Node {
	  Object value;
	  Node next;
	  private final Queue owner;

	  Node(Queue owner) {
	    this.owner = owner;
	  }
	}

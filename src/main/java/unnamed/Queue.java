/*
 * First-in, first-out list of objects built from Node links. add appends at the tail, poll and
 * discard take from the head, remove unlinks a matching node, and clear drops everything. size is
 * a byte, so it wraps past 127 entries.
 */
package unnamed;

public class Queue {
  public byte size = 0;
  public Node head = null;
  public Node tail = null;

  public void add(Object obj) {
    Node node = new Node(this);
    node.value= obj;
    node.next = null;
    if (this.head == null) {
      head = node;
      tail = node;
    } else {
      tail.next = node;
      tail = node;
    }
    size++;
  }

  /**
   * Returns null both when the queue is empty and when the head's value is null.
   */
  public Object poll() {
    if (this.head != null) {
      size--;
      Node tmp = this.head;
      this.head = this.head.next;
      return tmp.value;
    } else {
      return null;
    }
  }

  public void discard() {
    if (this.head != null) {
      size--;
      Node tmp = this.head;
      this.head = this.head.next;
      tmp.value = null;
      tmp.next = null;
      tmp = null;
    }
  }

  /**
   * Matches by reference with ==, not equals, and removes only the first match.
   */
  public void remove(Object obj) {
    if (this.head != null) {
      Node prev = this.head;
      Node curr = this.head;
      if (this.head.value == obj) {
        this.head = this.head.next;
        curr.value = null;
        curr.next = null;
        curr = null;
        size--;
        return;
      }
      curr = this.head.next;
      while (curr != null) {
        if (curr.value == obj) {
          prev.next = curr.next;
          // tail moves back when the last node is removed.
          if (prev.next == null) {
            tail = prev;
          }
          curr.value = null;
          curr.next = null;
          curr = null;
          size--;
          return;
        }
        prev = curr;
        curr = curr.next;
      }
    }
  }

  public void clear() {
    Node tmp = null;
    while (this.head != null) {
      tmp = this.head;
      this.head = this.head.next;
      tmp.value = null;
      tmp.next = null;
    }
    tmp = null;
    tail = null;
    size = 0;
  }
}

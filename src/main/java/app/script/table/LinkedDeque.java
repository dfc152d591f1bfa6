/*
 * Keeps a circular doubly linked list of objects around one sentinel node, whose next is the first
 * element and whose prev is the last. Because the ring is closed through the sentinel, linked
 * nodes always have non-null neighbours and no end needs a null check. An empty deque is the
 * sentinel pointing at itself.
 */
package app.script.table;

public class LinkedDeque {
    public int size;
    public Node sentinel;

    public final class Node {
        public Object value;
        public Node next;
        public Node prev;

        public Node(Object item, Node next, Node prev) {
            this.value = item;
            this.next = next;
            this.prev = prev;
        }
    }

    public LinkedDeque() {
        this.sentinel = new Node(null, null, null);
        this.size = 0;
        this.sentinel.next = this.sentinel.prev = this.sentinel;
    }

    /**
     * Links the new node directly before node, between node.prev and node. addFirst passes the
     * current first element and addLast the sentinel, which puts the value at the end.
     */
    public Node insertAfter(Object v, Node node) {
        Node newNode = new Node(v, node, node.prev);
        newNode.prev.next = newNode;
        newNode.next.prev = newNode;
        size++;
        return newNode;
    }

    public void addFirst(Object e) {
        insertAfter(e, sentinel.next);
    }

    public void addLast(Object e) {
        insertAfter(e, sentinel);
    }

    public void clear() {
        // Each node is unlinked and its value nulled so removed nodes hold no references.
        for (Node node = sentinel.next; node != sentinel;) {
            Node next = node.next;
            node.prev = null;
            node.next = null;
            node.value = null;
            node = next;
        }
        sentinel.next = sentinel.prev = sentinel;
        size = 0;
    }

    public Object get(int index) {
        return getNode(index).value;
    }

    public Node getNode(int index) {
        Node node = sentinel;
        // Walks from the nearer end. For size 4, index 3 takes one step back from the sentinel,
        // and index 1 takes two steps forward. Any index outside 0 to size-1 ends on the sentinel,
        // so get returns null and remove throws.
        if (index >= (size >> 1)) {
            for (int i = size; i > index; i--)
                node = node.prev;
        } else {
            for (int i = 0; i <= index; i++)
                node = node.next;
        }
        return node;
    }

    public Object remove(int index) {
        return removeNode(getNode(index));
    }

    public Object removeNode(Node node) {
        if (node == sentinel) throw new RuntimeException("The queue is empty");
        Node prev = node.prev;
        prev.next = node.next;
        node.next.prev = prev;
        size--;
        return node.value;
    }

    public Object removeFirst() {
        return removeNode(sentinel.next);
    }

    public Object removeLast() {
        return removeNode(sentinel.prev);
    }

    public int size() {
        return size;
    }
}

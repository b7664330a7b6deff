/*
 * Ring buffer of search nodes that also tracks breadth-first levels: start seeds it, enqueue
 * appends children, and peek and pop consume from the front. prevLevelEnd marks the oldest slot
 * still needed, because containsPosition checks for duplicates only from there up to tail. enqueue
 * grows the array by 50 when tail reaches that slot.
 */
package com.obvilio.util;

public final class NodeQueue {
    
    private Node[] nodes = new Node[100];
    private int head;
    private int tail;
    /**
     * Start of the level just finished, that is, the parents of the level being expanded; in a
     * breadth-first search a neighbour of a level-d node sits at level d-1, d or d+1, so the
     * window from here to tail covers all three.
     */
    private int prevLevelEnd;
    private int levelEnd;
    /**
     * Nodes left to pop in the current level; nextLevelCount counts children enqueued for the
     * level after it.
     */
    private int remainingInLevel;
    private int nextLevelCount;
    
    final boolean containsPosition(int x, int y) {
        Node[] nodes = this.nodes;

        int index = this.tail;
        do {
            // Walks backward from the last enqueued node, wrapping at 0, until it has checked
            // prevLevelEnd.
            if (--index < 0) {
                index = nodes.length - 1;
            }

            if (nodes[index].matchesAt(x, y)) {
                return true;
            }
        } while (index != this.prevLevelEnd);

        return false;
    }

    final Node peek() {
        return this.head == this.tail ? null : this.nodes[this.head];
    }

    final void pop() {
        ++this.head;
        if (this.head == this.nodes.length) {
            this.head = 0;
        }

        // Example: after start remainingInLevel is 1; if the root enqueues two children, this pop
        // sets prevLevelEnd 0, levelEnd 1 and remainingInLevel 2.
        --this.remainingInLevel;
        if (this.remainingInLevel == 0) {
            this.prevLevelEnd = this.levelEnd;
            this.levelEnd = this.head;
            this.remainingInLevel = this.nextLevelCount;
            this.nextLevelCount = 0;
        }

    }

    final void start(Node node) {
        this.prevLevelEnd = 0;
        this.levelEnd = 0;
        this.nextLevelCount = 0;
        this.remainingInLevel = 1;
        // Meant for a fresh queue, whose head and tail are 0, so the root goes in slot 0.
        this.nodes[this.tail++] = node;
    }

    final void enqueue(Node node) {
        // ring buffer full: unroll it into a larger array
        if (this.tail == this.prevLevelEnd) {
            Node[] oldBuffer = this.nodes;
            int oldSize = oldBuffer.length;

       
            this.nodes = new Node[oldSize + 50];

  
            // The kept entries are copied so the oldest lands at index 0, and head and levelEnd
            // shift by the same amount with wrap-around. Example: length 100, prevLevelEnd 30 and
            // head 40 give head 10, tail 100 and length 150.
            System.arraycopy(oldBuffer, this.prevLevelEnd, this.nodes, 0, oldSize - this.prevLevelEnd);
            System.arraycopy(oldBuffer, 0, this.nodes, oldSize - this.prevLevelEnd, this.prevLevelEnd);
            
            this.head -= this.prevLevelEnd;
            if (this.head < 0) {
                this.head += oldSize;
            }

 
            this.levelEnd -= this.prevLevelEnd;
            if (this.levelEnd < 0) {
                this.levelEnd += oldSize;
            }

            this.tail = oldSize;
            this.prevLevelEnd = 0;
        }

        ++this.nextLevelCount;
        this.nodes[this.tail++] = node;
        if (this.tail == this.nodes.length) {
            this.tail = 0;
        }

    }

    public NodeQueue() {}
}

/*
 * Holds one grid cell of the breadth-first search, with a parent link used to rebuild the path;
 * expand offers its four neighbours to a NodeQueue.
 */
package com.obvilio.util;

import com.obvilio.engine.TileMap;

final class Node {

    byte x;
    byte y;
    Node parent;

    Node(int x, int y, Node parent) {
        // Coordinates are narrowed to bytes, so they must lie within -128 to 127.
        this.x = (byte) x;
        this.y = (byte) y;
        this.parent = parent;
    }

    final boolean matchesAt(int x, int y) {
        return this.x == x && this.y == y;
    }

    final void expand(TileMap map, NodeQueue queue) {
        // directions: 0 = y - 1, 1 = y + 1, 2 = x - 1, 3 = x + 1
        for (int direction = 0; direction < 4; ++direction) {
            int newX = this.x + (direction == 2 ? -1 : (direction == 3 ? 1 : 0));
            int newY = this.y + (direction == 0 ? -1 : (direction == 1 ? 1 : 0));

            // Cells are turned into pixel positions for getCellAt, where a value of 0 or -1 counts
            // as walkable; a cell already in the queue's recent window is not added again.
            int tileX = newX * map.tileWidth;
            int tileY = newY * map.tileHeight;
            
            boolean isWalkable = map.getCellAt(tileX, tileY) == 0 || map.getCellAt(tileX, tileY) == -1;
            
            if (isWalkable && !queue.containsPosition(newX, newY)) {
                queue.enqueue(new Node(newX, newY, this));
            }
        }

    }
}

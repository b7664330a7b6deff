/*
 * Finds a shortest path on a TileMap grid by breadth-first search over Node objects held in a
 * NodeQueue. findPath seeds the queue with the start, then repeatedly expands the front node and
 * pops it, stopping at the first node matching the target. The result lists cells from start to
 * target as x, y byte pairs, or is null once every reachable cell is used up.
 */
package com.obvilio.util;

import com.obvilio.engine.TileMap;

public final class PathFinder {
    
    private static PathFinder instance;

    public final byte[][] findPath(int startX, int startY, int targetX, int targetY, TileMap map) {
        NodeQueue openQueue = new NodeQueue();
        
        openQueue.start(new Node(startX, startY, null));
        Node current;

        while ((current = openQueue.peek()) != null) {

            if (current.matchesAt(targetX, targetY)) {

                int pathLength = 0;
                Node node = current;

                do {
                    ++pathLength;
                } while ((node = node.parent) != null);

                // Example: a target two steps away ends a chain of three nodes, so the path has
                // three rows with the start in row 0; a start equal to the target gives one row.
                byte[][] path = new byte[pathLength][2];
                node = current;
                
                // walk back from the target, filling the path from its end
                for (int i = pathLength - 1; i >= 0; --i) {

                    path[i][0] = node.x;
                    path[i][1] = node.y;
                    node = node.parent;
                }
                return path;
            }

            // Expanding before popping matters: pop uses the count of children just enqueued to
            // begin the next level when the current one runs out.
            current.expand(map, openQueue);
            openQueue.pop();
        }

        return null;
    }

    
    public static final PathFinder getInstance() {
        if (instance == null) {
            instance = new PathFinder();
        }

        return instance;
    }

    private PathFinder() {}
}

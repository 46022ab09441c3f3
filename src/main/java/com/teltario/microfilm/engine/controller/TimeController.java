/*
 * Maps a timeline time to a media time through nodes that mark where playback runs or holds. The
 * builder sorts the nodes and gives each one an offset: the media time reached at that node, which
 * grows only over spans that follow a playing node. getTime finds the last node at or before the
 * given time; after a playing node it adds the time elapsed since that node, and after a hold it
 * returns the node's offset. Example: nodes (0, play), (2s, hold), (5s, play) get offsets 0, 2s
 * and 2s, so 4s maps to 2s and 6s maps to 3s.
 */
package com.teltario.microfilm.engine.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimeController {
    /**
     * A single playing node at 0 makes the mapping the identity.
     */
    private static final Node DEFAULT_NODE = new Node(0, true);
    private transient List<Node> mTimeList;

    private TimeController() {
        this(null);
    }

    private TimeController(List<Node> timeList) {
        mTimeList = timeList;
    }

    public long getTime(long aimTimeUs) {
        Node node = null;
        for (Node i : mTimeList) {
            if (i.timeUs <= aimTimeUs) {
                node = i;
            } else {
                break;
            }
        }
        // A time before the first node maps to 0.
        return node == null ? 0 : node.play ? node.offset + aimTimeUs - node.timeUs : node.offset;
    }

    public static class Node implements Comparable<Node> {
        long timeUs;
        long offset;
        boolean play;

        public Node(long timeUs, boolean play) {
            this.timeUs = timeUs;
            this.play = play;
        }

        public Node(Node another) {
            this.timeUs = another.timeUs;
            this.play = another.play;
            this.offset = another.offset;
        }

        @Override
        public int compareTo(Node another) {
            // Ordering uses only timeUs; Collections.sort is stable, so nodes with equal times
            // keep their insertion order.
            return timeUs < another.timeUs ? -1 : (timeUs == another.timeUs ? 0 : 1);
        }

        @Override
        public boolean equals(Object o) {
            if (o.getClass() == Node.class) {
                Node compare = (Node) o;
                return this.timeUs == compare.timeUs && offset == compare.offset && play == compare.play;
            }
            return false;
        }
    }

    public static class Builder {
        private List<Node> list;

        public Builder() {
            list = new ArrayList<>();
        }

        /**
         * The given list is sorted and its nodes' offsets are rewritten in place, and the built
         * controller keeps that same list.
         */
        public Builder(List<Node> list) {
            this.list = list;
        }

        public TimeController build() {
            if (list.isEmpty()) {
                // A copy is added so that the shared DEFAULT_NODE's offset is never written.
                list.add(new Node(DEFAULT_NODE));
            }
            Collections.sort(list);
            long time = 0;
            boolean play = true;
            long lastTimeUs = 0;

            for (Node node : list) {
                if (play) {
                    // Time before the first node counts as playing, since play starts true.
                    time += node.timeUs - lastTimeUs;
                }
                node.offset = time;
                play = node.play;
                lastTimeUs = node.timeUs;
            }

            return new TimeController(list);
        }
    }
}

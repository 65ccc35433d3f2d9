/*
 * Resolves a graph of named nodes in dependency order. A node resolves once its incoming edges are
 * satisfied, and resolving it satisfies outgoing edges, which can unlock further nodes. Edges are
 * automatic, guarded by a Condition2 check, or keyed by a Tag; keyed edges are satisfied only when
 * markResolved is called with that Tag. Callers add nodes and edges, then call resolve() to seed
 * the unresolved list, then call markResolved as tags become available. Both resolve() and
 * markResolved end in a repeat-until-stable pass over the unresolved list.
 */
package dependency;

import java.util.ArrayList;

public final class DependencyGraph {
    final ArrayList<Node2> nodes = new ArrayList<>();
    /**
     * Nodes arrive here in resolution order. markResolved scans only this list, so a Tag marked
     * before a node resolves is never applied to that node's keyed edges.
     */
    final ArrayList<Node2> resolved = new ArrayList<>();
    final ArrayList<Node2> unresolved = new ArrayList<>();

    static class Edge {
        final Condition2 guard;
        final Node2 from;
        final Tag key;
        /**
         * 0 until satisfied, then 1; this class never sets it back to 0.
         */
        int satisfied = 0;
        final Node2 to;

        Edge(Node2 from, Node2 to) {
            this.from = from;
            this.to = to;
            this.key = null;
            this.guard = null;
        }

        Edge(Node2 from, Node2 to, Condition2 guard) {
            if (guard == null) {
                throw new IllegalArgumentException();
            }
            this.from = from;
            this.to = to;
            this.key = null;
            this.guard = guard;
        }

        Edge(Node2 from, Node2 to, Tag key) {
            if (key == null) {
                throw new IllegalArgumentException();
            }
            this.from = from;
            this.to = to;
            this.key = key;
            this.guard = null;
        }

        @Override
        public String toString() {
            String label;
            Tag tag = this.key;
            if (tag != null) {
                label = tag.name;
            } else if (this.guard != null) {
                label = this.guard.name;
            } else {
                label = "auto";
            }
            return "[" + this.from.name + " -> " + this.to.name + " <" + label + ">]";
        }
    }

    public static class Node2 {
        /**
         * Counts outgoing edges this node has satisfied; markResolved skips a non-propagating node
         * once this is above 0.
         */
        int satisfiedCount = 0;
        int state = 0;
        ArrayList<Edge> incoming;
        ArrayList<Edge> outgoing;
        /**
         * False limits the node to satisfying one outgoing edge in total, across propagate() and
         * markResolved, picking the first eligible edge in insertion order.
         */
        final boolean propagates;
        final boolean requiresAll;
        final String name;

        public Node2(String name) {
            this(name, false, true);
        }

        public Node2(String name, boolean propagates, boolean requiresAll) {
            this.name = name;
            this.propagates = propagates;
            this.requiresAll = requiresAll;
        }

        void addIncoming(Edge e) {
            if (this.incoming == null) {
                this.incoming = new ArrayList<>();
            }
            this.incoming.add(e);
        }

        void addOutgoing(Edge e) {
            if (this.outgoing == null) {
                this.outgoing = new ArrayList<>();
            }
            this.outgoing.add(e);
        }

        // Satisfied when all incoming edges are (requiresAll) or when any one is.
        final boolean isSatisfied() {
            ArrayList<Edge> incoming = this.incoming;
            if (incoming == null) {
                return true;
            }
            if (this.requiresAll) {
                for (Edge e : incoming) {
                    if (e.satisfied != 1) {
                        return false;
                    }
                }
                return true;
            }
            for (Edge e : incoming) {
                if (e.satisfied == 1) {
                    return true;
                }
            }
            return false;
        }

        public void onResolved() {
        }

        final boolean tryResolve() {
            // Returns true only on the unresolved-to-resolved transition, which moveResolvable
            // relies on to move the node between lists.
            if (this.state == 1 || !isSatisfied()) {
                return false;
            }
            this.state = 1;
            onResolved();
            propagate();
            return true;
        }

        // Marks outgoing edges without a key as satisfied; only the first one unless this node propagates.
        final void propagate() {
            ArrayList<Edge> outgoing = this.outgoing;
            if (outgoing != null) {
                for (Edge e : outgoing) {
                    // Keyed edges are skipped here and left for markResolved; a failing guard
                    // skips only its own edge and the loop goes on.
                    if (e.key == null) {
                        Condition2 condition = e.guard;
                        if (condition != null && !condition.check()) {
                            continue;
                        }
                        this.satisfiedCount++;
                        e.satisfied = 1;
                        if (!this.propagates) {
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "[" + this.name + " " + this.state + "]";
        }
    }

    public static class Condition2 {
        final String name;

        public Condition2(String name) {
            this.name = name;
        }

        public boolean check() {
            throw null;
        }
    }

    public static class Tag {
        final String name;

        public Tag(String name) {
            this.name = name;
        }
    }

    public void addNode(Node2 n) {
        if (!this.nodes.contains(n)) {
            this.nodes.add(n);
        }
    }

    public void addEdge(Node2 from, Node2 to) {
        // Edges are recorded on both endpoints but add neither node; only nodes passed to addNode
        // take part in resolve().
        Edge e = new Edge(from, to);
        to.addIncoming(e);
        from.addOutgoing(e);
    }

    public void addGuardedEdge(Node2 from, Node2 to, Condition2 condition) {
        Edge e = new Edge(from, to, condition);
        to.addIncoming(e);
        from.addOutgoing(e);
    }

    public void addKeyedEdge(Node2 from, Node2 to, Tag k) {
        Edge e = new Edge(from, to, k);
        to.addIncoming(e);
        from.addOutgoing(e);
    }

    /**
     * Tags match by reference, so k must be the same Tag instance given to addKeyedEdge. A
     * repeated call with the same tag finds those edges already satisfied.
     */
    public void markResolved(Tag k) {
        int i = 0;
        while (i < this.resolved.size()) {
            Node2 node = this.resolved.get(i);
            ArrayList<Edge> outgoing = node.outgoing;
            if (outgoing != null && (node.propagates || node.satisfiedCount <= 0)) {
                for (Edge e : outgoing) {
                    if (e.satisfied != 1 && e.key == k) {
                        e.satisfied = 1;
                        node.satisfiedCount++;
                        if (!node.propagates) {
                            break;
                        }
                    }
                }
            }
            i++;
        }
        moveResolvable();
    }

    void moveResolvable() {
        boolean changed;
        do {
            changed = false;
            // Iterating backwards keeps remove(i) from skipping entries. Example: nodes [A, B]
            // with an automatic edge A -> B. The first pass visits B (not yet satisfied), then A,
            // which resolves and satisfies the edge. A second pass resolves B, and a third finds
            // nothing and stops.
            for (int i = this.unresolved.size() - 1; i >= 0; i--) {
                Node2 node = this.unresolved.get(i);
                if (node.tryResolve()) {
                    this.unresolved.remove(i);
                    this.resolved.add(node);
                    changed = true;
                }
            }
        } while (changed);
    }

    public void resolve() {
        // Seeds the unresolved list with every added node; nodes without incoming edges resolve
        // first and start the chain.
        this.unresolved.addAll(this.nodes);
        moveResolvable();
    }
}

package jp.valrotix.sandevistan.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deterministic layout for the flat perk constellation tab. Each branch has its own column and each tier its own
 * row; a small node sits next to its parent, and when a node has two or more parents it centres above them.
 *
 * Nodes come in three visual sizes, decided from purchase mechanics rather than an explicit flag:
 * <ul>
 *   <li><b>big</b> — leveled, tier 3 or relic root nodes: the progression hubs</li>
 *   <li><b>small</b> — plain one-time upgrades</li>
 *   <li><b>legend</b> — tier 3 nodes outside the relic tree: oversized capstones</li>
 * </ul>
 */
public final class PerkLayout {
    public static final int COL_W = 128;      // horizontal pitch per branch column
    public static final int ROW_H = 56;
    /**
     * 3 × 128 = 384.
     */
    public static final int WIDTH = COL_W * 3;          // 384 — three branch columns
    public static final int HEIGHT = 228;

    public static final int BIG = 22;
    public static final int SMALL = 15;
    public static final int LEGEND = 27;

    /**
     * x and y are the node centre in canvas coordinates.
     */
    public record Node(PerkTrees.Perk perk, int x, int y, int size, Kind kind) {
        /** Hit test in canvas coordinates (the panel passes its own origin). */
        public boolean contains(double mx, double my, int ox, int oy) {
            // The hit box reaches 1px past the drawn size: a SMALL node (15) has half 8, giving a
            // 17px square.
            int half = size / 2 + 1;
            return mx >= ox + x - half && mx <= ox + x + half && my >= oy + y - half && my <= oy + y + half;
        }
    }

    public enum Kind { BIG, SMALL, LEGEND }

    private PerkLayout() {}

    /**
     * Keyed by tree id. Entries persist until clearCache, so call it whenever the perk tree data
     * changes.
     */
    private static final Map<String, List<Node>> CACHE = new HashMap<>();

    /** Drops all cached layouts. */
    public static void clearCache() {
        CACHE.clear();
    }

    /** Fixed stage y centres: tier 3 (capstone row) on top down to tier 0 (entry perks) at the bottom. */
    public static int rowY(int tier) {
        // Tier is clamped to 0..3. Tier 3 sits at y 30 and tier 0 at y 198, leaving 30px inside
        // HEIGHT 228.
        return ROW_H * (3 - Math.max(0, Math.min(3, tier))) + 28 + 2;
    }

    /** Branch column x centre. */
    public static int colX(int branch) {
        // Branch is clamped to 0..2, giving centres at 64, 192 and 320.
        return COL_W * Math.max(0, Math.min(2, branch)) + COL_W / 2;
    }

    /**
     * Layout for one tree (cached). Big hubs and capstones are placed per (tier, branch) group with a fixed
     * centred gap. Small leaves attach to their placed parents; two-parent nodes centre above them.
     */
    public static List<Node> layout(String tree) {
        // Later calls return the same unmodifiable list.
        return CACHE.computeIfAbsent(tree, PerkLayout::build);
    }

    /** A node draws big when it is a progression hub: leveled, a capstone (tier 3), or a relic root. */
    private static boolean isBig(PerkTrees.Perk p) {
        // && binds tighter than ||, so the relic case needs both the relic tree and no parents.
        return p.leveled() || p.tier() >= 3 || "relic".equals(p.tree()) && p.parents().isEmpty();
    }

    private static List<Node> build(String tree) {
        List<PerkTrees.Perk> perks = PerkTrees.tree(tree);
        Map<String, Node> placed = new LinkedHashMap<>();

        // ---- pass 1: stage hubs + capstones, centred per (tier, branch) group ----
        Map<String, List<PerkTrees.Perk>> byStage = new LinkedHashMap<>();
        for (PerkTrees.Perk p : perks) {
            if (!isBig(p)) continue;
            // The LinkedHashMap keeps PerkTrees order, which decides each node's slot within its
            // group.
            byStage.computeIfAbsent(p.tier() + ":" + p.branch(), k -> new ArrayList<>()).add(p);
        }
        for (List<PerkTrees.Perk> group : byStage.values()) {
            int n = group.size();
            // 38px pitch for normal hubs, 44 for capstones, centred on the column
            for (int i = 0; i < n; i++) {
                PerkTrees.Perk p = group.get(i);
                // Relic tier-3 nodes stay BIG rather than LEGEND.
                boolean legend = p.tier() >= 3 && !"relic".equals(p.tree());
                int gap = legend ? 44 : 38;
                // Offsets are centred on the column. For three hubs at 38: -38, 0, 38. For two:
                // -19, 19.
                int off = (int) Math.round((i - (n - 1) / 2.0) * gap);
                int x = colX(p.branch()) + off;
                placed.put(p.id(), new Node(p, x, rowY(p.tier()), legend ? LEGEND : BIG, legend ? Kind.LEGEND : Kind.BIG));
            }
        }

        // ---- pass 2: small leaves, up to four passes so parents in this tree are placed first ----
        // Several leaves can share one hub, so each hub hands out its next slot instead of stacking them on
        // top of each other. A leaf off another small node sits beside it.
        Map<String, Integer> used = new HashMap<>();
        List<PerkTrees.Perk> leaves = new ArrayList<>();
        for (PerkTrees.Perk p : perks) if (!isBig(p)) leaves.add(p);
        // Each pass places leaves whose same-tree parents are already placed. Chains deeper than
        // four passes fall through to the leftover slot.
        for (int pass = 0; pass < 4 && !leaves.isEmpty(); pass++) {
            List<PerkTrees.Perk> next = new ArrayList<>();
            for (PerkTrees.Perk p : leaves) {
                List<Node> nodeParents = new ArrayList<>();
                boolean ready = true;
                for (String parentId : p.parents()) {
                    Node parent = placed.get(parentId);
                    if (parent != null) {
                        nodeParents.add(parent);
                    } else if (PerkTrees.get(parentId) != null && PerkTrees.get(parentId).tree().equals(tree)) {
                        ready = false; // intra-tree parent not placed yet — defer
                    }
                    // else: cross-tree dependency — ignore the edge for placement
                }
                if (!ready) { next.add(p); continue; }

                Node placedLeaf;
                // Two or more parents: sits at the integer mean of their centres, raised 16px.
                if (nodeParents.size() >= 2) {
                    int cx = 0, cy = 0;
                    for (Node n : nodeParents) { cx += n.x; cy += n.y; }
                    int px = cx / nodeParents.size();
                    int py = cy / nodeParents.size() - 16;
                    placedLeaf = new Node(p, px, py, SMALL, Kind.SMALL);
                } else if (nodeParents.size() == 1 && nodeParents.get(0).kind != Kind.SMALL) {
                    // A leaf directly under a hub takes the hub's next free slot around it.
                    Node parentHub = nodeParents.get(0);
                    // Each hub counts its leaves. From the eighth on, every leaf gets the last
                    // slot and relies on the nudge.
                    int n = used.getOrDefault(parentHub.perk().id(), 0);
                    int[] slot = SLOTS[Math.min(n, SLOTS.length - 1)];
                    used.put(parentHub.perk().id(), n + 1);
                    placedLeaf = new Node(p, parentHub.x + slot[0], parentHub.y + slot[1], SMALL, Kind.SMALL);
                } else if (nodeParents.size() == 1) {
                    // A leaf off a small node steps one further away from that node's hub: left when the
                    // parent sits left of its hub, otherwise right.
                    Node parent = nodeParents.get(0);
                    Node hubAbove = bigOf(parent, placed);
                    int side;
                    // A hub-less parent counts as right-side, so the leaf steps right.
                    if (hubAbove != null && parent.x < hubAbove.x) side = -1;
                    else side = 1;
                    placedLeaf = new Node(p, parent.x + side * 19, parent.y, SMALL, Kind.SMALL);
                } else {
                    // No placed parents: fall back to its column and tier slot.
                    placedLeaf = new Node(p, colX(p.branch()), rowY(p.tier()), SMALL, Kind.SMALL);
                }
                // collision nudge: shift vertically if occupied
                placedLeaf = nudge(placedLeaf, placed);
                placed.put(p.id(), placedLeaf);
            }
            leaves = next;
        }
        // anything still deferred after the passes lands on its own slot below the stage
        for (PerkTrees.Perk p : leaves) {
            // Leftover leaves are not nudged and may overlap.
            placed.put(p.id(), new Node(p, colX(p.branch()), rowY(p.tier()) + 16, SMALL, Kind.SMALL));
        }
        // Order is hubs first, then leaves in placement order.
        return List.copyOf(placed.values());
    }

    /** First non-small parent (hub) of a node, or null. */
    private static Node bigOf(Node node, Map<String, Node> placed) {
        for (String parentId : node.perk().parents()) {
            Node parent = placed.get(parentId);
            if (parent != null && parent.kind != Kind.SMALL) return parent;
        }
        return null;
    }

    /** Leaf slots around a hub: the inner four corners, then the outer four; the last slot repeats. */
    private static final int[][] SLOTS = {{-28, -9}, {28, -9}, {-28, 9}, {28, 9}, {-47, -9}, {47, -9}, {-47, 9}, {47, 9}};

    private static Node nudge(Node node, Map<String, Node> placed) {
        // Tries the original spot, then 18px down, 18px up, 36px down and 36px up.
        for (int dy : new int[]{0, 18, -18, 36, -36}) {
            int x = node.x, y = node.y + dy;
            boolean free = true;
            for (Node other : placed.values()) {
                // Boxes overlap when both axes are closer than the mean size plus 2. Two SMALL
                // nodes need 17px apart.
                if (Math.abs(other.x - x) < (other.size + node.size) / 2 + 2
                        && Math.abs(other.y - y) < (other.size + node.size) / 2 + 2) {
                    free = false; break;
                }
            }
            if (free) return new Node(node.perk(), x, y, node.size, node.kind);
        }
        // If every offset is taken, the original, possibly overlapping, position is kept.
        return node; // give up nudging, leave it
    }
}

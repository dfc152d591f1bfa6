package app.terrain;

import app.ResourceLoader;
import app.engine.EngineException;
import app.engine.GameLoop;
import app.engine.MemoryManager;
import app.engine.RenderState;
import app.render.ManagedBlock;
import app.render.MemoryBuffer;
import app.render.ScriptValue;
import app.script.table.IntList;
import app.script.table.Matrix4;
import app.script.table.ObjectList;
import app.script.table.Position;
import app.script.table.Vector3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Walkable terrain stored as a triangle mesh: an octree accelerates ray casts,
 * a quad tree accelerates point lookups, and an A* search plus a funnel pass
 * produces paths between two points on the mesh.
 */
public final class Terrain implements ManagedBlock {

    /**
     * Cache shared by every Terrain instance; load looks terrains up here by name and adds newly
     * read ones, and clearCache empties it.
     */
    public static MemoryBuffer memoryBuffer;

    static {
        // Runs once when the class loads, so the cache is registered with the MemoryManager before
        // any terrain is created.
        memoryBuffer = new MemoryBuffer("terrain", 2 * 1024 * 1024, 4 * 1024 * 1024);
        MemoryManager.registerEntry(memoryBuffer);
    }

    /**
     * Estimated byte cost of this terrain. It is built up while reading, passed to
     * MemoryManager.allocate, and handed back in dispose.
     */
    public int memorySize;
    public String name;

    // Octree and quad tree index arrays read from the file.
    public short[] nodes;
    /**
     * Octree leaf lists: a leaf node stores -start, leafTriangles[start - 1] holds the triangle
     * count, and the triangle indices follow from start.
     */
    public short[] leafTriangles;
    /**
     * Quad tree links, four per node in quadrant order: a positive value is the first link of a
     * child node, a negative value v points at leaf -v - 1 in leafCounts, and zero means empty.
     */
    public short[] childLinks;
    /**
     * Quad tree leaf table: each leaf entry holds a count followed by that many triangle indices.
     */
    public short[] leafCounts;
    /**
     * Bounds of the mesh. raycast uses all three axes for the octree root box; findTriangle uses
     * only x and z for the quad tree root.
     */
    public float minX;
    public float minY;
    public float minZ;
    public float maxX;
    public float maxY;
    public float maxZ;
    public HeightMap heightMap;

    // Offsets (as [dx,dz] pairs) used when probing for a containing triangle.
    public static float[] probeOffsets = {
        0, 0, -2, 0, 2, 0, -2, 0, 2, 0
    };

    // Shared result / scratch vectors reused to avoid per-query allocation.
    public static Vector3 hitPoint = new Vector3();
    /**
     * scratchA and scratchB are static, so every Terrain shares them; intersectPlane,
     * collectLeaves and Triangle.distanceSq all overwrite them, and callers must not hold values
     * in them across those calls.
     */
    public static Vector3 scratchA = new Vector3();
    public static Vector3 scratchB = new Vector3();
    /**
     * Preallocated positions handed out by takeVertex. Each query resets poolIndex to 0, so the
     * positions in pathPoints stay valid only until the next query starts.
     */
    public static Position[] vertexPool = new Position[256];
    /**
     * Next free slot in vertexPool. A single query that takes more than 256 positions runs past
     * the end of the array.
     */
    public static int poolIndex;

    // Points of the most recently built path.
    public static ObjectList pathPoints = new ObjectList();
    /**
     * Raised once per searchPath. A triangle whose visitId differs counts as unvisited, so
     * per-triangle search state never needs a full reset.
     */
    public int searchId;
    /**
     * Reused ray. The screen-picking methods set it from the current matrices, and routeToPoint
     * aims it straight down.
     */
    public static Ray probeRay = new Ray();

    static {
        for (int i = 0; i < vertexPool.length; i++) {
            vertexPool[i] = new Position();
        }
    }

    /**
     * Mesh triangles. All indices in the octree, quad tree, neighbor arrays and search results
     * refer to positions in this array.
     */
    public Triangle[] triangles;

    /**
     * The stream must be read in this fixed order: version, triangles, the four short arrays (each
     * with a short count), six bound floats, then the height map.
     */
    public Terrain(String resourceName) {
        try {
            // Drops the last three characters of the resource name and appends ".ee" to form the
            // file actually opened.
            String path = resourceName.substring(0, resourceName.length() - 3) + ".ee";
            DataInputStream in = new DataInputStream(
                new BufferedInputStream(ResourceLoader.open(path)));
            // Only format version 6 is accepted; any other value aborts loading.
            if (in.readShort() != 6) {
                throw new EngineException("format error");
            }

            int count = in.readShort();
            triangles = new Triangle[count];
            for (int i = 0; i < count; i++) {
                triangles[i] = new Triangle(in);
            }
            // Each triangle is counted as 128 bytes, and each short array below as 2 bytes per
            // entry.
            memorySize += count * 128;

            count = in.readShort();
            nodes = new short[count];
            for (int i = 0; i < count; i++) {
                nodes[i] = in.readShort();
            }
            memorySize += count * 2;

            count = in.readShort();
            leafTriangles = new short[count];
            for (int i = 0; i < count; i++) {
                leafTriangles[i] = in.readShort();
            }
            memorySize += count * 2;

            count = in.readShort();
            childLinks = new short[count];
            for (int i = 0; i < count; i++) {
                childLinks[i] = in.readShort();
            }
            memorySize += count * 2;

            count = in.readShort();
            leafCounts = new short[count];
            for (int i = 0; i < count; i++) {
                leafCounts[i] = in.readShort();
            }
            memorySize += count * 2;

            minX = in.readFloat();
            minY = in.readFloat();
            minZ = in.readFloat();
            maxX = in.readFloat();
            maxY = in.readFloat();
            maxZ = in.readFloat();

            heightMap = new HeightMap(in);
            memorySize += HeightMap.getDataSize(heightMap);

            in.close();
            name = resourceName;
            // Registers the final estimate only after every part has loaded, so a failed load
            // allocates nothing.
            MemoryManager.allocate(memorySize);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            // Any read or format failure is printed and rethrown as an EngineException that names
            // the resource.
            throw new EngineException("Don't load terrain " + resourceName, ex);
        }
    }

    /**
     * Hands out the next pooled position without resetting it; callers overwrite it with set.
     */
    public static Position takeVertex() {
        return vertexPool[poolIndex++];
    }

    /**
     * Copies the current path points into the given value, two entries per
     * point (x, y). Returns the number of entries written.
     */
    public static int fillVertices(ScriptValue values) {
        // Writes x then y for each point. Because points hold (world x, world z), the second value
        // is the world z. The target must already hold 2 * count elements.
        int count = pathPoints.size();
        int idx = 0;
        for (int i = 0; i < count; i++) {
            Position point = (Position) pathPoints.get(i);
            values.elementAt(idx++).setDecimal(point.x);
            values.elementAt(idx++).setDecimal(point.y);
        }
        return count * 2;
    }

    /**
     * Returns the cached terrain for the name, reading the file and caching it only on a miss.
     */
    public static Terrain load(String name) {
        Terrain terrain = (Terrain) memoryBuffer.find(name);
        if (terrain == null) {
            terrain = new Terrain(name);
            memoryBuffer.add(terrain);
        }
        return terrain;
    }

    /**
     * Casts a ray through the current viewport and stores the point where it
     * hits the horizontal plane at {@code yOffset} as the current path point.
     */
    public static void pickTerrain(float screenX, float screenY, float yOffset) {
        // Builds a ray from the current layer and view matrices through the given screen point.
        Matrix4 projection = RenderState.getLayerMatrix();
        Matrix4 view = RenderState.getMatrix();
        int[] size = GameLoop.getScreenSize();
        probeRay.setupFromScreen(projection, view, size, screenX, screenY);

        // Clears the previous result and restarts the vertex pool, so this call yields at most one
        // point.
        pathPoints.clear();
        poolIndex = 0;
        if (intersectPlane(probeRay, yOffset, hitPoint)) {
            pathPoints.add(takeVertex().set(hitPoint.x, hitPoint.z));
        }
    }

    /**
     * Intersects the ray with the horizontal plane y = const, using normal (0, 1, 0). It fails
     * when the ray is nearly parallel to the plane or when the hit lies behind the origin.
     */
    public static boolean intersectPlane(Ray ray, float y, Vector3 out) {
        Vector3 normal = scratchA.set(0, 1, 0);
        float denom = normal.dot(ray.direction);
        // Ray parallel to the plane (float machine epsilon)
        if (Math.abs(denom) < 1.1920929e-07F) {
            return false;
        }
        // Reduces to (y - origin.y) / dir.y. Example: origin.y = 10, dir.y = -0.5 and y = 0 give
        // 20, so the hit is origin + 20 * dir.
        float distance = (normal.dot(scratchB.set(0, y, 0)) - normal.dot(ray.origin)) / denom;
        if (distance < 0) {
            return false;
        }
        out.copyFrom(ray.direction).scale(distance).add(ray.origin);
        return true;
    }

    /**
     * Shared scratch vector for short-lived geometric work.
     */
    public static Vector3 getScratchA() {
        return scratchA;
    }

    /**
     * Shared scratch vector for short-lived geometric work.
     */
    public static Vector3 getScratchB() {
        return scratchB;
    }

    /**
     * Empties the shared cache of all loaded terrains.
     */
    public static void clearCache() {
        memoryBuffer.clear();
    }

    @Override
    public boolean isEvictable() {
        return true;
    }

    @Override
    public int size() {
        return memorySize;
    }

    @Override
    public void dispose() {
        triangles = null;
        nodes = null;
        leafTriangles = null;
        childLinks = null;
        leafCounts = null;
        heightMap = null;
        // Gives back exactly what was allocated and zeroes the counter, so a second dispose
        // returns nothing more.
        MemoryManager.returnMemory(memorySize);
        memorySize = 0;
    }

    @Override
    public int hashCode() {
        // Hashes by name only, matching equals.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Compares against another Terrain's name, or directly against a String; both sides are
        // compared by name hash code.
        String otherName = other instanceof Terrain
            ? ((Terrain) other).name
            : (String) other;
        return name.hashCode() == otherName.hashCode();
    }

    /**
     * Returns the 2D cross product ((a-c) x (b-c)); its sign tells the
     * orientation of the triangle a, b, c.
     */
    public final float cross(Position a, Position b, Position c) {
        // Example: a = (1, 0), b = (0, 1), c = (0, 0) gives 1 * 1 - 0 * 0 = 1, which is positive
        // for a counter-clockwise turn.
        return (a.x - c.x) * (b.y - c.y) - (a.y - c.y) * (b.x - c.x);
    }

    /**
     * Casts a ray against the triangle mesh and returns the index of the hit
     * triangle, or -1, storing the hit point into {@code out}.
     */
    public int raycast(Ray ray, Vector3 out) {
        // Half extents of the root box. The root center is the minimum corner plus these values.
        float stepX = (maxX - minX) / 2.0f;
        float stepY = (maxY - minY) / 2.0f;
        float stepZ = (maxZ - minZ) / 2.0f;
        leafBuffer.clear();
        collectLeaves(leafBuffer, ray, 0, minX + stepX, minY + stepY, minZ + stepZ, stepX, stepY, stepZ);

        int size = leafBuffer.size();
        if (size > 0) {
            // Returns the first collected triangle the ray hits, in collection order.
            for (int i = 0; i < leafBuffer.size(); i++) {
                Vector3[] vertices = triangles[leafBuffer.get(i)].vertices;
                if (ray.intersectTriangle(vertices[0], vertices[1], vertices[2], out)) {
                    return leafBuffer.get(i);
                }
            }
        }
        // Fallback when the octree yields nothing or no hit: pick the triangle whose center lies
        // closest to the ray's line.
        float bestDistance = Float.MAX_VALUE;
        int bestIndex = -1;
        for (int i = 0; i < triangles.length; i++) {
            float distance = triangles[i].distanceSq(ray);
            if (distance < bestDistance) {
                bestIndex = i;
                bestDistance = distance;
            }
        }
        Triangle best = triangles[bestIndex];
        // Hits the horizontal plane at that triangle's center height, then pulls the point back
        // inside if it lies past an edge. If no edge is crossed, the point is replaced by the
        // triangle center.
        if (intersectPlane(ray, best.center.y, out)) {
            if (best.intersectEdge(out.x, out.z, out) < 0) {
                out.copyFrom(best.center);
            }
            return bestIndex;
        }
        return -1;
    }

    /**
     * Reused per raycast and cleared before each collection.
     */
    public IntList leafBuffer = new IntList();

    /**
     * Walks the octree from a node with the given box center and half extents. It appends every
     * leaf triangle index whose box the ray enters; triangles that sit in more than one leaf are
     * added more than once.
     */
    public final void collectLeaves(IntList out, Ray ray, int node, float cx, float cy, float cz, float hx, float hy, float hz) {
        // Zero marks an empty node, a negative value marks a leaf (see leafTriangles), and a
        // positive value is the index of the first of eight consecutive children.
        int type = nodes[node];
        if (type == 0) {
            return;
        }
        // The root box is never tested, so descent always starts; every deeper box must report a
        // hit.
        if (node > 0) {
            int result = ray.intersectBox(scratchA.set(cx, cy, cz), hx, hy, hz, hitPoint);
            if (result < 1) {
                return;
            }
        }
        if (type < 0) {
            int start = -type;
            int end = start + leafTriangles[start - 1];
            while (start < end) {
                out.add(leafTriangles[start]);
                start++;
            }
            return;
        }

        // Children have half the extents, and their centers sit a child half extent away on each
        // axis. Children are ordered by x low before high, then y high before low, then z low
        // before high.
        float nhx = hx * 0.5f;
        float nhy = hy * 0.5f;
        float nhz = hz * 0.5f;
        float minX = cx - nhx;
        float maxX = cx + nhx;
        float maxY = cy + nhy;
        float minY = cy - nhy;
        float maxZ = cz + nhz;
        float minZ = cz - nhz;
        collectLeaves(out, ray, type, minX, maxY, minZ, nhx, nhy, nhz);
        collectLeaves(out, ray, type + 1, minX, minY, minZ, nhx, nhy, nhz);
        collectLeaves(out, ray, type + 2, maxX, maxY, minZ, nhx, nhy, nhz);
        collectLeaves(out, ray, type + 3, maxX, minY, minZ, nhx, nhy, nhz);
        collectLeaves(out, ray, type + 4, minX, maxY, maxZ, nhx, nhy, nhz);
        collectLeaves(out, ray, type + 5, minX, minY, maxZ, nhx, nhy, nhz);
        collectLeaves(out, ray, type + 6, maxX, maxY, maxZ, nhx, nhy, nhz);
        collectLeaves(out, ray, type + 7, maxX, minY, maxZ, nhx, nhy, nhz);
    }

    /**
     * Builds a polyline through the triangle chain from the start point to
     * the end point using the funnel algorithm.
     */
    public final void funnel(Position startPoint, Position endPoint, ObjectList out) {
        // The apex is a pool vertex that gets moved in place, so each corner added to out is a
        // fresh copy and later moves do not change it.
        Position apex = takeVertex().set(startPoint);
        Position portalLeft = null;
        Position portalRight = null;
        boolean restart = true;
        int leftIndex = 0;
        int rightIndex = 0;

        // Walks the chain from the triangle after the start toward index 0. The last element (the
        // start triangle) has no portal and is skipped.
        for (int i = chain.size() - 2; i >= 0; i--) {
            Triangle triangle = (Triangle) chain.get(i);
            Position currentLeft;
            Position currentRight;
            // Each portal is the shared edge through which the search entered this triangle. Index
            // 0 stands for the end point as a zero-width portal.
            if (i > 0) {
                byte edge = triangle.parentEdge;
                currentLeft = triangle.points[edge];
                currentRight = triangle.points[(edge + 1) % 3];
            } else {
                currentLeft = endPoint;
                currentRight = endPoint;
            }

            // After a restart, portals that still touch the apex are skipped. The funnel opens at
            // the first portal whose two points both differ from it.
            if (restart) {
                // A new funnel opens once the apex differs from both portal points
                if ((apex.x != currentLeft.x || apex.y != currentLeft.y)
                    && (apex.x != currentRight.x || apex.y != currentRight.y)) {
                    out.add(takeVertex().set(apex));
                    leftIndex = i;
                    rightIndex = i;
                    portalRight = currentRight;
                    portalLeft = currentLeft;
                    restart = false;
                }
                continue;
            }

            // The new right point has crossed past the left side, so the left portal point becomes
            // a corner and the scan resumes just after the portal where it was set; the loop's i--
            // runs after continue.
            if (cross(apex, portalLeft, currentRight) < 0) {
                apex.set(portalLeft);
                i = leftIndex;
                restart = true;
                continue;
            }
            // Mirror case: the new left point has crossed past the right side, so the right portal
            // point becomes the corner.
            if (cross(apex, portalRight, currentLeft) > 0) {
                apex.set(portalRight);
                i = rightIndex;
                restart = true;
                continue;
            }
            // The funnel narrows on a side only if the new point lies inside it and is a different
            // point. The index is kept so a later restart can resume from there.
            if (cross(apex, portalLeft, currentLeft) >= 0
                && (portalLeft.x != currentLeft.x || portalLeft.y != currentLeft.y)) {
                leftIndex = i;
                portalLeft = currentLeft;
            }
            if (cross(apex, portalRight, currentRight) <= 0
                && (portalRight.x != currentRight.x || portalRight.y != currentRight.y)) {
                rightIndex = i;
                portalRight = currentRight;
            }
        }

        // The end point always closes the path.
        out.add(takeVertex().set(endPoint));
    }

    /**
     * Triangles from the target back to the start, filled by buildChain; funnel reads it from the
     * end toward index 0.
     */
    public ObjectList chain = new ObjectList();
    /**
     * Open list of the search, unordered; removeClosest scans it in full.
     */
    public ObjectList openSet = new ObjectList();

    /**
     * A* search between the start and end triangles; the resulting triangle
     * chain is then processed with {@link #funnel}.
     */
    public void searchPath(Triangle from, Position startPoint, Triangle to, Position endPoint, ObjectList out) {
        // Start and end share a triangle, so the path is the straight segment between them.
        if (from == to) {
            out.add(takeVertex().set(startPoint));
            out.add(takeVertex().set(endPoint));
            return;
        }

        openSet.clear();
        // A new searchId makes every triangle look unvisited without touching them.
        from.visitId = ++searchId;
        from.parent = null;
        from.parentEdge = -1;
        from.inQueue = true;
        from.priority = from.startCost = 0;
        openSet.add(from);

        boolean found = false;
        Triangle current = null;
        while (openSet.size() > 0 && !found) {
            // Takes the open triangle with the lowest priority; the triangle then leaves the open
            // list and counts as closed.
            current = removeClosest(openSet);
            current.inQueue = false;
            for (int edge = 0; edge < current.neighbors.length; edge++) {
                short neighborId = current.neighbors[edge];
                if (neighborId < 0) {
                    continue;
                }
                Triangle neighbor = triangles[neighborId];
                // The search stops as soon as the target is seen as a neighbor, without comparing
                // costs. The target's parentEdge is recorded for the final portal.
                if (neighbor == to) {
                    neighbor.parent = current;
                    neighbor.parentEdge = current.neighborEdges[edge];
                    current = neighbor;
                    found = true;
                    break;
                }
                // A triangle already visited and no longer queued is closed and is never reopened.
                if (neighbor.visitId != searchId || neighbor.inQueue) {
                    // Cumulative cost: current.startCost plus the cost of crossing the current
                    // triangle from its entry edge to this exit edge.
                    float startCost = current.getEdgeCost(edge);
                    if (neighbor.visitId != searchId) {
                        neighbor.visitId = searchId;
                        neighbor.parent = current;
                        neighbor.parentEdge = current.neighborEdges[edge];
                        neighbor.inQueue = true;
                        // The heuristic is the squared distance from the neighbor's center to the
                        // end point.
                        neighbor.heuristic = neighbor.center2D.distanceSq(endPoint);
                        neighbor.priority = neighbor.heuristic + startCost;
                        neighbor.startCost = startCost;
                        openSet.add(neighbor);
                    } else if (neighbor.inQueue) {
                        // A queued triangle is re-parented only when this route reaches it more
                        // cheaply; its heuristic stays unchanged.
                        if (neighbor.startCost > startCost) {
                            neighbor.parent = current;
                            neighbor.parentEdge = current.neighborEdges[edge];
                            neighbor.priority = neighbor.heuristic + startCost;
                            neighbor.startCost = startCost;
                        }
                    }
                }
            }
        }

        // When the target cannot be reached, out is cut to at most its first two entries and no
        // path corners are added.
        if (!found) {
            while (out.size() > 2) {
                out.removeLast();
            }
            return;
        }
        // With includeSource set, the target appears twice, so chain index 0 serves as the
        // end-point slot in funnel and index 1 supplies the target's entry portal.
        buildChain(current, true);
        funnel(startPoint, endPoint, out);
    }

    /**
     * Follows parent links from the given triangle, so chain runs from that triangle back to the
     * search start, whose parent is null.
     */
    public final void buildChain(Triangle from, boolean includeSource) {
        chain.clear();
        if (includeSource) {
            chain.add(from);
        }
        chain.add(from);
        while ((from = from.parent) != null) {
            chain.add(from);
        }
    }

    /**
     * Linear scan for the lowest priority; on ties the earliest entry wins. The slot is refilled
     * with the last entry, so list order is not kept. Example: priorities [5, 2, 7] return the
     * second entry and leave [5, 7].
     */
    public final Triangle removeClosest(ObjectList list) {
        int size = list.size();
        float bestPriority = Float.MAX_VALUE;
        int bestIndex = -1;
        for (int i = 0; i < size; i++) {
            Terrain.Triangle triangle = (Terrain.Triangle) list.get(i);
            if (triangle.priority < bestPriority) {
                bestIndex = i;
                bestPriority = triangle.priority;
            }
        }

        Terrain.Triangle best = (Terrain.Triangle) list.get(bestIndex);
        if (bestIndex < --size) {
            list.set(bestIndex, list.getLast());
        }
        list.removeLast();
        return best;
    }

    /** Stores the ray-picked point on the mesh as the current path point. */
    public void pickAt(float mouseX, float mouseY) {
        // Like pickTerrain, but hits the triangle mesh instead of a flat plane and leaves no point
        // on a miss.
        Matrix4 projection = RenderState.getLayerMatrix();
        Matrix4 view = RenderState.getMatrix();
        int[] size = GameLoop.getScreenSize();
        probeRay.setupFromScreen(projection, view, size, mouseX, mouseY);

        pathPoints.clear();
        poolIndex = 0;
        // Only a ray that resolves to a triangle yields a point.
        if (raycast(probeRay, hitPoint) < 0) {
            return;
        }
        pathPoints.add(takeVertex().set(hitPoint.x, hitPoint.z));
    }

    /** Routes from a start point to the ray-picked point on the mesh. */
    public void buildPathTo(float startX, float startZ, float mouseX, float mouseY) {
        Matrix4 projection = RenderState.getLayerMatrix();
        Matrix4 view = RenderState.getMatrix();
        int[] size = GameLoop.getScreenSize();
        probeRay.setupFromScreen(projection, view, size, mouseX, mouseY);

        pathPoints.clear();
        poolIndex = 0;
        int hit = raycast(probeRay, hitPoint);
        if (hit < 0) {
            return;
        }
        // The start triangle is left for buildPath to find, while the end triangle is the one the
        // ray hit.
        buildPath(-1, startX, startZ, hit, hitPoint.x, hitPoint.z, pathPoints);
    }

    /** Routes from an explicit start to a destination point; the y axis is ignored. */
    public void routeToPoint(float startX, float startZ, float endX, float endZ, boolean keepDirection) {
        // Resets the path and the pool, then routes to the destination's x and z.
        pathPoints.clear();
        poolIndex = 0;

        // When keepDirection is false these raw coordinates are used and buildPath looks up the
        // end triangle itself.
        hitPoint.x = endX;
        hitPoint.z = endZ;

        int end = -1;
        if (keepDirection) {
            // Cast a downward ray from high above the destination to find the triangle under it.
            probeRay.origin.set(endX, 99999.0f, endZ);
            probeRay.direction.set(0.0f, -1.0f, 0.0f);
            // Replaces the destination with the mesh hit point and supplies the end triangle
            // directly; a miss leaves end at -1 for buildPath to resolve.
            end = raycast(probeRay, hitPoint);
        }
        buildPath(-1, startX, startZ, end, hitPoint.x, hitPoint.z, pathPoints);
    }

    /**
     * Builds a corner path between the two triangles from the start point to
     * the end point; a negative index is resolved from the point.
     */
    public void buildPath(int startIndex, float startX, float startZ, int endIndex, float endX, float endZ, ObjectList out) {
        // Tries the start point and then points shifted by -2 or +2 along x, stopping at the first
        // that falls on a triangle.
        if (startIndex < 0) {
            for (int i = 0; i < probeOffsets.length; i += 2) {
                startIndex = findTriangle(probeOffsets[i] + startX, probeOffsets[i + 1] + startZ);
                if (startIndex >= 0) {
                    break;
                }
            }
        }
        if (startIndex < 0) {
            return;
        }
        if (endIndex < 0) {
            endIndex = findTriangle(endX, endZ);
        }
        if (endIndex < 0) {
            return;
        }
        // Both points are stored as (x, z) pool positions, since the search and funnel work in the
        // horizontal plane.
        Position start = takeVertex().set(startX, startZ);
        Position end = takeVertex().set(endX, endZ);
        searchPath(triangles[startIndex], start, triangles[endIndex], end, out);
    }

    /**
     * Moves from a point by a distance along an angle, sliding along a
     * blocking mesh edge, and stores the resolved point as the current path point.
     */
    public void slide(float x, float z, float angle, float distance) {
        // The angle is in degrees, with x from sine and z from cosine: angle 90 and distance 10
        // from (0, 0) aim at (10, 0), while angle 0 moves along +z.
        double sin = Math.sin(Math.toRadians(angle));
        float targetX = (float) (x + sin * distance);
        float targetZ = (float) (z + Math.cos(Math.toRadians(angle)) * distance);

        pathPoints.clear();
        poolIndex = 0;
        // If the target lies on the mesh, it is accepted unchanged.
        if (findTriangle(targetX, targetZ) >= 0) {
            pathPoints.add(takeVertex().set(targetX, targetZ));
            return;
        }

        // Off the mesh with no triangle under the start point either, the mover stays where it is.
        int current = findTriangle(x, z);
        if (current < 0) {
            pathPoints.add(takeVertex().set(x, z));
            return;
        }

        Triangle triangle = triangles[current];
        // The crossing is measured from the triangle's center toward the target, and hitPoint
        // receives the crossing pulled 2 units toward the center.
        int edge = triangle.intersectEdge(targetX, targetZ, hitPoint);
        if (edge < 0) {
            pathPoints.add(takeVertex().set(x, z));
            return;
        }

        // Only an edge with no neighbor blocks movement. Otherwise nearby triangles around the
        // target are probed, offsets scaled by distance, for one whose crossed edge is a boundary.
        boolean resolved = triangle.neighbors[edge] < 0;
        if (!resolved) {
            for (int j = 2; j < probeOffsets.length; j += 2) {
                int next = findTriangle(targetX + distance * probeOffsets[j], targetZ + distance * probeOffsets[j + 1]);
                if (next >= 0 && next != current) {
                    triangle = triangles[next];
                    edge = triangle.intersectEdge(targetX, targetZ, hitPoint);
                    if (edge >= 0 && triangle.neighbors[edge] < 0) {
                        resolved = true;
                        break;
                    }
                }
            }
        }
        if (!resolved) {
            pathPoints.add(takeVertex().set(x, z));
            return;
        }

        // The blocking edge runs from vertices[edge] to vertices[edge + 1].
        Vector3 a = triangle.vertices[(edge + 1) % 3];
        Vector3 b = triangle.vertices[edge];

        float offsetX = targetX;
        float offsetZ = targetZ;
        // For an axis-aligned edge, the target keeps its along-edge coordinate and takes the other
        // one from the pulled-in crossing.
        if (b.z - a.z == 0 || b.x - a.x == 0) {
            if (b.z - a.z == 0) {
                offsetZ = hitPoint.z;
            } else {
                offsetX = hitPoint.x;
            }
        } else {
            // Project the target onto the edge line, then step inwards from it
            float slope = (b.z - a.z) / (b.x - a.x);
            float slopeSq = slope * slope;
            // The foot of the perpendicular from the target onto the line z = a.z + slope * (x -
            // a.x), using x = (slope^2 * a.x + slope * (tz - a.z) + tx) / (slope^2 + 1).
            float projectedX = (slopeSq * a.x + (targetZ - a.z) * slope + targetX) / (slopeSq + 1);
            float projectedZ = a.z + (projectedX - a.x) * slope;

            // Unit vector from the triangle center to the projected point; stepping 10 units back
            // along it moves the result inside, away from the edge.
            Position direction = takeVertex().set(projectedX, projectedZ);
            direction.sub(triangle.center2D);
            direction.normalize();
            offsetX = projectedX - direction.x * 10;
            offsetZ = projectedZ - direction.y * 10;
        }

        // The slid point is used only if it lands on the mesh; otherwise the mover keeps its start
        // point.
        if (findTriangle(offsetX, offsetZ) >= 0) {
            x = offsetX;
            z = offsetZ;
        }
        pathPoints.add(takeVertex().set(x, z));
    }

    /** Returns the terrain height at a position. */
    public float heightAt(float x, float z) {
        // Delegates to the height map, which returns 0 outside its grid.
        return heightMap.sampleHeight(x, z);
    }

    /** Checks whether a point lies on a triangle of the navigation mesh. */
    public boolean contains(float x, float z) {
        return findTriangle(x, z) >= 0;
    }

    /**
     * Finds the quad tree leaf for the point, then tests its listed triangles in order and returns
     * the first that contains the point, or -1.
     */
    public int findTriangle(float x, float z) {
        int leaf = findLeaf(0, x, z, minX, minZ, maxX, maxZ);
        if (leaf >= 0) {
            // Entries after the count hold triangle indices. Example: leaf 4 with leafCounts[4] =
            // 2 tests the triangles at leafCounts[5] and leafCounts[6], since end = 7.
            int end = leaf + leafCounts[leaf] + 1;
            while (++leaf < end) {
                if (triangles[leafCounts[leaf]].containsPoint(x, z)) {
                    return leafCounts[leaf];
                }
            }
        }
        return -1;
    }

    /**
     * Descends the quad tree over the x/z box given by its bounds and returns a leaf index into
     * leafCounts, or -1 for an empty quadrant.
     */
    public final int findLeaf(int node, float x, float z, float minX, float minZ, float maxX, float maxZ) {
        float halfX = minX + (maxX - minX) * 0.5f;
        float halfZ = minZ + (maxZ - minZ) * 0.5f;

        // Quadrants: 0 is low x and low z, 1 is high x and low z, 2 is low x and high z, 3 is high
        // x and high z. A point exactly on the midline goes to the low side.
        int quadrant = (z > halfZ ? 2 : 0) + (x > halfX ? 1 : 0);
        short type = childLinks[node + quadrant];
        if (type < 0) {
            // Example: a link of -5 means leaf 4.
            return -type - 1;
        }
        if (type > 0) {
            if (quadrant == 0) {
                return findLeaf(type, x, z, minX, minZ, halfX, halfZ);
            }
            if (quadrant == 1) {
                return findLeaf(type, x, z, halfX, minZ, maxX, halfZ);
            }
            if (quadrant == 2) {
                return findLeaf(type, x, z, minX, halfZ, halfX, maxZ);
            }
            if (quadrant == 3) {
                return findLeaf(type, x, z, halfX, halfZ, maxX, maxZ);
            }
        }
        return -1;
    }

    /**
     * Height grid split into 64 x 64 unit cells. Each cell maps to a chunk of 64 samples, one per
     * 8 x 8 unit block.
     */
    public static class HeightMap {

        public short[] heights;
        public short[] cells;
        public int width;
        public int depth;
        public int offsetX;
        public int offsetZ;
        public int dataSize;

        public HeightMap(DataInputStream in) throws IOException {
            // Unlike the mesh arrays, these counts are read as ints.
            int count = in.readInt();
            heights = new short[count];
            for (int i = 0; i < count; i++) {
                heights[i] = in.readShort();
            }
            dataSize += count * 2;

            count = in.readInt();
            cells = new short[count];
            for (int i = 0; i < count; i++) {
                cells[i] = in.readShort();
            }
            dataSize += count * 2;

            // Grid size in cells, and the offsets added to world coordinates before indexing.
            width = in.readShort();
            depth = in.readShort();
            offsetX = in.readShort();
            offsetZ = in.readShort();
        }

        public static int getDataSize(HeightMap heightMap) {
            return heightMap.dataSize;
        }

        /**
         * Example with zero offsets: x = 100, z = 70 land in cell (1, 1). Local x 36 gives column
         * 4 and local z 6 gives row 0, so the sample is the chunk base plus 4.
         */
        public float sampleHeight(float x, float z) {
            int px = (int) (x + offsetX);
            int pz = (int) (z + offsetZ);
            // Points outside the cell grid report height 0.
            if (px >> 6 < 0 || px >> 6 >= width || pz >> 6 < 0 || pz >> 6 >= depth) {
                return 0;
            }
            // cells maps a cell to its chunk number; shifting by 6 turns it into the chunk's first
            // index in heights.
            int chunk = cells[(pz >> 6) * width + (px >> 6)] << 6;
            int idx = chunk + ((pz & 63) >> 3 << 3) + ((px & 63) >> 3);
            return heights[idx];
        }
    }

    /**
     * One mesh triangle with its geometry and links, plus the per-search state that searchPath
     * writes.
     */
    public static class Triangle {

        /** Maps the sum of the entry and exit edge indices to an index into {@code edgeCosts}. */
        public static final int[] EDGE_NEXT = {
            0, 0, 2, 1
        };
        public Vector3[] vertices;
        /**
         * The vertices projected to (x, z); funnel and containsPoint use these.
         */
        public Position[] points;
        /**
         * Crossing costs, indexed through EDGE_NEXT by the pair of edges used.
         */
        public float[] edgeCosts;
        /**
         * Index of the triangle across each edge, or a negative value when the edge is a boundary.
         */
        public short[] neighbors;
        /**
         * For each edge, the index of the same shared edge as seen from the neighbor.
         */
        public byte[] neighborEdges;
        public Vector3 center;
        public Position center2D;
        /**
         * Shared by every triangle, so containsPoint calls must not overlap.
         */
        public static Position[] scratchPoints = new Position[3];
        /**
         * Search state: priority is the heuristic plus startCost, and the open list is ordered by
         * it.
         */
        public float priority;
        public float startCost;
        public float heuristic;
        public Triangle parent;
        public boolean inQueue;
        /**
         * Valid only when it equals the owning terrain's current searchId.
         */
        public int visitId;
        /**
         * Edge through which the search entered this triangle, or -1 for the start triangle.
         */
        public byte parentEdge;

        static {
            for (int i = 0; i < scratchPoints.length; i++) {
                scratchPoints[i] = new Position();
            }
        }

        public Triangle(DataInputStream in) throws IOException {
            vertices = new Vector3[3];
            points = new Position[3];
            edgeCosts = new float[3];
            neighbors = new short[3];
            neighborEdges = new byte[3];
            for (int i = 0; i < 3; i++) {
                vertices[i] = new Vector3(in.readFloat(), in.readFloat(), in.readFloat());
                // The 2D copy drops y and keeps x and z.
                points[i] = new Position(vertices[i].x, vertices[i].z);
                edgeCosts[i] = in.readFloat();
                neighbors[i] = in.readShort();
                neighborEdges[i] = in.readByte();
            }
            center = new Vector3(in.readFloat(), in.readFloat(), in.readFloat());
            center2D = new Position(center.x, center.z);
        }

        /**
         * Computes the travel cost of leaving through the given edge, adding
         * the cost between it and the edge the path entered through.
         */
        public float getEdgeCost(int edge) {
            // For the start triangle, the next edge around is used as the entry. Example:
            // parentEdge -1 and edge 2 give entry 0, sum 2, and so edgeCosts[2].
            int start = parentEdge >= 0 ? parentEdge : (edge + 1) % 3;
            return startCost + edgeCosts[EDGE_NEXT[start + edge]];
        }

        /**
         * Barycentric test on the x/z projection. Bounds are inclusive, so points on an edge or
         * vertex count as inside.
         */
        public boolean containsPoint(float x, float z) {
            Position u = scratchPoints[0].set(points[2]).sub(points[0]);
            Position v = scratchPoints[1].set(points[1]).sub(points[0]);
            Position w = scratchPoints[2].set(x, z).sub(points[0]);

            float dotUU = u.dot(u);
            float dotUV = u.dot(v);
            float dotUW = u.dot(w);
            float dotVV = v.dot(v);
            float dotVW = v.dot(w);
            // This denominator is the squared cross product of the two edge vectors, which is zero
            // only for a degenerate triangle.
            float invDenom = 1 / (dotUU * dotVV - dotUV * dotUV);
            float vStrength = (dotVV * dotUW - dotUV * dotVW) * invDenom;
            if (vStrength < 0 || vStrength > 1) {
                return false;
            }
            float wStrength = (dotUU * dotVW - dotUV * dotUW) * invDenom;
            if (wStrength < 0 || wStrength > 1) {
                return false;
            }
            return vStrength + wStrength <= 1;
        }

        /**
         * Finds the edge of this triangle that the segment from the center to
         * the point crosses, writing the intersection, moved 2 units towards
         * the center, into {@code out}. Returns the edge index, or -1.
         */
        public int intersectEdge(float x, float z, Vector3 out) {
            // Tests the segment from the center to (x, z) against each edge in index order and
            // returns the first edge it crosses.
            float startX = center2D.x;
            float startZ = center2D.y;
            for (int i = 0; i < 3; i++) {
                // Edges whose neighborEdges entry is negative are never tested.
                if (neighborEdges[i] < 0) {
                    continue;
                }
                Vector3 next = vertices[(i + 1) % 3];
                Vector3 current = vertices[i];
                float x2 = current.x;
                float y2 = current.z;
                float x3 = next.x;
                float y3 = next.z;
                float directionX = x - startX;
                float directionZ = y2 - y3;
                float edgeX = x2 - x3;
                float edgeZ = z - startZ;
                // Cross product of the segment direction and the edge. Zero means they are
                // parallel, so that edge is skipped.
                float denom = directionX * directionZ - edgeX * edgeZ;
                if (denom == 0) {
                    continue;
                }
                float invDenom = 1.0f / denom;

                // t is the position along the center-to-point segment and u the position along the
                // edge from vertices[i]; both must lie in [0, 1] for a real crossing.
                float t = (directionZ * (x2 - startX) - edgeX * (y2 - startZ)) * invDenom;
                if (t < 0 || t > 1) {
                    continue;
                }

                float u = ((y2 - startZ) * directionX - (x2 - startX) * edgeZ) * invDenom;
                if (u < 0 || u > 1) {
                    continue;
                }
                float hitX = startX + directionX * t;
                float hitZ = y2 + (y3 - y2) * u;
                // Moves the hit 2 units toward the center on each axis so the result lies inside
                // the triangle; y is set to 0.
                if (hitZ < startZ) {
                    hitZ += 2;
                } else {
                    hitZ -= 2;
                }
                if (hitX < startX) {
                    hitX += 2;
                } else {
                    hitX -= 2;
                }
                out.x = hitX;
                out.y = 0;
                out.z = hitZ;
                return i;
            }
            return -1;
        }

        /** Returns the squared distance from the center to the ray's line. */
        public float distanceSq(Ray ray) {
            // Measures the distance from the center to its projection onto the ray's line. The
            // result is a true perpendicular distance only when the direction has unit length, and
            // it overwrites both shared scratch vectors.
            Vector3 toCenter = getScratchA();
            toCenter.copyFrom(center).sub(ray.origin);
            float projection = ray.direction.dot(toCenter);

            Vector3 closest = getScratchB();
            closest.copyFrom(ray.direction).scale(projection).add(ray.origin);
            closest.sub(center);
            return closest.x * closest.x + closest.y * closest.y + closest.z * closest.z;
        }
    }

}

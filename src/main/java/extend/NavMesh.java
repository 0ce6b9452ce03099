/*
 * Finds walking paths over a triangle navigation mesh and tests whether a point lies on it.
 * loadMesh sets one static live mesh. tracePath and pickPath reset a static pool of 256 vectors,
 * put the destination into pathNodes and let buildPath append the route, which writeVertices
 * copies into a Variant as int pairs. buildPath locates triangles through a quadtree, runs A* over
 * triangle adjacency in searchCorridor, then stringPull reduces the corridor to corner points.
 * loadMesh must run before any routing or containsPoint, and captureMatrices before pickPath. Each
 * path's vectors stay valid only until the next trace or pick.
 */
package extend;

import adapter.AdaEGL20;

import android.opengl.GLES20;

import common.ObjectList;

import engine.MemoryBudget;
import engine.ResourceModule;
import engine.TouchEventQueue;
import engine.detail.Mesh;
import engine.detail.Variant;

import ext.Matrix;
import ext.Ray;
import ext.Vector2;
import ext.Vector3;

import java.io.DataInputStream;
import java.io.IOException;

public class NavMesh {
   /**
    * Scratch vectors for intersectGroundPlane, reused on every call.
    */
   private static Vector3 tmpNormal = new Vector3();
   private static Vector3 tmpPoint = new Vector3();
   /**
    * Offset pairs (dx, dy) in units of the radius: the point itself, then left, right, down and
    * up.
    */
   private static final int[] NEIGHBOR_OFFSETS = new int[]{0, 0, -1, 0, 1, 0, 0, -1, 0, 1};
   /**
    * Scratch vectors handed out by nextScratchVector. The index is reset at the start of each
    * trace or pick, so vectors from an earlier path get reused. One trace must stay within 256 of
    * them.
    */
   private static Vector2[] vectorPool = new Vector2[256];
   private static int vectorPoolIndex;
   /**
    * Result of the last tracePath or pickPath, read by writeVertices. Entry 0 is always the
    * destination.
    */
   private static ObjectList pathNodes;
   private static Ray pickRay;
   /**
    * Camera state copied by captureMatrices and read by pickPath.
    */
   private static Matrix projMatrix;
   private static Matrix viewMatrix;
   private static int[] viewport;
   /**
    * The live mesh and the name of its file. loadMesh compares against navMeshFile to skip
    * reloading.
    */
   private static NavMesh navMesh;
   private static String navMeshFile;
   /**
    * The corridor of the last search, running from the last triangle back to the start.
    * recordCorridor writes it and stringPull reads it.
    */
   private ObjectList pathTriangles;
   /**
    * The A* open set. It is kept unordered and scanned in full by popLowestCostTriangle.
    */
   private ObjectList openList;
   private NavTriangle[] triangles;
   /**
    * Quadtree storage: treeIndices holds four signed entries per inner node, one per quadrant, and
    * treeChildren holds leaf records, each a count followed by that many triangle indices.
    */
   private short[] treeIndices;
   private short[] treeChildren;
   /**
    * Bumped once for each search that leaves the start triangle; compared with
    * NavTriangle.searchStamp.
    */
   private int searchStamp;
   /**
    * Center and half extents of the root cell, in the mesh's x/y plane.
    */
   private float rootCenterX;
   private float rootCenterY;
   private float rootHalfW;
   private float rootHalfH;
   private int byteSize;

   public static void loadMesh(String fileName) {
      // Asking for the file already loaded does nothing, so the budget is charged only once per
      // mesh.
      if(!fileName.equals(navMeshFile)) {
         // The new mesh charges its size as it loads; the old mesh's is returned, so the budget
         // tracks only the live mesh.
         Mesh mesh = new Mesh(ResourceModule.obtain(fileName).getMeshName());
         if(navMesh != null) {
            MemoryBudget.free(navMesh.getByteSize());
         }

         navMesh = mesh.getNavMesh();
         navMeshFile = fileName;
      }
   }

   public static void captureMatrices(AdaEGL20 gl) {
      // Fills the four viewport ints that pickPath needs to unproject the touch point.
      gl.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
      // Copied field by field into static matrices, so later GL matrix changes do not reach
      // pickPath until the next capture.
      projMatrix.fromMatrix(gl.getProjectionMatrix());
      viewMatrix.fromMatrix(gl.getViewModelMatrix());
   }

   public static void tracePath(float startX, float startY, float endX, float endY, float radius) {
      pathNodes.clear();
      // Resetting the pool makes every vector from the previous path reusable, so pathNodes is
      // cleared first.
      vectorPoolIndex = 0;
      // The destination is always entry 0. buildPath appends the corridor after it.
      pathNodes.add(nextScratchVector().set(endX, endY));
      // If no probe near the start hits a triangle, pathNodes keeps only the destination. When
      // start and end share a triangle it becomes [end, start, end].
      navMesh.buildPath(startX, startY, endX, endY, radius, pathNodes);
   }

   public static boolean pickPath(float startX, float startY, float radius, boolean buildRoute) {
      // The pick ray runs from the current touch position through the captured camera.
      pickRay.fromScreen(projMatrix, viewMatrix, viewport, TouchEventQueue.getCurrentX(), TouchEventQueue.getCurrentY());
      // Reset before intersecting, because the target itself is taken from the pool.
      vectorPoolIndex = 0;
      // The ground is the plane y = 0, and the hit's world x and z become the path's x and y.
      Vector2 target = intersectGroundPlane(pickRay, 0.0F, 0.0F, 0.0F);
      if(target == null) {
         return false;
      } else {
         pathNodes.clear();
         pathNodes.add(target);
         // Without a route, pathNodes holds only the picked ground point.
         if(!buildRoute) {
            return true;
         } else {
            navMesh.buildPath(startX, startY, target.x, target.y, radius, pathNodes);
            return true;
         }
      }
   }

   public static boolean containsPoint(float x, float y) {
      return navMesh.findTriangleIndex(x, y) >= 0;
   }

   public static int writeVertices(Variant target) {
      ObjectList list = target.getArrayList();
      int count = pathNodes.size();
      int index = 0;

      // Example: nodes (1.7, 2.2) and (3.9, -0.5) write 1, 2, 3 and 0 and return 4.
      for(int i = 0; i < count; ++i) {
         Vector2 node = (Vector2)pathNodes.get(i);
         // Coordinates are truncated to ints, two entries per node.
         variantAt(list, index++).setNumber((int)node.x);
         variantAt(list, index++).setNumber((int)node.y);
      }

      // Returns the number of ints written. Entries beyond it in the list are left from earlier
      // calls.
      return count * 2;
   }

   // Intersects the ray with the horizontal plane through the given point; returns its x/z position.
   private static Vector2 intersectGroundPlane(Ray ray, float x, float y, float z) {
      float denom = tmpNormal.set(0.0F, 1.0F, 0.0F).dot(ray.direction);
      // The ray runs parallel to the plane, within float epsilon, so there is no single hit.
      if(Math.abs(denom) < Ray.FLT_EPSILON) {
         return null;
      } else {
         // With normal (0, 1, 0) this is (y - origin.y) / direction.y. Example: origin (0, 10, 0)
         // and direction (0, -1, 0) give distance 10 and hit (0, 0).
         float distance = (tmpNormal.dot(tmpPoint.set(x, y, z)) - tmpNormal.dot(ray.origin)) / denom;
         // The plane lies behind the ray origin.
         if(distance < 0.0F) {
            return null;
         } else {
            // tmpNormal is no longer needed as a normal, so it now holds the hit point origin +
            // distance·direction.
            tmpNormal.set(ray.direction).mult(distance).add(ray.origin);
            return nextScratchVector().set(tmpNormal.x, tmpNormal.z);
         }
      }
   }

   private static Vector2 nextScratchVector() {
      // Pooled vectors keep their old values, so every caller sets all the fields it reads.
      return vectorPool[vectorPoolIndex++];
   }

   private static Variant variantAt(ObjectList list, int index) {
      // Grows the list with fresh Variants up to the index. The list never shrinks.
      while(list.size() < index + 1) {
         list.add(new Variant());
      }

      return (Variant)list.get(index);
   }

   /**
    * Stream layout: short triangle count and the triangles, short count and tree indices, short
    * count and tree children, then the root center and half sizes as four floats.
    */
   public NavMesh(DataInputStream stream) throws IOException {
      this.pathTriangles = new ObjectList();
      this.openList = new ObjectList();
      this.searchStamp = 0;
      // Counts are signed shorts, so each array holds at most 32767 entries.
      int count = stream.readShort();
      this.triangles = new NavTriangle[count];

      for(int i = 0; i < count; ++i) {
         this.triangles[i] = new NavTriangle(stream);
      }

      // byteSize is a memory estimate, 80 bytes per triangle and 2 per short, not the stream
      // length.
      this.byteSize += count * 80;
      count = stream.readShort();
      this.treeIndices = new short[count];

      for(int i = 0; i < count; ++i) {
         this.treeIndices[i] = stream.readShort();
      }

      this.byteSize += count * 2;
      count = stream.readShort();
      this.treeChildren = new short[count];

      for(int i = 0; i < count; ++i) {
         this.treeChildren[i] = stream.readShort();
      }

      this.byteSize += count * 2;
      this.rootCenterX = stream.readFloat();
      this.rootCenterY = stream.readFloat();
      this.rootHalfW = stream.readFloat();
      this.rootHalfH = stream.readFloat();
   }

   public int getByteSize() {
      return this.byteSize;
   }

   public void buildPath(float startX, float startY, float endX, float endY, float radius, ObjectList path) {
      int startIndex = -1;

      // Try the start point itself, then points offset by the radius in each direction.
      for(int i = 0; i < NEIGHBOR_OFFSETS.length; i += 2) {
         // Example: radius 2 from (10, 10) probes (10, 10), (8, 10), (12, 10), (10, 8) and (10,
         // 12), in that order.
         startIndex = this.findTriangleIndex(startX + radius * NEIGHBOR_OFFSETS[i + 0], startY + radius * NEIGHBOR_OFFSETS[i + 1]);
         if(startIndex >= 0) {
            break;
         }
      }

      // If no probe point lies in a triangle, the path is left as it was.
      if(startIndex >= 0) {
         int endIndex = this.findTriangleIndex(endX, endY);
         // The route still starts from the real start point, even when only an offset probe found
         // the triangle.
         Vector2 start = nextScratchVector().set(startX, startY);
         Vector2 end = nextScratchVector().set(endX, endY);
         // An end outside the mesh gives a null goal, which sends the search toward the closest
         // reachable point.
         this.searchCorridor(this.triangles[startIndex], start, endIndex < 0?null:this.triangles[endIndex], end, radius, path);
      }
   }

   public int findTriangleIndex(float x, float y) {
      // The descent starts at node 0 with the stored root cell.
      int leaf = this.findLeafIndex(0, x, y, this.rootCenterX, this.rootCenterY, this.rootHalfW, this.rootHalfH);
      // A negative leaf means the quadrant path ended in an empty cell.
      if(leaf < 0) {
         return -1;
      } else {
         // The leaf entry holds the number of triangle indices that follow it.
         int end = leaf + this.treeChildren[leaf] + 1;

         // The first triangle in leaf order that contains the point is returned, so a point on an
         // edge shared by two triangles goes to whichever is listed first.
         for(int i = leaf + 1; i < end; ++i) {
            if(this.triangles[this.treeChildren[i]].containsPoint(x, y)) {
               return this.treeChildren[i];
            }
         }

         return -1;
      }
   }

   // Quadtree descent: negative entries encode a leaf, positive ones the child node offset.
   private int findLeafIndex(int node, float x, float y, float centerX, float centerY, float halfW, float halfH) {
      // Bit 0 is set for the right half and bit 1 for the upper half. Points outside the root
      // still fall into an edge quadrant and are then rejected by the triangle test.
      int quadrant = (x >= centerX?1:0) + (y >= centerY?2:0);
      // Example: x >= centerX and y < centerY give quadrant 1, the lower right cell, read from
      // treeIndices[node + 1].
      short child = this.treeIndices[node + quadrant];
      // Halving before descent puts the child's center a quarter of the parent's size from the
      // parent's center.
      halfW /= 2.0F;
      halfH /= 2.0F;
      if(child < 0) {
         // Example: entry -5 gives leaf index 4 in treeChildren.
         return -child - 1;
      } else {
         if(child > 0) {
            switch(quadrant) {
            case 0:
               return this.findLeafIndex(child, x, y, centerX - halfW, centerY - halfH, halfW, halfH);
            case 1:
               return this.findLeafIndex(child, x, y, centerX + halfW, centerY - halfH, halfW, halfH);
            case 2:
               return this.findLeafIndex(child, x, y, centerX - halfW, centerY + halfH, halfW, halfH);
            case 3:
               return this.findLeafIndex(child, x, y, centerX + halfW, centerY + halfH, halfW, halfH);
            }
         }

         // Entry 0 means an empty quadrant. Node 0 is the root, so 0 can never be a child offset.
         return -1;
      }
   }

   // A* search over the triangle graph; without a goal triangle it heads for the closest reachable point.
   public void searchCorridor(NavTriangle startTri, Vector2 start, NavTriangle goalTri, Vector2 end, float radius, ObjectList path) {
      // Both points lie in one triangle, so the path is a straight segment.
      if(startTri == goalTri) {
         // The copies are pooled vectors, so later changes to the caller's start and end do not
         // reach the path.
         path.add(nextScratchVector().set(start));
         path.add(nextScratchVector().set(end));
      } else {
         // openList may still hold triangles from the previous search, so it is emptied first.
         this.openList.clear();
         // Bumping the stamp replaces clearing every triangle. A triangle with an older stamp
         // counts as unseen.
         ++this.searchStamp;
         startTri.searchStamp = this.searchStamp;
         startTri.parent = null;
         startTri.entryEdge = -1;
         // open is true while the triangle is in the open list. It is cleared when the triangle
         // is popped, so popped triangles are never relaxed again.
         startTri.open = true;
         startTri.totalCost = 0.0F;
         startTri.costSoFar = 0.0F;
         this.openList.add(startTri);
         // best and bestPoint hold the popped triangle whose crossing lies nearest end. They
         // decide the result only when there is no goal triangle.
         NavTriangle best = startTri;
         Vector2 bestPoint = nextScratchVector();
         Vector2 hitPoint = nextScratchVector();
         int misses = 0;
         float bestDistance = Float.MAX_VALUE;
         NavTriangle current = null;
         boolean found = false;

         while(this.openList.size() > 0 && !found) {
            current = this.popLowestCostTriangle(this.openList);
            current.open = false;
            // intersectSegment writes where the line from this triangle's centroid toward end
            // crosses a flagged edge, and that point's distance to end scores the triangle.
            if(goalTri == null && current.intersectSegment(end.x, end.y, hitPoint)) {
               float distance = hitPoint.distance(end);
               if(distance > bestDistance) {
                  // Post-increment: the search stops on the fifth intersection that is farther
                  // than the best one.
                  if(misses++ > 3) {
                     current = best;
                     break;
                  }
               } else {
                  best = current;
                  bestPoint.set(hitPoint);
                  bestDistance = distance;
               }
            }

            for(int i = 0; i < current.neighborIndices.length; ++i) {
               short neighborIndex = current.neighborIndices[i];
               if(neighborIndex >= 0) {
                  NavTriangle neighbor = this.triangles[neighborIndex];
                  // The search ends as soon as the goal is adjacent to a popped triangle, not when
                  // the goal itself is popped.
                  if(neighbor == goalTri) {
                     // The goal gets its parent and entry edge here, so recordCorridor can walk
                     // back from it.
                     neighbor.parent = current;
                     neighbor.entryEdge = current.edgeFlags[i];
                     current = neighbor;
                     found = true;
                     break;
                  }

                  // A triangle already reached in this search and already popped has open false
                  // and is skipped.
                  if(neighbor.searchStamp != this.searchStamp || neighbor.open) {
                     // getEdgeCost adds the crossing cost to current's costSoFar, so cost is the
                     // full path cost to the neighbor through current.
                     float cost = current.getEdgeCost(i);
                     if(neighbor.searchStamp != this.searchStamp) {
                        neighbor.searchStamp = this.searchStamp;
                        neighbor.parent = current;
                        neighbor.entryEdge = current.edgeFlags[i];
                        neighbor.open = true;
                        // The heuristic is the straight distance from the centroid to end. It is
                        // computed once, when the triangle is first reached.
                        neighbor.heuristicCost = neighbor.centroid.distance(end);
                        neighbor.totalCost = neighbor.heuristicCost + cost;
                        neighbor.costSoFar = cost;
                        this.openList.add(neighbor);
                     } else if(neighbor.open && neighbor.costSoFar > cost) {
                        neighbor.parent = current;
                        neighbor.entryEdge = current.edgeFlags[i];
                        neighbor.totalCost = neighbor.heuristicCost + cost;
                        neighbor.costSoFar = cost;
                     }
                  }
               }
            }
         }

         if(goalTri != null) {
            // Without found, the open list ran out before the goal became adjacent, so no corridor
            // is recorded.
            if(!found) {
               // With no route to the goal, at most the first two path entries are kept.
               while(path.size() > 2) {
                  path.pollLast();
               }

               return;
            }
         } else {
            // end is a scratch vector, so moving it changes no caller's coordinates. The corridor
            // leads to the triangle of that point, also when the open list ran out first.
            end.set(bestPoint);
            current = best;
         }

         // recordCorridor's duplicate of the last triangle becomes the final portal at the end
         // point in stringPull.
         this.recordCorridor(current, true);
         // stringPull appends the start point as the first apex, then the corners and finally the
         // end.
         this.stringPull(start, end, path);
      }
   }

   /**
    * The caller must pass a non-empty list. The first of equal costs wins.
    */
   private NavTriangle popLowestCostTriangle(ObjectList list) {
      float lowest = Float.MAX_VALUE;
      int size = list.size();
      int lowestIndex = -1;

      // Example: costs [5, 2, 2, 7] select index 1; 7 moves into slot 1 and the list becomes [5,
      // 7, 2].
      for(int i = 0; i < size; ++i) {
         float cost = ((NavTriangle)list.get(i)).totalCost;
         if(cost < lowest) {
            lowest = cost;
            lowestIndex = i;
         }
      }

      NavTriangle result = (NavTriangle)list.get(lowestIndex);
      if(lowestIndex < size - 1) {
         // Swap-remove: the last element fills the hole, so list order is not kept.
         list.set(lowestIndex, list.peekLast());
      }

      // Removes the old slot of the moved last element, or the chosen element itself when it was
      // already last.
      list.pollLast();
      return result;
   }

   private void recordCorridor(NavTriangle last, boolean addTwice) {
      this.pathTriangles.clear();
      // Example: a corridor from start A through B to C gives [C, C, B, A].
      if(addTwice) {
         this.pathTriangles.add(last);
      }

      // Walks parent links, so the list runs from the last triangle back to the start triangle.
      for(this.pathTriangles.add(last); last.parent != null; this.pathTriangles.add(last)) {
         last = last.parent;
      }

   }

   // Funnel algorithm: reduces the triangle corridor to a list of corner points.
   private void stringPull(Vector2 start, Vector2 end, ObjectList path) {
      // apex is a pooled copy, so moving it never changes triangle vertices. left and right point
      // at the vertices themselves.
      Vector2 apex = nextScratchVector().set(start);
      boolean restart = true;
      Vector2 left = null;
      Vector2 right = null;
      int leftIndex = 0;
      int rightIndex = 0;

      // Starts at size - 2, skipping the start triangle, which has no entry edge. Index 0 is the
      // end point used as a zero-width portal.
      for(int i = this.pathTriangles.size() - 2; i >= 0; --i) {
         NavTriangle tri = (NavTriangle)this.pathTriangles.get(i);
         Vector2 edgeLeft;
         Vector2 edgeRight;
         if(i > 0) {
            // The portal of tri is its entry edge, running from vertex entryEdge to the next
            // vertex modulo 3.
            edgeLeft = tri.vertices[tri.entryEdge];
            edgeRight = tri.vertices[(tri.entryEdge + 1) % 3];
         } else {
            edgeLeft = end;
            edgeRight = end;
         }

         if(restart) {
            // A portal touching the apex cannot open a funnel, so the apex is emitted only once it
            // can.
            if((apex.x != edgeLeft.x || apex.y != edgeLeft.y) && (apex.x != edgeRight.x || apex.y != edgeRight.y)) {
               path.add(nextScratchVector().set(apex));
               restart = false;
               left = edgeLeft;
               right = edgeRight;
               leftIndex = i;
               rightIndex = i;
            }
         } else if(this.crossProduct2D(apex, left, edgeRight) < 0.0F) {
            restart = true;
            apex.set(left);
            // Restart from the portal that set the new apex. The loop's --i moves on to the next
            // one.
            i = leftIndex;
         } else if(this.crossProduct2D(apex, right, edgeLeft) > 0.0F) {
            // The mirror case: the new left point lies past the right side, so the right corner
            // becomes the apex.
            restart = true;
            apex.set(right);
            i = rightIndex;
         } else {
            // A side moves only when it narrows the funnel, judged by the cross-product sign.
            if((left.x != edgeLeft.x || left.y != edgeLeft.y) && this.crossProduct2D(apex, left, edgeLeft) >= 0.0F) {
               // leftIndex remembers the portal that last moved this side, which is where a
               // restart resumes.
               leftIndex = i;
               left = edgeLeft;
            }

            if((right.x != edgeRight.x || right.y != edgeRight.y) && this.crossProduct2D(apex, right, edgeRight) <= 0.0F) {
               rightIndex = i;
               right = edgeRight;
            }
         }
      }

      // end is always the last entry, appended after the loop.
      path.add(nextScratchVector().set(end));
   }

   /**
    * z of (a - origin) × (b - origin). Example: origin (0,0), a (1,0), b (0,1) gives 1.
    */
   private float crossProduct2D(Vector2 a, Vector2 b, Vector2 origin) {
      return (a.x - origin.x) * (b.y - origin.y) - (a.y - origin.y) * (b.x - origin.x);
   }

   static {
      // Allocates the whole pool and the picking objects once, when the class initializes.
      for(int i = 0; i < vectorPool.length; ++i) {
         vectorPool[i] = new Vector2();
      }

      vectorPoolIndex = 0;
      pathNodes = new ObjectList();
      pickRay = new Ray();
      projMatrix = new Matrix();
      viewMatrix = new Matrix();
      viewport = new int[4];
   }

   private static class NavTriangle {
      /**
       * Maps entry plus exit edge to an edgeCosts slot: sums 1, 2 and 3 give slots 0, 2 and 1.
       */
      public static final int[] NEXT_VERTEX = new int[]{0, 0, 2, 1};
      private static Vector2[] scratchVerts = new Vector2[3];
      public Vector2[] vertices = new Vector2[3];
      public float[] edgeCosts = new float[3];
      /**
       * A negative index means no neighbor across that edge.
       */
      public short[] neighborIndices = new short[3];
      /**
       * Copied into the neighbor's entryEdge, so it indexes the neighbor's own vertices.
       * intersectSegment tests only edges with non-negative flags.
       */
      public byte[] edgeFlags = new byte[3];
      /**
       * Read from the stream, not computed. It is the origin of the heuristic and the start of
       * intersectSegment's segment.
       */
      public Vector2 centroid;
      /**
       * A* state for one search, meaningful only while searchStamp matches the mesh's current
       * stamp.
       */
      public NavMesh.NavTriangle parent;
      public boolean open;
      public int searchStamp;
      /**
       * -1 on the start triangle; otherwise the edge crossed to enter, indexed in this triangle's
       * own vertices.
       */
      public byte entryEdge;
      public float totalCost;
      public float costSoFar;
      public float heuristicCost;

      static {
         for(int i = 0; i < scratchVerts.length; ++i) {
            scratchVerts[i] = new Vector2();
         }

      }

      public NavTriangle(DataInputStream stream) throws IOException {
         // Per vertex the stream holds x, y, edge cost, neighbor index and flag, in that order.
         for(int i = 0; i < 3; ++i) {
            // These vertex objects are created once and later handed to stringPull as portal ends.
            this.vertices[i] = new Vector2(stream.readFloat(), stream.readFloat());
            // edgeCosts is indexed through NEXT_VERTEX in getEdgeCost, not by edge number.
            this.edgeCosts[i] = stream.readFloat();
            this.neighborIndices[i] = stream.readShort();
            this.edgeFlags[i] = stream.readByte();
         }

         this.centroid = new Vector2(stream.readFloat(), stream.readFloat());
      }

      public float getEdgeCost(int edge) {
         // The start triangle has no entry edge, so the next edge stands in. Example: exit 2 gives
         // entry 0 and NEXT_VERTEX[2], which is 2.
         int entry = this.entryEdge < 0?(edge + 1) % 3:this.entryEdge;
         return this.costSoFar + this.edgeCosts[NEXT_VERTEX[entry + edge]];
      }

      // Intersects the segment from the centroid to the target with the triangle's flagged edges.
      public boolean intersectSegment(float targetX, float targetY, Vector2 out) {
         float cx = this.centroid.x;
         float cy = this.centroid.y;

         for(int i = 0; i < 3; ++i) {
            if(this.edgeFlags[i] >= 0) {
               Vector2 next = this.vertices[(i + 1) % 3];
               Vector2 current = this.vertices[i];
               float x1 = current.x;
               float y1 = current.y;
               float x2 = next.x;
               float y2 = next.y;
               // Cramer's rule for centroid + t·(target - centroid) = v_i + s·(v_i+1 - v_i).
               float det = (targetX - cx) * (y1 - y2) - (x1 - x2) * (targetY - cy);
               // A zero determinant means the segment and edge are parallel; that edge is skipped.
               if(det != 0.0F) {
                  float invDet = 1.0F / det;
                  float t = ((x1 - cx) * (y1 - y2) - (x1 - x2) * (y1 - cy)) * invDet;
                  // t is the position along centroid→target and s along the edge. Both must lie in
                  // [0, 1]. The first edge in order 0..2 wins.
                  if(!(t < 0.0F) && !(t > 1.0F)) {
                     float s = ((targetX - cx) * (y1 - cy) - (x1 - cx) * (targetY - cy)) * invDet;
                     if(!(s < 0.0F) && !(s > 1.0F)) {
                        // x is taken from the segment parameter and y from the edge parameter.
                        // Both describe the same crossing.
                        out.x = cx + (targetX - cx) * t;
                        out.y = y1 + (y2 - y1) * s;
                        return true;
                     }
                  }
               }
            }
         }

         return false;
      }

      // Barycentric point-in-triangle test.
      public boolean containsPoint(float x, float y) {
         // Uses static scratch vectors shared by all triangles, so calls must not overlap.
         Vector2 edge0 = scratchVerts[0].set(this.vertices[2]).sub(this.vertices[0]);
         Vector2 edge1 = scratchVerts[1].set(this.vertices[1]).sub(this.vertices[0]);
         Vector2 point = scratchVerts[2].set(x, y).sub(this.vertices[0]);
         float dot00 = edge0.dot(edge0);
         float dot01 = edge0.dot(edge1);
         float dot0p = edge0.dot(point);
         float dot11 = edge1.dot(edge1);
         float dot1p = edge1.dot(point);
         // A degenerate triangle makes the denominator 0, so u and v become infinite or NaN and
         // the test returns false.
         float invDenom = 1.0F / (dot00 * dot11 - dot01 * dot01);
         // u weighs the edge toward vertex 2 and v the edge toward vertex 1. Example: vertices (0,
         // 0), (0, 1) and (1, 0) with point (0.25, 0.25) give u 0.25 and v 0.25, so the point is
         // inside.
         float u = (dot11 * dot0p - dot01 * dot1p) * invDenom;
         if(!(u < 0.0F) && !(u > 1.0F)) {
            float v = (dot00 * dot1p - dot01 * dot0p) * invDenom;
            // Boundary points count as inside.
            return !(v < 0.0F) && !(v > 1.0F)?u + v <= 1.0F:false;
         } else {
            return false;
         }
      }
   }
}

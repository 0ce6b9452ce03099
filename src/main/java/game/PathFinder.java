/*
 * Loads a waypoint graph from an item table and finds routes through it with an A*-style search.
 * The constructor parses each row into a Node (position, index, neighbor rows), then computes edge
 * lengths. pathLength runs search, which repeatedly expands the cheapest open node. buildPath then
 * follows parent links back from the end node, and exportNodes writes the route's coordinates into
 * the caller's Variant list. Per-search node state is reset lazily by comparing each node's stamp
 * with a counter bumped on every search.
 */
package game;

import common.ObjectList;

import engine.ItemTable;
import engine.EngineException;
import engine.detail.Variant;

import ext.Vector3;

public class PathFinder
{
	private ObjectList path = new ObjectList();

	private ObjectList openSet = new ObjectList();

	private Node nodes[];

	private int stamp=0;

	public PathFinder(String tableName)
	{
		ItemTable table = ItemTable.load(tableName);
		// The array is sized so row numbers index it directly, and nodes[0] stays null.
		int last = table.getRowCount()+1;
		nodes = new Node[last];
		ObjectList row = new ObjectList();
		try
		{
			// Rows are numbered from 1
			for(int i=1; i<last; i++)
			{
				table.fillRowsSingle(i,row,false);
				// The row's first cell holds a list: item 1 is the comma text x,y,z,index and item
				// 2 lists the neighbor rows, comma-separated.
				int pos[] = parseInts(((Variant)((Variant)row.get(0)).getArrayList().get(1)).getString());
				int links[] = parseInts(((Variant)((Variant)row.get(0)).getArrayList().get(2)).getString());
				nodes[i] = new Node(new Vector3(pos[0],pos[1],pos[2]),pos[3],links);
			}
			// Edge lengths need every neighbor's position, so they are computed only after all
			// nodes exist.
			for(int i=1; i<last; i++)
				nodes[i].computeEdgeCosts();
		}
		catch (Exception e)
		{
			throw new EngineException(4,"Don't load PointPath "+tableName);
		}
	}

	private int[] parseInts(String text)
	{
		String parts[] = text.split(",");
		int data[] = new int[parts.length];
		for(int i=0; i<data.length; i++)
			data[i] = Integer.parseInt(parts[i]);
		return data;
	}

	/**
	 * Returns the number of coordinates written, three per node: src→A→dst gives 9, and src==dst
	 * returns 0 without touching dest.
	 */
	public int pathLength(int srcNode,int dstNode,Variant dest)
	{
		Node src = nodes[srcNode];
		Node dst = nodes[dstNode];
		return search(src,dst,dest);
	}

	public ObjectList getNodeData(int nodeId)
	{
		Vector3 loc = nodes[nodeId].position;
		ObjectList l = new ObjectList();
		l.add(new Variant((int)loc.x));
		l.add(new Variant((int)loc.y));
		l.add(new Variant((int)loc.z));
		l.add(new Variant(nodes[nodeId].index));
		return l;
	}

	// A* search; writes the coordinates of the found path into dest
	private int search(Node src, Node dst,Variant dest)
	{
		if (src==dst)
			return 0;

		openSet.clear();
		// Bumping the stamp marks every node as unvisited for this search without walking the
		// array.
		stamp++;

		Node current=null;

		src.stamp = stamp;
		src.parent = null;
		// open is true while a node sits in openSet. It is cleared when the node is popped.
		src.open = true;
		src.cost = src.gCost = 0;
		openSet.add(src);
		boolean reached = false;

		while (openSet.size()>0 && !reached)
		{
			current = popCheapest(openSet);
			current.open = false;

			int nodeCount = current.neighbors.length;
			for(int i=0; i<nodeCount; i++)
			{
				int nodeIndex = current.neighbors[i];
				Node node = nodes[nodeIndex];

				// The search stops as soon as dst is a neighbor of the popped node, before dst is
				// queued or compared by cost.
				if (node == dst)
				{
					node.parent = current;
					current = node;
					reached = true;
					break;
				}

				// Nodes that carry this stamp but are no longer open are closed and skipped.
				if (node.stamp!=stamp || node.open)
				{
					float g = current.edgeCost(i);
					if (node.stamp != stamp)
					{
						node.stamp = stamp;
						node.parent = current;
						node.open = true;
						node.heuristic = node.position.distance(dst.position);
						node.cost = node.heuristic + g;
						node.gCost = g;
						openSet.add(node);
					}
					else
					{
						if (node.open && node.gCost > g)
						{
							node.parent = current;
							// Only the path cost changes; the heuristic was set when the node was
							// first queued.
							node.cost = node.heuristic + g;
							node.gCost = g;
						}
					}
				}
			}
		}

		// If openSet empties first, current is the last popped node, and its chain is what gets
		// exported.
		buildPath(current);
		return exportNodes(dest);
	}

	private Node popCheapest(ObjectList list)
	{
		float cost = Float.MAX_VALUE;
		int found=-1;
		int len = list.size();
		for (int i=0; i<len; i++)
		{
			float c = ((Node)list.get(i)).cost;
			if (c<cost)
			{
				found = i;
				cost = c;
			}
		}
		Node cheap = (Node)list.get(found);
		// Removal moves the last element into the found slot, so list order is not kept; on a tie,
		// the earlier entry wins.
		if (found<len-1)
			list.set(found,list.peekLast());
		list.pollLast();
		return cheap;
	}

	private void buildPath(Node src)
	{
		path.clear();
		path.add(src);
		while (src.parent != null)
		{
			src = src.parent;
			path.add(src);
		}
	}

	private Variant variantAt(ObjectList l,int pos)
	{
		while(l.size()<pos+1)
			l.add(new Variant());
		return (Variant)l.get(pos);
	}

	/**
	 * Walks path backwards so coordinates run from src to the end. dest only grows; entries
	 * past the returned count are stale. Four nodes return 12.
	 */
	private int exportNodes(Variant dest)
	{
		ObjectList l = dest.getArrayList();
		int len = path.size();
		int pos = 0;
		for (int i=len-1; i>=0; i--)
		{
			Node node = (Node)path.get(i);
			Vector3 v = node.position;
			variantAt(l,pos++).setNumber((int)v.x);
			variantAt(l,pos++).setNumber((int)v.y);
			variantAt(l,pos++).setNumber((int)v.z);
		}
		return len*3;
	}

	private class Node
	{
		public Vector3 position;
		public int index;
		public int neighbors[];
		public float edgeCosts[];
		public Node parent;
		public boolean open;
		public int stamp;
		public float cost;
		public float gCost;
		public float heuristic;

		public Node(Vector3 position,int index,int neighbors[])
		{
			this.neighbors = neighbors;
			edgeCosts = new float[neighbors.length];
			this.position = position;
			this.index = index;
		}

		public void computeEdgeCosts()
		{
			for (int i=0; i<edgeCosts.length; i++)
			{
				final Vector3 neighborPosition = nodes[neighbors[i]].position;
				edgeCosts[i] = position.distance(neighborPosition);
			}
		}

		/**
		 * Cost to reach neighbor e through this node: a gCost of 5 plus an edge of 3 gives 8.
		 */
		public float edgeCost(int e)
		{
			return gCost + edgeCosts[e];
		}
	}
}

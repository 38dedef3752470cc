/*
 * Finds a tile path for one actor on the screen's tile map using A*. The constructor builds one
 * node per tile, and findPath reuses those nodes, resetting the open and closed lists on every
 * call. A tile is walkable when GameScreen.isBlocked reports 0 for the actor's current frame
 * bounds placed on that tile. The result is a list of {column, row} pairs, or null when no path is
 * found.
 */
import java.util.Vector;

public class PathFinder {
	private GameScreen screen;
	private ActorState actor;
	private PathNode[][] nodes;
	private Vector openList;
	private Vector closedList;

	public PathFinder(final GameScreen screen, final ActorState actor) {
		this.openList = new Vector();
		this.closedList = new Vector();
		this.screen = screen;
		this.actor = actor;
		// The grid is indexed [column][row] and sized from the tile map when the finder is built;
		// a map whose size changes later needs a new finder.
		this.nodes = new PathNode[this.screen.tileMap.columns][this.screen.tileMap.rows];

		for (byte column = 0; column < this.screen.tileMap.columns; ++column) {
			for (byte row = 0; row < this.screen.tileMap.rows; ++row) {
				this.nodes[column][row] = new PathNode(this, column, row);
			}
		}

	}

	/**
	 * A* search over the tile grid. The returned path runs from the target back
	 * towards the start and does not contain the start tile.
	 */
	public final int[][] findPath(final int startX, final int startY, final int targetX, final int targetY) {
		this.openList.removeAllElements();
		this.closedList.removeAllElements();
		PathNode start = this.nodes[startX][startY];
		start.gCost = 0;
		start.hCost = (byte) (Math.abs(start.x - targetX) + Math.abs(start.y - targetY));
		start.fCost = start.gCost + start.hCost;
		// The start node is its own parent, which marks the root so that backtracking stops there
		// even if the start coordinates are not matched.
		start.parent = start;
		this.openList.addElement(start);
		int[][] path = null;
		int[][] directions = new int[][] { { 0, -1 }, { -1, 0 }, { 1, 0 }, { 0, 1 } };

		try {
			do {
				PathNode best = null;
				int bestCost = Integer.MAX_VALUE;

				int index;
				// Linear scan for the lowest fCost; on a tie the node added to the open list
				// earliest wins.
				for (index = 0; index < this.openList.size(); ++index) {
					int cost = ((PathNode) this.openList.elementAt(index)).fCost;
					if (bestCost > cost) {
						best = (PathNode) this.openList.elementAt(index);
						bestCost = cost;
					}
				}

				PathNode current = best;
				this.openList.removeElement(current);
				this.closedList.addElement(current);

				PathNode neighbour;
				for (index = 0; index < directions.length; ++index) {
					// Neighbours are limited to indices 1 through size - 2, so the outermost ring
					// of tiles is never entered.
					if (current.y + directions[index][1] > 0 && current.y + directions[index][1] <= this.screen.tileMap.rows - 2
							&& current.x + directions[index][0] > 0 && current.x + directions[index][0] <= this.screen.tileMap.columns - 2
							&& !this.closedList.contains(neighbour = (this.nodes[current.x + directions[index][0]][current.y + directions[index][1]]))) {
						// The collision box comes from the actor's current sequence and frame,
						// shifted into the candidate tile by the tile size.
						Bounds bounds = Animation.boundsOf(this.screen.spriteOf(this.actor), this.actor.sequence, this.actor.frame);
						int pixelX = neighbour.x * TileMap.tileWidth + bounds.x;
						int pixelY = neighbour.y * TileMap.tileHeight + bounds.y;
						if (this.screen.isBlocked(pixelX, pixelY, bounds.width, bounds.height, this.actor) == 0) {
							// Each orthogonal step adds 16 to gCost, while hCost is the plain tile
							// distance. Two steps from the start and 3 tiles from the target gives
							// g = 32, h = 3, f = 35.
							int cost = current.gCost;
							if (directions[index][0] != 0 && directions[index][1] != 0) {
								cost += 32;
							} else {
								cost += 16;
							}

							// A node entering the open list has its parent and costs overwritten,
							// so values left from an earlier search are never read. A node already
							// in the open list is updated only when this route is cheaper.
							if (!this.openList.contains(neighbour)) {
								this.openList.addElement(neighbour);
								neighbour.parent = current;
								neighbour.gCost = cost;
								neighbour.hCost = (byte) (Math.abs(neighbour.x - targetX) + Math.abs(neighbour.y - targetY));
								neighbour.fCost = neighbour.gCost + neighbour.hCost;
							} else if (cost < neighbour.gCost) {
								neighbour.parent = current;
								neighbour.gCost = cost;
								neighbour.hCost = (byte) (Math.abs(neighbour.x - targetX) + Math.abs(neighbour.y - targetY));
								neighbour.fCost = neighbour.gCost + neighbour.hCost;
							}
						}
					}
				}

				// The target is tested only after it has been picked as cheapest and expanded, so
				// the path is built from settled parents.
				if (current.x == targetX && current.y == targetY) {
					Vector pathX = new Vector();
					Vector pathY = new Vector();

					// Walks the parents from the target back, stopping before the start, so
					// path[0] is the target and the last element is the first step. Start equal to
					// target gives an empty array.
					for (neighbour = current; (neighbour.x != startX || neighbour.y != startY) && neighbour.parent != neighbour; neighbour = neighbour.parent) {
						pathX.addElement(new Integer(neighbour.x));
						pathY.addElement(new Integer(neighbour.y));
					}

					path = new int[pathX.size()][2];

					for (index = 0; index < pathX.size(); ++index) {
						path[index][0] = (Integer) pathX.elementAt(index);
						path[index][1] = (Integer) pathY.elementAt(index);
					}

					return path;
				}
			} while (!this.openList.isEmpty());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached with null when the open list runs out without reaching the target, or after an
		// exception is printed.
		return path;
	}

	public PathFinder() {
	}
}

/*
 * Holds one of two fixed grids, chosen by level type: a 60x60 two-layer cells grid with seven
 * terrain sprites, or a 30x30 two-layer tiles grid. The constructor fills the chosen grid from
 * hard-coded placements, and nothing in this class writes to it afterwards. tileAt reads the tiles
 * grid with wrap-around. The SceneNode methods do nothing, and render draws nothing.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.effect2.Motion;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.culling.CullVolume;
import tordania.light.Light;
import tordania.transform.Transform;

import java.util.ArrayList;

public class TileMap implements SceneNode {

	/**
	 * Holds seven sprites named terrain0 to terrain6, loaded only for level type 0. Their indices
	 * 0 to 6 match the range of values that fillCells writes.
	 */
	private ArrayList terrains = null;
	
	/**
	 * Indexed [x][y][layer] and allocated only for level type 0. The value -1 marks a cell left
	 * empty.
	 */
	private int[][][] cells;
	private int startLayer = 3;

	/**
	 * Indexed [x][y][layer] and allocated only for non-zero level types. Entries that are never
	 * written keep Java's default of 0.
	 */
	private int[][][] tiles;
	/**
	 * Side length of tiles. tileAt wraps coordinates modulo this value.
	 */
	private final int size = 30;
	
	public TileMap(int levelType) {
		// Only one of cells and tiles is allocated. tileAt reads tiles, so it needs a non-zero
		// level type.
		if (levelType == 0) {
			cells = new int[60][60][2];
			initGrid();		
			fillCells();
		} else {
			tiles = new int[size][size][2];
			fillTiles();
		}
	}
	
	private void initGrid() {
		for (int i=0; i<60; i++) {
			for (int j=0; j<60; j++) {
				// Both layers start at -1. Cells that fillCells never touches then read as empty
				// rather than as 0, which is a real value in this grid.
				cells[i][j][0] = -1;
				cells[i][j][1] = -1;
			}
		}
		terrains = new ArrayList();
		for (int i=0; i<7; i++) {
			// Sprites are fetched from the shared model store by name, so list index i holds
			// terrain i.
			terrains.add(AppContext.getModels().getNamedSprite("terrain"+i));
		}
	}
	
	private void setCell(int v, float x, float y) {
		// Half-unit coordinates become indices by doubling and truncating: x 1.5, y 15.5 lands in
		// cells[3][31]. Values 0 to 4 go to layer 0, and 5 and up go to layer 1. Coordinates up to
		// 29.5 stay below index 60. A repeated position and layer overwrites the earlier value.
		cells[(int)(x*2.0f)][(int)(y*2.0f)][(v>4) ? 1 : 0] = v;
	}
	private void setTile(int v, int l, int x, int y) {
		// The layer is the third index, after x and y. A later call on the same x, y and layer
		// replaces the earlier value.
		tiles[x][y][l] = v;
	}
	
	private void fillTiles() {
		// Layer 1 gets values 1 to 11, and layer 0 gets 12, 13 and 15. Entries not listed stay 0.
		// Calls are grouped by value, and every x and y falls in 0 to 29.
		setTile(1,1,4,0);
		setTile(1,1,28,0);
		setTile(1,1,11,1);
		setTile(1,1,19,1);
		setTile(1,1,23,1);
		setTile(1,1,29,4);
		setTile(1,1,13,6);
		setTile(1,1,25,6);
		setTile(1,1,0,7);
		setTile(1,1,10,7);
		setTile(1,1,29,7);
		setTile(1,1,28,8);
		setTile(1,1,5,9);
		setTile(1,1,18,9);
		setTile(1,1,23,9);
		setTile(1,1,8,10);
		setTile(1,1,17,10);
		setTile(1,1,14,11);
		setTile(1,1,20,13);
		setTile(1,1,15,15);
		setTile(1,1,24,15);
		setTile(1,1,29,15);
		setTile(1,1,1,16);
		setTile(1,1,9,16);
		setTile(1,1,14,17);
		setTile(1,1,19,17);
		setTile(1,1,10,18);
		setTile(1,1,28,20);
		setTile(1,1,12,22);
		setTile(1,1,9,24);
		setTile(1,1,16,24);
		setTile(1,1,24,24);
		setTile(1,1,20,26);
		setTile(1,1,10,28);
		setTile(1,1,25,28);
		setTile(2,1,1,4);
		setTile(2,1,29,5);
		setTile(2,1,8,9);
		setTile(2,1,22,11);
		setTile(2,1,7,12);
		setTile(2,1,8,14);
		setTile(2,1,17,14);
		setTile(2,1,27,14);
		setTile(2,1,26,15);
		setTile(2,1,4,16);
		setTile(2,1,25,17);
		setTile(2,1,27,17);
		setTile(2,1,18,18);
		setTile(2,1,14,20);
		setTile(2,1,8,23);
		setTile(2,1,15,25);
		setTile(3,1,16,1);
		setTile(3,1,1,2);
		setTile(3,1,17,2);
		setTile(3,1,24,3);
		setTile(3,1,7,4);
		setTile(3,1,16,5);
		setTile(3,1,21,6);
		setTile(3,1,8,7);
		setTile(3,1,5,8);
		setTile(3,1,13,9);
		setTile(3,1,11,12);
		setTile(3,1,10,15);
		setTile(3,1,19,16);
		setTile(3,1,8,17);
		setTile(3,1,3,19);
		setTile(3,1,22,20);
		setTile(3,1,6,21);
		setTile(3,1,1,22);
		setTile(3,1,11,22);
		setTile(3,1,21,22);
		setTile(3,1,29,22);
		setTile(3,1,26,24);
		setTile(3,1,27,25);
		setTile(3,1,4,27);
		setTile(3,1,16,27);
		setTile(3,1,19,28);
		setTile(3,1,22,28);
		setTile(4,1,13,0);
		setTile(4,1,21,1);
		setTile(4,1,9,3);
		setTile(4,1,28,3);
		setTile(4,1,15,6);
		setTile(4,1,27,6);
		setTile(4,1,27,8);
		setTile(4,1,25,10);
		setTile(4,1,4,11);
		setTile(4,1,1,14);
		setTile(4,1,28,14);
		setTile(4,1,13,15);
		setTile(4,1,18,15);
		setTile(4,1,12,19);
		setTile(4,1,20,19);
		setTile(4,1,10,21);
		setTile(4,1,27,22);
		setTile(4,1,18,23);
		setTile(4,1,8,25);
		setTile(4,1,1,28);
		setTile(4,1,7,28);
		setTile(4,1,14,29);
		setTile(4,1,26,29);
		setTile(5,1,10,1);
		setTile(5,1,22,4);
		setTile(5,1,24,9);
		setTile(5,1,27,16);
		setTile(5,1,26,19);
		setTile(5,1,13,21);
		setTile(5,1,7,22);
		setTile(5,1,16,22);
		setTile(5,1,13,27);
		setTile(6,1,29,1);
		setTile(6,1,15,3);
		setTile(6,1,11,4);
		setTile(6,1,27,4);
		setTile(6,1,14,7);
		setTile(6,1,9,8);
		setTile(6,1,16,8);
		setTile(6,1,5,10);
		setTile(6,1,20,10);
		setTile(6,1,2,12);
		setTile(6,1,18,12);
		setTile(6,1,28,12);
		setTile(6,1,25,13);
		setTile(6,1,6,14);
		setTile(6,1,9,19);
		setTile(6,1,16,20);
		setTile(6,1,25,21);
		setTile(6,1,5,24);
		setTile(6,1,12,25);
		setTile(6,1,19,25);
		setTile(6,1,24,28);
		setTile(6,1,29,29);
		setTile(7,1,13,5);
		setTile(7,1,4,6);
		setTile(7,1,2,8);
		setTile(7,1,14,13);
		setTile(7,1,22,16);
		setTile(7,1,2,17);
		setTile(7,1,28,17);
		setTile(8,1,8,0);
		// (28, 0) on layer 1 was set to 1 above, and this call leaves it at 8. The same happens to
		// (29, 4), (10, 15) and (12, 22), which also end at 8.
		setTile(8,1,28,0);
		setTile(8,1,0,1);
		setTile(8,1,15,1);
		setTile(8,1,23,2);
		setTile(8,1,4,3);
		setTile(8,1,17,3);
		setTile(8,1,29,4);
		setTile(8,1,11,6);
		setTile(8,1,4,7);
		setTile(8,1,20,7);
		setTile(8,1,24,7);
		setTile(8,1,7,8);
		setTile(8,1,12,9);
		setTile(8,1,29,9);
		setTile(8,1,19,11);
		setTile(8,1,5,12);
		setTile(8,1,12,12);
		setTile(8,1,23,12);
		setTile(8,1,29,12);
		setTile(8,1,10,15);
		setTile(8,1,15,17);
		setTile(8,1,28,18);
		setTile(8,1,18,19);
		setTile(8,1,8,20);
		setTile(8,1,23,20);
		setTile(8,1,27,20);
		setTile(8,1,12,22);
		setTile(8,1,25,23);
		setTile(8,1,17,25);
		setTile(8,1,1,27);
		setTile(8,1,23,27);
		setTile(8,1,28,28);
		setTile(8,1,13,29);
		setTile(9,1,2,0);
		setTile(9,1,12,0);
		setTile(9,1,24,1);
		setTile(9,1,18,4);
		setTile(9,1,8,5);
		setTile(9,1,12,7);
		setTile(9,1,28,7);
		setTile(9,1,1,9);
		setTile(9,1,17,9);
		setTile(9,1,21,13);
		setTile(9,1,9,14);
		setTile(9,1,26,14);
		// (1, 16) on layer 1 was set to 1 earlier and ends as 9.
		setTile(9,1,1,16);
		setTile(9,1,7,18);
		setTile(9,1,28,22);
		setTile(9,1,11,23);
		setTile(9,1,22,25);
		setTile(9,1,5,26);
		setTile(9,1,12,26);
		setTile(10,1,18,0);
		setTile(10,1,9,1);
		setTile(10,1,13,2);
		setTile(10,1,19,3);
		setTile(10,1,2,4);
		setTile(10,1,22,5);
		setTile(10,1,5,6);
		setTile(10,1,16,7);
		setTile(10,1,22,8);
		setTile(10,1,11,10);
		setTile(10,1,24,11);
		setTile(10,1,8,12);
		setTile(10,1,3,13);
		setTile(10,1,16,15);
		setTile(10,1,26,16);
		setTile(10,1,12,18);
		setTile(10,1,22,18);
		setTile(10,1,24,20);
		setTile(10,1,4,21);
		setTile(10,1,19,21);
		setTile(10,1,1,24);
		setTile(10,1,26,26);
		setTile(10,1,18,28);
		setTile(11,1,20,1);
		setTile(11,1,5,2);
		setTile(11,1,28,2);
		setTile(11,1,13,4);
		setTile(11,1,24,5);
		setTile(11,1,7,6);
		setTile(11,1,16,6);
		setTile(11,1,3,8);
		setTile(11,1,9,11);
		setTile(11,1,28,11);
		setTile(11,1,1,12);
		setTile(11,1,15,13);
		setTile(11,1,22,14);
		setTile(11,1,7,16);
		setTile(11,1,18,17);
		setTile(11,1,11,19);
		setTile(11,1,28,19);
		setTile(11,1,3,20);
		setTile(11,1,17,21);
		setTile(11,1,9,22);
		setTile(11,1,23,23);
		setTile(11,1,8,24);
		setTile(11,1,3,26);
		setTile(11,1,15,27);
		setTile(11,1,23,29);
		// Layer 0 starts here. These entries can share an x and y with a layer 1 entry without
		// overwriting it, as at (8, 9) and (9, 14).
		setTile(12,0,6,0);
		setTile(12,0,8,1);
		setTile(12,0,19,2);
		setTile(12,0,5,2);
		setTile(12,0,11,3);
		setTile(12,0,1,4);
		setTile(12,0,8,4);
		setTile(12,0,4,5);
		setTile(12,0,6,6);
		setTile(12,0,16,6);
		setTile(12,0,7,7);
		setTile(12,0,18,7);
		setTile(12,0,25,8);
		setTile(12,0,27,1);
		setTile(12,0,21,9);
		setTile(12,0,1,11);
		setTile(12,0,16,11);
		setTile(12,0,25,11);
		setTile(12,0,1,13);
		setTile(12,0,28,10);
		setTile(12,0,19,13);
		setTile(12,0,1,15);
		setTile(12,0,9,14);
		setTile(12,0,15,14);
		setTile(12,0,25,16);
		setTile(12,0,5,16);
		setTile(12,0,29,16);
		setTile(12,0,3,17);
		setTile(12,0,11,17);
		setTile(12,0,23,17);
		setTile(12,0,1,19);
		setTile(12,0,13,19);
		setTile(12,0,16,19);
		setTile(12,0,29,20);
		setTile(12,0,2,21);
		setTile(12,0,17,21);
		setTile(12,0,26,21);
		setTile(12,0,0,24);
		setTile(12,0,13,24);
		setTile(12,0,23,24);
		setTile(12,0,5,25);
		setTile(12,0,26,25);
		setTile(12,0,10,25);
		setTile(12,0,16,26);
		setTile(12,0,24,26);
		setTile(12,0,8,29);
		setTile(12,0,28,29);
		setTile(13,0,17,0);
		setTile(13,0,18,2);
		setTile(13,0,7,3);
		setTile(13,0,23,3);
		setTile(13,0,26,5);
		setTile(13,0,9,5);
		setTile(13,0,29,5);
		setTile(13,0,1,6);
		setTile(13,0,3,7);
		setTile(13,0,27,7);
		setTile(13,0,21,8);
		setTile(13,0,26,8);
		setTile(13,0,8,9);
		setTile(13,0,16,9);
		setTile(13,0,11,11);
		setTile(13,0,6,12);
		setTile(13,0,9,12);
		setTile(13,0,2,13);
		setTile(13,0,16,14);
		setTile(13,0,8,15);
		setTile(13,0,28,16);
		setTile(13,0,20,16);
		setTile(13,0,17,18);
		setTile(13,0,2,20);
		setTile(13,0,13,20);
		setTile(13,0,26,20);
		setTile(13,0,0,23);
		setTile(13,0,25,24);
		setTile(13,0,12,27);
		setTile(13,0,17,26);
		setTile(13,0,9,28);
		setTile(13,0,20,28);
		setTile(13,0,6,29);
		// Value 14 is never written on either layer. The last group uses 15.
		setTile(15,0,7,0);
		setTile(15,0,25,0);
		setTile(15,0,5,1);
		setTile(15,0,0,2);
		setTile(15,0,11,2);
		setTile(15,0,24,2);
		setTile(15,0,20,3);
		setTile(15,0,4,4);
		setTile(15,0,7,5);
		setTile(15,0,0,5);
		setTile(15,0,14,5);
		setTile(15,0,13,7);
		setTile(15,0,28,6);
		setTile(15,0,29,8);
		setTile(15,0,4,9);
		setTile(15,0,26,9);
		setTile(15,0,15,10);
		setTile(15,0,23,10);
		setTile(15,0,29,10);
		setTile(15,0,0,12);
		setTile(15,0,27,13);
		setTile(15,0,13,13);
		setTile(15,0,21,12);
		setTile(15,0,3,14);
		setTile(15,0,6,15);
		setTile(15,0,8,13);
		setTile(15,0,25,14);
		setTile(15,0,17,15);
		setTile(15,0,14,16);
		setTile(15,0,3,18);
		setTile(15,0,10,18);
		setTile(15,0,16,18);
		setTile(15,0,11,19);
		setTile(15,0,1,20);
		setTile(15,0,12,20);
		setTile(15,0,25,20);
		setTile(15,0,27,22);
		setTile(15,0,19,23);
		setTile(15,0,24,23);
		setTile(15,0,9,23);
		setTile(15,0,27,26);
		setTile(15,0,29,24);
		setTile(15,0,0,26);
		setTile(15,0,9,27);
		setTile(15,0,14,27);
		setTile(15,0,29,28);
		setTile(15,0,3,29);
		setTile(15,0,19,29);
		setTile(15,0,23,29);
	}
	
	private void fillCells() {
		// Every coordinate ends in .5, so the doubled index is always odd: x 26.5, y 0.5 lands in
		// cells[53][1]. Even indices are never written and stay -1.
		setCell(0,1.5f,15.5f);
		setCell(0,3.5f,10.5f);
		setCell(0,3.5f,25.5f);
		setCell(0,5.5f,3.5f);
		setCell(0,5.5f,10.5f);
		setCell(0,5.5f,26.5f);
		setCell(0,7.5f,21.5f);
		setCell(0,8.5f,7.5f);
		setCell(0,10.5f,15.5f);
		setCell(0,12.5f,4.5f);
		setCell(0,14.5f,17.5f);
		setCell(0,15.5f,3.5f);
		setCell(0,17.5f,11.5f);
		setCell(0,17.5f,16.5f);
		setCell(0,18.5f,24.5f);
		setCell(0,20.5f,20.5f);
		setCell(0,21.5f,16.5f);
		setCell(0,23.5f,5.5f);
		setCell(0,25.5f,6.5f);
		setCell(0,25.5f,27.5f);
		setCell(0,26.5f,0.5f);
		setCell(0,27.5f,3.5f);
		setCell(0,27.5f,9.5f);
		setCell(1,1.5f,7.5f);
		setCell(1,1.5f,22.5f);
		setCell(1,4.5f,12.5f);
		setCell(1,4.5f,17.5f);
		setCell(1,6.5f,16.5f);
		setCell(1,6.5f,24.5f);
		// Repeats the value and position 1.5, 7.5 written above, so it changes nothing.
		setCell(1,1.5f,7.5f);
		setCell(1,9.5f,19.5f);
		setCell(1,9.5f,0.5f);
		setCell(1,9.5f,22.5f);
		setCell(1,12.5f,16.5f);
		setCell(1,13.5f,1.5f);
		setCell(1,13.5f,6.5f);
		setCell(1,14.5f,12.5f);
		setCell(1,15.5f,22.5f);
		setCell(1,15.5f,28.5f);
		setCell(1,16.5f,7.5f);
		setCell(1,19.5f,10.5f);
		setCell(1,19.5f,18.5f);
		setCell(1,19.5f,26.5f);
		setCell(1,20.5f,0.5f);
		setCell(1,22.5f,22.5f);
		setCell(1,23.5f,13.5f);
		setCell(1,25.5f,4.5f);
		setCell(1,27.5f,25.5f);
		setCell(1,28.5f,18.5f);
		setCell(2,2.5f,1.5f);
		setCell(2,20.5f,5.5f);
		setCell(2,11.5f,10.5f);
		setCell(2,25.5f,16.5f);
		setCell(2,4.5f,20.5f);
		setCell(2,11.5f,27.5f);
		setCell(3,28.5f,0.5f);
		setCell(3,9.5f,2.5f);
		setCell(3,2.5f,5.5f);
		setCell(3,7.5f,10.5f);
		setCell(3,26.5f,11.5f);
		setCell(3,20.5f,14.5f);
		setCell(3,7.5f,18.5f);
		setCell(3,27.5f,20.5f);
		setCell(3,20.5f,22.5f);
		setCell(4,25.5f,2.5f);
		setCell(4,17.5f,3.5f);
		setCell(4,4.5f,8.5f);
		setCell(4,21.5f,12.5f);
		setCell(4,28.5f,14.5f);
		setCell(4,21.5f,24.5f);
		setCell(4,7.5f,27.5f);
		setCell(4,27.5f,27.5f);
		setCell(4,17.5f,28.5f);
		// Values 5 and 6 go to layer 1, so one position can hold both a layer 0 value and a layer
		// 1 value.
		setCell(5,11.5f,0.5f);
		setCell(5,15.5f,1.5f);
		setCell(5,10.5f,5.5f);
		setCell(5,1.5f,9.5f);
		setCell(5,17.5f,9.5f);
		setCell(5,7.5f,12.5f);
		setCell(5,12.5f,14.5f);
		setCell(5,0.5f,17.5f);
		setCell(5,22.5f,18.5f);
		setCell(5,14.5f,20.5f);
		setCell(5,28.5f,22.5f);
		setCell(5,14.5f,24.5f);
		setCell(5,1.5f,26.5f);
		setCell(5,21.5f,27.5f);
		setCell(6,22.5f,0.5f);
		setCell(6,6.5f,1.5f);
		setCell(6,7.5f,5.5f);
		setCell(6,4.5f,6.5f);
		setCell(6,11.5f,7.5f);
		setCell(6,23.5f,7.5f);
		setCell(6,4.5f,14.5f);
		setCell(6,15.5f,15.5f);
		setCell(6,23.5f,20.5f);
		setCell(6,11.5f,22.5f);
		setCell(6,3.5f,23.5f);
		setCell(6,16.5f,24.5f);
		setCell(6,3.5f,27.5f);
	}
	
	/**
	 * The SceneNode members below do nothing. Setters and attach ignore their argument, and
	 * getters return null, so callers get no transform, material or flags from this node.
	 */
	@Override
	@Deprecated
	public void setTransform(Transform transform) {
		
	}
	@Override
	@Deprecated
	public Transform getTransform() {
		return null;
	}
	
	@Override
	@Deprecated
	public RenderState getMaterial() {
		return null;
	}
	
	@Override
	@Deprecated
	public MeshRenderer getFlags() {
		return null;
	}
	
	@Override
	@Deprecated
	public void attach(Motion motion) {
		
	}
	
	@Override
	@Deprecated
	public void attach(CullVolume cv) {
		
	}
	
	@Override
	@Deprecated
	public void update() {
		
	}
	
	/**
	 * Draws nothing. In this class, tiles is read only through tileAt.
	 */
	@Override
	public void render(AndroidGL20 gl, Camera cam, Light light) {
	}
	
	// Coordinates wrap around the tile grid in both directions
	public int tileAt(int layer, int x1, int y1, float x2, float y2) {
		int i, j;
		// Java's % keeps the sign of the left operand, so a negative result is shifted up by size.
		// For example, x1 2 with x2 -3.4 floors to -4, the sum is -2, and -2 % 30 = -2, which
		// gives 28. x1 25 with x2 7.9 gives 32 % 30 = 2.
		int xx = ((((int)Math.floor(x2))+x1)%size);
		i = (xx<0) ? xx+size : xx;
		int yy = ((((int)Math.floor(y2))+y1)%size);
		j = (yy<0) ? yy+size : yy;
		// layer must be 0 or 1. A position with nothing written there returns 0.
		return tiles[i][j][layer];
	}
}

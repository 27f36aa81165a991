/*
 * Holds a scene node, its transform, a character buffer and three index fields; it has no
 * behaviour of its own.
 */
package tordania.effect;

import tordania.graphics.buffer.SceneNode;
import tordania.transform.Transform;

class ItemSlot {
	public SceneNode     node;
	public Transform texture;
	public char[]   chars   ;
	public int     startIndex, endIndex, lineIndex;
}

/*
 * Merges several scene nodes into one mesh drawn in a single call. Adding a model only records it
 * and grows the mesh's counts, drops any vertex attribute the model lacks and adds its material
 * flags. flushBuffers then writes each entry's transformed vertices and attributes and its rebased
 * indices into the shared buffers, and update uploads them. render draws the merged mesh, applying
 * the render listener first when one is set.
 */
package tordania.effect;

import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.light.Light;
import tordania.transform.Transform;

import java.util.ArrayList;

public class ModelGroup extends Renderable {
	public ArrayList  entries;
	/**
	 * Only ever set to false here, so a present listener is applied before the draw.
	 */
	private boolean          sortFirst;

	public ModelGroup(int textureHandle) {
		entries   = new ArrayList();
		sortFirst = false;
		state.setTextureHandle(textureHandle);
		mesh.initialize(true, true, true);
	}

	/*
	 * Copies every entry's geometry into the shared buffers, applying the entry's transform
	 * and offsetting its indices by the vertices already written.
	 */
	public void buildBuffers(MeshRenderer flags, RenderState material){
		flags.allocateBuffers(material);
		for (ItemSlot es : (ArrayList<ItemSlot>)entries) {
			// Vertices written so far (three floats each), which becomes the base added to this
			// entry's indices.
			es.endIndex = flags.vertices.getPosition()/3;
			if(es.texture!=null){
				float[] t = es.texture.getValues();
				float[] v = es.node.getFlags().vertices.data;
				float[] r = new float[v.length];
				// A zero fourth value means a plain translation; otherwise the aux matrix rotates
				// x and z in the horizontal plane and y is only translated.
				if (es.texture.getValues()[3]==0){
					for(int i = 0; i < v.length;i+=3){
						r[i+0] = v[i+0] + t[0];
						r[i+1] = v[i+1] + t[1];
						r[i+2] = v[i+2] + t[2];
					}
				}else{
					es.texture.update();
					float[] a = es.texture.getAuxMatrix();
					for(int i = 0; i < v.length;i+=3){
						// x' = x*a0 + z*a2 + tx, z' = x*a6 + z*a8 + tz.
						r[i+0] = v[i+0]*a[0] + t[0] + v[i+2]*a[2];
						r[i+1] = v[i+1] + t[1];
						r[i+2] = v[i+0]*a[3*2+0] + v[i+2]*a[8] + t[2];
					}
				}
				flags.vertices.fill(r);
			}else{
				flags.vertices.fill(es.node.getFlags().vertices.data);
			}
			if(flags.hasNormals){
				flags.normals.writeData(es.node.getFlags().normals.data);
			}
			if(flags.hasTexCoords){
				flags.texCoords.writeData(es.node.getFlags().texCoords.data);
			}
			if(flags.hasColors){
				flags.colors.putBuffer(es.node.getFlags().colors.buffer);
			}
			int indexCount = es.node.getFlags().indices.data.length;
			es.lineIndex = indexCount;
			es.chars     = new char[indexCount];
			char[] indices = es.node.getFlags().indices.data;
			for (int i=0; i < indices.length; i++) {
				int v = (int) es.endIndex+indices[i];
				// Indices are 16-bit chars, so a merged mesh over 65535 vertices cannot be
				// addressed.
				if (v>65535)
					Log.v("ModelGroup", "Char index buffer overflow");
				es.chars[i] = (char) v;
				// A wrapped cast yields a value smaller than the source index, which stops the
				// build instead of writing wrong indices.
				if (es.chars[i]<indices[i]) throw new RuntimeException("OLOLO PEREPOLNENIE OPASNOSTE ACHTUNG ACHTUNG TRATATA");
			}
			flags.indices.putData(es.chars);
		}
		// Rewinds both buffers so the upload reads from the start.
		flags.vertices.setPosition(0);
		flags.indices.setPosition(0);
	}

	public void addModel(SceneNode model) {
		addModelAtOffsetTransformed(model, model.getTransform(), -1);
	}

	public void addModelAtOffset(SceneNode model, int index) {
		addModelAtOffsetTransformed(model, model.getTransform(), index);
	}

	public void addModelTransformed(SceneNode model, Transform texture) {
		addModelAtOffsetTransformed(model, texture, -1);
	}

	public void addModelAtOffsetTransformed(SceneNode model, Transform texture, int offset) {
		ItemSlot e = new ItemSlot();
		e.node     = model;
		e.texture  = texture;
		e.startIndex = offset;
		// An attribute stays on only if every added model has it; one model without normals
		// disables normals for the whole group.
		if (!model.getFlags().hasNormals) {
			mesh.hasNormals = false;
		}
		if (!model.getFlags().hasTexCoords) {
			mesh.hasTexCoords = false;
		}
		if (!model.getFlags().hasColors) {
			mesh.hasColors = false;
		}
		// Material flags are summed, not combined bitwise, so adding the same flag twice changes
		// the total.
		state.setFlags(state.getFlags() + model.getMaterial().getFlags());
		// Sizes grow here so allocateBuffers in buildBuffers can size every buffer for all
		// entries.
		mesh.indices.count    += model.getFlags().indices.count;
		mesh.vertices.size    += model.getFlags().vertices.size;
		if (model.getFlags().hasNormals) {
			mesh.normals.count += model.getFlags().normals.count;
		}
		if (model.getFlags().hasTexCoords) {
			mesh.texCoords.count += model.getFlags().texCoords.count;
		}
		if (model.getFlags().hasColors) {
			mesh.colors.count += model.getFlags().colors.count;
		}
		entries.add(e);
	}

	@Override public void render(AndroidGL20 gl, Camera camera, Light light) {
		if (renderListener != null) {
			if (sortFirst) {
				mesh.draw(gl, state, texture, camera, light);
				renderListener.apply(texture);
			} else {
				renderListener.apply(texture);
				mesh.draw(gl, state, texture, camera, light);
			}
		} else {
			mesh.draw(gl, state, texture, camera, light);
		}
	}

	public void flushBuffers(){
		// An empty group keeps its old buffers rather than allocating empty ones.
		if(entries.size()!=0){
			buildBuffers(mesh, state);
		}
	}
	public void clearEntries() {
		entries.clear();
	}
	@Override
	public void update(){
		mesh.uploadBuffers(state);
	}
}

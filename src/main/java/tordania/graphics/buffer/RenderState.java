/*
 * Per-object render settings: shader id, draw layer, flags, texture handles, visibility and a
 * display name. The three texture setters resolve a handle through AppContext's texture registry
 * and fill in the name only while it is still empty. So the first texture set names the state,
 * unless setName ran first. copy builds a fresh state and copies fields one by one; opacity and
 * keys are not carried over.
 */
package tordania.graphics.buffer;

import tordania.core.AppContext;
import tordania.shader2.ShaderType;
import tordania.material.Material;

public class RenderState {
	private int layer;
	private int flags;
	public int shaderId;
	private String name="";
	private int textureHandle;
	private int secondaryHandle;
	private float opacity;
	private boolean visible;
	private float[] keys;
	
	public RenderState() {
		// Defaults: layer 4, no flags, both texture handles -1 (which the setters treat as no
		// texture), opacity 0 and visible.
		this.shaderId=ShaderType.PerPixelTexturedShaderNoLight.getId();
		this.layer=4;
		this.flags=0;
		this.textureHandle=-1;
		this.secondaryHandle=-1;
		this.opacity=0f;
		this.visible=true;
	}
	
	public void setTextureHandle(int textureHandle) {
		this.textureHandle = textureHandle;
		// A handle of -1 leaves the name as it is; otherwise the registry's name for the handle
		// fills an empty name.
		if (textureHandle!=-1) {
			if (name.equals("")) {
				this.name=AppContext.getTextures().getName(textureHandle);
			}
		}
	}

	public void setTexture(Material material) {
		// The handle is whatever addMaterial returns for the material; the material's own name
		// fills an empty name.
		textureHandle=AppContext.getTextures().addMaterial(material);
		if (textureHandle!=-1) {
			if (name.equals("")) {
				this.name=material.getName();
			}
		}
	}

	public void setTextureName(String texture) {
		// Unlike setTextureHandle, the name comes straight from the string passed in, not from the
		// registry.
		this.textureHandle=AppContext.getTextures().getOrCreateId(texture);
		if (textureHandle!=-1) {
			if (name.equals("")) {
				name=texture;
			}
		}
	}

	public void setVisible(boolean visible) {
		this.visible=visible;
	}
	
	public boolean isVisible() {
		return this.visible;
	}
	
	public float getOpacity() {
		return opacity;
	}
	
	public void setShader(int shaderId) {
		this.shaderId=shaderId;
	}

	/**
	 * Despite the parameter name, this changes shaderId by looking the string up in the shader
	 * registry; textureHandle is untouched.
	 */
	public void setTextureByName(String texture) {
		this.shaderId=AppContext.getShaders().getShaderId(texture);
	}
	
	public int getTextureHandle() {
		return this.textureHandle;
	}
	

	public void setSecondaryHandle(int secondaryHandle) {
		this.secondaryHandle = secondaryHandle;
	}

	public void setKeys(float[] keys) {
		this.keys=keys;
	}

	public void setName(String name) {
		this.name=name;
	}
	
	@Override
	public Object clone() {
		return this.copy();
	}
	
	public int getFlags() {
		return this.flags;
	}


	public void setFlags(int clipFlag) {
		this.flags=clipFlag;
	}


	public int getLayer() {
		return this.layer;
	}



	public void setLayer(int layer) {
		this.layer=layer;
	}

	public String getName() {
		return name;
	}


	public RenderState copy() {
		RenderState copy=new RenderState();
		// The name is set before setTextureHandle so the copy keeps it. With an empty name, the
		// copy asks the texture registry again.
		copy.setName(new String(name));
		copy.shaderId=this.shaderId;
		copy.setTextureHandle(textureHandle);
		copy.setLayer(layer);
		copy.setFlags(flags);
		copy.setSecondaryHandle(secondaryHandle);
		copy.setVisible(visible);
		return copy;
	}
	
}

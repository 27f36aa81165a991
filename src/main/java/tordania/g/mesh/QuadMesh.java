package tordania.g.mesh;

import tordania.effect.Renderable;
import tordania.math.Vec4;

/**
 * Malla especializada simple, para crear planos con UVs, colores y normales tipo quad
 *
 */
public class QuadMesh extends Renderable{
	/**
	 * Crea un quad con colores y definición de uvs arbitrarias de las coordenadas 
	 * a quad de 4 vértices XYZ
	 * @param w Ancho
	 * @param h Alto
	 * @param u Ancho en uv (0, 1)
	 * @param v Alto en uv (0, 1)
	 * @param c Color aplicable al plano
	 * @param f True si lleva normales
	 * @param e True si debe dibujarse horizontal
	 */
	public QuadMesh(float w, float h, float u, float v, Vec4 c, boolean f, boolean e){
		// Reference 3D Mesh
		super();
		this.mesh.hasNormals=f;
		this.mesh.hasColors=true;
		this.build(w,h,u,v,c,e, f);
	}
	
	/**
	 * Crea un quad horizontal sin colores con definición de uvs arbitrarias de las coordenadas
	 * a quad de 4 vértices XYZ
	 * @param w ancho
	 * @param h Alto
	 * @param u Ancho en uv (0, 1)
	 * @param v Alto en uv (0, 1)
	 * @param f True si lleva normales
	 */
	public QuadMesh(float w, float h, float u, float v,boolean f){
		// Reference 3D Mesh
		super();
		this.mesh.hasNormals=f;
		this.mesh.hasColors=false;
		this.build(w,h,u,v,null,true, f);
	}
	
	/**
	 * Crea un quad sin colores con definición de uvs arbitrarias de las coordenadas
	 * a quad de 4 vértices XYZ 
	 * @param w ancho
	 * @param h Alto
	 * @param u Ancho en uv (0, 1)
	 * @param v Alto en uv (0, 1)
	 * @param f True si lleva normales
	 * @param e True si debe dibujarse horizontal
	 */
	public QuadMesh(float w, float h, float u, float v,boolean f, boolean e){
		// Reference 3D Mesh
		super();
		this.mesh.hasColors=false;
		this.build(w,h,u,v,null,e, f);
	}
	
	
	/**
	 * Llena los buffers una vez solicitado su tamaño
	 * @param w Ancho
	 * @param h Alto
	 * @param u Ancho en uv (0, 1)
	 * @param v Alto en uv (0, 1)
	 * @param c Color aplicable al plano
	 * @param e True si debe dibujarse horizontal
	 * @param f True si lleva normales
	 */
	private void build(float w, float h, float u, float v, Vec4 c, boolean e, boolean f) {
		this.mesh.hasNormals=f;
		
		if(c==null) this.mesh.hasColors=false;
		else this.mesh.hasColors=true;
		
		if(u==0f || v==0f) this.mesh.hasTexCoords=false;
		
		// Recrear y escoger
		this.mesh.reallocate();
		
		// Chequear memoria solicitada
		this.mesh.vertices.size=12;
		if(this.mesh.hasTexCoords) this.mesh.texCoords.count=8;
		if(this.mesh.hasColors) this.mesh.colors.count=16;
		if(this.mesh.hasNormals) this.mesh.normals.count=12;
		this.mesh.indices.count=6;
		
		// Dos triangulos
		this.state.setFlags(6);
		this.mesh.allocateBuffers(this.state);
		
		w=w*0.5f;
		h=h*0.5f;
		if(e){
			// Horizontal
			this.mesh.vertices.data=new float[]{
				-w,0,h,w,0,-h,-w,0,-h,w,0,h
			};
		}else{
			// Vertical
			this.mesh.vertices.data=new float[]{
				-w,-h,0,w,h,0,-w,h,0,w,-h,0
			};
		}
		
		if(this.mesh.hasTexCoords){
			this.mesh.texCoords.data=new float[]{
				0f*u,1f*v,1f*u,0f*v,0f*u,0f*v,1f*u,1f*v
			};
		}
			
		if(this.mesh.hasColors){
			this.mesh.colors.data=new float[]{
				c.x,c.y,c.z,c.w,c.x,c.y,c.z,c.w, c.x,c.y,c.z,c.w, c.x,c.y,c.z,c.w	
			};
		}
		
		if(this.mesh.hasNormals){
			if(e){
				this.mesh.normals.data=new float[]{
						0,1,0,0,1,0,0,1,0,0,1,0
				};
			}else{
				this.mesh.normals.data=new float[]{
						0,0,1,0,0,1,0,0,1,0,0,1
				};
			}
		}
        
		// Indices
		this.mesh.indices.data=new char[]{0,1,2,0,3,1};
		
		// Procesar la malla
		this.mesh.fillBuffers(true);
	}
	
	public void setUvRect(float l, float t, float r, float b){
		this.mesh.texCoords.data=new float[]{
			l,b,r,t,l,t,r,b
		};
		this.mesh.texCoords.setPosition(0);
		this.mesh.texCoords.copyData();
		this.mesh.texCoords.setPosition(0);
		this.mesh.texCoords.updateSubData(this.mesh.texCoords.buffer, 0, this.mesh.texCoords.count, true);
	}
}

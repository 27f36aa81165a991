package tordania.g.mesh;

import tordania.effect.Renderable;
import tordania.math.Vec4;

/**
 * Malla especializada simple, para crear planos con UVS, colores y normales,
 * ajustable a la cantidad de puntos en X o Y
 *
 */
public class GridMesh extends Renderable {
	private int segmentsX;
	private int segmentsY;

	/**
	 * Crea una grilla con colores
	 * @param w Ancho
	 * @param h Alto
	 * @param x Cantidad de segmentos en el ancho
	 * @param y Cantidad de segmentos en el alto
	 * @param u Repeticiones de textura en el ancho
	 * @param v Repeticiones de textura en el alto
	 * @param c Color aplicable al plano
	 * @param f True si debe dibujarse horizontal
	 * @param n True si se requiere normales
	 * @param t True si se requiere textura
	 */
	public GridMesh(float w, float h, int x, int y, int u, int v, Vec4 c, boolean f, boolean n, boolean t) {
		// Reference 3D Mesh
		super();
		this.mesh.hasNormals = n;
		this.mesh.hasColors = true;
		this.build(w, h, x, y, u, v, c, f, n, t);
	}

	/**
	 * Crea una grilla horizontal sin colores
	 * @param w Ancho
	 * @param h Alto
	 * @param x Cantidad de segmentos en el ancho
	 * @param y Cantidad de segmentos en el alto
	 * @param n True si se requiere normales
	 */
	public GridMesh(float w, float h, int x, int y, boolean n) {
		// Reference 3D Mesh
		super();
		this.mesh.hasNormals = n;
		this.mesh.hasColors = false;
		this.build(w, h, x, y, 1, 1, null, true, n, true);
	}

	/**
	 * Llena los buffers una vez solicitado su tamaño, la grilla queda centrada en el origen
	 * @param w Ancho
	 * @param h Alto
	 * @param x Cantidad de segmentos en el ancho
	 * @param y Cantidad de segmentos en el alto
	 * @param u Repeticiones de textura en el ancho
	 * @param v Repeticiones de textura en el alto
	 * @param c Color aplicable al plano
	 * @param f True si debe dibujarse horizontal
	 * @param n True si se requiere normales
	 * @param t True si se requiere textura
	 */
	private void build(float w, float h, int x, int y, int u, int v, Vec4 c, boolean f, boolean n, boolean t) {
		this.segmentsX = x;
		this.segmentsY = y;
		this.mesh.hasNormals = n;

		if (c == null) this.mesh.hasColors = false;
		else this.mesh.hasColors = true;
		this.mesh.hasTexCoords = t;

		// Recrear y escoger
		this.mesh.reallocate();

		// Chequear memoria solicitada
		this.mesh.vertices.size = x * 12 * y;
		if (this.mesh.hasTexCoords) this.mesh.texCoords.count = x * 8 * y;
		if (this.mesh.hasColors) this.mesh.colors.count = x * 16 * y;
		if (this.mesh.hasNormals) this.mesh.normals.count = x * 12 * y;
		this.mesh.indices.count = x * 6 * y;

		this.state.setFlags(x * 6 * y);
		this.mesh.allocateBuffers(this.state);

		// Asegurar tamaño
		this.mesh.vertices.data = new float[this.mesh.vertices.size];
		if (this.mesh.hasTexCoords) this.mesh.texCoords.data = new float[this.mesh.texCoords.count];
		if (this.mesh.hasColors) this.mesh.colors.data = new float[this.mesh.colors.count];
		if (this.mesh.hasNormals) this.mesh.normals.data = new float[this.mesh.normals.count];
		this.mesh.indices.data = new char[this.mesh.indices.count];

		// diferenciar variables de entrada
		int done = 0;
		float arrayW = x;
		float arrayH = y;
		x = x + 1;
		y = y + 1;

		// Tamaño de cada segmento
		float splitW = w / arrayW;
		float splitH = h / arrayH;
		// Guardamos posicion relativa
		w = w / 2;
		h = h / 2;

		for (int row = 0; row != y; ++row) {
			for (int col = 0; col != x; ++col) {
				// Geometria
				this.mesh.vertices.data[done * 3] = col * splitW - w;
				if (f) {
					// Termino horizontal
					this.mesh.vertices.data[done * 3 + 1] = 0;
				} else {
					// Termino vertical
					this.mesh.vertices.data[done * 3 + 1] = row * splitH - h;
				}

				if (f) {
					// Termino horizontal
					this.mesh.vertices.data[done * 3 + 2] = row * splitH - h;
				} else {
					// Termino vertical
					this.mesh.vertices.data[done * 3 + 2] = 0;
				}

				// Textura
				if (this.mesh.hasTexCoords) {// colUV* 2 el ancho y alto repetido de la textura
					this.mesh.texCoords.data[done * 2] = ((float) col / (float) arrayW) * u % 2;
					this.mesh.texCoords.data[done * 2 + 1] = 1f - ((float) row / (float) arrayH) * v;
				}

				// Normales para todos los puntos de la grilla
				if (this.mesh.hasNormals) {
					this.mesh.normals.data[done * 3] = 0;
					if (f) {
						this.mesh.normals.data[done * 3 + 1] = 1;
					} else {
						this.mesh.normals.data[done * 3 + 1] = 0;
					}
					; // El plano apunta hacia arriba
					if (f) {
						this.mesh.normals.data[done * 3 + 2] = 0;
					} else {
						this.mesh.normals.data[done * 3 + 2] = 1;
					} // Dibujado en dos dimensiones, la luz apunta a camara
				}

				// Colores para todos los puntos de la grilla
				if (this.mesh.hasColors) {
					this.mesh.colors.data[done * 4] = c.x;
					this.mesh.colors.data[done * 4 + 1] = c.y;
					this.mesh.colors.data[done * 4 + 2] = c.z;
					this.mesh.colors.data[done * 4 + 3] = c.w;
				}

				// verts completados
				done++;
			}
		}
		// Indices, dos triangulos por celda de la grilla
		int init = 1;
		int here = 0;
		for (int row = 0; row != arrayH; ++row) {
			for (int col = 0; col != arrayW; ++col) {
				int pos = init * x + (col + 1);
				int btm_r = pos;
				int btm_l = pos - x;
				int top_r = (pos - 1);
				int top_l = (pos - 1) - x;
				if (!f) {
					// Vertical: las filas suben en Y, se cruzan esquinas para girar hacia +Z como las normales
					btm_l = top_r;
					top_r = pos - x;
				}

				this.mesh.indices.data[here] = (char) top_l;
				here++;
				this.mesh.indices.data[here] = (char) btm_r;
				here++;
				this.mesh.indices.data[here] = (char) btm_l;
				here++;
				this.mesh.indices.data[here] = (char) top_l;
				here++;
				this.mesh.indices.data[here] = (char) top_r;
				here++;
				this.mesh.indices.data[here] = (char) btm_r;
				here++;
			}
			// Siguiente fila
			init++;
		}
		// Procesar la malla
		this.mesh.fillBuffers(true);
	}

	/**
	 * Definir el uso de texturas parcial en la malla, un rectangulo de 0 a 1 en coordenadas uv
	 * @param l Left uv
	 * @param t Top uv
	 * @param r Right uv
	 * @param b Bottom uv
	 */
	public void setUvRange(float l, float t, float r, float b) {
		int key = 0;
		for (int row = 0; row <= this.segmentsY; ++row) {
			for (int col = 0; col <= this.segmentsX; ++col) {
				this.mesh.texCoords.data[key * 2] = ((float) col / (float) this.segmentsX) * (r - l) + l;
				this.mesh.texCoords.data[key * 2 + 1] = ((float) row / (float) this.segmentsY) * (b - t) + t;
				key++;
			}
		}

		// Sincronizar con la GPU
		this.mesh.texCoords.setPosition(0);
		this.mesh.texCoords.copyData();
		this.mesh.texCoords.setPosition(0);
		this.mesh.texCoords.updateSubData(this.mesh.texCoords.buffer, 0, this.mesh.texCoords.count, true);
	}
}

/*
 * Lists the texture kinds, each with a fixed integer code from 0 to 6 stored in a private field.
 */
package tordania.material;

/**
 * @category Material
 *
 * All available texture objects
 *
 */
public enum TextureType {
	BitmapTexture(0),
	
	CompressedTexture(1),
    
    MaskedTexture(2),
    
    BumpmapTexture(3),
    
    CubemapTexture(4),
	
	GroupTexture(5),
    
    MultibitmapTexture(6);
	
	private int code = 0;
    
    private TextureType(int c){
    	this.code = c;
    }
}

/*
 * Reads a tagged binary model resource into ModelData and builds a Renderable from it.
 * readModelData resolves the name to a raw resource and parseModelStream reads one-byte tags, each
 * followed by a payload with a two-byte length, through the read helpers. buildModel hands the
 * arrays to the Renderable, optionally fills its buffers, and derives a texture name. The
 * loadModel overloads store resourceName in a field that buildModel's error message reads, so the
 * message names the last name passed to loadModel.
 */
package tordania.io;

import tordania.core.AppContext;
import tordania.core.Log2;
import tordania.effect.Renderable;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModelLoader {
    
    /**
     * Each tag is a single ASCII letter, matched against the one decoded tag byte.
     */
    private final String vertexTag = "v";
    private final String faceTag = "f";
    private final String uvTag = "u";
    private final String normalTag = "n";
    private final String materialTag = "m";
    private final String keyTag = "k";
    private final String textureTag = "p";
    private String resourceName;

    private ModelData parseModelStream(InputStream inputStream, String resourceName, boolean isLoop) {
        ModelData modelData = new ModelData();
        modelData.setName(resourceName);
        modelData.loop = isLoop;
        try {
            // available() serves as the end test, and the stream is closed in finally whether
            // parsing succeeds or not.
            while (inputStream.available() > 0) {
                byte[] type = new byte[1];
                inputStream.read(type);
                String tag = new String(type);
                
                // A tag that matches no branch reads no payload, so the byte after it is taken as
                // the next tag.
                if (tag.equals(vertexTag)) {
                    modelData.setVertices(readFloatArray(inputStream));
                } else if (tag.equals(normalTag)) {
                    modelData.setNormals(readFloatArray(inputStream));
                } else if (tag.equals(uvTag)) {
                    modelData.setTexCoords(readFloatArray(inputStream));
                } else if (tag.equals(faceTag)) {
                    modelData.setFaces(readCharArray(inputStream));
                } else if (tag.equals(materialTag)) {
                    modelData.setMaterialName(readString(inputStream));
                } else if(tag.equals(textureTag)) {
                    modelData.setTexture(readString(inputStream));
                } else if(tag.equals(keyTag)) {
                    modelData.setKeys(readFloatArray(inputStream));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(ModelLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return modelData;
    }

    /**
     * Format: an unsigned big-endian count, then count four-byte big-endian IEEE floats; bytes 3F
     * 80 00 00 give 1.0f.
     */
    private float[] readFloatArray(InputStream inputStream) throws IOException {
        byte[] lenghtArray = new byte[2];
        inputStream.read(lenghtArray);
        int lenght = ByteUtil.toShort(lenghtArray);
        byte[] array = new byte[lenght * 4];
        inputStream.read(array);
        float result[] = new float[lenght];
        for (int i = 0; i < result.length; i++) {
            int accumulator = 0;
            accumulator = accumulator | ((array[i * 4] & 0xff) << 24);
            accumulator = accumulator | ((array[i * 4 + 1] & 0xff) << 16);
            accumulator = accumulator | ((array[i * 4 + 2] & 0xff) << 8);
            accumulator = accumulator | (array[i * 4 + 3] & 0xff);
            result[i] = Float.intBitsToFloat(accumulator);
        }
        return result;
    }

    /**
     * Each face index is an unsigned 16-bit big-endian value; i << 1 is the byte offset i * 2.
     */
    private char[] readCharArray(InputStream inputStream) throws IOException {
        byte[] lenghtArray = new byte[2];
        inputStream.read(lenghtArray);
        int lenght = ByteUtil.toShort(lenghtArray);
        byte[] array = new byte[lenght * 2];
        inputStream.read(array);
        char result[] = new char[lenght];
        for (int i = 0; i < result.length; i++) {
            result[i] = (char) (((array[i << 1] & 0xff) << 8) + (array[(i << 1) + 1] & 0xff));
        }
        return result;
    }

    private String readString(InputStream inputStream) throws IOException {
        byte[] lenghtArray = new byte[2];
        inputStream.read(lenghtArray);
        int lenght = ByteUtil.toShort(lenghtArray);
        byte[] array = new byte[lenght];
        inputStream.read(array);
        // The bytes are decoded with the platform default charset.
        String result = new String(array);
        return result;
    }

    public Renderable buildModel(ModelData modelData, boolean appendName, boolean isGraphic) {
        Renderable model = new Renderable();
        try {
            model.getFlags().setData(modelData.getVertices(), modelData.getTexCoords(), modelData.getNormals(), null, modelData.getFaces());

            // The material receives the face index count; null faces throw here and are caught
            // below.
            model.getMaterial().setFlags(modelData.getFaces().length);
            // Each buffer is filled and then rewound to position 0, so later reads start at the
            // first element.
            if (isGraphic) {
                model.getFlags().allocateBuffers(model.getMaterial());
                model.getFlags().vertices.buffer.put(modelData.getVertices());
                model.getFlags().vertices.buffer.position(0);
                model.getFlags().normals.buffer.put(modelData.getNormals());
                model.getFlags().normals.buffer.position(0);
                model.getFlags().indices.buffer.put(modelData.getFaces());
                model.getFlags().indices.buffer.position(0);
                model.getFlags().texCoords.buffer.put(modelData.getTexCoords());
                model.getFlags().texCoords.buffer.position(0);
            }
            model.getMaterial().setKeys(modelData.getKeys());
                    
            // The texture name is the material name without its last extension, e.g. "wood.png"
            // gives "wood"; a name with no dot is kept whole.
            if (appendName) {
                int index = modelData.getMaterialName().lastIndexOf(".");
                String tempName = "";
                if (index > -1) {
                    tempName += modelData.getMaterialName().substring(0, index);
                } else {
                    tempName += modelData.getMaterialName();
                }
                model.getMaterial().setTextureName(tempName);
            } else {
                // Without a name, the texture handle is set to -1.
                model.getMaterial().setTextureHandle(-1);
            }
        } catch (Exception ex) {
            // Any failure is logged and the partly set-up Renderable is still returned.
            ex.printStackTrace();
            Log2.logError(getClass(), "Error importing model " + resourceName);
        }
        return model;
    }
    
    public Renderable loadModel(String resourceName) {
        // Stored so that buildModel's error message can name the resource.
        this.resourceName = resourceName;
        return buildModel(readModelData(this.resourceName), true, true);
    }
    
    public Renderable loadModel(String resourceName, boolean appendName) {
        this.resourceName = resourceName;
        return buildModel(readModelData(this.resourceName), appendName, true);
    }
    
    public Renderable loadModel(String resourceName, boolean appendName, boolean isGraphic) {
        this.resourceName = resourceName;
        return buildModel(readModelData(this.resourceName), appendName, isGraphic);
    }
    
    public ModelData readModelData(String resourceName) {
        // Loop defaults to true.
        return readModelData(resourceName, true);
    }

    public ModelData readModelData(String resourceName, boolean isLoop) {
        // A fixed package-qualified "raw/" prefix forms the full name that getIdentifier resolves
        // with null type and package; an unknown name yields id 0, for which openRawResource
        // throws Resources.NotFoundException.
        resourceName = "com.ralretro.kings_ru:raw/" + resourceName;
        InputStream inputStream = AppContext.getResources().openRawResource(AppContext.getResources().getIdentifier(resourceName, null, null));
        // The prefixed name, not the caller's, becomes the ModelData name.
        return parseModelStream(inputStream, resourceName, isLoop);
    }
}

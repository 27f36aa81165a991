/*
 * Holds process-wide static references to the current Activity and to the shared object registry,
 * material, sprite-catalog and shader managers. Each getter only returns what the matching setter
 * stored, so the setters must run before any getter is used. getContext hands back the stored
 * Activity itself, and getResources dereferences it, so it throws a NullPointerException while no
 * activity has been set.
 */
package tordania.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import tordania.graphics.buffer.SpriteCatalog;
import tordania.board.layout.ObjectRegistry;
import tordania.shader2.ShaderManager;
import tordania.material.MaterialManager;

public class AppContext {

    /**
     * Shared by every caller. Replaced on each setActivity call, and null until the first one.
     */
    private static Activity activity;
    private static ObjectRegistry frameHandler;
    private static MaterialManager textures;
    private static SpriteCatalog models;
    private static ShaderManager shaders;


    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity a) {
        activity = a;
    }

    public static void setFrameHandler(ObjectRegistry fh) {
        frameHandler = fh;
    }

    public static void setTextures(MaterialManager tx) {
        textures = tx;
    }

    public static void setModels(SpriteCatalog resQ) {
        models = resQ;
    }

    public static void setShaders(ShaderManager shaders2) {
        shaders = shaders2;
    }


    public static Context getContext() {
        return activity;
    }


    public static Resources getResources() {
        return activity.getResources();
    }


    public static ObjectRegistry getFrameHandler() {
        return frameHandler;
    }


    public static MaterialManager getTextures() {
        return textures;
    }


    public static ShaderManager getShaders() {
        return shaders;
    }


    public static SpriteCatalog getModels() {
        return models;
    }

}

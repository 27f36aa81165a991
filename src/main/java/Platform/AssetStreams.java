/*
 * Opens bundled game files by a path that begins with a slash, reading each one either from the
 * APK assets or from the expansion archive. openStream makes the choice: paths in a fixed list go
 * to the APK, and so does every path when BitmapManager.useZipArchives is off; all others are read
 * from the archive under an assets folder. Both openers log a failure and return null instead of
 * throwing, so callers must check the result. readAll turns an opened stream into a byte array.
 */
package Platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.garranor.BitmapManager;
import errorlog.ErrorFile;
import start.MainActivity;

public abstract class AssetStreams {
    // Paths that are always read from the APK assets, never from the expansion archive.
    private static List excludedPaths = null;

    public static InputStream openStream(String str) {
        initExcludedPaths();
        // The list is built before it is consulted. Example: "/fenix.jpg" always comes from the
        // APK, while "/Style/other.png" with archives enabled comes from the archive entry
        // assets/Style/other.png.
        return (!isNotExcluded(str) || !BitmapManager.useZipArchives) ? openAsset(str) : openCachedFile(str);
    }

    private static void initExcludedPaths() {
        // The null check makes the list get filled only once; later calls return at once.
        if (excludedPaths == null) {
            excludedPaths = new ArrayList();
            excludedPaths.add("/conect.conf");
            excludedPaths.add("/fenix.jpg");
            excludedPaths.add("/fenix512.jpg");
            excludedPaths.add("/fenixErr.jpg");
            excludedPaths.add("/fenixErr512.jpg");
            excludedPaths.add("/LoadMap.jpg");
            excludedPaths.add("/LoadMap512.jpg");
            excludedPaths.add("/Style/logotips/logo_polar1.png");
            excludedPaths.add("/Style/logotips/logo_polar2.png");
            excludedPaths.add("/Style/logotips/logo_polar4.png");
            excludedPaths.add("/Style/logotips/logo_polar5.png");
            excludedPaths.add("/Style/logotips/logo_polar6.png");
            excludedPaths.add("/Style/ProgressBar/a0.png");
            excludedPaths.add("/Style/ProgressBar/a1.png");
            excludedPaths.add("/background.png");
            excludedPaths.add("/background_hd.png");
            excludedPaths.add("/background_h.png");
            excludedPaths.add("/background_h_hd.png");
            excludedPaths.add("/Style/dragon0.png");
            excludedPaths.add("/Style/dragon1.png");
            excludedPaths.add("/Style/dragon2.png");
            excludedPaths.add("/Style/TextBox/a1.png");
            excludedPaths.add("/Style/TextBox/a2.png");
            excludedPaths.add("/Style/ComboBox/a1.png");
            excludedPaths.add("/Style/ComboBox/a2.png");
            excludedPaths.add("/Style/ComboBox/bottom1.png");
            excludedPaths.add("/Style/ComboBox/bottom2.png");
            excludedPaths.add("/Style/ComboBox/select.png");
            excludedPaths.add("/Style/ComboBox/separator.png");
            excludedPaths.add("/Style/ComboBox/top0.png");
            excludedPaths.add("/Style/ComboBox/top2.png");
            excludedPaths.add("/Style/ComboBox/ZZZa1.png");
            excludedPaths.add("/Style/ComboBox/ZZZbottom1.png");
            excludedPaths.add("/Style/ComboBox/ZZZtop0.png");
            excludedPaths.add("/StyleLoad/DatingBlue/progressBar/x0.png");
            excludedPaths.add("/StyleLoad/DatingBlue/progressBar/x1.png");
            excludedPaths.add("/StyleLoad/DatingBlue/progressBar/x2.png");
            excludedPaths.add("/StyleLoad/DatingBlue/progressBar/x3.png");
            excludedPaths.add("/Style/worldmap/Btns/Img1/buttons_inner/info.png");
            excludedPaths.add("/Style/worldmap/Btns/Img2/buttons_inner/info.png");
            excludedPaths.add("/Style/worldmap/Btns/Img3/buttons_inner/info.png");
            excludedPaths.add("/Style/worldmap/Btns/Img4/buttons_inner/info.png");
            excludedPaths.add("/Style/worldmap/Btns/Img5/buttons_inner/info.png");
            excludedPaths.add("/Style/worldmap/Btns/Img6/buttons_inner/info.png");
        }
    }

    public static InputStream openAsset(String str) {
        try {
            // The first character, the leading slash, is dropped because the asset manager takes
            // paths relative to the asset root. An empty path makes substring throw, which is
            // caught here and yields null.
            return MainActivity.instance.getAssets().open(str.substring(1));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.record(e);
            return null;
        }
    }

    public static InputStream openCachedFile(String str) {
        InputStream inputStream;
        try {
            // The archive entry name is assets, the platform separator, and then the path without
            // its first character.
            inputStream = BitmapManager.getExpansionFileInputStream("assets" + File.separator + str.substring(1));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.record(e);
            inputStream = null;
        }
        return inputStream;
    }

    /**
     * Reads the stream in chunks until its end; one read of a deflated archive entry may return
     * only part of it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies exactly the n bytes that each read returns until the end of the stream, signalled
        // by -1. The stream is left open for the caller to close.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean isNotExcluded(String str) {
        return !excludedPaths.contains(str);
    }
}

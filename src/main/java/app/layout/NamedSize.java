/*
 * Rule identified by a resource name and stored as one string. Its sizes come from the image that
 * the shared resource cache returns for that name, and equality compares class and name. Many
 * rules here extend it and override the sizing.
 */
package app.layout;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;
import app.resourcecache.ResourceCache;
import Platform.Images.DecodedImage;

import java.io.IOException;

public class NamedSize extends SizeRule {

    public String name;

    public NamedSize() {
    }

    public NamedSize(String name) {
        this.name = name;
    }

    @Override
    public int minSize(FormatResolver style) {
        return minLookup(style);
    }

    @Override
    public int maxSize(FormatResolver style) {
        return maxLookup(style);
    }

    @Override
    public void readFields(VersionedReader desin) throws IOException {
        name = desin.readString();
    }

    @Override
    public void writeFields(VersionedWriter ser) throws IOException {
        ser.writeString(name);
    }

    /**
     * Looks up the image by name and returns its getX() value; a null name or a missing image
     * gives 0. The style argument is not used.
     */
    public int minLookup(FormatResolver style) {
        if (name != null) {
            DecodedImage image = ResourceCache.instance.getImage(name, true);
            return (image != null) ? image.getX() : 0;
        }
        return 0;
    }

    /**
     * Does the same lookup as minLookup but returns getY().
     */
    public int maxLookup(FormatResolver style) {
        if (name != null) {
            DecodedImage image = ResourceCache.instance.getImage(name, true);
            return (image != null) ? image.getY() : 0;
        }
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        NamedSize nf;
        
        // Requires exactly the same class, so a NamedSize never equals one of its subclasses, even
        // with the same name.
        if (other != null && this.getClass() == other.getClass()) {
            nf = (NamedSize) other;
            return (name == null) ? nf.name == null : name.equals(nf.name);
        }

        return false;
    }
    
    @Override
    public int hashCode() {
        return name.hashCode();
    }
    
}

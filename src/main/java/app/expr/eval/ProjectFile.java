/*
 * Persists a header made of a version byte, title, author, a one-byte item count and short flags;
 * handleEvent does nothing. Reading version 0 allocates a DecodedImage array of count entries. Any
 * other version only logs a message and leaves the fields unchanged.
 */
package app.expr.eval;

import Platform.Images.DecodedImage;
import app.codec.DebugUtil;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.EventListener;
import java.io.IOException;

public class ProjectFile implements Persistable, EventListener {

    DecodedImage[] items        ;
    int            count        ; // ] The number of items
    int            flags        ;
    String         title        ;
    String         author       ;


    @Override
    public void handleEvent(Element2 elm) {
    }



    @Override
    public void readFields(VersionedReader i) throws IOException {
        int version = i.readByte();
        switch (version) {
            case 0:
                title = i.readString();
                author = i.readString();
                count = i.readByte();
                // The array slots are left null, because the stream carries no image data.
                items = new DecodedImage[count];
                flags = i.readShort();
                break;
            default:
                DebugUtil.logMessage(this, "Не узнаю версию файла");
        }
    }



    @Override
    public void writeFields(VersionedWriter o) throws IOException {
        // The field order after this version byte must match case 0 in readFields.
        o.writeByte(0); // Версия
        o.writeString(title);
        o.writeString(author);
        o.writeByte(count);
        o.writeShort(flags);
    }

}

/*
 * Immutable value saying what to share and where: a type byte that SocialManager maps to VK (0),
 * Facebook (1) or no post (2), the message, an optional picture and link, and a callback id for
 * result reports. Empty picture or link strings are stored as null, so the sessions need only null
 * checks to leave them out.
 */
package stuffs.share;

import java.io.Serializable;

public class ShareContent implements Serializable {
    private byte type;
    private int callbackId;
    private String message, picture, link;
    
     public ShareContent(byte argType, String argMessage, String argPicture, String argLink, int argCallbackId) {
        this.type = argType;
        this.message = argMessage;
        if (argPicture != null &&
            argPicture.length() > 0) {
            
            this.picture = argPicture;
        } else {
            this.picture = null;
        }
        if (argLink != null &&
            argLink.length() > 0) {
            
            this.link = argLink;
        } else {
            this.link = null;
        }
        this.callbackId = argCallbackId;
    }
    
    public byte getType() {
        return this.type;
    }
    
    public String getMessage() {
        return this.message;
    }
    
    public int getCallbackId() {
        return this.callbackId;
    }
    
    public String getPicture() {
        return this.picture;
    }
    
    public String getLink() {
        return this.link;
    }
}

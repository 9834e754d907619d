/*
 * Holds a single int vid, passed to the constructor and returned by getVid.
 */
package events;

public class WhatsAppShare {


    private int vid;

    public WhatsAppShare(int vid) {
        this.vid = vid;
    }

    public int getVid() {
        return vid;
    }
}

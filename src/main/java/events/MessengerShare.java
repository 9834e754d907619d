/*
 * Carries one int vid, fixed by the constructor and read through getVid.
 */
package events;

public class MessengerShare {


    private int vid;

    public MessengerShare(int vid) {
        this.vid = vid;
    }

    public int getVid() {
        return vid;
    }
}

/*
 * Pairs an int popup type with a vid; ADD_TAGS_POPUP, value 0, is the only popup constant defined
 * here.
 */
package events;

public final class OpenPopups {

    public static final int ADD_TAGS_POPUP = 0;

    private int popupType;
    private int vid;

    public OpenPopups(int popupType, int vid) {
        this.popupType = popupType;
        this.vid = vid;
    }

    public int getPopupType() {
        return popupType;
    }
    public int getVid() {return vid;}


}

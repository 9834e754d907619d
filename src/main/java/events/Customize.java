/*
 * Value holder for two color strings and an int option, all set by the constructor and read
 * through getters; TAKE_PICTURE and CHOOSE_PICTURE are bare int constants.
 */
package events;

public class Customize {

    public static final int TAKE_PICTURE = 1;
    public static final int CHOOSE_PICTURE = 2;
    String color;
    String colorDark;
    int option;

    public Customize(String color, String colorDark, int option) {
        this.color = color;
        this.colorDark = colorDark;
        this.option = option;
    }

    public String getColor() {
        return color;
    }

    public String getColorDark() {
        return colorDark;
    }
    public int getOption() { return option;}

}

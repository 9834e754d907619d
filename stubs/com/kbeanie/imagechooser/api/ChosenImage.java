// Stand-in for the kbeanie image-chooser library's ChosenImage: the chosen image as a local file.
package com.kbeanie.imagechooser.api;

public class ChosenImage {

    private final String filePathOriginal;

    ChosenImage(String filePathOriginal) {
        this.filePathOriginal = filePathOriginal;
    }

    /** The absolute path of the image file. */
    public String getFilePathOriginal() {
        return filePathOriginal;
    }
}

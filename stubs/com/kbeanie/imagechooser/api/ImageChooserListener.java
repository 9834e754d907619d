// Stand-in for the kbeanie image-chooser library's ImageChooserListener: told, off the UI
// thread, the image chosen or why there is none.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {
    void onImageChosen(ChosenImage image);

    void onError(String reason);
}

// Stand-in for the kbeanie image-chooser library's ImageChooserManager: starts the system image
// picker (type 291) or the camera (type 294) from a fragment and turns the result into a file.
package com.kbeanie.imagechooser.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

    private static final int CAPTURE_PICTURE = 294;

    private final Fragment fragment;
    private final int chooserType;
    private ImageChooserListener listener;
    private File cameraFile;

    public ImageChooserManager(Fragment fragment, int chooserType) {
        this.fragment = fragment;
        this.chooserType = chooserType;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /** Starts the picker or camera; the fragment hands its result to submit. */
    public void choose() {
        Intent intent;
        if (chooserType == CAPTURE_PICTURE) {
            cameraFile = new File(imageDir(fragment.getActivity()), "capture_" + System.currentTimeMillis() + ".jpg");
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        fragment.startActivityForResult(intent, chooserType);
    }

    /** Resolves the returned image to a file on a worker thread, then tells the listener. */
    public void submit(final int requestCode, final Intent data) {
        final Context context = fragment.getActivity().getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onImageChosen(new ChosenImage(imagePath(context, requestCode, data)));
                } catch (IOException e) {
                    listener.onError(e.getMessage());
                }
            }
        }.start();
    }

    private String imagePath(Context context, int requestCode, Intent data) throws IOException {
        if (requestCode == CAPTURE_PICTURE && cameraFile != null && cameraFile.length() > 0) {
            return cameraFile.getAbsolutePath();
        }
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            throw new IOException("No image was returned");
        }
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).getAbsolutePath();
        }
        // A content Uri is copied into a file of our own.
        File file = new File(imageDir(context), "chosen_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot read " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file.getAbsolutePath();
    }

    private static File imageDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }
}

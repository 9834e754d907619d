package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import com.mixpanel.android.util.StackBlurManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    // The Context would serve a RenderScript blur; the stack blur needs none and runs everywhere.
    public Bitmap blur(int radius, Bitmap src, Context context) {
        return blur(radius, src);
    }

    // Stack blur of a copy; src is left as it is.
    public Bitmap blur(int radius, Bitmap src) {
        // A mutable ARGB_8888 copy, because the stack blur writes into the bitmap it gets.
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        StackBlurManager.process(out, radius);
        return out;
    }

    // Gaussian blur with sigma = radius / 2: one pass along the rows, one along the columns.
    public Bitmap gaussBlur(int radius, Bitmap src) {
        // radius must be at least 1; with 0 the weights' exponent is 0/0.
        float[] kernel = new float[2 * radius + 1];
        float sum = 0;
        for (int i = -radius; i <= radius; i++) {
            // exp(-i²/(2σ²)) with σ = radius/2 is exp(-2i²/radius²). For example, radius 2 gives
            // 1, 0.61 and 0.14 at i = 0, 1 and 2 before normalising.
            kernel[i + radius] = (float) Math.exp(-2.0 * i * i / (radius * radius));
            sum += kernel[i + radius];
        }
        for (int i = 0; i < kernel.length; i++) {
            // The weights sum to 1, so overall brightness is unchanged.
            kernel[i] /= sum;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        // The second call swaps width and height because the first returns the image transposed.
        pixels = blurRows(blurRows(pixels, width, height, kernel), height, width, kernel);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // Blurs each row of a width x height image and returns the result transposed, so a second
    // call blurs the columns and turns the image back.
    private int[] blurRows(int[] in, int width, int height, float[] kernel) {
        int r = kernel.length / 2;
        int[] out = new int[in.length];
        float[] channels = new float[4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                channels[0] = channels[1] = channels[2] = channels[3] = 0;
                for (int i = -r; i <= r; i++) {
                    // Near the edges the border pixel repeats, instead of pixels from the next row
                    // or black.
                    int p = in[y * width + Math.min(width - 1, Math.max(0, x + i))];
                    for (int c = 0; c < 4; c++) {
                        // For c = 0 to 3 this takes alpha, red, green and blue, from the top byte
                        // down.
                        channels[c] += kernel[i + r] * ((p >>> (24 - 8 * c)) & 0xff);
                    }
                }
                int pixel = 0;
                for (int c = 0; c < 4; c++) {
                    pixel = (pixel << 8) | Math.min(255, Math.round(channels[c]));
                }
                // Written at x * height + y, which transposes the image.
                out[x * height + y] = pixel;
            }
        }
        return out;
    }

    public Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // Writes <external storage>/folder/name.jpg.
    public void saveAsJpeg(Bitmap bitmap, String folder, String name) throws IOException {
        File file = jpegFile(folder, name);
        // If the folder can't be made, opening the stream throws.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality 100, the least compression; JPEG keeps no alpha.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            out.close();
        }
    }

    // The picture saved by saveAsJpeg, or null when there is none.
    public Bitmap loadJpeg(String folder, String name) {
        File file = jpegFile(folder, name);
        // decodeFile also returns null for a file it can't decode.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    private File jpegFile(String folder, String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), folder), name + ".jpg");
    }

    public Bitmap squareBitmap(Bitmap bitmap) {
        return org.droidparts.util.ui.BitmapUtils.getSquare(bitmap);
    }

    public Bitmap sizetoFirst(Bitmap bitmap, int width, int height) {
        return getResizedBitmap(bitmap, width, height);
    }

    // Draws text (size in sp) in white at the centre of the bitmap.
    public Bitmap drawText(Bitmap bitmap, Context context, String text, int size) {
        // Canvas needs a mutable bitmap. A mutable input is drawn on in place and returned; an
        // immutable one is copied.
        Bitmap out = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // sp to pixels, following the user's font scale.
        paint.setTextSize(size * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(out).drawText(text, out.getWidth() / 2f,
                (out.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        return out;
    }
}

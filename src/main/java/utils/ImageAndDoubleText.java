/*
 * A view that draws its drawable as a square or circular picture on the left, with two lines of
 * text to its right. The constructor reads the styled attributes through the setters, each of
 * which stores a value or updates a paint and invalidates. onDraw converts the drawable to a
 * bitmap, scales it to the smaller canvas side and paints it through a shader over the border
 * paint. It then writes the primary and secondary text, each cut to fit the width left beside the
 * picture. The picture size found while drawing is also what onMeasure reports when the parent
 * sets no limit.
 */
package utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.calrivik.R;

public class ImageAndDoubleText extends ImageView {
	/**
	 * Side of the square picture in pixels, set in onDraw; it is 0 until the first draw, which
	 * matters for an unspecified measure.
	 */
	private int imageSize;

	private int shadowColor = Color.BLACK;

	private int borderWidth;
	private boolean circular;

	private boolean allCaps;

	private String primaryText;
	private String secondaryText;
	private int imageTextPadding;

	private Paint paint;
	private Paint paintBorder;
	private TextPaint primaryTextPaint;
	private TextPaint secondaryTextPaint;
	private Bitmap image;

	public ImageAndDoubleText(Context context) {
		this(context, null);
	}

	public ImageAndDoubleText(Context context, AttributeSet attrs) {
		// The style attribute lets a theme supply defaults for every iadt attribute.
		this(context, attrs, R.attr.imageAndDoubleTextStyle);
	}

	public ImageAndDoubleText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);

		paintBorder = new Paint();
		paintBorder.setAntiAlias(true);

		primaryTextPaint = new TextPaint();
		primaryTextPaint.setAntiAlias(true);
		primaryTextPaint.setStyle(Paint.Style.FILL);

		secondaryTextPaint = new TextPaint();
		secondaryTextPaint.setAntiAlias(true);
		secondaryTextPaint.setStyle(Paint.Style.FILL);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ImageAndDoubleText, defStyle, 0);

		// Width and colour are set only when the border attribute is true, which is also its default.
		if (typedArray.getBoolean(R.styleable.ImageAndDoubleText_iadt_border, true)) {
			// The default border is 3 dp, truncated by the cast; for example, density 2.0 gives 6
			// px.
			int defaultBorderSize = (int) (3 * getContext().getResources()
					.getDisplayMetrics().density);
			Log.v("default", Integer.toString(defaultBorderSize));
			setBorderWidth(typedArray.getDimensionPixelOffset(R.styleable.ImageAndDoubleText_iadt_borderWidth,
					defaultBorderSize));
			setBorderColor(typedArray.getColor(R.styleable.ImageAndDoubleText_iadt_borderColor, Color.WHITE));
		}
		// When the border attribute is false, the border width stays 0 and the border paint keeps
		// its default colour.
		setCircular(typedArray.getBoolean(R.styleable.ImageAndDoubleText_iadt_circular, true));
		setPrimaryTextColor(typedArray.getColor(R.styleable.ImageAndDoubleText_iadt_primaryTextColor, Color.BLACK));

		// Converts dp to pixels. For example, 14 at density 2.0 gives
		// (int)(28 + 0.5) = 28 px.
		int defaultSize = getPixelsFromDP(14, context);
		setPrimaryTextSize(typedArray.getDimensionPixelSize(R.styleable.ImageAndDoubleText_iadt_primaryTextSize, defaultSize));

		setPrimaryText(typedArray.getString(R.styleable.ImageAndDoubleText_iadt_primaryText));

		setSecondaryTextColor(typedArray.getColor(R.styleable.ImageAndDoubleText_iadt_secondaryTextColor, Color.DKGRAY));

		int defaultSecondarySize = getPixelsFromDP(11, context);
		setSecondaryTextSize(typedArray.getDimensionPixelSize(R.styleable.ImageAndDoubleText_iadt_secondaryTextSize,
				defaultSecondarySize));

		setSecondaryText(typedArray.getString(R.styleable.ImageAndDoubleText_iadt_secondaryText));

		setAllCaps(typedArray.getBoolean(R.styleable.ImageAndDoubleText_iadt_allCaps, false));

		int defaultPadding = getPixelsFromDP(10, context);
		setImageTextPadding(typedArray.getDimensionPixelSize(R.styleable.ImageAndDoubleText_iadt_imageTextPadding, defaultPadding));

		// The shadow colour must be set before addShadow, which reads it once when building the
		// shadow layer.
		if (typedArray.getBoolean(R.styleable.ImageAndDoubleText_iadt_shadow, false)) {
			setShadowColor(typedArray.getColor(R.styleable.ImageAndDoubleText_iadt_shadowColor, Color.BLACK));
			addShadow();
		}
		typedArray.recycle();
	}

	public void setPrimaryTextColor(int primaryColor) {
		if (primaryTextPaint != null)
			primaryTextPaint.setColor(primaryColor);
		this.invalidate();
	}

	public void setPrimaryTextSize(int size) {
		if (primaryTextPaint != null)
			primaryTextPaint.setTextSize(size);
		this.invalidate();
	}

	/**
	 * Null is ignored, so passing null keeps the earlier text rather than clearing it.
	 */
	public void setPrimaryText(String text) {
		if (text != null) {
			primaryText = text;
			this.invalidate();
		}
	}

	public void setSecondaryTextColor(int secondaryColor) {
		if (secondaryTextPaint != null)
			secondaryTextPaint.setColor(secondaryColor);
		this.invalidate();
	}

	public void setSecondaryTextSize(int size) {
		if (secondaryTextPaint != null)
			secondaryTextPaint.setTextSize(size);
		this.invalidate();
	}

	public void setSecondaryText(String text) {
		if (text != null) {
			secondaryText = text;
			this.invalidate();
		}
	}

	public void setImageTextPadding(int padding) {
		imageTextPadding = padding;
		this.invalidate();
	}

	/**
	 * Border width changes layout as well as drawing, so a new layout pass is requested.
	 */
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		this.requestLayout();
		this.invalidate();
	}

	public void setBorderColor(int borderColor) {
		if (paintBorder != null)
			paintBorder.setColor(borderColor);
		this.invalidate();
	}

	public void setShadowColor(int sColor) {
		shadowColor = sColor;
		this.invalidate();
	}

	/**
	 * The view switches to a software layer because shadow layers on shapes are drawn in software.
	 * The colour is read from the field now, so a later setShadowColor leaves an existing shadow
	 * unchanged until addShadow runs again.
	 */
	public void addShadow() {
		this.setLayerType(LAYER_TYPE_SOFTWARE, paintBorder);
		paintBorder.setShadowLayer(4.0f, 0.0f, 2.0f, shadowColor);
	}

	public void setAllCaps(boolean caps) {
		allCaps = caps;
		this.invalidate();
	}

	public void setCircular(boolean cir) {
		circular = cir;
		this.invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The bitmap is rebuilt from the current drawable on every draw, so a new drawable appears
		// on the next invalidate.
		image = drawableToBitmap(this.getDrawable());
		// The picture is square, with its side equal to the smaller of the canvas width and
		// height; for example, 400 by 120 gives 120.
		imageSize = canvas.getWidth();

		if (canvas.getHeight() < imageSize) {
			imageSize = canvas.getHeight();
		}

		if (image != null && !image.isRecycled()) {

			// CLAMP repeats edge pixels outside the scaled bitmap. The shader starts at the canvas
			// origin, so the scaled bitmap lines up with the square from (0, 0).
			Shader shader = new BitmapShader(Bitmap.createScaledBitmap(image,
					imageSize, imageSize, true), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint.setShader(shader);

			// Example: imageSize 100 and borderWidth 6 give 44, so the circle centre is at 50, 50,
			// the middle of the square.
			int circleCenter = (imageSize - (borderWidth * 2)) / 2;

			if (circular) {

				// The border paint goes first so the picture is painted over it; both circles use
				// radius imageSize / 2 minus 4, for example 46 for 100.
				canvas.drawCircle(borderWidth + circleCenter, borderWidth
						+ circleCenter, ((imageSize) / 2) - 4.0f, paintBorder);
				canvas.drawCircle(borderWidth + circleCenter, borderWidth
						+ circleCenter, (imageSize / 2) - 4.0f, paint);
			} else {
				// The rectangle spans the full picture width from the left edge and is centred
				// vertically in the view's height.
				canvas.drawRect(0, (this.getHeight() / 2) - (imageSize / 2), imageSize,
						(this.getHeight() / 2) + (imageSize / 2), paintBorder);
				canvas.drawRect(0, (this.getHeight() / 2) - (imageSize / 2), imageSize,
						(this.getHeight() / 2) + (imageSize / 2), paint);
			}
		}
		// Integer division makes this 2 per full 100 px of height; for example, height 250 gives
		// 4, and any height under 100 gives 0.
		int textHelper = ((canvas.getHeight() / 100) * 2);

		if (primaryText != null) {
			if (allCaps) {
				// Upper-casing before ellipsizing measures the same letters that are drawn. The
				// width left is the canvas width minus the picture and padding; for example, 400 -
				// 100 - 20 = 280 px.
				String primary = (String) TextUtils.ellipsize(primaryText.toUpperCase(),
						primaryTextPaint, canvas.getWidth() - imageSize
								- imageTextPadding, TextUtils.TruncateAt.END);

				// The baseline sits just above the vertical middle, raised by textHelper.
				canvas.drawText(primary.toUpperCase(), imageSize + imageTextPadding,
						(this.getHeight() / 2) - textHelper, primaryTextPaint);
			} else {
				String primary = (String) TextUtils.ellipsize(primaryText,
						primaryTextPaint, canvas.getWidth() - imageSize
								- imageTextPadding, TextUtils.TruncateAt.END);
				canvas.drawText(primary, imageSize + imageTextPadding,
						(this.getHeight() / 2) - textHelper, primaryTextPaint);
			}
		}

		if (secondaryText != null) {
			if (allCaps) {
				String secondary = (String) TextUtils.ellipsize(secondaryText.toUpperCase(),
						secondaryTextPaint, canvas.getWidth() - imageSize
								- imageTextPadding, TextUtils.TruncateAt.END);
				// The secondary baseline is one primary text size below the primary one; for
				// example, height 200, primary size 28 and textHelper 4 give baselines 96 and 124.
				canvas.drawText(secondary.toUpperCase(), imageSize + imageTextPadding,
						(this.getHeight() / 2) + primaryTextPaint.getTextSize()
								- textHelper, secondaryTextPaint);
			} else {
				String secondary = (String) TextUtils.ellipsize(secondaryText,
						secondaryTextPaint, canvas.getWidth() - imageSize
								- imageTextPadding, TextUtils.TruncateAt.END);
				canvas.drawText(secondary, imageSize + imageTextPadding,
						(this.getHeight() / 2) + primaryTextPaint.getTextSize()
								- textHelper, secondaryTextPaint);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// EXACTLY and AT_MOST both take the full offered size; only an unspecified spec falls back
		// to the last drawn picture size.
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else {
			result = imageSize;
		}

		return result;
	}

	private int measureHeight(int measureSpecHeight) {
		int result = 0;

		int specMode = MeasureSpec.getMode(measureSpecHeight);
		int specSize = MeasureSpec.getSize(measureSpecHeight);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			// The child can be as large as it wants up to the specified size.
			result = specSize;
		} else {
			result = imageSize;
		}

		// Two extra pixels are added to the measured height in every mode.
		return result + 2;
	}

	public Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable == null) {
			return null;
		}
		// A BitmapDrawable's own bitmap is returned directly rather than redrawn.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			return bitmapDrawable.getBitmap();
		}

		// Any other drawable is rendered into a new ARGB_8888 bitmap at its intrinsic size.
		try {
			// A drawable without an intrinsic size, such as a colour, is drawn into a 1 px bitmap.
			bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
					Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getHeight(), canvas.getHeight());
			drawable.draw(canvas);
		} catch (OutOfMemoryError e) {
			// When memory runs out, the error is reported to Flurry and null is returned, so
			// onDraw skips the picture and draws only the text.
			FlurryAgent.onError("ImageAndDoubleText", "Out of memory error", e);
		}

		return bitmap;
	}

	int getPixelsFromDP(float dp, Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel.
		int pixels = (int) (dp * scale + 0.5f);
		return pixels;
	}
}

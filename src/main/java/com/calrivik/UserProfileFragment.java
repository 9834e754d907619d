/*
 * Builds a user profile screen: a header with a circular avatar and a blurred copy of that picture
 * behind it, above three tabbed lists whose scrolling slides the header up. onCreateView reads
 * credentials from shared preferences and starts an async request for the following count. It
 * shows the avatar from a locally saved JPEG or else downloads it, then wires the tab strip and
 * pager. A picked or captured picture goes through getThumbnail into BackgroundBlur, which
 * resizes, saves, blurs and cross-fades it into the header, then calls saveToServer to upload the
 * saved JPEG. The fragment receives Customize events through EventBus between registration in
 * onCreateView or onResume and unregistration in onStop.
 */
package com.calrivik;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.flurry.android.FlurryAgent;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import events.Customize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import popups.PointsPopup;
import popups.ProfileCustomDialog;

import utils.AlphaForegroundColorSpan;
import utils.BitmapUtils;
import utils.CircleImageView;
import utils.PhoneProfiler;
import utils.Points;
import utils.ScrollTabHolder;
import utils.ScrollTabHolderFragment;
import utils.StringUtils;

/**
 * Acts as the ScrollTabHolder given to every tab fragment, so list scrolls arrive in onScroll.
 * Page changes arrive in onPageSelected, and chooser results arrive in onImageChosen.
 */
public class UserProfileFragment extends Fragment implements ScrollTabHolder,
		ViewPager.OnPageChangeListener, ImageChooserListener {

	/**
	 * Bundle keys that PagerAdapter.getItem writes into each tab fragment's arguments.
	 */
	private static final String ARG_POSITION = "position";
	private static final String ARG_TYPE = "type";
	private static final String ARG_ARTIST_NAME = "artist";

	/**
	 * Longest side, in pixels, above which getThumbnail asks the decoder to subsample.
	 */
	private static int THUMBNAIL_SIZE = 400;

	private AlphaForegroundColorSpan mAlphaForegroundColorSpan;
	private SpannableString mSpannableString;

	private ImageView mHeaderPicture;
	private CircleImageView mHeaderLogo;
	private View mHeader;

	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;

	/**
	 * Lowest translationY the header may reach, set to the negative minimum header height, so the
	 * header never hides entirely.
	 */
	private int mMinHeaderTranslation;
	private int mMinHeaderHeight;

	/**
	 * Full header height, added by getScrollY once the first visible row is past row 0.
	 */
	private int mHeaderHeight;

	/**
	 * Cached by getActionBarHeight; 0 means it has not been resolved yet.
	 */
	private int mActionBarHeight;
	public String userID;
	public String userName;
	public String userToken;
	public int videosPlayed;
	public int followingNum;
	private View view;
	private TypedValue mTypedValue = new TypedValue();
	private TextView plays;
	private TextView following;
	private TextView mHeaderName;
	ActionBar actionBar;
	/**
	 * Action bar opacity derived from header translation in onScroll, kept in 0..255.
	 */
	private int alpha = 0;
	ColorDrawable actionBarDrawable;
	private final OkHttpClient client = new OkHttpClient();
	public boolean loggedIn;
	BitmapUtils bu = new BitmapUtils();

	private ImageChooserManager imageChooserManager;
	private String filePath;
	private int chooserType;
	/**
	 * True when the avatar came from the saved JPEG. BackgroundBlur rewrites the saved file only
	 * while this is false, so a picture just read from disk is not written back.
	 */
	public boolean jpegLoaded;

	public UserProfileFragment() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must run before userInfo, whose request URL is built from userID and userToken.
		getPrefs();
		userInfo();

		// Subscribes to Customize events; onStop unregisters and onResume registers again.
		EventBus.getDefault().register(this);
		mMinHeaderHeight = getResources().getDimensionPixelSize(
				R.dimen.min_header_height);
		mHeaderHeight = getResources().getDimensionPixelSize(
				R.dimen.header_height);
		// For example, a minimum header height of 100 px gives -100, the floor used in onScroll.
		mMinHeaderTranslation = -mMinHeaderHeight;

		view = inflater.inflate(R.layout.fragment_user_profile, container,
				false);

		Points pointsUtil = new Points();
		pointsUtil.pointStartupPopup(getActivity());
		pointsUtil.getPointsFromServer(
				getActivity().getString(R.string.server_address), getActivity());
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		mHeaderPicture = (ImageView) view.findViewById(R.id.header_picture);
		mHeaderName = (TextView) view.findViewById(R.id.name);

		plays = (TextView) view.findViewById(R.id.plays);
		following = (TextView) view.findViewById(R.id.following);
		// Shows points and the following count at once; userInfo's callback calls setInfo again
		// when the server reply updates followingNum.
		setInfo();

		mHeaderLogo = (CircleImageView) view.findViewById(R.id.header_logo);
		mHeader = view.findViewById(R.id.header);

		if (loggedIn) {
			mHeaderName.setText(userName);
			bu = new BitmapUtils();

			try {
				// The saved JPEG is tried first; only when it is absent is the picture fetched
				// from a URL built from a SHA1 hash of a fixed prefix plus userID.
				Bitmap prof = bu.loadJpeg("Calrivik", "profilePicture");
				if (prof != null) {
					mHeaderLogo.setImageBitmap(prof);
					jpegLoaded = true;
					setUserImage(prof);

				} else {
					StringUtils s = new StringUtils();
					String hash = s.SHA1("ror1" + userID);
					String artistUrl = "http://userimages.example/" + hash
							+ ".jpg";
					// Glide decodes into a 500x500 target and hands the bitmap to onResourceReady.
					Glide.with(this)
							.load(artistUrl)
							.asBitmap()
							.into(new SimpleTarget<Bitmap>(500, 500) {

								@Override
								public void onResourceReady(
										final Bitmap resource,
										GlideAnimation glideAnimation) {

									// The callback can arrive after the fragment is detached, when
									// getActivity returns null.
									if (getActivity() != null) {
										getActivity().runOnUiThread(
												new Runnable() {

													@Override
													public void run() {

														mHeaderLogo
																.setImageBitmap(resource);
														try {
															// Stores the downloaded picture so the next loadJpeg
															// call finds it and skips the download.
															bu.saveAsJpeg(
																	resource,
																	"Calrivik",
																	"profilePicture");
														} catch (IOException e) {
															e.printStackTrace();
														}
													}
												});
									}
									// Starts the header background and blur. Unless jpegLoaded was
									// set earlier, BackgroundBlur also saves this picture and then
									// uploads it.
									setUserImage(resource);
								}
							});
				}
			} catch (Exception e) {
				FlurryAgent.onError("User profile picture",
						"Failed to set image e", e);
			} catch (Throwable t) {
				FlurryAgent.onError("User profile picture",
						"Failed to set image t", t);
			}
		}
		mHeaderLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customizeWindow(getActivity());
			}
		});

		mPagerSlidingTabStrip = (PagerSlidingTabStrip) view
				.findViewById(R.id.tabs);
		mPagerSlidingTabStrip.setShouldExpand(true);

		PhoneProfiler profiler = new PhoneProfiler();
		PhoneProfiler.sQuality screenQuality = profiler.screenQuality(getActivity());
		// Low quality screens get smaller tab text.
		if (screenQuality == PhoneProfiler.sQuality.sLOW) {
			mPagerSlidingTabStrip.setTextSize(15);
		}
		Log.v("View pager", Integer.toString(mPagerSlidingTabStrip
				.getTextSize()));

		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		// With three tabs, a limit of 3 keeps every tab page instantiated while another is shown.
		mViewPager.setOffscreenPageLimit(3);

		mPagerAdapter = new PagerAdapter(getChildFragmentManager());

		// Set before setAdapter so getItem can hand this fragment to each tab it creates as that
		// tab's scroll listener.
		mPagerAdapter.setTabHolderScrollingContent(this);

		mPagerSlidingTabStrip.setIndicatorColor(Color.argb(255, 234, 43, 89));
		mPagerSlidingTabStrip.setTextColor(Color.argb(255, 234, 43, 89));
		mViewPager.setAdapter(mPagerAdapter);
		mPagerSlidingTabStrip.setViewPager(mViewPager);
		// The tab strip forwards page changes here, reaching onPageSelected.
		mPagerSlidingTabStrip.setOnPageChangeListener(this);

		mSpannableString = new SpannableString(getString(R.string.app_name));
		mAlphaForegroundColorSpan = new AlphaForegroundColorSpan(0xffffffff);
		((Calrivik) getActivity()).Title(35);

		actionBar = getActivity().getActionBar();
		// Starts fully transparent because alpha is still 0.
		actionBarDrawable = new ColorDrawable(Color.argb(alpha, 8, 6, 7));
		// The points label is the same view as plays. Tapping it opens the points popup with the
		// stored videosPlayed count.
		Button points = (Button) view.findViewById(R.id.plays);
		points.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FlurryAgent.logEvent("Points_Button");
				PointsPopup pp = new PointsPopup();
				pp.pointsPopup(getActivity(),
						Integer.toString(videosPlayed));
			}
		});
		FlurryAgent.logEvent("User_Bio");
		return view;
	}

	/**
	 * Shows the sharp bitmap immediately; BackgroundBlur later replaces it with the blurred
	 * version by cross-fade. The thread pool executor lets it run in parallel with other
	 * AsyncTasks instead of queueing behind them.
	 */
	public void setUserImage(Bitmap bm) {
		mHeaderPicture.setImageBitmap(bm);
		BackgroundBlur bBlur = new BackgroundBlur();
		bBlur.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new Bitmap[] { bm });
	}

	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
		// onCreateView does not run again when the fragment comes back from stop, so onResume
		// handles re-registration.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// On first display onCreateView has already registered, and EventBus fails when an already
		// registered subscriber registers again.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		((Calrivik) getActivity()).setNavBarColours(R.id.profileIcon, R.id.profile);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Uploads the JPEG saved on disk, not the blurred header image, recompressed at quality 100
	 * and posted with type=33 plus the stored credentials. Any exception, such as no saved file
	 * making prof null, ends the upload without a message.
	 */
	public void saveToServer() {
		bu = new BitmapUtils();
		try {
			Bitmap prof = bu.loadJpeg("Calrivik", "profilePicture");

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			prof.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
			byte[] byteArray = byteArrayOutputStream.toByteArray();

			String postUrl = getString(R.string.server_address) + "?type=33&userid="
					+ userID + "&usertoken=" + userToken;

			Request request = new Request.Builder().url(postUrl)
					.post(RequestBody.create(MEDIA_TYPE_JPEG, byteArray))
					.build();

			// The response body is not read; only a failure is logged.
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					Log.v("image save fail", "failed");
				}

				@Override
				public void onResponse(Response response) throws IOException {
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Content type attached to the uploaded JPEG body.
	 */
	public static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpg; charset=utf-8");

	private void chooseImage() {
		// 291: pick picture request
		imageChooserManager = new ImageChooserManager(this, 291);
		imageChooserManager.setImageChooserListener(this);
		try {
			imageChooserManager.choose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any earlier manager, so onActivityResult submits to the manager of the most recent
	 * request.
	 */
	private void takePicture() {
		// 294: capture picture request
		imageChooserManager = new ImageChooserManager(this, 294);
		imageChooserManager.setImageChooserListener(this);
		try {
			imageChooserManager.choose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the two chooser request codes are passed on; the manager then reports through
		// onImageChosen or onError.
		if (requestCode == 291 || requestCode == 294) {
			imageChooserManager.submit(requestCode, data);
		}
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (image != null) {
						Bitmap bm = null;
						try {
							bm = getThumbnail(new File(image
									.getFilePathOriginal()).toString());

						} catch (IOException e) {
							e.printStackTrace();
						}
						if (bm != null) {
							mHeaderLogo.setImageBitmap(bm);
						}
						jpegLoaded = false;
						BackgroundBlur bBlur = new BackgroundBlur();
						bBlur.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Bitmap[] { bm });
					}
				}
			});
		}
	}

	/**
	 * Requests type=34 for the stored user. The reply must be a JSON array whose first object may
	 * carry "following". followingNum is written on the network callback thread, then setInfo runs
	 * on the UI thread.
	 */
	public void userInfo() {
		String url = getActivity().getResources()
				.getString(R.string.server_address)
				+ "?type=34"
				+ "&userid="
				+ userID
				+ "&usertoken=" + userToken;

		Request request = new Request.Builder().url(url).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.v("fail", "failed");
			}

			@Override
			public void onResponse(Response response) throws IOException {
				final String res = response.body().string();
				try {

					JSONObject jo = new JSONArray(res).getJSONObject(0);

					if (jo.has("following")) {
						followingNum = jo.getInt("following");
					}
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setInfo();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reads the points total through Points.getPoints and formats both labels. Fragment.getString
	 * throws when the fragment is not attached, and such failures are reported to Flurry instead
	 * of crashing.
	 */
	public void setInfo() {
		try {
			plays.setText(getString(R.string.up_points) + " "
					+ Points.getPoints(getActivity()));
			following.setText(getString(R.string.up_following) + " "
					+ Integer.toString(followingNum));
		} catch (Exception e) {
			FlurryAgent.onError("User profile Set Info",
					"Failed to set info", e);
		}
	}

	@Override
	public void onError(String path) {
		Log.v("path", path);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void customizeWindow(Context context) {
		FlurryAgent.logEvent("profile image clicked");
		Bundle bundle = new Bundle();
		DialogFragment profileDialog = new ProfileCustomDialog();
		profileDialog.setArguments(bundle);
		profileDialog.show(getFragmentManager(), "profile_custom");
	}

	/**
	 * Background pipeline for a profile picture: resize to 400x400, save it while jpegLoaded is
	 * false, post a Customize event, then apply two blur passes. onPostExecute cross-fades the
	 * result into the header and uploads.
	 */
	class BackgroundBlur extends AsyncTask<Bitmap, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Bitmap... params) {
			try {
				params[0] = bu.getResizedBitmap(params[0], 400, 400);
				try {
					if (jpegLoaded == false) {
						bu.saveAsJpeg(params[0], "Calrivik", "profilePicture");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Option 0 makes this fragment's onEvent ignore the event.
				EventBus.getDefault().post(new Customize("", "", 0));
				params[0] = bu.blur(17, params[0]);
				params[0] = bu.gaussBlur(8, params[0]);
			} catch (Exception e) {
				// If any step throws, the user gets a toast and params[0] keeps the result of the
				// last step that finished.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									getActivity(),
									"Unable to display image please try again",
									Toast.LENGTH_LONG).show();

						}
					});
				}
				FlurryAgent.onError("User profile",
						"Failed to select a image", e);
			}
			return params[0];
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Skipped if the fragment was detached meanwhile. With an existing drawable the new image
		 * cross-fades in over 1500 ms; otherwise it is set directly. Each completed blur ends with
		 * saveToServer.
		 */
		@Override
		protected void onPostExecute(final Bitmap result) {

			if (getActivity() != null) {
				Drawable currentDrawable = mHeaderPicture.getDrawable();
				final Drawable d = new BitmapDrawable(getResources(), result);
				if (currentDrawable != null) {
					Drawable[] arrayDrawable = new Drawable[] {
							currentDrawable, d };
					TransitionDrawable transitionDrawable = new TransitionDrawable(
							arrayDrawable);
					transitionDrawable.setCrossFadeEnabled(true);
					mHeaderPicture.setImageDrawable(transitionDrawable);
					transitionDrawable.startTransition(1500);
				} else {
					mHeaderPicture.setImageBitmap(result);
				}
				saveToServer();
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		// valueAt reads by index, not key. It matches the position because getItem stores holders
		// under keys 0, 1 and 2.
		SparseArrayCompat<ScrollTabHolder> scrollTabHolders = mPagerAdapter
				.getScrollTabHolders();
		ScrollTabHolder currentHolder = scrollTabHolders.valueAt(position);
		if (currentHolder != null) {
			// Passes the visible header height, for example a 300 px header translated by -120
			// gives 180, so the new tab can line its list up with the header.
			currentHolder.adjustScroll((int) (mHeader.getHeight() + ViewHelper
					.getTranslationY(mHeader)));
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount, int pagePosition) {
		// Only the tab currently shown moves the header; offscreen tabs also report scrolls.
		if (mViewPager.getCurrentItem() == pagePosition) {
			int scrollY = getScrollY(view);
			// Example: scrollY 50 with a floor of -100 gives max(-50, -100) = -50. The ratio is
			// then 0.5 and alpha rounds 127.5 up to 128.
			ViewHelper.setTranslationY(mHeader,
					Math.max(-scrollY, mMinHeaderTranslation));
			float ratio = clamp(ViewHelper.getTranslationY(mHeader)
					/ mMinHeaderTranslation, 0.0f, 1.0f);
			alpha = Math.round(clamp(255 * ratio, 0, 255));
			setActionBarDrawable(alpha);
		}
	}

	public void setActionBarDrawable(int a) {
	}

	@Override
	public void adjustScroll(int scrollHeight) {
	}

	/**
	 * Estimates the list's scroll offset by assuming every row is as tall as the first visible
	 * child. An empty list gives 0.
	 */
	public int getScrollY(AbsListView view) {
		View c = view.getChildAt(0);
		if (c == null) {
			return 0;
		}
		int firstVisiblePosition = view.getFirstVisiblePosition();
		int top = c.getTop();
		int headerHeight = 0;
		if (firstVisiblePosition >= 1) {
			headerHeight = mHeaderHeight;
		}
		// Example: first visible row 2, row height 100, child top -30, header 300 gives 30 + 200 +
		// 300 = 530.
		return -top + (firstVisiblePosition * c.getHeight()) + headerHeight;
	}

	/**
	 * The second argument is the lower bound and the third is the upper bound. For example,
	 * clamp(1.4f, 0, 1) gives 1, and clamp(-0.2f, 0, 1) gives 0.
	 */
	public static float clamp(float value, float min, float max) {
		return Math.max(Math.min(value, max), min);
	}

	public void getPrefs() {
		SharedPreferences sharedPref = getActivity().getSharedPreferences(
				"UserCred", Context.MODE_PRIVATE);
		loggedIn = sharedPref.getBoolean("loggedIn", false);
		userID = sharedPref.getString("userID", "null");
		userToken = sharedPref.getString("userToken", "null");
		userName = sharedPref.getString("userName", "null");
		videosPlayed = sharedPref.getInt("videosPlayed", 0);
	}

	public int getActionBarHeight() {
		if (mActionBarHeight != 0) {
			return mActionBarHeight;
		}
		// Resolves the theme's actionBarSize attribute and converts it to pixels for the current
		// display metrics.
		getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize,
				mTypedValue, true);
		mActionBarHeight = TypedValue.complexToDimensionPixelSize(
				mTypedValue.data, getResources().getDisplayMetrics());
		return mActionBarHeight;
	}

	private ImageView getActionBarIconView() {
		return (ImageView) getActivity().findViewById(android.R.id.home);
	}

	/**
	 * The first decode reads only the image bounds. If the file cannot be decoded, outWidth stays
	 * -1 and the method returns null.
	 */
	public static Bitmap getThumbnail(String path) throws IOException {
		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true;
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeFile(path, onlyBoundsOptions);

		Bitmap thumbnailBitmap = null;
		if ((onlyBoundsOptions.outWidth != -1)
				&& (onlyBoundsOptions.outHeight != -1)) {

			final int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
					: onlyBoundsOptions.outWidth;

			double ratio = 1.0;
			if (originalSize > THUMBNAIL_SIZE) {
				// Both operands are int, so the ratio is truncated. A 3000x2000 image gives 3000 /
				// 400 = 7, and the sample size becomes 4 (750x500).
				ratio = originalSize / THUMBNAIL_SIZE;
			}
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
			bitmapOptions.inDither = true;
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap scaledBitmap = BitmapFactory.decodeFile(path, bitmapOptions);
			int width = 0;
			// The shorter side becomes the square side: 750x500 gives a 500x500 crop.
			if (scaledBitmap.getHeight() > scaledBitmap.getWidth()) {
				width = scaledBitmap.getWidth();
			} else {
				width = scaledBitmap.getHeight();
			}
			thumbnailBitmap = scaleCenterCrop(scaledBitmap, width, width);
		}
		return thumbnailBitmap;
	}

	/**
	 * Parameters are height then width. Example: a 750x500 source into 500x500 gives xScale 0.667
	 * and yScale 1, so scale is 1 and left is -125. That trims 125 px from each side.
	 */
	public static Bitmap scaleCenterCrop(Bitmap source, int newHeight,
			int newWidth) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();

		// Compute the scaling factors to fit the new height and width,
		// respectively.
		// To cover the final image, the final scaling will be the bigger
		// of these two.
		float xScale = (float) newWidth / sourceWidth;
		float yScale = (float) newHeight / sourceHeight;
		float scale = Math.max(xScale, yScale);

		// Now get the size of the source bitmap when scaled
		float scaledWidth = scale * sourceWidth;
		float scaledHeight = scale * sourceHeight;

		// Let's find out the upper left coordinates if the scaled bitmap
		// should be centered in the new size give by the parameters
		float left = (newWidth - scaledWidth) / 2;
		float top = (newHeight - scaledHeight) / 2;

		// The target rectangle for the new, scaled version of the source
		// bitmap
		RectF targetRect = new RectF(left, top, left + scaledWidth, top
				+ scaledHeight);

		// Finally, we create a new bitmap of the specified size and draw our
		// new,
		// scaled bitmap onto it.
		Bitmap dest = Bitmap.createBitmap(newWidth, newHeight,
				source.getConfig());
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(source, null, targetRect, null);

		return dest;
	}

	/**
	 * Rounds the ratio down to a power of two for inSampleSize: 7 gives 4 and 1 gives 1. Ratios
	 * below 1 floor to 0, so 1 is returned to avoid a zero sample size.
	 */
	private static int getPowerOfTwoForSampleRatio(double ratio) {
		int k = Integer.highestOneBit((int) Math.floor(ratio));
		Log.v("profile image", Integer.toString(k));
		if (k == 0)
			return 1;
		else
			return k;
	}

	/**
	 * EventBus 2 delivers events to methods named onEvent. Option 0, as posted by BackgroundBlur,
	 * triggers nothing; only the take-picture and choose-picture options start a chooser.
	 */
	public void onEvent(Customize event) {
		if (event.getOption() != 0) {
			if (event.getOption() == Customize.TAKE_PICTURE) {
				takePicture();
			} else if (event.getOption() == Customize.CHOOSE_PICTURE) {
				chooseImage();
			}
		}
	}

	/**
	 * Supplies three tab fragments and records each one under its position in mScrollTabHolders,
	 * the map onPageSelected uses to find the shown tab.
	 */
	public class PagerAdapter extends FragmentPagerAdapter {

		private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;
		private ScrollTabHolder mListener;

		public PagerAdapter(FragmentManager fm) {
			super(fm);
			mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
		}

		public void setTabHolderScrollingContent(ScrollTabHolder listener) {
			mListener = listener;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions outside 0..2 get a null title.
			String string = null;
			switch (position) {
			case 0:
				string = getString(R.string.playlists);
				break;
			case 1:
				string = getString(R.string.up_recent);
				break;
			case 2:
				string = getString(R.string.following);
				break;
			default:
				break;
			}
			return string;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {

			Bundle b = new Bundle();
			SmallListFragment smallArtistFragment;
			PlayListListFragment playListFragment;
			switch (position) {
			case 0:
				b.putInt(ARG_POSITION, position);
				// Each tab's list fragment gets its position and a distinct type number through
				// its arguments.
				b.putInt(ARG_TYPE, 57);
				playListFragment = new PlayListListFragment();
				playListFragment.setArguments(b);
				mScrollTabHolders.put(position, playListFragment);
				if (mListener != null) {
					playListFragment.setScrollTabHolder(mListener);
				}
				return playListFragment;
			case 1:
				b.putInt(ARG_POSITION, position);
				b.putInt(ARG_TYPE, 27);
				smallArtistFragment = new SmallListFragment();
				smallArtistFragment.setArguments(b);
				mScrollTabHolders.put(position, smallArtistFragment);
				if (mListener != null) {
					smallArtistFragment.setScrollTabHolder(mListener);
				}
				return smallArtistFragment;
			case 2:
				b.putInt(ARG_POSITION, position);
				b.putInt(ARG_TYPE, 19);
				smallArtistFragment = new SmallListFragment();
				smallArtistFragment.setArguments(b);
				mScrollTabHolders.put(position, smallArtistFragment);
				if (mListener != null) {
					smallArtistFragment.setScrollTabHolder(mListener);
				}
				return smallArtistFragment;
			case 3:
			// getCount returns 3, so the pager never requests position 3 or higher.
			default:
				return null;
			}
		}

		public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() {
			return mScrollTabHolders;
		}

	}

}

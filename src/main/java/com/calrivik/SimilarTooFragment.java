/*
 * Shows a video's detail page: a top card for the current video (artist, track, up to three tag
 * buttons and an artist image), a like/share/tag bar, and below them rows of related videos
 * fetched from the server in pages. onCreateView reads the saved credentials, takes the current
 * video from the arguments, wires the bar and list listeners, then calls updateListView, which
 * starts a DownloadItems task. On its background thread, getJSONData waits for a connection and
 * enqueues an HTTP request whose callback fills jsonArray and sets jsonLoaded. retrieveItems polls
 * that flag and parses the array into ListElements, which onPostExecute appends to the adapter.
 * The scroll listener starts later pages near the list end, and isLoading blocks a new page while
 * one is loading.
 */
package com.calrivik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import fragments.AddTagsDialog;
import fragments.AddToPlaylist;
import fragments.LoginDialogFragment;
import fragments.ShareDialog;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.LengthComparator;
import utils.NetworkUtils;
import utils.Points;

import video.DraggablePanel;
import video.DraggableView;

public class SimilarTooFragment extends Fragment {
	private SimilarTooListViewAdapter arrayAdapter = null;
	/**
	 * Rows from the end of the list at which the scroll listener starts the next page.
	 */
	private static final int LOAD_AHEAD_SIZE = 10;
	/**
	 * Row count requested from each DownloadItems task; retrieveItems reads exactly this many
	 * entries.
	 */
	private static final int BLOCK_SIZE = 30;
	/**
	 * Step added to totalSizeToBe each time the scroll listener starts a page. A page only starts
	 * while totalSizeToBe is at most the current item count, so the list must have caught up
	 * before another load.
	 */
	private static final int INCREMENT_TOTAL_MINIMUM_SIZE = 15;
	private int totalSizeToBe = 0;
	/**
	 * True from DownloadItems.onPreExecute until onPostExecute; the scroll listener and
	 * updateListView start no task while it is set.
	 */
	public boolean isLoading = false;
	// set by the request's callback thread, read by the waiting task
	public volatile boolean jsonLoaded = false;
	public boolean loggedIn = false;
	Context context;
	public int type;
	public String userID;
	public String userToken;
	TextView likeText;
	TextView shareText;
	TextView tagText;
	public boolean isConnected;
	public String artistName;
	public String serverAddress;
	ImageButton likeButton;
	ImageButton shareButton;
	ImageButton tagButton;
	public boolean firstRun=true;
	/**
	 * Paging window sent as the current and amount query values. Both grow by 30 after each parsed
	 * response, and updateListView resets them.
	 */
	private int current =0;
	private int amount =30;
	public boolean shouldFlurry = true;
	public String JSONValue;
	/**
	 * Latest page from the server, written on the request's callback thread and read by
	 * retrieveItems on the task thread.
	 */
	public JSONArray jsonArray;
	private final OkHttpClient client = new OkHttpClient();
	/**
	 * Scratch width and paint used by fitAmount to measure tag text.
	 */
	int text_width;
	Paint paintMeasure = new Paint();
	enum Orientation {
		LEFT,PORTRAIT,RIGHT
	}

	ListView listView;
	/**
	 * Holds one entry; overflow menus compare the chosen name with index 0 to pick "add to
	 * playlist".
	 */
	List<String> popupMenuNames;

	ArrayList<ListElement> items;

	Display display;
	/**
	 * The current video as a one-element list; the bar and the top card read index 0.
	 */
	List<ListElement>  singleItem;
	View view;
	int position;
	Surface surface;
	Point Size;
	int width;
	int height;
	/**
	 * Width budget that fitAmount compares the summed tag widths against.
	 */
	int avaliableWidth;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.similar_too_fragment, container, false);
		// Reads loggedIn, userID and userToken before any button can use them.
		this.getPrefs();
		context = getActivity();
		this.popupMenuNames = new ArrayList<>();
		this.popupMenuNames.add("Add to playlist");
		Bundle extras = getArguments();
		// setVideoBar and the top card read singleItem.get(0), so the arguments must supply a
		// non-empty list under "singleItem".
		if(extras != null && extras.containsKey("position")){
			position = extras.getInt("position");
			singleItem = (ArrayList<ListElement>)extras.getSerializable("singleItem");
		}
		serverAddress = getResources().getString(R.string.server_address);
		setVideoBar();
		Log.v("similar too", "view created");
		listView = (ListView) view.findViewById(R.id.listView);
		View vi = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.blank_footer, null);
		vi.setMinimumHeight(height / 14);
		// A blank footer row sits below the last video.
		listView.addFooterView(vi);
		listView.setOnScrollListener(new EndlessListScrollListener());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks on the top card (position 0) are ignored. So are positions outside the
				// adapter's list, such as the footer, because getArtistAt returns "Null" for
				// those.
				if(arrayAdapter.getArtistAt(position).equals("Null") || position == 0){
					return;
				}
				FlurryAgent.logEvent("Video_Page_Opened");
				// The clicked row is copied into a new one-element list and handed to the hosting
				// activity as the next video.
				List<ListElement> nextVideo = getSingle(arrayAdapter.getList(), position);
				((Calrivik)getActivity()).sAddVideo(nextVideo);
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev)
			{

				// While a finger is down or moving on the list, the drag view of the host's panel
				// is locked; lifting the finger unlocks it. Returning false leaves the event to
				// the list's own scrolling.
				if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_DOWN){
					DraggablePanel dp = ((Calrivik) getActivity()).draggablePanel;
					DraggableView dv = dp.getDragView();
					dv.lockDragView();
				}
				else if (ev.getAction() == MotionEvent.ACTION_UP){
					DraggablePanel dp = ((Calrivik) getActivity()).draggablePanel;
					DraggableView dv = dp.getDragView();
					dv.unlockDragView();
					Log.v("Draggy down issues", "action up on similar too");
				}
				return false;
			}
		});
		setVideoBar();
		// Starts the first page of related videos for the current item.
		this.updateListView(singleItem);
		return view;
	}


	/**
	 * Points the list at a new current video and starts its first page.
	 */
	public void updateListView(List<ListElement> singleItem){
		// An adapter exists only on a second or later call. Its rows are cleared and the paging
		// state and flags are reset, so the new request starts again at current 0 with amount 30.
		if(arrayAdapter != null) {
			arrayAdapter.clear();
			jsonArray = null;
			isLoading = false;
			JSONValue = "";
			jsonLoaded = false;
			firstRun = true;
			shouldFlurry = true;
			current = 0;
			amount = 30;
			Log.v("fragment", "arrayAdapter null");
		}
		this.singleItem = singleItem;
		if(view == null){
			Log.v("similar too", "view == null");
		}
		if(listView == null){
		}
		// the list's scroll listener may have started this first block already
		if (!isLoading) {
			// onPreExecute runs inside executeOnExecutor on this thread, so isLoading is true
			// before the scroll listener can fire on the new adapter.
			DownloadItems downloadAction = new DownloadItems();
			downloadAction.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					0, BLOCK_SIZE);
		}
		// The adapter is replaced after the task has started. onPostExecute runs later on the main
		// thread, so it reads this new adapter from the field and adds rows to it.
		arrayAdapter = new SimilarTooListViewAdapter(getActivity(), R.layout.small_list_row, new ArrayList<ListElement>());
		listView.setAdapter(arrayAdapter);
		Log.v("Fragment finder","From fragment: " + Integer.toString(position));
	}

	/**
	 * Finds the bar's controls in the inflated view and sets the like icon from the current item.
	 * Each icon and its label share one click handler, so both react the same way.
	 */
	public void setVideoBar(){
		likeButton = (ImageButton)view.findViewById(R.id.like);
		likeText = (TextView)view.findViewById(R.id.likeText);
		shareButton = (ImageButton)view.findViewById(R.id.share);
		shareText = (TextView)view.findViewById(R.id.shareText);
		tagButton = (ImageButton)view.findViewById(R.id.tags);
		tagText = (TextView)view.findViewById(R.id.tagsText);

		if(singleItem.get(0).hasLiked){
			likeButton.setImageResource(R.drawable.like_liked);
		}else{
			likeButton.setImageResource(R.drawable.like_not_liked);
		}

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareDialog sd = new ShareDialog();
				sd.show(context, singleItem.get(0).track, singleItem.get(0).idenc, singleItem.get(0).artist, userID, singleItem.get(0).twitter, singleItem.get(0).VID);
			}
		});
		shareText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareDialog sd = new ShareDialog();
				sd.show(context, singleItem.get(0).track, singleItem.get(0).idenc, singleItem.get(0).artist, userID, singleItem.get(0).twitter, singleItem.get(0).VID);
			}
		});
		tagButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTagsFrag();
			}
		});
		tagText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTagsFrag();
			}
		});
		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				likeButtonClicked();
			}
		});
		likeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				likeButtonClicked();
			}
		});
		if(view != null){
		}
	}

	/**
	 * Opens the tag dialog with the video id when logged in; otherwise shows the login prompt.
	 */
	public void showTagsFrag(){
		if(loggedIn) {
			Bundle bundle = new Bundle();
			bundle.putInt("vid", singleItem.get(0).VID);
			DialogFragment tagsFrag = new AddTagsDialog();
			tagsFrag.setArguments(bundle);
			tagsFrag.show(getFragmentManager(), "tags");
		} else{
			askLogin();
		}
	}

	/**
	 * Toggles the like state locally and updates the icon, then sends the new state to the server.
	 * The response is ignored and a failure is only logged, so the local state stays toggled
	 * either way.
	 */
	public void likeButtonClicked(){
		FlurryAgent.logEvent("Video_Liked");
		if(this.loggedIn){
			if(getActivity() != null) {
				((Calrivik) getActivity()).mixpanelVideoLike(singleItem.get(0).VID);
			}
			// Holds the state after the toggle, computed before the flip. Example: hasLiked false
			// gives likeed true, hasLiked becomes true, and the request carries like=true.
			boolean likeed;
			if(!singleItem.get(0).hasLiked){
				likeed = true;
			}else {
				likeed = false;
			}
			singleItem.get(0).hasLiked = !singleItem.get(0).hasLiked;
			if(singleItem.get(0).hasLiked){
				// Points are added only when liking, never when unliking.
				Points points = new Points();
				points.addPoints(serverAddress, Points.LIKE, getActivity());
				points.pointFirstLike(getActivity());
				likeButton.setImageResource(R.drawable.like_liked);
			}else {
				likeButton.setImageResource(R.drawable.like_not_liked);
			}
			String url = getString(R.string.server_address) + "?type=6&like=" + Boolean.toString(likeed) + "&vid="
					+ Integer.toString(singleItem.get(0).VID) + "&userid=" + userID + "&usertoken=" + userToken;
			Request request = new Request.Builder().url(url).build();
			// the user token is left out of the log
			Log.v("Draggy down issues", url.substring(0, url.indexOf("&usertoken=")));
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					Log.v("fail", "failed");
				}

				@Override
				public void onResponse(Response response) throws IOException {

				}
			});
		} else{
			askLogin();
		}
		if(view != null) {

		}
	}

	/**
	 * Shows the login dialog with the like message; tagging uses the same prompt.
	 */
	public void askLogin(){
		Bundle bundle = new Bundle();
		bundle.putString("message", getString(R.string.login_to_like));
		DialogFragment loginFrag = new LoginDialogFragment();
		loginFrag.setArguments(bundle);
		loginFrag.show(getFragmentManager(), "login");
	}

	/**
	 * Reads the "UserCred" preferences. Missing id or token values come back as the literal string
	 * "null", and that string then goes into request URLs.
	 */
	public void getPrefs(){
		SharedPreferences sharedPref = getActivity().getSharedPreferences("UserCred", Activity.MODE_PRIVATE);
		loggedIn = sharedPref.getBoolean("loggedIn", false);
		userID = sharedPref.getString("userID","null");
		userToken = sharedPref.getString("userToken","null");
	}

	/**
	 * items is the same list given to ArrayAdapter as its backing list, so rows added with add()
	 * also appear in items and getList.
	 */
	public class SimilarTooListViewAdapter extends ArrayAdapter<ListElement> {
		private final Activity context;
		private final List<ListElement> items;

		public SimilarTooListViewAdapter(Activity context, int resourceId, List<ListElement> items) {
			super(context, resourceId, items);
			this.context = context;
			this.items = items;
		}

		/**
		 * Matches rows by ListElement's own equality; onPostExecute uses this check to skip
		 * duplicates.
		 */
		public boolean contains(ListElement item){
			return items.contains(item);
		}

		/**
		 * Returns the "Null" sentinel for any position outside the list. For example, the footer's
		 * position equals items.size().
		 */
		public String getArtistAt(int position){
			if(position >= 0 && position <= (items.size()-1)) {
				return items.get(position).artist;
			}
			return "Null";
		}

		private class ViewHolder {
			TextView artist;
			TextView track;
			ImageView thumbnail;
		}

		public List<ListElement> getList(){
			return items;
		}

		private static final int TYPE_TOP_CARD =0;
		private static final int TYPE_STANDARD =1;

		/**
		 * Position 0 is drawn as the top card and every other position as a standard row.
		 * Declaring two view types makes the list hand back a recycled view of the same type.
		 */
		@Override
		public int getItemViewType(int position) {
			if(position == 0){
				return TYPE_TOP_CARD;
			}
			else {
				return TYPE_STANDARD;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		public View getView(final int position, View view, ViewGroup parent) {

			View rowView = view;
			int type = getItemViewType(position);
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder;
			// A new standard row stores its views in a holder set as the tag. A top card never
			// sets a tag, so its holder is null, and the top card branch below does not use it.
			if(rowView == null) {
				holder = new ViewHolder();

				switch (type) {
					case TYPE_TOP_CARD:
						rowView = mInflater.inflate(R.layout.small_list_top_card, null);
						break;
					case TYPE_STANDARD:
						rowView = mInflater.inflate(R.layout.small_list_row, null);
						holder.artist = (TextView) rowView.findViewById(R.id.artist);
						holder.track = (TextView) rowView.findViewById(R.id.track);
						holder.thumbnail = (ImageView) rowView.findViewById(R.id.thumbnail);
						rowView.setTag(holder);
						break;
				}
			} else{
				holder = (ViewHolder) rowView.getTag();
			}
			if(type == TYPE_STANDARD) {
				holder.artist.setText(items.get(position).artist);
				holder.track.setText(items.get(position).track);

				// The listener is set again on every bind, so the captured position always matches
				// the row now shown.
				Button overflow = (Button) rowView.findViewById(R.id.overflow_button);

				overflow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PopupMenuHelper pmh = new PopupMenuHelper();
						pmh.showMenu(v, getActivity(), 1, popupMenuNames);
						pmh.setOnPopupListener(new PopupMenuHelper.OnPopupListener() {
							@Override
							public void buttonClicked(String name) {
								if(name.equals(popupMenuNames.get(0))){              //add to playlist
									Log.v("playlist check", "add to playlist:: " + position);
									addToPlaylist(items.get(position).VID);
								}
							}
						});
					}
				});

				// The thumbnail URL is built from the video id and loaded at 320x180 over a
				// placeholder.
				String URL = getThumnailAddress(Integer.toString(items.get(position).VID));

				Glide
						.with(context)
						.load(URL)
						.placeholder(R.drawable.black_loader)
						.override(320, 180)
						.into(holder.thumbnail);

			} else if(type == TYPE_TOP_CARD) {
				// The top card shows the current video from singleItem, not the downloaded row at
				// index 0.
				TextView artistTextview = (TextView) rowView.findViewById(R.id.artist);
				TextView trackTextview = (TextView) rowView.findViewById(R.id.track);
				ImageView aImage = (ImageView) rowView.findViewById(R.id.artistImage);
				Button button = (Button) rowView.findViewById(R.id.follow);
				Button tag1Button = (Button) rowView.findViewById(R.id.tags1);
				Button tag2Button = (Button) rowView.findViewById(R.id.tags2);
				Button tag3Button = (Button) rowView.findViewById(R.id.tags3);
				Button tagOverflow = (Button) rowView.findViewById(R.id.tagsOverflow);
				Button overflow = (Button) rowView.findViewById(R.id.overflow_button);
				overflow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PopupMenuHelper pmh = new PopupMenuHelper();
						pmh.showMenu(v, getActivity(), 1, popupMenuNames);
						pmh.setOnPopupListener(new PopupMenuHelper.OnPopupListener() {
							@Override
							public void buttonClicked(String name) {
								if (name.equals(popupMenuNames.get(0))) {              //add to playlist
									Log.v("playlist check", "add to playlist: " + position);
									addToPlaylist(singleItem.get(position).VID);
								}
							}
						});
					}
				});

				// Every tag button is hidden first, because a recycled card may still show tags
				// from an earlier bind.
				tag1Button.setVisibility(View.GONE);
				tag2Button.setVisibility(View.GONE);
				tag3Button.setVisibility(View.GONE);
				tagOverflow.setVisibility(View.INVISIBLE);

				List<String> tags = new ArrayList<>();

				int tagSize = 0;
				// Names are collected in order and stop at the first "Null": a second name counts
				// only if the first is present, and a third only if the second is.
				if(!singleItem.get(0).artistName_1.equals("Null")) {
					tags.add(singleItem.get(0).artistName_1);
					if (!singleItem.get(0).artistName_2.equals("Null")) {
						tags.add(singleItem.get(0).artistName_2);
						if (!singleItem.get(0).artistName_3.equals("Null")) {
							tags.add(singleItem.get(0).artistName_3);
						}
					}
				}
				// The tags are sorted with LengthComparator, so button order follows that
				// comparator rather than the server's order.
				Collections.sort(tags,new LengthComparator());
				// fitAmount runs only when all three names are present; otherwise tagSize stays 0.
				if(!singleItem.get(0).artistName_1.equals("Null") && !singleItem.get(0).artistName_2.equals("Null") &&
						!singleItem.get(0).artistName_3.equals("Null")) {
					tagSize = fitAmount(singleItem.get(0).artistName_1,
							singleItem.get(0).artistName_2, singleItem.get(0).artistName_3);
				}
				if (!singleItem.get(position).artistName_1.equals("Null")) {
					final String tagText = tags.get(0);
					tag1Button.setText("   " + tagText + "   ");
					tag1Button.setVisibility(View.VISIBLE);
					tag1Button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((Calrivik)getActivity()).search(tagText);
						}
					});
				}
				if (!singleItem.get(position).artistName_2.equals("Null")) {
					final String tagText = tags.get(1);
					tag2Button.setText("   " + tagText + "   ");
					tag2Button.setVisibility(View.VISIBLE);
					tag2Button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((Calrivik)getActivity()).search(tagText);
						}
					});
				}
				// A third tag goes into the overflow button when fitAmount returns 3. Otherwise it
				// goes into the third button, and the overflow button collapses to a height of 1.
				if (tagSize == 3) {
					if (!singleItem.get(position).artistName_3.equals("Null")) {
						final String tagText = tags.get(2);
						tagOverflow.setText("   " + tagText + "   ");
						tagOverflow.setVisibility(View.VISIBLE);
						tagOverflow.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((Calrivik)getActivity()).search(tagText);
							}
						});
					}

				} else {
					if (!singleItem.get(position).artistName_3.equals("Null")) {
						final String tagText = tags.get(2);
						tag3Button.setText("   " + tagText + "   ");
						tag3Button.setVisibility(View.VISIBLE);
						tagOverflow.getLayoutParams().height = 1;
						tag3Button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((Calrivik)getActivity()).search(tagText);
							}
						});
					}
				}
				tags.clear();

				artistTextview.setText(singleItem.get(0).artist);

				artistTextview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((Calrivik)getActivity()).openArtistBio(singleItem.get(0).artistID, singleItem.get(0).artist, singleItem.get(0).twitter);
					}
				});

				trackTextview.setText(singleItem.get(0).track);

				aImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((Calrivik)getActivity()).openArtistBio(singleItem.get(0).artistID, singleItem.get(0).artist, singleItem.get(0).twitter);
					}
				});
				// The artist image URL is built from the current artistID and loaded at 175x175
				// over a default image.
				String artistUrl = "http://artistimages.videosite.example/bio_" + singleItem.get(0).artistID + ".jpg";

				Glide.with(context).load(artistUrl).placeholder(R.drawable.default_bio).override(175, 175).into(aImage);
			}
			return rowView;
		}

	}


	/**
	 * Runs on the task thread and turns the loaded page into up to numberOfItemsToBeCreated rows.
	 */
	private List<ListElement> retrieveItems(Integer itemNumber, int numberOfItemsToBeCreated){
		List<ListElement> results = new ArrayList<>();
		try {
			// wait until the enqueued request has filled jsonArray, or failed and left it empty
			while(!jsonLoaded == true) {
				Thread.sleep(100);
			}
			// Rows are parsed only once getJSONData has seen a connection.
			if(jsonLoaded == true && isConnected == true){
				// Reads exactly numberOfItemsToBeCreated entries. If the array is shorter,
				// getJSONObject throws a JSONException, which is caught, and the rows parsed so
				// far are returned. Example: 30 are requested and 12 arrive, so 12 rows are
				// returned. An empty page from endWithNoRows yields none.
				for(int i =0; i <=numberOfItemsToBeCreated-1;i++){
					int VID;
					String artist;
					int artistID;
					String track;
					String yid;
					String idenc;
					boolean hasBio = false;
					boolean hasLiked = false;
					boolean explicit = false;
					boolean featured = false;
					String featureDate;
					// Defaults for up to three genre and artist-tag slots that the response leaves
					// out.
					String[] gName = new String[]{"Null","Null","Null"};
					String[] aName = new String[]{"Null","Null","Null"};
					int[] gID = new int[]{999,999,999};
					int[] aID = new int[]{0,0,0};
					String twitter;
					String bTemp;

					JSONObject JsonOb = jsonArray.getJSONObject(i);

					VID = JsonOb.getInt("vid");
					artist = JsonOb.getString("artist");
					artistID = JsonOb.getInt("artistid");
					track = JsonOb.getString("track");
					yid = JsonOb.getString("yid");
					idenc = JsonOb.getString("idenc");
					twitter = JsonOb.getString("twitter");
					bTemp = JsonOb.getString("hasBio");
					// The flags arrive as strings; only the exact text "true" sets them.
					if(bTemp.equals("true")){
						hasBio = true;
					}
					bTemp = JsonOb.getString("hasliked");
					if(bTemp.equals("true")){
						hasLiked = true;
					}
					if(JsonOb.has("explicit")){
						bTemp = JsonOb.getString("explicit");
						if(bTemp.equals("true")){
							explicit = true;
						}
					}
					// featuredate is optional, and "0000-00-00" marks it as unset. A row is
					// featured only when the date differs from that and is longer than 5
					// characters.
					featureDate = JsonOb.optString("featuredate", "0000-00-00");
					if(!featureDate.equals("0000-00-00")) {
						if (featureDate.length() > 5) {
							featured = true;
						}
					}
					JSONArray genres = JsonOb.getJSONArray("genres");
					JSONArray tags = JsonOb.getJSONArray("artisttags");
					// At most three genres and three tags are copied; any extra entries are
					// ignored.
					for(int j=0;j<genres.length() && j<gName.length;j++){
						JSONObject genre = genres.getJSONObject(j);
						gName[j] = genre.getString("genre_name");
						gID[j] = genre.getInt("genre_id");
					}

					for(int j=0;j<tags.length() && j<aName.length;j++){
						JSONObject tag = tags.getJSONObject(j);
						aName[j] = tag.getString("artist_name");
						aID[j] = tag.getInt("artist_id");
					}
					results.add(new ListElement(VID,artist,artistID,track,yid,idenc,gID[0],gName[0],gID[1],gName[1],gID[2],gName[2],aID[0],aName[0],
							aID[1],aName[1],aID[2],aName[2],twitter,hasBio,hasLiked,explicit,featureDate,featured));
				}
			}
		}catch (InterruptedException e) {

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * Runs on the task thread. It polls the connection every 100 ms and blocks until NetworkUtils
	 * reports one.
	 */
	public void getJSONData() throws JSONException {
		while(isConnected != true) {
			try {
				Thread.sleep(100);
				NetworkUtils nwU = new NetworkUtils();
				isConnected = nwU.netConnection(getActivity());
			}catch (InterruptedException e){
				e.printStackTrace();
			}
		}
		// Requests the related videos of the current item for the current/amount window.
		String URL = serverAddress +"?type=36&vid="+singleItem.get(0).VID+"&current="+current+"&amount="+amount+"&encoded=true";
		// The current time in milliseconds makes each request URL unique.
		URL = URL+ "&"+ Long.toString(System.currentTimeMillis());

		Request request = new Request.Builder().url(URL).build();

		// enqueue returns at once. The result is signalled through jsonLoaded, which retrieveItems
		// waits on.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.v("bios fail", "failed");
				endWithNoRows();
			}

			@Override
			public void onResponse(Response response) throws IOException {
				JSONValue = response.body().string();
				try {
					jsonArray = new JSONArray(JSONValue);
					// The window moves only after a page parses. Example: after the first
					// response, current is 30 and amount is 60.
					current += 30;
					amount += 30;
					jsonLoaded = true;
				} catch (JSONException e) {
					e.printStackTrace();
					endWithNoRows();
				}
			}
		});
	}

	// An empty page: the waiting task ends with no rows.
	private void endWithNoRows() {
		jsonArray = new JSONArray();
		jsonLoaded = true;
	}


	/**
	 * Loads one page. Its params are the start position and the row count.
	 */
	class DownloadItems extends AsyncTask<Integer, Void, List<ListElement>> {
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background step. Clearing jsonLoaded makes the
			// wait loop wait for this request rather than a previous one.
			jsonLoaded = false;
			isLoading = true;
		}

		@Override
		protected List<ListElement> doInBackground (Integer...params){
			try {
				getJSONData();
			}catch (JSONException e){
				e.printStackTrace();
			}
			return retrieveItems(params[ITEM_NUMBER_INDEX],
					params[NUMBER_OF_ITEMS_TO_BE_CREATED_INDEX]);
		}
		protected void onPostExecute(List<ListElement> result) {
			// Each add then refreshes the list straight away.
			arrayAdapter.setNotifyOnChange(true);

			for (ListElement item : result) {
				synchronized (arrayAdapter) {
					// Skips rows already shown, judged by ListElement equality.
					if (!arrayAdapter.contains(item)) {
						arrayAdapter.add(item);
					}
				}
			}
			// Clearing the flag lets the scroll listener start the next page.
			isLoading = false;
		}

		private static final int ITEM_NUMBER_INDEX = 0;
		private static final int NUMBER_OF_ITEMS_TO_BE_CREATED_INDEX = 1;

		private static final int TOP_ITEM_INDEX = 2;
		private int listTopPosition = 0;

	}

	class EndlessListScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			if(shouldFlurry){
				shouldFlurry = false;
			}
			// Example: firstVisibleItem 15, visibleItemCount 6 and totalItemCount 31 give 21 >=
			// 21, so the list is within LOAD_AHEAD_SIZE rows of the end.
			final boolean past = ((firstVisibleItem + visibleItemCount) >= (totalItemCount - LOAD_AHEAD_SIZE));
			if (past && !isLoading && (totalSizeToBe <= totalItemCount)) {
				totalSizeToBe += INCREMENT_TOTAL_MINIMUM_SIZE;
				DownloadItems downloadAction = new DownloadItems();
				// Starts the task on AsyncTask's default executor, with the current item count as
				// the start and BLOCK_SIZE as the count.
				downloadAction.execute(totalItemCount, BLOCK_SIZE);
			}

		}
	}
	/**
	 * Builds the 180-high thumbnail image URL for a video id.
	 */
	String getThumnailAddress(String vid){
		String url = "http://thumbnails.videosite.example/thumb_"+vid+"_180.webp";
		return url;
	}

	/**
	 * Counts how many of the three tags fit within avaliableWidth when their measured widths are
	 * added in order, using a strict comparison. A tag that does not fit is skipped, but later
	 * ones can still count. Example: available 300 with widths 120, 200 and 100 gives tag1 (used
	 * 120), skips tag2 (320), counts tag3 (220), and returns 2.
	 */
	public int fitAmount(String tag1, String tag2, String tag3){
		int numberOut =0;
		int usedWidth =0;

		text_width = Math.round(paintMeasure.measureText(tag1));
		if(avaliableWidth > text_width + usedWidth) {
			numberOut++;
			usedWidth +=text_width;
		}
		text_width = Math.round(paintMeasure.measureText(tag2));
		if(avaliableWidth > text_width + usedWidth) {
			numberOut++;
			usedWidth +=text_width;
		}
		text_width = Math.round(paintMeasure.measureText(tag3));
		if(avaliableWidth > text_width + usedWidth) {
			numberOut++;
		}
		return numberOut;
	}

	/**
	 * Builds a new ListElement field by field in a one-element list. The next page's current item
	 * is therefore a separate object, and toggling its hasLiked does not change the adapter row.
	 */
	public List<ListElement> getSingle(List<ListElement> items, int position){
		List<ListElement> singleItem = new ArrayList<>();
		singleItem.add(new ListElement(items.get(position).VID,items.get(position).artist,items.get(position).artistID,
				items.get(position).track,items.get(position).yid,items.get(position).idenc,
				items.get(position).genreID_1,items.get(position).genreName_1,items.get(position).genreID_2,
				items.get(position).genreName_2,items.get(position).genreID_3,items.get(position).genreName_3,
				items.get(position).artistID_1,items.get(position).artistName_1,items.get(position).artistID_2,
				items.get(position).artistName_2,items.get(position).artistID_3,items.get(position).artistName_3,
				items.get(position).twitter,items.get(position).hasBio,items.get(position).hasLiked,
				items.get(position).explicit,items.get(position).featureDate,items.get(position).featured));
		return singleItem;
	}

	public class Playlists implements Serializable {
		private int id;
		private int videos;
		private String name;
		private String visibility;

		public Playlists( int id, int videos, String name, String visibility) {
			this.id = id;
			this.videos = videos;
			this.name = name;
			this.visibility = visibility;
		}

		/**
		 * Two playlists are equal when their names and ids match. A null name makes equals false,
		 * even when an object is compared with itself.
		 */
		public boolean equals(Object element){
			Playlists playlists;
			if(element != null && element instanceof Playlists) {
				playlists = (Playlists) element;
			} else
				return false;
			if(name != null && playlists.name != null) {
				return playlists.name.equals(name) && playlists.id == id ;
			} else
				return false;
		}

	}

	/**
	 * Opens the playlist chooser for the given video id.
	 */
	public void addToPlaylist(int vid){
		AddToPlaylist adp = new AddToPlaylist();
		adp.showPlaylists(getActivity(), vid);
	}
}

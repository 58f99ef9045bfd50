/*
 * Shows pages of recipes for a keyword and an optional country filter, and around that list it
 * runs a remote app-status check, a promotion banner for other apps, a back-press promotion prompt
 * and a daily alarm. onCreate wires the views, starts the status check, the app fetch and the
 * banner blink, then calls startSearch, which resets the offset and hands off to fetchRecipes;
 * reaching the idle end of the list calls fetchRecipes again for the next page. Paging state lives
 * in mSkip, mLoadMore and mKeyword, and mFetchCount lets only the newest request's reply touch the
 * list. The banner and blink loops reschedule themselves on the main thread, and they and the 15 s
 * delayed prompts stop once onDestroy sets mDestroyed.
 */
package com.rallatro.basicapp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

/**
 * Runs in one of two modes, picked by whether the launch intent's action is ACTION_SEARCH: search
 * results, where home acts as back, or the normal list with a category drawer. Several callbacks
 * test that action first, because the drawer toggle is only built in the normal mode.
 */
public class MainActivity extends MyActivity {
	public static boolean AD_CURRENTLY_SHOWN = false;
	private AlertDialog mAlertDialog;
	private TextView mAppTextView;
	private RelativeLayout appLyt;
	/**
	 * Apps from the last successful app fetch that were not installed at that time. Both the
	 * banner and the first back-press prompt pick from this list at random.
	 */
	private ArrayList<AppModel> newApps;
	/**
	 * Becomes true on the first back press that shows the promotion prompt, so later presses take
	 * the default back action.
	 */
	private boolean backPressed;
	/**
	 * Colour resource id last set on the banner, so that the next pick differs from it; it starts
	 * at 0, so the first pick is always accepted.
	 */
	private int currentPromoColor;
	private ListView mRecipeList;

	private SwipeRefreshLayout mUpperRefreshLyt;
	private ArrayList<Recipe> mRecipes;
	private RecipeAdapter mRecipeAdapter;
	/**
	 * Offset of the next page to request. startSearch resets it to 0, and a reply with a full page
	 * advances it by kLimit.
	 */
	private int mSkip;
	private TextView mNoItemTextView;
	/**
	 * Current search keyword, reused by pull-to-refresh, the filter dialog, the scroll loader and
	 * the drawer title.
	 */
	private String mKeyword;

	private SessionManager mSessionManager;
	/**
	 * Filter choices shown in the dialog; "All" means no country suffix is added to the keyword,
	 * and the stored filter is matched against this array by its text.
	 */
	private String[] mCountries = new String[] { "All", "American", "Chinese",
			"French", "Indian", "Italian", "Japanese", "Mexican", "Spanish" };
	/**
	 * Page size. A reply of exactly this many recipes is taken to mean more may follow.
	 */
	private static final int kLimit = 10;
	/**
	 * True only when the latest accepted reply held a full page, which lets the scroll listener
	 * ask for the next one.
	 */
	private boolean mLoadMore;
	/**
	 * Counts page requests, so that a reply to one that a newer request replaced is dropped.
	 */
	private int mFetchCount;
	/**
	 * Set once the screen is destroyed, so that the banner's promotion and blink loops end and no
	 * prompt is shown on it.
	 */
	private boolean mDestroyed;

	private ListView mDrawerList;
	/**
	 * Drawer fields are only set in the normal mode and stay null in search mode.
	 */
	private ArrayAdapter<String> mAdapter;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The back-press prompt may be shown again for each new instance of this screen.
		backPressed = false;

			// The rate and share prompts run 15 s after launch, and only when a connection is
			// present at startup and the screen still exists.
			if (Utilities.checkInternetConnection(this)) {
				// Delay in milliseconds before the share and rate prompts run.
				final int delayTime = 15000;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {					
						if (mDestroyed)
							return;
						AppSharer.app_launched(MainActivity.this);
						AppRater.app_launched(MainActivity.this);
					}
				}, delayTime);
			}

			// Any exception thrown while starting the status check is printed and does not stop
			// the rest of the setup.
			try {
				checkAppStatus();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			setContentView(R.layout.activity_main);
			appLyt = (RelativeLayout) findViewById(R.id.app_lyt);
			mAppTextView = (TextView) findViewById(R.id.download_text);
			mNoItemTextView = (TextView) findViewById(R.id.no_item_text);
			mRecipeList = (ListView) findViewById(R.id.recipe_list_view);
			mUpperRefreshLyt = (SwipeRefreshLayout) findViewById(R.id.upper_refresh_lyt);
			// Colours that the refresh spinner cycles through while a page loads.
			mUpperRefreshLyt.setColorSchemeColors(
					getResources().getColor(R.color.holo_orange_light),
					getResources().getColor(R.color.holo_green_light),
					getResources().getColor(R.color.holo_purple),
					getResources().getColor(R.color.holo_red_light));
			// Pull-to-refresh stays disabled until a failed fetch leaves the list empty, which
			// turns it on in fetchRecipes.
			mUpperRefreshLyt.setEnabled(false);

			// A pull restarts the current keyword's search from the first page.
			mUpperRefreshLyt
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							Utilities.getTracker(MainActivity.this)
									.buttonClicked("Retry",
											"Pull down to refresh");
							startSearch(mKeyword);
						}
					});
			mDrawerList = (ListView) findViewById(R.id.navList);
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mAdView = (AdView) findViewById(R.id.adView);

			mSessionManager = new SessionManager(MainActivity.this);

			// Runs on every launch; setAlarm cancels the earlier schedule first, so launches do
			// not stack alarms.
			setAlarm();			
			newApps = new ArrayList<AppModel>();
			mRecipes = new ArrayList<Recipe>();
			mRecipeAdapter = new RecipeAdapter(MainActivity.this, mRecipes);
			mRecipeList.setAdapter(mRecipeAdapter);
			// Keeps the latest scroll positions from onScroll, so that a change to the idle state
			// can tell whether the end of the list is showing.
			mRecipeList.setOnScrollListener(new AbsListView.OnScrollListener() {
				public int currentVisibleItemCount;
				public int currentScrollState;
				public int currentFirstVisibleItem;
				public int totalItemsCount;

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					this.currentScrollState = scrollState;
					this.isScrollCompleted();
				}

				// Loads the next page once the list has come to rest at its end
				private void isScrollCompleted() {
					// Example: with first visible item 5, 5 items visible and 10 in total, 5 + 5
					// == 10, so the end is reached; once scrolling is idle and mLoadMore is set,
					// the next page loads from the already advanced mSkip. A second trigger before
					// the reply asks for the same offset again, and only the newer reply is used.
					if (this.currentVisibleItemCount + this.currentFirstVisibleItem == this.totalItemsCount
							&& this.currentScrollState == SCROLL_STATE_IDLE) {
						if (mLoadMore) {
							Utilities.getTracker(MainActivity.this)
									.buttonClicked(
											"Load More",
											"Keyword: " + mKeyword
													+ "; Loaded count: "
													+ mRecipes.size());

							fetchRecipes();
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					this.currentFirstVisibleItem = firstVisibleItem;
					this.currentVisibleItemCount = visibleItemCount;
					this.totalItemsCount = totalItemCount;
				}
			});
			getApps();
			blink();
			// Search mode: the query comes from the SearchManager extra.
			if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
				String query = getIntent().getStringExtra(SearchManager.QUERY);
				// The empty check runs on the raw trimmed query, so a query made only of the
				// removed words still reaches startSearch, as an empty keyword.
				if (!query.trim().equals("")) {
					// Strips whole words "recipes", "recipe" and "and" in any case, then joins
					// words with underscores. Example: "Chicken and Rice Recipes" becomes "Chicken
					// and Rice ", then "Chicken  Rice ", then after trim and replace
					// "Chicken__Rice", since each space maps to its own underscore.
					String newQuery = query.trim().replaceAll("(?i)\\brecipes\\b", "");
					newQuery = newQuery.replaceAll("(?i)\\brecipe\\b", "");
					newQuery = newQuery.replaceAll("(?i)\\band\\b", "");
					newQuery = newQuery.trim().replace(" ", "_");
					startSearch(newQuery);
					// The up arrow here is handled in onOptionsItemSelected by going back, as no
					// drawer toggle exists in this mode.
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setTitle("Search Results");
				}
				Utilities.getTracker(MainActivity.this).viewShowed(
						"Search Results", "Searched for: " + query);
			} else {
				// Launch source for tracking, read from the "type" extra and taken as "normal"
				// when the extra is absent.
				String launchType = getIntent().getStringExtra("type");
				if (launchType == null) {
					launchType = "normal";
				}
				Utilities.getTracker(MainActivity.this).appLaunched(launchType);
				// The drawer must be built before onPostCreate, which calls syncState on the
				// toggle made here.
				addDrawerItems();
				setupDrawer();
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setTitle("Recipe Book - Dinner");
				startSearch("Dinner");
				Utilities.getTracker(MainActivity.this).viewShowed("Recipe List", "");
			}
	}
	/**
	 * Sets each item of the menu to visible when visible is true and to hidden otherwise.
	 */
	private void hideMenuItems(Menu menu, boolean visible){
	    for (int i=0; i < menu.size(); i++){
	        menu.getItem(i).setVisible(visible);
	    }
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// mDrawerToggle is null in search mode, so the toggle is only synced in the normal mode.
		if (!Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			// Sync the toggle state after onRestoreInstanceState has occurred.
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Same mode check as onPostCreate, since only the normal mode has a toggle to update.
		if (!Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			// Pass any configuration change to the drawer toggles
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * On a successful reply, at most one dialog is shown, checked in this order: app moved,
	 * version below the minimum, then version below the current one. The banner-ad choice follows
	 * in every case except a moved app whose URI has no id. An error or a null config leaves the
	 * screen unchanged.
	 */
	private void checkAppStatus() {
		DataManager.checkStatus(this,
				new DataManager.OnCheckStatusCompleteListener() {
					@Override
					public void OnCheckStatusComplete(Config config,
							ServiceException e) {
						if (e == null) {
							if (config != null) {
								// The build's version number comes from the app_ver string
								// resource and is compared with the long values from the config.
								int appVer = Integer.parseInt(getResources()
										.getString(R.string.app_ver));
								if (config.appMoved.boolValue
										&& config.movedUri.stringValue != null
										&& !config.movedUri.stringValue
												.equals("")) {
									final Uri newUri = Uri
											.parse(config.movedUri.stringValue);
									// The new app's package name is the "id" query parameter of
									// the moved URI; without it, the method returns before any
									// dialog or ad decision.
									final String appCode = newUri
											.getQueryParameter("id");
									if (appCode == null)
										return;
									// Decides both the dialog's wording and whether Yes launches
									// the installed app or opens the new app's URI.
									final boolean isAppInstalled = Utilities
											.appInstalled(MainActivity.this,
													appCode);
									String message = "The app is permanently moved. "
											+ (isAppInstalled ? "Do you want to open our new app?"
													: "Do you want to install our new app?");

									String title = "New App Available";
									// A non-empty title or message from the config replaces the
									// built-in text; the same rule holds for the update dialogs
									// below.
									if (config.movedAlertTitle.stringValue != null
											&& !config.movedAlertTitle.stringValue
													.equals(""))
										title = config.movedAlertTitle.stringValue;
									if (config.movedAlertMessage.stringValue != null
											&& !config.movedAlertMessage.stringValue
													.equals(""))
										message = config.movedAlertMessage.stringValue;

									new AlertDialog.Builder(
											MainActivity.this)
											.setTitle(title)
											.setMessage(
													message)
											.setPositiveButton(
													android.R.string.yes,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															if (isAppInstalled) {
																Intent launchIntent = getPackageManager()
																		.getLaunchIntentForPackage(
																				appCode);
																startActivity(launchIntent);
															} else {
																Intent intent = new Intent(
																		Intent.ACTION_VIEW,
																		newUri);
																startActivity(intent);
															}
															// Either answer closes the screen and ends the
															// process, and the dialog cannot be cancelled, so
															// the old app cannot be used past this point.
															finish();
															System.exit(0);
														} // End of onClick(DialogInterface
													}) // End
															// of
															// alertDialogBuilder.setPositiveButton
											.setNegativeButton(
													android.R.string.no,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															finish();
															System.exit(0);
														}
													}).setCancelable(false)
											.show();
								} else if (appVer < config.appMinVer.longValue) {
									String title = "Please Update";
									String message = "You are on an older version. Please update this app.";
									if (config.compulsoryUpdateAlertTitle.stringValue != null
											&& !config.compulsoryUpdateAlertTitle.stringValue
													.equals(""))
										title = config.compulsoryUpdateAlertTitle.stringValue;
									if (config.compulsoryUpdateAlertMessage.stringValue != null
											&& !config.compulsoryUpdateAlertMessage.stringValue
													.equals(""))
										message = config.compulsoryUpdateAlertMessage.stringValue;
									new AlertDialog.Builder(
											MainActivity.this)
											.setTitle(title)
											.setMessage(
													message)
											.setPositiveButton(
													android.R.string.ok,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															final String appPackageName = getPackageName();
															startActivity(new Intent(
																	Intent.ACTION_VIEW,
																	Uri.parse("market://details?id="
																			+ appPackageName)));
															finish();
															System.exit(0);
														} // End of onClick(DialogInterface
													}) // End
															// of
															// alertDialogBuilder.setPositiveButton
											.setNegativeButton(
													android.R.string.cancel,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															finish();
															System.exit(0);
														}
													}).setCancelable(false)
											.show();
								} else if (appVer < config.appCurrVer.longValue) {
									String title = "Update Available";
									String message = "New update for the app is available. Would you like to update?";
									if (config.optionalUpdateAlertTitle.stringValue != null
											&& !config.optionalUpdateAlertTitle.stringValue
													.equals(""))
										title = config.optionalUpdateAlertTitle.stringValue;
									if (config.optionalUpdateAlertMessage.stringValue != null
											&& !config.optionalUpdateAlertMessage.stringValue
													.equals(""))
										message = config.optionalUpdateAlertMessage.stringValue;

									new AlertDialog.Builder(
											MainActivity.this)
											.setTitle(title)
											.setMessage(message)
											.setPositiveButton(
													android.R.string.yes,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															final String appPackageName = getPackageName();
															startActivity(new Intent(
																	Intent.ACTION_VIEW,
																	Uri.parse("market://details?id="
																			+ appPackageName)));
														}
													}) // End of
															// alertDialogBuilder.setPositiveButton
											.setNegativeButton(
													android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {

														}
													}).setCancelable(true)
											.show();
								}
								// Decided after any dialog, so the ad is loaded or hidden while a
								// dialog is up.
								if(config.showBannerAd.boolValue) {
									loadBannerAd();
								} else {
									mAdView.setVisibility(View.GONE);
								}
							}
						}
					}

				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// The filter icon shows whether a country filter other than "All" is set; the filter
		// dialog invalidates the menu so this runs again after a change.
		MenuItem filter = menu.findItem(R.id.action_filter);
		if (mSessionManager.getFilter().equals("All")) {
			filter.setIcon(R.drawable.filter_unselected);
		} else {
			filter.setIcon(R.drawable.filter_selected);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The item checks are separate ifs, so each matched item still falls through to the
		// tracking call at the end.
		if (id == R.id.action_moreapps) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(getResources().getString(R.string.more_apps_uri)));
			startActivity(intent);
		}

		if (id == R.id.action_rateus) {
			AppRater.rateNow(this);
		}

		if (id == R.id.action_likeus) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getResources().getString(R.string.fb_uri)));
			startActivity(intent);
		}

		if (id == R.id.action_followus) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(getResources().getString(R.string.twitter_uri)));
			startActivity(intent);
		}

		if (id == R.id.action_filter) {
			showFilterOptions();
		}

		// In the normal mode the drawer toggle takes the home button and returns before tracking;
		// in search mode home acts as back.
		if (!Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			if (mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			if (id == android.R.id.home) {
				onBackPressed();
				return true;
			}
		}

		// The share text is share_body formatted with the lowercased app name, followed by this
		// store URL on a new line.
		if (id == R.id.action_share_app) {
			String playUrl = "https://play.google.com/store/apps/details?id="
					+ getPackageName();

			String appName = getResources().getString(R.string.app_name)
					.toLowerCase();
			String shareBody = String.format(
					getResources().getString(R.string.share_body), appName)
					+ "\n" + playUrl;
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
		}

		// Each item not consumed above is tracked by its title before being passed to the
		// superclass.
		Utilities.getTracker(this).buttonClicked(item.getTitle().toString(),
				"Action Bar - Menu");
		return super.onOptionsItemSelected(item);
	}

	public void showFilterOptions() {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = factory.inflate(
				R.layout.dialogue_filter_list_view, null);
		ListView listView = (ListView) contentView
				.findViewById(R.id.filter_listview);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				MainActivity.this,
				android.R.layout.simple_list_item_single_choice, mCountries);
		listView.setAdapter(adapter);

		String filter = mSessionManager.getFilter();
		// -1 when the stored filter is not in mCountries, in which case no row is checked and any
		// tap counts as a change.
		final int index = Arrays.asList(mCountries).indexOf(filter);
		listView.setSelection(index);

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle("");
		builder.setView(contentView);
		mAlertDialog = builder.create();
		mAlertDialog.show();
		// Checks the stored filter's row once the dialog is showing.
		listView.setItemChecked(index, true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the already selected country only closes the dialog; a new one is
				// stored, the search restarts from page one with the same keyword, and the menu is
				// rebuilt so the filter icon updates.
				if (index != position) {
					mSessionManager.setFilter(mCountries[position]);
					startSearch(mKeyword);
					supportInvalidateOptionsMenu();
				}
				mAlertDialog.dismiss();
			}
		});
	}

	/**
	 * Resetting mSkip first makes fetchRecipes clear the list and request the first page for the
	 * new keyword.
	 */
	private void startSearch(String keyword) {
		mSkip = 0;
		mKeyword = keyword;
		fetchRecipes();
	}

	private void addDrawerItems() {
		String[] categories = getResources().getStringArray(R.array.menu_items);

		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, categories);
		mDrawerList.setAdapter(mAdapter);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the same array that fills the drawer, so the tapped row's text is the
				// keyword that is searched.
				String[] subKeys = getResources().getStringArray(
						R.array.menu_items);
				startSearch(subKeys[position]);
				Utilities.getTracker(MainActivity.this).buttonClicked(
						subKeys[position], "From drawer options");
				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
					mDrawerLayout.closeDrawer(Gravity.START);
				}
			}
		});
	}

	private void setupDrawer() {

		// The action bar title reads "Select" while the drawer is open and shows the current
		// keyword once it closes.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getSupportActionBar().setTitle("Select");
				supportInvalidateOptionsMenu();
				// creates call to onPrepareOptionsMenu()
			}

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				getSupportActionBar().setTitle(
						"Recipes Book - " + mKeyword);
				supportInvalidateOptionsMenu();
				// creates call to onPrepareOptionsMenu()
			}
		};

		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Schedules a daily broadcast to AlarmReceiver at 18:30:00. From 18:30 onward the first
	 * trigger moves to the next day.
	 */
	private void setAlarm() {
		// Example: at 19:00 the time is past 18:30, so a day is added and the first trigger is
		// tomorrow at 18:30:00; at 18:29 it is today at 18:30:00.
		Calendar calendar = Calendar.getInstance();
		if (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) >= 18 * 60 + 30) {
			calendar.add(Calendar.DAY_OF_WEEK, 1);
		}
		calendar.set(Calendar.HOUR_OF_DAY, 18);
		calendar.set(Calendar.MINUTE, 30);
		calendar.set(Calendar.SECOND, 0);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each launch,
		// which lets cancel remove the earlier schedule before the new one is set.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this,
				AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(pi);
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, pi);

	}

	private void fetchRecipes() {
		mUpperRefreshLyt.setRefreshing(true);
		// Restores the default empty text, since a failed fetch may have replaced it with the
		// retry hint.
		mNoItemTextView.setText("No recipe available");
		mNoItemTextView.setVisibility(View.GONE);
		// Only the first page clears the list; later pages append to it.
		if (mSkip == 0) {
			mRecipes.clear();
			mRecipeAdapter.notifyDataSetChanged();
		}
		String keyword = mKeyword;
		// A country filter is appended to the keyword: "Dinner" with "Italian" becomes
		// "dinner_italian" after lowercasing.
		if (!mSessionManager.getFilter().equals("All")) {
			keyword += "_" + mSessionManager.getFilter();
		}
		// Token for this request; a newer fetch raises mFetchCount, so this reply is then ignored.
		final int fetch = ++mFetchCount;
		DataManager.fetchRecipes(MainActivity.this, keyword.toLowerCase(),
				kLimit, mSkip, new DataManager.OnRecipesFetchCompleteListener() {
					@Override
					public void OnRecipesFetchComplete(
							ArrayList<Recipe> recipes, ServiceException e) {
						// A replaced request's reply leaves the spinner and the list to the newer
						// request.
						if (fetch != mFetchCount)
							return;
						mUpperRefreshLyt.setRefreshing(false);
						mUpperRefreshLyt.setEnabled(false);
						if (e == null) {
							// Example: from mSkip 0, a reply of 10 recipes moves mSkip to 10 and
							// allows another page; a reply of 7 stops further loading.
							if (recipes.size() == kLimit) {
								mSkip += kLimit;
								mLoadMore = true;
							} else {
								mLoadMore = false;
							}
							mRecipes.addAll(recipes);
							mRecipeAdapter.notifyDataSetChanged();
							if (mRecipes.size() == 0) {
								mNoItemTextView.setVisibility(View.VISIBLE);
							}
						} else {
							// After an error the loaded items and mLoadMore stay as they were;
							// only an empty list shows the retry hint and turns pull-to-refresh
							// on.
							Utilities.handleError(MainActivity.this, e);
							if (mRecipes.size() == 0) {
								mNoItemTextView.setText("Scroll down to retry");
								mNoItemTextView.setVisibility(View.VISIBLE);
								mUpperRefreshLyt.setEnabled(true);
							}
						}
					}
				});
	}

	private void getApps() {
		// The banner stays hidden until the fetch returns at least one app that is not installed.
		appLyt.setVisibility(View.GONE);
		DataManager.fetchApps(this,
				new DataManager.OnAppsFetchCompleteListener() {
					@Override
					public void OnAppsFetchComplete(
							ArrayList<AppModel> apps, ServiceException e) {
						if (e == null) {
							// newApps is emptied first, so when every fetched app is installed,
							// neither the banner nor the back prompt has anything to show.
							newApps.clear();
							// Removes installed apps from the returned list in place; stepping
							// index back after a removal keeps the next app from being skipped.
							// Example: in [A, B, C] with B installed, B is removed at index 1 and
							// C, now at index 1, is checked next.
							for (int index = 0; index < apps.size(); index++) {
								AppModel pick = apps.get(index);
								String appCode = Uri.parse(pick.appUri)
										.getQueryParameter("id");
								if (Utilities.appInstalled(MainActivity.this,
										appCode)) {
									apps.remove(index);
									index--;
								}
							}
							// The banner is shown only when at least one uninstalled app remains.
							// One random app from the list is also passed to AppCrosser after 15
							// s, if the screen still exists.
							if (apps.size() > 0) {
								// The filtered list itself becomes newApps, shared with the banner
								// loop and the back prompt.
								newApps = apps;
								appLyt.setVisibility(View.VISIBLE);
								promoteApp(0);

								Random r = new Random();
								int index = r.nextInt(newApps.size());
								final AppModel myApp = newApps.get(index);
								new Handler()
										.postDelayed(
												new Runnable() {
													@Override
													public void run() {					
														if (mDestroyed)
															return;
														AppCrosser.app_launched(MainActivity.this, myApp);
													}
												}, 15000);
							}
						}
					}
				});
	}

	/**
	 * Waits off the main thread, then updates the banner through a Handler made on the main
	 * thread. Each update schedules the next one 60 s later, until the screen is destroyed; the
	 * first call uses no delay.
	 */
	private void promoteApp(int time) {
		// A Handler made here is tied to the calling thread; both the first call from the fetch
		// callback and each rescheduled call run on the main thread, so the banner update runs
		// there too.
		final int delay = time;
		final Handler handler = new Handler();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (Exception e) {
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mDestroyed)
							return;
						final int[] colors = { R.color.banner_promo_bg_1,
								R.color.banner_promo_bg_2,
								R.color.banner_promo_bg_3,
								R.color.banner_promo_bg_4 };
						// count is positive here, because the loop is only started when the
						// filtered list has at least one app.
						int count = newApps.size();
						Random r = new Random();
						int pos = r.nextInt(colors.length);
						int newColor = colors[pos];
						// Picks again until the colour differs from the last one, so two updates
						// in a row never share a background.
						while (newColor == currentPromoColor) {
							pos = r.nextInt(colors.length);
							newColor = colors[pos];
						}
						appLyt.setBackgroundColor(getResources().getColor(
								newColor));
						currentPromoColor = newColor;

						Random r1 = new Random();
						int index = r1.nextInt(count);
						final AppModel app = newApps.get(index);
						final String appCode = Uri.parse(app.appUri)
								.getQueryParameter("id");

						// Installation is checked again at display time, since an app may have
						// been installed after the fetch; such an app is marked installed so a
						// click opens it.
						if (Utilities.appInstalled(MainActivity.this, appCode)) {
							mAppTextView
									.setText(Html.fromHtml("Click here to open <b><i>"
											+ app.appName + "</i></b>"));
							app.installed = true;

						} else {
							mAppTextView
									.setText(Html
											.fromHtml("Click here to install <b><i>"
													+ app.appName
													+ "</i></b> for <b>FREE</b>"));
						}

						Utilities.getTracker(MainActivity.this).adViewed(
								appCode, app.appName, "banner");
						appLyt.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// An installed app is launched; if launching throws, the click is
								// tracked and the app's URI is opened instead.
								if (app.installed) {
									try {
										Intent launchIntent = getPackageManager()
												.getLaunchIntentForPackage(
														appCode);
										startActivity(launchIntent);
									} catch (Exception e) {
										e.printStackTrace();
										Utilities.getTracker(MainActivity.this)
												.adClicked(appCode, app.appName,
														"banner");
										Intent intent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(app.appUri));
										startActivity(intent);
									}
								} else {
									Utilities.getTracker(MainActivity.this)
											.adClicked(appCode, app.appName,
													"banner");
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(app.appUri));
									startActivity(intent);
								}

							}
						});

						// Schedules the next banner update 60 s from now.
						promoteApp(60000);
					}
				});
			}
		}).start();

	}

	/**
	 * Toggles the banner text until the screen is destroyed: visible for 2 s, hidden for 0.5 s.
	 * Each cycle sleeps on a new thread and flips visibility on the main thread.
	 */
	private void blink() {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int timeToBlink;
				// A visible text waits 2000 ms before it is hidden, and a hidden one waits 500 ms
				// before it is shown again.
				if (mAppTextView.getVisibility() == View.VISIBLE) {
					timeToBlink = 2000;
				} else {
					timeToBlink = 500;
				}
				try {
					Thread.sleep(timeToBlink);
				} catch (Exception e) {

				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mDestroyed)
							return;
						if (mAppTextView.getVisibility() == View.VISIBLE) {
							mAppTextView.setVisibility(View.INVISIBLE);
						} else {
							mAppTextView.setVisibility(View.VISIBLE);
						}
						// Each flip starts the next cycle, so the loop runs until mDestroyed is
						// set.
						blink();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		// Set before the superclass call, so that any banner, blink or delayed prompt callback
		// that runs later returns at once.
		mDestroyed = true;
		super.onDestroy();
	}

	public void onBackPressed() {
		Utilities
				.getTracker(this)
				.buttonClicked(
						"Back",
						Intent.ACTION_SEARCH.equals(getIntent().getAction()) ? "From Search Result"
								: "From Recipe List");
		
		// In search mode back just leaves the results screen.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			super.onBackPressed();
		} else {
			if (newApps != null) {
				if (newApps.size() != 0) {
					if (!backPressed) {
						// Set before the dialog is built, so the prompt appears at most once for
						// this screen; a back press after it is dismissed by a touch outside takes
						// the default path.
						backPressed = true;
						Random r = new Random();
						int index = r.nextInt(newApps.size());
						final AppModel app = newApps.get(index);
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								this);
						alertDialogBuilder.setTitle(app.appName);
						final String appCode = Uri.parse(app.appUri)
								.getQueryParameter("id");
						// Install opens the app's URI and leaves this screen open, while Exit
						// closes it.
						alertDialogBuilder
								.setMessage("Install " + app.appName + " for FREE!")
								.setCancelable(true)
								.setPositiveButton("Install",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
												Utilities
														.getTracker(
																MainActivity.this)
														.adClicked(appCode,
																app.appName, "back");
												Intent intent = new Intent(
														Intent.ACTION_VIEW);
												intent.setData(Uri
														.parse(app.appUri));
												startActivity(intent);
											}
										})
								.setNegativeButton("Exit",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
												finish();
											}
										})
								.setOnKeyListener(new DialogInterface.OnKeyListener() {
									@Override
									public boolean onKey(
											DialogInterface dialog, int keyCode,
											KeyEvent event) {
										// The key listener returns true for every key, so the
										// dialog consumes all keys; the back key also closes the
										// screen.
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											dialog.dismiss();
											finish();
										}
										return true;
									}
								});
						mAlertDialog = alertDialogBuilder.create();
						mAlertDialog.show();
						Utilities.getTracker(this).adViewed(appCode,
								app.appName, "back");
					} else {
						super.onBackPressed();
					}
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		}
	}
}

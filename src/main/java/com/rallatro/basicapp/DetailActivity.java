/*
 * Shows one recipe, read from IntentHelper under the key "recipe" before the layout is set. The
 * title and the image appear at once, and the ingredients and steps are filled in later, when
 * fetchRecipeDetails answers. While any part of the header image is in the visible scroll window,
 * the action bar is transparent with no title. Once the image has scrolled out of view, the bar
 * turns black and shows the recipe title.
 */
package com.rallatro.basicapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class DetailActivity extends MyActivity {
	
	private Recipe mRecipe;
	private ImageView mImageView;
	private ObservableScrollView mScrollView;
	private TextView mTitleTextView, mIngredientsText, mStepsText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every later step reads mRecipe, so the launching screen must store the recipe under this
		// key before this activity starts.
		mRecipe = (Recipe)IntentHelper.getObjectForKey("recipe");
		setContentView(R.layout.activity_detail);
		
		Utilities.getTracker(this).viewShowed("Recipe Detail View", mRecipe.rTitle);
		
		mImageView = (ImageView)findViewById(R.id.thumb_img_view);
		mTitleTextView = (TextView)findViewById(R.id.title_text_view);
		mIngredientsText = (TextView)findViewById(R.id.ingredient_text_view);
		mStepsText = (TextView)findViewById(R.id.steps_text_view);
		mScrollView = (ObservableScrollView)findViewById(R.id.scroll_view);
		
		mScrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView,
					int x, int y, int oldx, int oldy) {
				Rect viewBounds = new Rect();
				mImageView.getHitRect(viewBounds);
				// The visible window runs from the scroll offset to that offset plus the view's
				// size. With a height of 800 and an image from 0 to 400, a scrollY of 0 overlaps
				// the image, while a scrollY of 500 gives a window from 500 to 1300 that does not,
				// which switches the bar to black with the title.
				Rect scrollBounds = new Rect(scrollView.getScrollX(), scrollView.getScrollY(), scrollView.getScrollX() + scrollView.getWidth(), scrollView.getScrollY() + scrollView.getHeight());
			    if (Rect.intersects(scrollBounds, viewBounds)) {
			        getSupportActionBar().setTitle("");
			        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			    } else {
			    	getSupportActionBar().setTitle(mRecipe.rTitle);
			    	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
			    }
			}
		});
		
		ImageLoader.getInstance().displayImage(mRecipe.imgUrl, mImageView, new ImageLoadingListener() {
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// The grey set in onLoadingStarted is cleared only here, so it stays when loading
				// fails or is cancelled.
				mImageView.setBackgroundColor(Color.TRANSPARENT);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				mImageView.setBackgroundColor(Color.LTGRAY);
			}
		});
		
		mTitleTextView.setText(mRecipe.rTitle);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Config.SHOW_AD is read as a static flag, so ads are on or off for every detail screen.
		if (Config.SHOW_AD)
			loadBannerAd();
		addDetails();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled;
		// Handle item selection
		switch (item.getItemId()) {
		// The Up arrow is routed through onBackPressed, so it is tracked the same way as the Back
		// key.
		case android.R.id.home:
			onBackPressed();
			isHandled = true;
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;
		}
		return isHandled;
	}
	
	@Override
	public void onBackPressed() {
		Utilities.getTracker(this).buttonClicked("Back", "From detail view");
		super.onBackPressed();
	}
	
	private void addDetails(){
		// The callback arrives on the UI thread, so it can set the views directly.
		DataManager.fetchRecipeDetails(this, mRecipe._id, new DataManager.OnRecipeDetailFetchCompleteListener() {
			@Override
			public void OnRecipeDetailFetchComplete(JsonObject details,
					ServiceException e) {
				if (e == null) {
					// add details here
					if(details != null){
						// This fills mRecipe.ingredients and mRecipe.steps, which the loops below
						// read.
						mRecipe.addDetails(details);
						String ingredientsHtml = "<u><b>" + "INGREDIENTS" + "</b></u>"+"<br/><br/>";
						for(int i=0; i<mRecipe.ingredients.size(); i++){
							String ingredient = mRecipe.ingredients.get(i);
							// Only the last item has no trailing breaks, so with [eggs, milk] the
							// text reads header, two breaks, eggs, two breaks, milk.
							if(i == mRecipe.ingredients.size()-1){
								ingredientsHtml = ingredientsHtml+ ingredient;
							}else{
								ingredientsHtml = ingredientsHtml + ingredient + "<br/><br/>";
							}
						}
						mIngredientsText.setText(Html.fromHtml(ingredientsHtml));
						
						String stepsHtml = "<u><b>" + "STEPS" + "</b></u>"+"<br/><br/>";
						for(int i=0; i<mRecipe.steps.size(); i++){
							String step = mRecipe.steps.get(i);
							if(i == mRecipe.steps.size()-1){
								// Steps are numbered from 1, so with [Boil, Serve] the text ends
								// "1. Boil<br/><br/>2. Serve".
								stepsHtml = stepsHtml+ (i+1)+". " + step;
							}else{
								stepsHtml = stepsHtml + (i+1)+". " + step + "<br/><br/>";
							}
						}
						mStepsText.setText(Html.fromHtml(stepsHtml));
					}else{
						// A null body with no error, as from a 204 reply, is treated as a failed
						// fetch and closes the screen.
						Toast.makeText(DetailActivity.this, "Couldn't fetch details. Please retry.", Toast.LENGTH_SHORT).show();
						onBackPressed();
					}
				} else {
					// Network and server errors, including the -1009 offline case, are handled by
					// Utilities.handleError.
					Utilities.handleError(DetailActivity.this, e);
				}
				
				
			}
		});
	}

}

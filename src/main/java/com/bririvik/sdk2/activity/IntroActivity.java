/*
 * Shows a full-screen white intro page built in code, either a logo page or an age-rating page,
 * and reports to the game when it ends. The two static starters put their choices into Intent
 * extras and start the activity from the game's main activity. onCreate tells the pages apart by
 * whether the age-type extra is present and builds the views. It then posts a delayed task on the
 * main looper that sends the page's message to the SDK's main Handler and closes the activity.
 * Images are found by drawable name at run time, so each name built here must exist in the
 * package.
 */
package com.bririvik.sdk2.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bririvik.sdk2.PictoSDK;

/**
 * The intro screens: the agency logo (with the game's studio logo when one is given) or the age
 * rating with a mark for each content flag. Each closes by itself after INTRO_TIME_MS and tells
 * the game's Handler: what 210 for the logo, 211 for the ratings.
 */
public class IntroActivity extends Activity
{
	/**
	 * The starters and onCreate share these extra keys; a key changed on one side only would leave
	 * onCreate reading its defaults.
	 */
	private static final String EXTRA_AGENCY_TYPE = "agencyType";
	private static final String EXTRA_STUDIO_LOGO_RES_ID = "studioLogoResId";
	private static final String EXTRA_STUDIO_LOGO_WIDTH_WEIGHT = "studioLogoWidthWeight";
	private static final String EXTRA_STUDIO_LOGO_HEIGHT_WEIGHT = "studioLogoHeightWeight";
	private static final String EXTRA_RATINGS_AGE_TYPE = "ratingsAgeType";
	private static final String EXTRA_RATINGS_CONTENTS_FLAGS = "ratingsContentsFlags";

	/**
	 * Only bits 0 to 6 of the content flags are looked at, and higher bits are ignored.
	 */
	private static final int RATINGS_CONTENTS_COUNT = 7;
	private static final long INTRO_TIME_MS = 2000;

	/**
	 * The weights are fractions of the screen: on a 1080x1920 screen, 0.5 and 0.25 make the studio
	 * logo 540 by 480 pixels. A resource ID of 0 shows the agency logo alone.
	 */
	public static void showIntroLogoActivity(int nAgencyType, int nStudioLogoResId,
			float fStudioLogoWidthWeight, float fStudioLogoHeightWeight)
	{
		Activity mainActivity = PictoSDK.getInstance().getMainActivity();
		Intent intent = new Intent(mainActivity, IntroActivity.class);
		intent.putExtra(EXTRA_AGENCY_TYPE, nAgencyType);
		intent.putExtra(EXTRA_STUDIO_LOGO_RES_ID, nStudioLogoResId);
		intent.putExtra(EXTRA_STUDIO_LOGO_WIDTH_WEIGHT, fStudioLogoWidthWeight);
		intent.putExtra(EXTRA_STUDIO_LOGO_HEIGHT_WEIGHT, fStudioLogoHeightWeight);
		mainActivity.startActivity(intent);
	}

	/** nRatingsContentsFlags: bit i set shows the content mark picto_rating_content_i. */
	public static void showIntroRatingsActivity(String strRatingsAgeType,
			int nRatingsContentsFlags)
	{
		Activity mainActivity = PictoSDK.getInstance().getMainActivity();
		Intent intent = new Intent(mainActivity, IntroActivity.class);
		intent.putExtra(EXTRA_RATINGS_AGE_TYPE, strRatingsAgeType);
		intent.putExtra(EXTRA_RATINGS_CONTENTS_FLAGS, nRatingsContentsFlags);
		mainActivity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.WHITE);
		setContentView(layout);

		Intent intent = getIntent();
		String strAgeType = intent.getStringExtra(EXTRA_RATINGS_AGE_TYPE);
		final int nWhat;
		// Any present age type picks the ratings page, even an empty one. The logo starter never
		// sets this extra, so its Intent gives null here.
		if (strAgeType != null)
		{
			nWhat = 211;
			// The age type is lowercased to make the drawable name, so age type "R" loads
			// picto_rating_r.
			layout.addView(newImageView("picto_rating_" + strAgeType.toLowerCase()));

			LinearLayout marks = new LinearLayout(this);
			int nFlags = intent.getIntExtra(EXTRA_RATINGS_CONTENTS_FLAGS, 0);
			for (int i = 0; i < RATINGS_CONTENTS_COUNT; i++)
			{
				// Flags 5 (binary 101) add the marks for i = 0 and i = 2, in that order, side by
				// side in the horizontal row.
				if ((nFlags & (1 << i)) != 0)
				{
					marks.addView(newImageView("picto_rating_content_" + i));
				}
			}
			layout.addView(marks);
		}
		else
		{
			nWhat = 210;
			// The agency type goes into the drawable name as a number, so type 1 loads
			// picto_logo_agency_1.
			layout.addView(newImageView("picto_logo_agency_"
					+ intent.getIntExtra(EXTRA_AGENCY_TYPE, 0)));

			int nStudioLogoResId = intent.getIntExtra(EXTRA_STUDIO_LOGO_RES_ID, 0);
			if (nStudioLogoResId != 0)
			{
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				ImageView studioLogo = new ImageView(this);
				studioLogo.setImageResource(nStudioLogoResId);
				studioLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// The int casts cut width and height down to whole pixels. A missing weight extra
				// gives 0 and a zero-sized logo.
				layout.addView(studioLogo, new LinearLayout.LayoutParams(
						(int) (metrics.widthPixels * intent.getFloatExtra(
								EXTRA_STUDIO_LOGO_WIDTH_WEIGHT, 0.0f)),
						(int) (metrics.heightPixels * intent.getFloatExtra(
								EXTRA_STUDIO_LOGO_HEIGHT_WEIGHT, 0.0f))));
			}
		}

		// The task runs on the main looper, so the message and finish happen on the UI thread
		// INTRO_TIME_MS after the page is built. nWhat is final so that the anonymous Runnable can
		// read it.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			public void run()
			{
				PictoSDK.getInstance().getMainHandler().sendEmptyMessage(nWhat);
				finish();
			}
		}, INTRO_TIME_MS);
	}

	/**
	 * An unknown drawable name gives resource ID 0 from getIdentifier.
	 */
	private ImageView newImageView(String strDrawableName)
	{
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(getResources().getIdentifier(strDrawableName,
				"drawable", getPackageName()));
		return imageView;
	}
}

/*
 * Asks the player to agree to the service terms and keeps the agreement in the SDK's preferences.
 * showTermsActivity checks the stored flag and starts the page only when the flag is missing. The
 * page loads the terms for the current service and language in a WebView above an agree button.
 * The button stores the flag, sends what 212 to the game and closes the page. deleteTermsAgreement
 * clears the flag, so the next showTermsActivity shows the page again.
 */
package com.bririvik.sdk2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bririvik.sdk2.PictoSDK;
import com.bririvik.sdk2.R;
import com.bririvik.sdk2.def.PictoSDKDefine;
import com.bririvik.sdk2.util.Utils;

/** The terms page with an agree button; agreeing is remembered and reported as what 212. */
public class TermsActivity extends Activity
{
	private static final String TERMS_AGREED_KEY = "PICTO_TERMS_AGREED";

	/** False, showing nothing, once the player has agreed. */
	public static boolean showTermsActivity()
	{
		Activity mainActivity = PictoSDK.getInstance().getMainActivity();
		// Only the exact value "1" counts as agreed; a missing key gives null and shows the page.
		if ("1".equals(Utils.getConfig(mainActivity, TERMS_AGREED_KEY)))
		{
			return false;
		}
		mainActivity.startActivity(new Intent(mainActivity, TermsActivity.class));
		return true;
	}

	public static void deleteTermsAgreement()
	{
		Utils.setConfig(PictoSDK.getInstance().getMainActivity(), TERMS_AGREED_KEY, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		WebView webView = new WebView(this);
		webView.loadUrl(PictoSDKDefine.BASE_URL + "/sdk/service/terms.php?serviceCode="
				+ PictoSDK.getInstance().getServiceCode() + "&lang="
				+ PictoSDK.getInstance().getLangCode());
		// A height of 0 with weight 1 lets the WebView take all the space the button leaves.
		layout.addView(webView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

		Button agreeButton = new Button(this);
		agreeButton.setId(R.id.picto_terms_agree);
		agreeButton.setText(R.string.picto_terms_agree);
		agreeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The flag is committed before the message is sent, so a game that calls
				// showTermsActivity on receiving 212 already gets false. Closing the page any
				// other way stores nothing and sends no message.
				Utils.setConfig(TermsActivity.this, TERMS_AGREED_KEY, "1");
				PictoSDK.getInstance().getMainHandler().sendEmptyMessage(212);
				finish();
			}
		});
		layout.addView(agreeButton);

		setContentView(layout);
	}
}

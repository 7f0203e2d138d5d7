/*
 * Displays one of two HTML texts that BrandMain holds after provisioning, in a scrollable TextView
 * built in code with no layout file.
 */
package com.selveren;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the provisioned about text (viewId 1) or FAQ text (viewId 2) as formatted text.
 */
public class About extends Activity {

	public static final String viewId = "viewId";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra defaults to 1, and any value other than 2 also shows the about text.
		String content = getIntent().getIntExtra(viewId, 1) == 2 ? BrandMain.faq_content : BrandMain.about_content;
		TextView text = new TextView(this);
		// Html.fromHtml turns the markup into styled text rather than showing the tags.
		text.setText(Html.fromHtml(content));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}

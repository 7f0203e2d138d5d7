/*
 * Builds a row view in code for an IconifiedText whose text holds "number~date". The part before
 * the tilde goes to a larger first line and the rest to a smaller second line. Both TextViews sit
 * in a transparent RelativeLayout, and setText and setText2 replace their contents later.
 */
package com.selveren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class IconifiedTextView extends RelativeLayout {

	private TextView  mText;
	private TextView  mDateText;
	private ImageView mIcon;

	public IconifiedTextView(Context aContext, IconifiedText aIconifiedText) { 
		super(aContext);

        //Get Caller number and time from the string
        String call_detail = aIconifiedText.getText();
        // Text with no tilde makes indexOf return -1, so substring(0, -1) throws and the
        // constructor fails.
        String Caller_number = call_detail.substring(0, call_detail.indexOf("~"));
        String call_date = call_detail.substring(call_detail.indexOf("~") + 1);
     
        this.setBackgroundColor(Color.TRANSPARENT);
 
        mText = new TextView(aContext);
        this.mText.setSingleLine();
        this.mText.setText(Caller_number);
        this.mText.setTextColor(getResources().getColor(R.color.button_frame_bg));
        this.mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        this.mText.setPadding(10, 5, 5, 5);
       
        this.mDateText = new TextView(aContext);
        this.mDateText.setText(call_date);
        this.mDateText.setTextColor(getResources().getColor(R.color.button_frame_bg));
        this.mDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Both children are added with no placement rules, so RelativeLayout puts them both at the
        // top-left. The 36-pixel top padding is what pushes the date below the 22sp number.
        this.mDateText.setPadding(10, 36, 5, 5);
       
    
		this.addView(mText, new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		this.addView(mDateText, new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));

	}

	public void setText(String words) {
		this.mText.setText(words);
	}
	public void setText2(String words) {
		this.mDateText.setText(words);

	}

	public void setIcon(Drawable bullet) {

	}

}

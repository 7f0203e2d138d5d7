/*
 * Tab indicator with an icon and a label, inflated from the tab layout. setIcon switches between
 * the normal and selected drawables stored at construction.
 */
package com.selveren;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewTab extends RelativeLayout {

	private ImageView mIcon;
	private TextView mText;
	private Drawable mDrawable;
	private Drawable mDrawableSelected;
    
    public ViewTab(Context context, Drawable drawable, Drawable drawableSelected, String text) {
    	super(context);
    	
    	// Passing this view as the root attaches the layout's children to it, which is why the
    	// findViewById calls below find the icon and the label.
    	this.inflate(context, R.layout.tab, this);
    	mIcon = (ImageView)findViewById(R.id.imgTab);
    	mText = (TextView)findViewById(R.id.textTab);
    	mIcon.setImageDrawable(drawable);
    	    	
    	mText.setText(text);
    	mDrawable = drawable;
    	mDrawableSelected = drawableSelected;    		
    }
    
	public void setIcon(boolean selected) {
		if (selected) {
			mIcon.setImageDrawable(mDrawableSelected);
		} else {
			mIcon.setImageDrawable(mDrawable);
		}
	}

}

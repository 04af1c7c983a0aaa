/*
 * TextView that, when inflated from XML, reads the android:fontFamily attribute and swaps
 * "sans-serif-black" for the bundled fonts/Roboto-Black.ttf asset; any other family keeps the
 * typeface the base class set up. The one-argument constructor, used from code, applies no font.
 */
package com.pelnobex.campusm.control;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView
{

    Context context = null;
    
	public TextView(Context context) {
		super(context);
		this.context = context;
		
	}
    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyFontFamily(attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        applyFontFamily(attrs);
    }

    private void applyFontFamily(AttributeSet attrs) {
    	
    	// Layout editor previews skip the asset load.
    	if(isInEditMode()) return;
    	
    	String fontFamily = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "fontFamily");
    	if (fontFamily != null)
    	{
    		Boolean isBold = getTypeface() != null && getTypeface().isBold();
    		Boolean isItalic = getTypeface() != null && getTypeface().isItalic();

    		
    		String fontStyle = "";
    		if (fontFamily.equals("sans-serif-black")) 
    		{
    			fontStyle = "Black";
    		}
    		// A missing or unreadable font file is only logged, and the current typeface stays.
    		try 
    		{
    			if (!fontStyle.equals("")) 
    			{
    				String font = "fonts/Roboto-"+ fontStyle + ".ttf";
    				this.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
    			}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
    	}
    }
}

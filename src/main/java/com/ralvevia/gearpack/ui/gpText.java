/*
 * Shows configured text in a gpOutlineTextView that scrolls and can draw an outline around the
 * glyphs. The constructor installs the text view as the native view; setupView then applies every
 * text property from the JSON properties before the base setup. updateContent reapplies the same
 * properties so evaluated expressions pick up new values. Text, color, stroke color and stroke
 * width are evaluated against the data-source context when one is set, while font bold and font
 * name use the plain evaluation. Each property is read in its own try block, so a missing key
 * skips only that property.
 */
package com.ralvevia.gearpack.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import com.ralvevia.gearpack.gearDataSourceContext;
import com.ralvevia.gearpack.gearViewController;
import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpJNIInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class gpText extends gpView
{
    final static public String TAG = "gpText";
    
    public static gpText create(Context context, String properties, ViewGroup parent, gearViewController viewController, gearDataSourceContext dataSourceContext) 
    {
        return new gpText(context, properties, parent, viewController, dataSourceContext);
    }
    
    public gpText(Context context) 
    {
        super(context);
    }

    public gpText(Context context, String properties, ViewGroup parent, gearViewController viewController, gearDataSourceContext dataSourceContext) 
    {
        super(context, properties, parent, viewController, dataSourceContext);
        super.setupViewPrepare();
        
       	gpOutlineTextView textview = new gpOutlineTextView(context);
       	// Lets text longer than the view be scrolled inside it.
       	textview.setMovementMethod(ScrollingMovementMethod.getInstance());
       	
       	textview.setLayoutParams(gpGetLayoutParams());
      	this.addView(textview);
       	
        // Must be set before setupView, because every setup step finds the text view through
        // getNativeView and does nothing when it is null.
        setNativeView(textview);
        setupView();
        this.invalidate();
    }
    
    @Override
    public void invalidate() {
        // Invalidates only the inner text view, not this container.
        gpOutlineTextView textview = (gpOutlineTextView)getNativeView(); 
        if (textview != null) {
        	textview.invalidate();
        }
    }
    
    @Override
    public void setupView()
    {
    	setupTextProperties();
    	super.setupView();
    }
    
    private void setupTextProperties()
    {
	    JSONObject jsonObject = null;
	    try
	    {
	        // A properties string that is not valid JSON skips every text property and leaves the
	        // view's defaults.
	        jsonObject = new JSONObject(getProperties());	
	    
		    // Keeps this order: setupFontName replaces the typeface and keeps the bold style set
		    // just before it.
		    setupAlign(jsonObject);
	     	setupFontBold(jsonObject);
	     	setupFontName(jsonObject);
	        setupFontSize(jsonObject);
	        setupText(jsonObject);
	        setupTextColor(jsonObject);
	        setupTextStrokeColor(jsonObject);
	        setupTextStroke(jsonObject);     	
	    }
	    catch (JSONException e)
	    {
	        e.printStackTrace();
	    }
    }
    
    private void setupAlign(JSONObject jsonObject)
    {
        try
    	{
            // Both keys are required; if either is missing the JSONException skips alignment
            // entirely.
            String halign = jsonObject.getString("halign");
            String valign = jsonObject.getString("valign");
            
            // An unrecognised value leaves that axis at 0, so "center" with "bottom" gives
            // CENTER_HORIZONTAL | BOTTOM, while "justify" with "top" gives TOP alone.
            int horizontal = 0;
            if (TextUtils.equals(halign, "center")) {
            	horizontal = Gravity.CENTER_HORIZONTAL; 
            } else if (TextUtils.equals(halign, "right")) {
            	// END and START follow layout direction, so in a right-to-left layout "right"
            	// places text on the left.
            	horizontal = Gravity.END;
            } else if (TextUtils.equals(halign, "left")) {
            	horizontal = Gravity.START;
            }
             
            int vertical = 0;
            if (TextUtils.equals(valign, "middle")) {
            	vertical = Gravity.CENTER_VERTICAL;
            } else if (TextUtils.equals(valign, "top")) {
            	vertical = Gravity.TOP;
            } else if (TextUtils.equals(valign, "bottom")) {
            	vertical = Gravity.BOTTOM;
            }
            
            gpOutlineTextView textview = (gpOutlineTextView)getNativeView(); 
            if (textview != null) {
            	textview.setGravity(horizontal | vertical);
            }
            
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
    }
    
    private void setupFontBold(JSONObject jsonObject)
    {
        try
    	{
            String fontbold = jsonObject.getString("fontbold");
            if (!TextUtils.isEmpty(fontbold)) {
            	fontbold = gpJNIInterface.ConfigEvalExpression(fontbold);
            	
            	try {
                    gpOutlineTextView textview = (gpOutlineTextView)getNativeView(); 
                    if (textview != null && !TextUtils.isEmpty(fontbold)) {
                    	// Only the exact string "true" sets bold; any other value leaves the
                    	// current style, so this step never clears bold. A null family with BOLD
                    	// gives the default typeface in bold.
                    	if (fontbold.equals("true")) {
                    		textview.setTypeface(null, Typeface.BOLD);
                    	}
                    }
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
    }

    private void setupFontName(JSONObject jsonObject)
    {
        try
    	{
            String fontname = jsonObject.getString("fontname");
            if (!TextUtils.isEmpty(fontname)) {
            	fontname = gpJNIInterface.ConfigEvalExpression(fontname);
            	
            	try {
            		// The evaluated name is resolved through the engine; any exception from the
            		// lookup or the cast is printed and the typeface is left unchanged.
            		Typeface typeface = gearpackEngine.getInstance().getFontTypeface(fontname);

                    gpOutlineTextView textview = (gpOutlineTextView)getNativeView(); 
                    if (textview != null) {
            				textview.setTypeface(typeface, textview.getTypeface() == null ? Typeface.NORMAL : textview.getTypeface().getStyle());
                    }
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
    }
    
    private void setupFontSize(JSONObject jsonObject)
    {
      	try
    	{
          String fontsize = jsonObject.getString("fontsize");
          // A size that is not a plain number keeps the text view's own size.
          if (!TextUtils.isEmpty(fontsize) && isFloatNumber(fontsize)) {
          	float fsize = Float.valueOf(fontsize);
          	gpOutlineTextView textview = (gpOutlineTextView)getNativeView(); 
          	if (textview != null) {
          		// DIP units scale with screen density, so "14" becomes 28 pixels at density 2.0.
          		textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fsize);
          	}
          }
            
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
    }
    
    public void setupText(JSONObject jsonObject) {
    	
       	try
    	{
            String text = jsonObject.getString("text");
            if (getDataSourceContext() != null) {
            	text = gpJNIInterface.ConfigEvalExpression2(text,
            			getDataSourceContext().src,
            			getDataSourceContext().row,
            			getDataSourceContext().pageIndex,
            			getDataSourceContext().pageSize);
    		} else {
    			text = gpJNIInterface.ConfigEvalExpression(text);
    		}
            
            // An empty result keeps the text already on the view, so an update that evaluates to
            // empty does not clear it.
            if (!TextUtils.isEmpty(text)) {
                gpOutlineTextView textview = (gpOutlineTextView)getNativeView(); 
                if (textview != null) {
	            	// Turns the two characters backslash and n into a real line break, so a value
	            	// holding them shows on separate lines.
	            	text = text.replace("\\n", System.getProperty("line.separator"));
	            	textview.setText(text);
                }
            }
            
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
    }
    
    private void setupTextColor(JSONObject jsonObject)
    {
    	try
    	{
            String textColor = jsonObject.getString("textcolor");
            if (getDataSourceContext() != null) {
            	textColor = gpJNIInterface.ConfigEvalExpression2(textColor,
            			getDataSourceContext().src,
            			getDataSourceContext().row,
            			getDataSourceContext().pageIndex,
            			getDataSourceContext().pageSize);
    		} else {
    			textColor = gpJNIInterface.ConfigEvalExpression(textColor);
    		}
            if (!TextUtils.isEmpty(textColor)) {
            	gpOutlineTextView textview = (gpOutlineTextView)getNativeView(); 
                if (textview != null) {
	            	// Falls back to white when isParseColor rejects the value, so
	            	// Color.parseColor, which throws on a bad string, only sees accepted input. An
	            	// empty result instead leaves the color unchanged.
	            	int color = Color.parseColor("#ffffff");
	            	if (isParseColor(textColor)) {
	            		color = Color.parseColor(textColor);
	            	}
	            	textview.setTextColor(color);
                }
            }
            
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
    }
    
    private void setupTextStrokeColor(JSONObject jsonObject)
    {
    	try
    	{
            String textStrokeColor = jsonObject.getString("textstrokecolor");
            if (getDataSourceContext() != null) {
            	textStrokeColor = gpJNIInterface.ConfigEvalExpression2(textStrokeColor,
            			getDataSourceContext().src,
            			getDataSourceContext().row,
            			getDataSourceContext().pageIndex,
            			getDataSourceContext().pageSize);
    		} else {
    			textStrokeColor = gpJNIInterface.ConfigEvalExpression(textStrokeColor);
    		}
            if (!TextUtils.isEmpty(textStrokeColor)) {
               	gpOutlineTextView textview = (gpOutlineTextView)getNativeView(); 
                if (textview != null) {
	            	// Same rule as the text color: a rejected value gives a white outline, an
	            	// empty one leaves the outline color unchanged.
	            	int color = Color.parseColor("#ffffff");
	            	if (isParseColor(textStrokeColor)) {
	            		color = Color.parseColor(textStrokeColor);
	            	}
	            	textview.setOutlineColor(color);
                }
            }
            
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
    }
    
    private void setupTextStroke(JSONObject jsonObject) {
    	
       	try
    	{
            String textStroke = jsonObject.getString("textstroke");
            if (getDataSourceContext() != null) {
            	textStroke = gpJNIInterface.ConfigEvalExpression2(textStroke,
            			getDataSourceContext().src,
            			getDataSourceContext().row,
            			getDataSourceContext().pageIndex,
            			getDataSourceContext().pageSize);
    		} else {
    			textStroke = gpJNIInterface.ConfigEvalExpression(textStroke);
    		}
            if (!TextUtils.isEmpty(textStroke)) {
            	gpOutlineTextView textview = (gpOutlineTextView)getNativeView(); 
                if (textview != null) {
	            	// A non-numeric width gives 0 instead of an exception: "2.5" gives 2.5 and
	            	// "thick" gives 0.
	            	float stroke = 0.0f;
	            	if( isFloatNumber(textStroke) ) {
	            		stroke = Float.parseFloat(textStroke);
	            	}
	            	textview.setOutlineWidth(stroke);
                }
            }
            
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
    }
    
    @Override
    public void updateContent() {
    	
    	super.updateContentPrepare();
    	
		// Re-reads all properties so that expressions tied to the data-source row are evaluated
		// again with current values.
		setupTextProperties();
        updateVisible();
        updateDisabled();
        super.updateContent();
        
        invalidate();
    }
}

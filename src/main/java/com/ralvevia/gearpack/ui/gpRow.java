/*
 * Builds a row view that may hold one image child. The constructor reads the "imagefile" property
 * and evaluates it through the native expression interface, using the data-source context when one
 * is set. Only when the result is non-empty does it create a gpImage from the same properties and
 * add it to the row. The row registers itself as its own native view, and later redraws and
 * content updates are passed on to that image.
 */
package com.ralvevia.gearpack.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.ralvevia.gearpack.gearDataSourceContext;
import com.ralvevia.gearpack.gearViewController;
import com.ralvevia.gearpack.gpJNIInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class gpRow extends gpView
{
    final static public String TAG = "gpRow";
    
    /**
     * Child image; stays null when "imagefile" evaluates empty or the properties lack that key.
     */
    private gpImage _gpImage = null;
    
    
    public gpRow(Context context)
    {
        super(context);
    }
    
    public static gpRow create(
    		Context context,
            String properties,
            ViewGroup parent,
            gearViewController viewController,
            gearDataSourceContext dataSourceContext)
    {
        return new gpRow(context, properties, parent, viewController, dataSourceContext);
    }
    
    public gpRow(Context context, String properties, ViewGroup parent, gearViewController viewController, gearDataSourceContext dataSourceContext)
    {
        super(context, properties, parent, viewController, dataSourceContext);

        super.setupViewPrepare();
 	     
	    JSONObject jsonObject = null;
	    try
	    {
	        jsonObject = new JSONObject(getProperties());
	        // getString throws JSONException on a missing key, which skips the image but still
	        // reaches setNativeView below.
	        String imagefile = jsonObject.getString("imagefile");
	        	        
	        if (getDataSourceContext() != null) {
	        	imagefile = gpJNIInterface.ConfigEvalExpression2(imagefile,
	        			getDataSourceContext().src,
	        			getDataSourceContext().row,
	        			getDataSourceContext().pageIndex,
	        			getDataSourceContext().pageSize);
    		} else {
    			imagefile = gpJNIInterface.ConfigEvalExpression(imagefile);
    		}
	        
	        if (!TextUtils.isEmpty(imagefile)) {
	        	// The image gets the row's whole properties string, not just the file name, and
	        	// fills the row's layout with zero offset.
	        	_gpImage = gpImage.create(context, properties, parent, viewController, dataSourceContext);
	        	_gpImage.setTranslationX(0.0f);
	        	_gpImage.setTranslationY(0.0f);
	        	_gpImage.setLayoutParams(gpGetLayoutParams());
	        	_gpImage.bringToFront();
	        	this.addView(_gpImage);
	        }
	    }
	    catch (JSONException e)
	    {
	        e.printStackTrace();
	    }
	    
        setNativeView(this);
        setupView();

        this.invalidate();
    }

    public gpImage gpGetImage() {
    	return _gpImage;
    }
    
    @Override
    public void invalidate() {
    	
    	// Forwards invalidation to the child image only; with no image this does nothing.
    	if (gpGetImage() != null) {
    		gpGetImage().invalidate();
    	}
    }
    
    @Override
    public void updateContent() {
    	
    	super.updateContentPrepare();
    	
    	
    	// The image re-evaluates its own content before the row updates its visible and disabled
    	// state.
    	if (gpGetImage() != null) {
    		gpGetImage().updateContent();
    	}
    	
        updateVisible();
        updateDisabled();
        super.updateContent();
        
        invalidate();
    }
}

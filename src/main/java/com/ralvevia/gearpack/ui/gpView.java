/*
 * Lays out one JSON-described gear inside a RelativeLayout and binds it to the native config
 * engine reached through gpJNIInterface. The full constructor parses geometry, padding, tag and
 * clipping, registers the view with its controller, and copies a row-bound data source context
 * into the native config. setupViewPrepare and setupView then read native state (current data
 * source row, search, localized flag) and evaluate the visible, disabled, animation and corner
 * radius properties. updateContentPrepare pushes the stored source, row and page values back
 * before updateContent runs. Rounded corners use shared state: setupCornerRadius sets the flag and
 * path, onSizeChanged refits the rectangle, and dispatchDraw clips children to it.
 */
package com.ralvevia.gearpack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.ralvevia.gearpack.animations.gearAnimation;
import com.ralvevia.gearpack.gearDataSourceContext;
import com.ralvevia.gearpack.gearViewController;
import com.ralvevia.gearpack.gearViewHelper;
import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpJNIInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class gpView extends RelativeLayout implements View.OnFocusChangeListener {
	public final static String TAG = "gpView";
	
	/**
	 * One counter shared by all instances and created only by the full constructor, so
	 * setNativeView needs at least one view built that way before it runs.
	 */
	private static AtomicInteger _idGenerator;
	protected String _identifier;

	protected gearAnimation _animation;

	protected float _x;
	protected float _y;
	protected float _width;
	protected float _height;
	protected float _paddingLeft;
	protected float _paddingRight;
	protected float _paddingTop;
	protected float _paddingBottom;

	protected String _gearId;
	protected String _gearType;

	/**
	 * Radius in pixels after conversion; with _path and _rect it is only used while
	 * _isCornerradius is true.
	 */
	private float _cornerRadius;
	private Path _path;
	private RectF _rect;
	protected boolean _isCornerradius;

	protected boolean _isDisabled;
	protected int _refID;
	protected String _properties;
	protected String _visible;
	protected String _gearTag;

	protected RelativeLayout.LayoutParams _gpLayoutParams;
	protected View _nativeView;
	protected ViewGroup _parentView;
	protected gearViewController _parentViewController;
	
	protected String _dataSource;
	protected int _dataSourceIndex;
	protected String _dataSourcePageIndex;
	protected String _dataSourcePageSize;

	protected gearDataSourceContext _dataSourceContext;

	protected String _dataSearch;

	protected boolean _isTrackGear;

	protected boolean _isLoadBitmap;

	protected List<gpView> _childArray;

	/**
	 * Builds no identifier, properties, controller or data source, so _properties stays null here.
	 */
	public gpView(Context context) {
		super(context);

		_childArray = new ArrayList<gpView>();
		_path = new Path();
		_rect = new RectF();
		_paddingLeft = 0;
		_paddingRight = 0;
		_paddingTop = 0;
		_paddingBottom = 0;
	}

	public gpView(Context context,String properties,ViewGroup parent, gearViewController controller, gearDataSourceContext dataSourceContext) {
		super(context);

		_childArray = new ArrayList<gpView>();

		_path = new Path();
		_rect = new RectF();
		_paddingLeft = 0;
		_paddingRight = 0;
		_paddingTop = 0;
		_paddingBottom = 0;

		// The counter is created on the first full construction; each view then takes the next
		// value, so the first gets "1" and the second "2".
		if (_idGenerator == null) {
			_idGenerator = new AtomicInteger(0);
		}
		_identifier = String.valueOf(_idGenerator.incrementAndGet());

		_parentView = parent;

		// The view is registered with the controller and handed the raw properties before any of
		// them are parsed.
		if (controller != null) {
			setGearViewController(controller);
			controller.addGearView(this, properties);
		}

		if (dataSourceContext != null) {
			_dataSourceContext = dataSourceContext;
			// Only a row above -1 copies the context into the fields and the native config; a
			// context with row -1 is kept, but the source stays null and the index stays 0.
			if(_dataSourceContext.row > -1) {
				_dataSource = _dataSourceContext.src;
				_dataSourceIndex = _dataSourceContext.row;
				_dataSourcePageIndex = _dataSourceContext.pageIndex;
				_dataSourcePageSize = _dataSourceContext.pageSize;
				gpJNIInterface.ConfigSetDataSource(_dataSourceContext.src);
				gpJNIInterface.ConfigSetDataSourceRow(_dataSourceContext.row);
			}
		} else {
			_dataSource = "";
			_dataSourceIndex = -1;
		}

		if (properties != null) {
			_properties = properties;
			try {
				JSONObject jsonObject = new JSONObject(_properties);

				// Each key is read with getString, so a missing one throws JSONException and every
				// later assignment in this block is skipped.
				_x = Float.parseFloat(jsonObject.getString("x"));
				_y = Float.parseFloat(jsonObject.getString("y"));
				_width = Float.parseFloat(jsonObject.getString("width"));
				_height = Float.parseFloat(jsonObject.getString("height"));
				_gearId = jsonObject.getString("id");
				_gearType = jsonObject.getString("type");
				_paddingLeft = Float.parseFloat(jsonObject.getJSONObject("padding").getString("left"));
				_paddingRight = Float.parseFloat(jsonObject.getJSONObject("padding").getString("right"));
				_paddingTop = Float.parseFloat(jsonObject.getJSONObject("padding").getString("top"));
				_paddingBottom = Float.parseFloat(jsonObject.getJSONObject("padding").getString("bottom"));

				// Position is applied as a translation, not through layout margins.
				setTranslationX(_x);
				setTranslationY(_y);

				_gearTag = gpJNIInterface.ConfigEvalExpression(jsonObject.getString("tag"));
				jsonObject.put("tag", _gearTag);
				
				// Rounding happens before the int cast, so a width of 99.6 gives 100 rather than
				// 99.
				_width = Math.round(_width);
				_height = Math.round(_height);
				
				// Set Gear Layout
				_gpLayoutParams =
				    new RelativeLayout.LayoutParams((int) _width, (int) _height);

				int marginLeft = 0;
				int marginTop = 0;
				// Only negative coordinates produce margins, and they go into the third and fourth
				// setMargins slots; for example, x = -20 gives margins (0, 0, -20, 0).
				if (_x < 0) {
					marginLeft = (int) _x;
				}
				if (_y < 0) {
					marginTop = (int) _y;
				}
				_gpLayoutParams.setMargins(0, 0, marginLeft, marginTop);
				setLayoutParams(_gpLayoutParams);

				String clipping =
				    jsonObject.isNull("clipping") ? null : jsonObject.getString("clipping");

				// Only the exact string "true" enables clipping; a missing key, a JSON null or any
				// other value disables it.
				if (clipping != null && clipping.equals("true")) {
					setClipChildren(true);
				} else {
					setClipChildren(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFocusChange(View v,boolean hasFocus) {
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        // The rectangle is refitted and the path rebuilt only while rounded corners are on.
        if(_isCornerradius) {
        	_rect.set(0, 0, w, h);
    		rebuildPath();
        }
	}
	
	/**
	 * Only children are drawn inside the rounded path, and restoreToCount removes the clip again
	 * before anything else is drawn.
	 */
	@Override
    protected void dispatchDraw(Canvas canvas) {
        if(_isCornerradius) {
        	int save = canvas.save();
            canvas.clipPath(_path);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        } else {
        	super.dispatchDraw(canvas);
        }
    }

	protected void setupViewPrepare() {
		try {
			JSONObject jsonObject = new JSONObject(getProperties());
			// A missing or null syncvar becomes "", and nothing is tracked for it.
			String syncvar = jsonObject.isNull("syncvar") ? "" : jsonObject.getString("syncvar");
			if (!TextUtils.isEmpty(syncvar)) {
				track(syncvar);
			}
			
			// The flag is cleared before later evaluations; setupView reads
			// ConfigLastEvalWaslocalized afterwards to decide whether to track the language
			// variable.
			gpJNIInterface.ConfigSetEvalLocalizedFlag(false);
		
			// The view's own datasearch takes precedence; the parent's search is inherited only
			// when this one is missing or empty.
			if(!jsonObject.isNull("datasearch")) {
				_dataSearch = jsonObject.getString("datasearch");
				if(!TextUtils.isEmpty(_dataSearch)) {
					gpJNIInterface.ConfigSearch2(_dataSearch);
				}
			}
			
			// This casts the parent to gpView, so the parent must be a gpView whenever one is set.
			// A parent with no search of its own (null or empty) gives none.
			if(TextUtils.isEmpty(_dataSearch) && _parentView != null && !TextUtils.isEmpty(((gpView)_parentView).getDataSearch())) {
				_dataSearch = ((gpView)_parentView).getDataSearch();
				if(!TextUtils.isEmpty(_dataSearch)) {
					gpJNIInterface.ConfigSearch2(_dataSearch);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void setupView() {
		// A list gear drops any data source binding; other types take the native current row, page
		// size and page index.
		if (gpGetType().equals("list")) {
		  _dataSourceIndex = -1;
		  _dataSource = "";
		} else {
			_dataSourceIndex = gpJNIInterface.ConfigGetCurrentDataSourceRow();
			_dataSourcePageSize = String.valueOf(gpJNIInterface.ConfigGetCurrentDataSourcePageSize());
			_dataSourcePageIndex =  gpJNIInterface.ConfigGetCurrentDataSourcePageIndex();
			
			// The source name is read only when there is a row; a row of -1 leaves _dataSource
			// unchanged.
			if(_dataSourceIndex > -1) {
				_dataSource = gpJNIInterface.ConfigGetCurrentDataSourceName();
			}
		}

		// Visibility and disabled state are evaluated before the animation and the corner radius;
		// the localized check comes last, so it sees those evaluations.
		updateVisible();

		updateDisabled();

		setupAnimation();

		setupCornerRadius();
		
		if(gpJNIInterface.ConfigLastEvalWaslocalized()) {
			track("userdata.system_language");
		}

	}

	/**
	 * "cornerradius" must be present; its expression is evaluated natively, parsed as a float and
	 * passed through gearViewHelper.convertDp2Px. An empty or null result leaves the flag off and
	 * the old path unused.
	 */
	public void setupCornerRadius() {
		try {
			JSONObject jsonObject = new JSONObject(getProperties());
			String cornerRadius = jsonObject.getString("cornerradius");
			String evaluateResult = gpJNIInterface.ConfigEvalExpression(cornerRadius);
			
			_cornerRadius = 0f;
			_isCornerradius = false;
			
			if(evaluateResult != null && !evaluateResult.isEmpty()) {
				_cornerRadius = Float.parseFloat(evaluateResult);
				_cornerRadius = gearViewHelper.convertDp2Px(_cornerRadius, getContext());
				_isCornerradius = true;
				
				rebuildPath();
				
				invalidate();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The path is rebuilt from the current _rect, so a zero-sized rect gives an empty clip until
	 * onSizeChanged supplies real bounds.
	 */
	private void rebuildPath() {
		_path.reset();
		_path.addRoundRect(_rect, _cornerRadius, _cornerRadius, Path.Direction.CW);
		_path.close();
	}

	public void setupAnimation() {
		try {
			JSONObject jsonObject = new JSONObject(getProperties());
			// "animation" holds a JSON string mapping keys to JSON strings; each of those has a
			// "parameters" string that may hold a "tag".
			String animations = jsonObject.getString("animation");

			if (!TextUtils.isEmpty(animations)) {
				// Image gears of type "row" get no animation.
				if(this instanceof gpImage && _gearType.equals("row")) {
					return;
				}
				jsonObject = new JSONObject(animations);
				Iterator<?> it = jsonObject.keys();

				while (it.hasNext()) {
					String key = (String) it.next();
					JSONObject infoObject = null;
					String animationInfo = jsonObject.getString(key);
					if (!animationInfo.isEmpty()) {
						infoObject = new JSONObject(animationInfo);
					}
					if (infoObject != null) {
						JSONObject paramsObject = null;
						String parameters = infoObject.getString("parameters");
						if (!parameters.isEmpty()) {
							paramsObject = new JSONObject(parameters);
						}
						if (paramsObject != null) {
							String animationTag = paramsObject.isNull("tag") ? "" : paramsObject.getString("tag");
							// A non-empty tag is evaluated as a variable and written back through
							// every nesting level, so gearAnimation receives resolved tags.
							if (!animationTag.isEmpty()) {
								animationTag = gpJNIInterface.ConfigEvalVariable(animationTag);
								paramsObject.put("tag", animationTag);
								infoObject.put("parameters", paramsObject);
								jsonObject.put(key, infoObject.toString());
							}
						}
					}
				}

				_animation = new gearAnimation();
				_animation.setup(this, jsonObject.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Source, row, page index and page size are pushed only with a non-empty source and a row
	 * above -1; otherwise the context is dropped, so later visible and disabled evaluations use
	 * the context-free expression calls.
	 */
	public void updateContentPrepare() {
		if (!TextUtils.isEmpty(getDataSource()) && getDataSourceIndex() > -1) {
			gpJNIInterface.ConfigSetDataSource(getDataSource());
			gpJNIInterface.ConfigSetDataSourceRow(getDataSourceIndex());
			gpJNIInterface.ConfigSetDataSourcePageIndex(getDataSourcePageIndex());
			gpJNIInterface.ConfigSetDataSourcePageSize(getDataSourcePageSizes());
			
			if(_dataSourceContext != null) {
				_dataSourceContext.src = getDataSource();
				_dataSourceContext.row = getDataSourceIndex();
				_dataSourceContext.pageIndex = getDataSourcePageIndex();
				_dataSourceContext.pageSize = getDataSourcePageSizes();
			}
			
			// 更新variable 信息
			try {
				JSONObject jsonObject = new JSONObject(getProperties());
				String syncvar = jsonObject.isNull("syncvar") ? "" : jsonObject.getString("syncvar");
				if (!TextUtils.isEmpty(syncvar)) {
					track(syncvar);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			_dataSourceContext = null;
		}
		
		// The search is re-applied on every call, after the data source state.
		if(!TextUtils.isEmpty(_dataSearch)) {
			gpJNIInterface.ConfigSearch2(_dataSearch);
		}
		
	}
	
	public void updateContent() {
	
		// The base class only re-evaluates the corner radius here.
		setupCornerRadius();
	}

	protected void updateVisible() {
		try {
			JSONObject jsonObject = new JSONObject(getProperties());
			String visibleString = jsonObject.getString("visible");
			_visible = "";
			// With a context, the expression is evaluated against its source, row and page values
			// rather than the native current state.
			if(getDataSourceContext() != null) {
				_visible = gpJNIInterface.ConfigEvalExpression2(visibleString,
	                getDataSourceContext().src,
	                getDataSourceContext().row,
	                getDataSourceContext().pageIndex,
	                getDataSourceContext().pageSize);
			} else {
				_visible = gpJNIInterface.ConfigEvalExpression(visibleString);
			}

			// Only the exact string "false" hides the view, and INVISIBLE keeps its layout space;
			// any other result, including empty, shows it.
			if (TextUtils.equals(_visible, "false")) {
				setVisibility(View.INVISIBLE);
			} else {
				setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void updateDisabled() {
		try {
			JSONObject jsonObject = new JSONObject(getProperties());
			String disabledString = jsonObject.getString("disabled");
			String result = "";
			if(getDataSourceContext() != null) {
				result = gpJNIInterface.ConfigEvalExpression2(disabledString,
	                getDataSourceContext().src,
	                getDataSourceContext().row,
	                getDataSourceContext().pageIndex,
	                getDataSourceContext().pageSize);
			} else {
				result = gpJNIInterface.ConfigEvalExpression(disabledString);
			}

			// Only the exact string "true" marks the view disabled.
			_isDisabled = TextUtils.equals(result, "true") ? true : false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setTouchListener() {
		// Every touch is reported as consumed.
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	protected void setNativeView(View view) {
		// Only views without an id take one from the same counter that feeds the identifiers.
		if(view.getId() == View.NO_ID) {
			view.setId(_idGenerator.incrementAndGet());
		}
		_nativeView = view;
		_nativeView.setOnFocusChangeListener(this);
	}

	protected View getParentViewFromNativeView() {
		// Returns null when there is no native view or its parent is not a View.
		if (_nativeView == null) {
			return null;
		}

		View nativeViewParent = null;
		ViewParent parent = _nativeView.getParent();
		if (parent instanceof View) {
			nativeViewParent = (View) parent;
		}
		return nativeViewParent;
	}

	public View getNativeView() {
		return _nativeView;
	}

	protected ViewGroup getParentView() {
		return _parentView;
	}

	public RelativeLayout.LayoutParams gpGetLayoutParams() {
		return _gpLayoutParams;
	}

	protected void gpSetLayoutParams(RelativeLayout.LayoutParams lp) {
		_gpLayoutParams = lp;
	}

	public String getProperties() {
		return _properties;
	}

	public float gpGetX() {
		return _x;
	}

	public float gpGetY() {
		return _y;
	}

	public float gpGetWidth() {
		return _width;
	}

	public float gpGetHeight() {
		return _height;
	}

	public String gpGetId() {
		return _gearId;
	}

	protected String gpGetType() {
		return _gearType;
	}

	protected int getDataSourceIndex() {
		return _dataSourceIndex;
	}

	protected String getDataSource() {
		return _dataSource;
	}

	protected String getDataSourcePageIndex() {
		return _dataSourcePageIndex;
	}

	protected String getDataSourcePageSizes() {
		return _dataSourcePageSize;
	}

	protected gearDataSourceContext getDataSourceContext() {
		return _dataSourceContext;
	}
	
	protected String getDataSearch() {
		return _dataSearch;
	}

	public void setIsLoadBitmap(boolean isLoadBitmap) {
		_isLoadBitmap = isLoadBitmap;
	}

	protected boolean isLoadBitmap() {
		return _isLoadBitmap;
	}

	public void setIdentifier(String identifier) {
		_identifier = identifier;
	}
	
	public String getIdentifier() {
		return _identifier;
	}

	public void setGearViewController(gearViewController parent) {
		_parentViewController = parent;
	}

	public gearViewController getGearViewController() {
		return _parentViewController;
	}

	public void track(String expr) {
		String varNames = "";
		if(getDataSourceContext() != null) {
			varNames = gpJNIInterface.ConfigGetVariableName2(expr,
				getDataSourceContext().src,
				getDataSourceContext().row,
				getDataSourceContext().pageIndex,
				getDataSourceContext().pageSize);
		} else {
			varNames = gpJNIInterface.ConfigGetVariableName(expr);
		}

		// The native call returns a comma-separated list of names; each entry other than
		// GPCONST_NOT_VARIABLE is registered with the engine, so "a,b" leads to two trackGear
		// calls.
		String[] varList = varNames.split(",");
		if (varList.length > 0) {
			for (String var : varList) {
				if (!TextUtils.equals(var, gearpackEngine.GPCONST_NOT_VARIABLE)) {
					gearpackEngine.getInstance().trackGear(this, var);
				}
			}
		}
	}

	public void setIsTrackGear(boolean isTrackGear) {
		_isTrackGear = isTrackGear;
	}

	public boolean IsTrackGear() {
		return _isTrackGear;
	}

	public boolean IsAnimationGear() {
		try {
			JSONObject jsonObject = new JSONObject(getProperties());
			// A missing "animation" key throws, which is caught, and the method returns false.
			String animation = jsonObject.getString("animation");
			if(!TextUtils.isEmpty(animation)) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean IsDisabled() {
		return _isDisabled;
	}

	public void setRefID(int refID) {
		_refID = refID;
	}

	public int getRefID() {
		return _refID;
	}

	public gearAnimation getGearAnimation() {
		return _animation;
	}

	public String getVisible() {
		return _visible;
	}

	public void addGearChildView(gpView gearView) {
		// Null is ignored; adding the same view twice stores it twice.
		if(gearView != null) {
			_childArray.add(gearView);
		}
	}

	/**
	 * The recursion visits every descendant, and each child that already has a source gets the
	 * new one.
	 */
	public void updateChildDataSource(String baseDataSource) {
		for (gpView gearView : _childArray) {
			// A child with an empty or null source keeps it, but its own children are still
			// visited.
			if(!TextUtils.isEmpty(gearView.getDataSource())) {
				gearView._dataSource = baseDataSource;
			}
			gearView.updateChildDataSource(baseDataSource);
		}
	}
	
	/**
	 * Utility 数据类型检查
	 */
	public boolean isIntNumber(String numStr){
		// For example, "12" gives true, while "1.5" and null give false, since Integer.parseInt
		// throws NumberFormatException for both.
		boolean isNum = true;
		try {
			Integer.parseInt(numStr);
		} catch (NumberFormatException e) {
			isNum = false;
		};
		return isNum;
	}
  
  public boolean isFloatNumber(String numStr){
	  // For example, "1.5" and "12" both give true; an unparsable string gives false.
	  boolean isNum = true;
	  try {
		  Float.parseFloat(numStr);
	  } catch (NumberFormatException e) {
		  isNum = false;
	  };
	  return isNum;
  }
  
  public boolean isParseColor(String colorStr) {
	  // Color.parseColor accepts #RRGGBB, #AARRGGBB or a color name it knows; any other string
	  // throws IllegalArgumentException and gives false.
	  boolean isColor = true;
	  try {
		  Color.parseColor(colorStr);
	  } catch (IllegalArgumentException e) {
		  isColor = false;
	  };
	  return isColor;
  }
}

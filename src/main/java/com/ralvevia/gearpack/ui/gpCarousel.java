/*
 * Shows a horizontal carousel of child views, one per row of the dictionary named by "datasource".
 * The constructor reads the item count once and wires a RecyclerView with CarouselLayoutManager,
 * CenterScrollListener and CarouselAdapter. getItemViewType returns the position, so
 * onCreateViewHolder receives the row index as its view type. It selects that row on the native
 * side, creates the child and records the view and properties under that index. When the centered
 * item changes, the listener reads those records, selects the row again and starts the child's
 * "path" action.
 */
package com.ralvevia.gearpack.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.ralvevia.gearpack.gearDataSourceContext;
import com.ralvevia.gearpack.gearProperty;
import com.ralvevia.gearpack.gearViewController;
import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpJNIInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class gpCarousel extends gpView {
    public static final String TAG = "gpCarousel";

    private RecyclerView            _recyclerView;
    private CarouselAdapter         _carouselAdapter;
    private int                     _itemCount = 0;

    public gpCarousel(Context context) {
        super(context);
    }

    public gpCarousel(Context context, String properties, ViewGroup parentView, gearViewController parentViewController, gearDataSourceContext dataSourceContext) {
        super(context, properties, parentView, parentViewController, dataSourceContext);
        super.setupViewPrepare();

        // The carousel itself is the native view; this is set before setupView runs.
        setNativeView(this);
        setupView();
        try {
            JSONObject jsonObject = new JSONObject(getProperties());
            String dicname = jsonObject.getString("datasource");
            // Read once here; getItemCount returns this stored value.
            _itemCount = gpJNIInterface.ConfigGetDictionaryItemCount(dicname);

            final CarouselLayoutManager layoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, true);

            _recyclerView = new RecyclerView(context);
            _recyclerView.setLayoutParams(gpGetLayoutParams());
            _recyclerView.setLayoutManager(layoutManager);
            _recyclerView.setHasFixedSize(true);

            _carouselAdapter = new CarouselAdapter();
            _recyclerView.setAdapter(_carouselAdapter);
            _recyclerView.addOnScrollListener(new CenterScrollListener());
            layoutManager.addOnItemSelectionListener(new CarouselLayoutManager.OnCenterItemSelectionListener() {
                @Override
                public void onCenterItemChanged(int adapterPosition) {
                    try {
                        // Views are recorded by position in onCreateViewHolder. A position with no
                        // recorded view gives null and starts nothing. The cast assumes the
                        // engine-created child is a gpView.
                        gpView view = (gpView) getAdapter().getViews().get(adapterPosition);
                        if (view != null) {
                            int index = view.getDataSourceIndex();
                            String dicName = view.getDataSource();
                            gpJNIInterface.ConfigSetDataSource(dicName);
                            gpJNIInterface.ConfigSetDataSourceRow(index);
                            // Properties share the same position key as the view, so they describe
                            // the same child.
                            JSONObject propertiesObject = getAdapter().getItemProperties().get(adapterPosition);
                            String actionPath = propertiesObject.getString("path");
                            gpJNIInterface.GearStartAction(actionPath, "action");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            addView(_recyclerView);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static gpCarousel create(Context context, String properties, ViewGroup parentView, gearViewController parentViewController, gearDataSourceContext dataSourceContext) {
        return new gpCarousel(context, properties, parentView, parentViewController, dataSourceContext);
    }

    /**
     * Delegates to the engine; a null result is handled by onCreateViewHolder.
     */
    public View createView(String properties)
    {
        return gearpackEngine.getInstance().createChildView(properties);
    }

    public CarouselAdapter getAdapter() {
        return _carouselAdapter;
    }

    /**
     * Both maps are keyed by view type, which equals the adapter position.
     */
    public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.ViewHolder> {
        private Map<Integer, View>            _views = new HashMap<Integer,View>();
        public Map<Integer, View> getViews() {
            return _views;
        }

        private Map<Integer, JSONObject>         _properties = new HashMap<Integer,JSONObject>();
        public Map<Integer, JSONObject> getItemProperties() {
            return _properties;
        }

        CarouselAdapter()
        {
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public CarouselAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CarouselAdapter.ViewHolder holder = null;
            try {
                JSONObject jsonObject = new JSONObject(getProperties());
                String childPath = jsonObject.getString("path");
                childPath += "|0";
                String childPropertiesJson = gpJNIInterface.ConfigGearByPath(childPath);
                JSONObject childPropertiesObject = new JSONObject(childPropertiesJson);
                String childTypeStr = childPropertiesObject.getString("type");
                int childType = gpJNIInterface.UtilGearType(childTypeStr);
                // Only a ListItem child produces a view. For any other type, or on a JSON error,
                // the item is an empty view, since RecyclerView takes no null holder.
                if(childType == gearProperty.GearType.ListItem.ordinal())
                {
                    String dicname = jsonObject.getString("datasource");
                    gpJNIInterface.ConfigSetDataSource(dicname);
                    // The row is set before createView so the child is built against this row; for
                    // view type 3, row 3 is selected.
                    gpJNIInterface.ConfigSetDataSourceRow(viewType);

                    View v = createView(childPropertiesJson);
                    if(v != null)
                    {
                        _views.put(viewType, v);
                        _properties.put(viewType, childPropertiesObject);
                        holder = new ViewHolder(v);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When no holder was created, the fallback is an empty view.
            return (holder != null) ? holder : new ViewHolder(new View(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(CarouselAdapter.ViewHolder holder, int position) {

        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return _itemCount;
        }
    };
}

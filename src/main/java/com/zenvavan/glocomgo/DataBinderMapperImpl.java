/*
 * Turns a layout id and its inflated root view into the matching binding object for five layouts.
 * getDataBinder first maps the layout id to a local index from 1 to 5, then checks the view's tag
 * against the expected tag text for that layout before building the binding. getLayoutId does the
 * reverse lookup from tag text to layout id, and convertBrIdToString turns small binding ids into
 * property names. collectDependencies adds the library's base adapters mapper so that its bindings
 * are resolved as well.
 */
package com.zenvavan.glocomgo;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zenvavan.glocomgo.databinding.LicenceDetailBinding;
import com.zenvavan.glocomgo.databinding.MainFragmentBinding;
import com.zenvavan.glocomgo.databinding.ModuleActivityBinding;
import com.zenvavan.glocomgo.databinding.RecyclerFragmentBinding;
import com.zenvavan.glocomgo.databinding.ViewItemLicenceBinding;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Index 0 is never used, because SparseIntArray.get returns 0 for a layout id that was never
     * put, which the lookups below treat as unknown.
     */
    private static final SparseIntArray layoutIdLookup = new SparseIntArray(5);

    static {
        layoutIdLookup.put(R.layout.activity_licences, 1);
        layoutIdLookup.put(R.layout.fragment_licence_detail, 2);
        layoutIdLookup.put(R.layout.fragment_licences, 3);
        layoutIdLookup.put(R.layout.view_default_app_bar, 4);
        layoutIdLookup.put(R.layout.view_item_licence, 5);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Only one dependency is returned, so the list is sized for exactly one entry.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Example: a layout id not in the table gives 0, skips the switch and returns null so
        // another mapper can handle it.
        int localizedLayoutId = layoutIdLookup.get(layoutId);
        if(localizedLayoutId > 0) {
            // A known layout must carry a tag: a null tag throws RuntimeException, and a tag other
            // than the expected one throws IllegalArgumentException, so a null return always means
            // an unknown layout.
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  1: {
                    if ("layout/activity_licences_0".equals(tag)) {
                        return new MainFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_licences is invalid. Received: " + tag);
                }
                case  2: {
                    if ("layout/fragment_licence_detail_0".equals(tag)) {
                        return new LicenceDetailBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_licence_detail is invalid. Received: " + tag);
                }
                case  3: {
                    if ("layout/fragment_licences_0".equals(tag)) {
                        return new RecyclerFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_licences is invalid. Received: " + tag);
                }
                case  4: {
                    if ("layout/view_default_app_bar_0".equals(tag)) {
                        return new ModuleActivityBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for view_default_app_bar is invalid. Received: " + tag);
                }
                case  5: {
                    if ("layout/view_item_licence_0".equals(tag)) {
                        return new ViewItemLicenceBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for view_item_licence is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId) {
        // A null or empty array returns null before any lookup, so view[0] below is never read out
        // of bounds.
        if(view == null || view.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIdLookup.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Tags have the form "layout/<name>_0".
        if (tag == null) {
            // A null tag gets 0, the same result as an unknown tag, so no NullPointerException
            // reaches the string switch.
            return 0;
        }
        switch (tag) {
            case "layout/activity_licences_0": return R.layout.activity_licences;
            case "layout/fragment_licence_detail_0": return R.layout.fragment_licence_detail;
            case "layout/fragment_licences_0": return R.layout.fragment_licences;
            case "layout/view_default_app_bar_0": return R.layout.view_default_app_bar;
            case "layout/view_item_licence_0": return R.layout.view_item_licence;
        }
        // Any tag not listed, including one with a different suffix than _0, gives 0.
        return 0;
    }

    /** The binding ids the licence bindings use: 0 all properties, 1 to 4 the licence's fields, 5 the licence. */
    private static final String[] brNames = {"_all", "link", "name", "type", "licenceText", "licence"};

    @Override
    public String convertBrIdToString(int id) {
        // Example: id 5 gives "licence", while -1 or 6 fall outside the array and give null.
        return id >= 0 && id < brNames.length ? brNames[id] : null;
    }
}

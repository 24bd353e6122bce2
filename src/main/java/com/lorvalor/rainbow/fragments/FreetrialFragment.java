/*
 * Content page that shows a fixed free-trial message. Its view holds one flowable list, whose
 * adapter always reports a single row inflated from a layout resource. Both text views in that row
 * get a light typeface loaded from the app's assets. The list is handed to ContentFragment through
 * getFlowableListView, so padding from setScale and from extra-space events applies to it.
 */
package com.lorvalor.rainbow.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvalor.flowout.FlowableListAdapter;
import com.lorvalor.flowout.FlowableListViewLayout;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.views.ExpandingFlowableListView;

public class FreetrialFragment extends ContentFragment {

    TextView conentHelloView;
    TextView freeTrialContentTextView;

    private static final String TAG = ContentFragment.class.getSimpleName();

    private ExpandingFlowableListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(2131493026, container, false);
        list = (ExpandingFlowableListView) root.findViewById(R.id.flowable_list);
        // The whole message sits in the adapter's single row.
        list.setAdapter(new SingletonAdapter());
        return root;

    }


    @Override
    protected FlowableListViewLayout getFlowableListView() {
        return list;
    }


    /**
     * Single-row adapter; its flowable-list callbacks return fixed values.
     */
    class SingletonAdapter extends BaseAdapter implements FlowableListAdapter {
        LayoutInflater layoutInflater;

        {
            // Runs when onCreateView builds the adapter, while the fragment is attached, so
            // getActivity is not null.
            layoutInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getMaxWidth(int position, int width) {
            return -1;
        }

        @Override
        public int getCount() {
            // Always one row, so getView is only called with position 0.
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getFloatType(int i) {
            return 0;
        }

        @Override
        public int getHeaderBreakPosition() {
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = layoutInflater.inflate(2131493055, parent, false);

            }
            // Looked up on every bind, recycled row or not, so the fields always point at the
            // current row's views.
            conentHelloView = (TextView) view.findViewById(R.id.contentText1);
            // A new typeface is created from the asset on every bind.
            Typeface font1 = Typeface.createFromAsset(getActivity()
                    .getAssets(), "FranklinITCStd-Light.otf");
            conentHelloView.setTypeface(font1);
            freeTrialContentTextView = (TextView) view.findViewById(R.id.contentText2);
            freeTrialContentTextView.setTypeface(font1);
            return view;
        }
    }

    /**
     * The arguments bundle is empty, so ContentFragment.onCreate leaves contentUrl and sectionId
     * null.
     */
    public static FreetrialFragment getInstance(NativeContentStub contentStub) {
        FreetrialFragment contentFragment = new FreetrialFragment();
        Bundle contentFragmentExtras = new Bundle();
        contentFragment.setArguments(contentFragmentExtras);
        return contentFragment;
    }


}

/*
 * Lists ActionInfo entries in an adapter-backed list view, one row per entry showing its name and
 * number. The adapter reads the list it was given on every call and never copies it, so changes to
 * that list show on the next redraw. getView reuses recycled rows through a ViewHolder kept in the
 * row's tag, so the lookups in findViewById run only when a row is first inflated.
 */
package com.Mellador.bit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Mellador.bit.entity.ActionInfo;
import com.tellavan.wonderbit.R;

import java.util.List;

public class ActionListAdapter extends BaseAdapter {

    Context mContext;
    List<ActionInfo> actionInfos;

    public ActionListAdapter(Context context,List<ActionInfo> actionInfos){
        mContext = context;
        this.actionInfos = actionInfos;
    }

    @Override
    public int getCount() {
        return actionInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return actionInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its index, so ids follow the position and are not tied to a
        // particular ActionInfo.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final ActionListAdapter.ViewHolder viewHolder;
        // A null convertView means there is no recycled row to reuse, so a new row is inflated and
        // its views are cached. Otherwise the holder stored in the tag of the reused row is used
        // again.
        if (convertView == null){
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.action_item,null);
            viewHolder.tvActionName = view.findViewById(R.id.tv_action_name);
            viewHolder.tvActionNumber = view.findViewById(R.id.tv_action_number);
            view.setTag(viewHolder);
        }else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvActionName.setText(actionInfos.get(position).getName());
        // The number is turned into a String first because TextView.setText(int) would treat the
        // int as a string resource id.
        viewHolder.tvActionNumber.setText(String.valueOf(actionInfos.get(position).getNumber()));
        return view;
    }

    class ViewHolder{
        public TextView tvActionName;
        public TextView tvActionNumber;
    }
}

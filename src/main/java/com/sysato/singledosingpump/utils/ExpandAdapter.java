/*
 * Adapts a list of lists of DeviceInfoModel to an ExpandableListView. Each inner list is one
 * group, and the first item's group name titles it. Child rows show each device's sn and name.
 * Taps, long presses and taps on the settings area are passed to a ClickResult callback as group
 * and child positions. Inflated rows are recycled through view holders kept in each view's tag.
 */
package com.sysato.singledosingpump.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.singledosingpump.R;
import com.sysato.singledosingpump.model.DeviceInfoModel;

import java.util.ArrayList;

public class ExpandAdapter extends BaseExpandableListAdapter {

    /**
     * 上下文
     */
    Activity mContext;
    /**
     * Host callback; it receives positions only and must look the device up in groupList itself.
     */
    ClickResult clickResult;
    /**
     * 它负责把一个类的布局文件从xml中提取出来并且实例化
     */
    LayoutInflater layoutInflater;
    /**
     * Outer index is the group and inner index is the child. The caller's list is kept by
     * reference, so edits made by the caller appear after the adapter is notified.
     */
    ArrayList<ArrayList<DeviceInfoModel>> groupList;

    SharePreferenceUtil spUtil = null;


    public ExpandAdapter(Activity context, ArrayList<ArrayList<DeviceInfoModel>> groupList,ClickResult clickResult) {
        this.mContext = context;
        this.groupList = groupList;
        //LayoutInflater.from getSystemService
        layoutInflater = LayoutInflater.from(mContext);
        spUtil = new SharePreferenceUtil(mContext,Constants.SP_NAME);
        this.clickResult = clickResult;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are unique only within a group, for example child 0 of every group has id 0.
        // hasStableIds returning false keeps the list from treating them as stable across data
        // changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    class GroupViewHolder{
        TextView txtview;
    }


    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        GroupViewHolder  groupViewHolder;
        if(view == null){
            groupViewHolder = new  GroupViewHolder ();
            view = layoutInflater.inflate(R.layout.view_chananel_list_group,null);
            groupViewHolder.txtview = view.findViewById(R.id.group_name);
            // The holder is stored in the tag so a recycled view can skip the findViewById
            // lookups.
            view.setTag(groupViewHolder);
        }else{
            groupViewHolder = (GroupViewHolder) view.getTag();
        }
        if(groupList.size() > 0){
            if(groupList.get(groupPosition).size() > 0){
                // An empty or null group name on the first device shows the default_group string
                // instead. For example, a group whose first device has group "" is titled with
                // that string.
                if(TextUtils.isEmpty(groupList.get(groupPosition).get(0).getGroup())){
                    groupViewHolder.txtview.setText(mContext.getString(R.string.default_group));
                }else{
                    groupViewHolder.txtview.setText(groupList.get(groupPosition).get(0).getGroup());
                }
            }
        }
        return view;
    }

    class ChildViewHolder{
        TextView snTxt;
        TextView nameTxt;
        LinearLayout linearLayout,imgSetLayout;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        if(view == null){
            childViewHolder = new ChildViewHolder();
            view = layoutInflater.inflate(R.layout.device_list_item_layout,null);
            childViewHolder.snTxt = view.findViewById(R.id.device_sn_txt);
            childViewHolder.nameTxt = view.findViewById(R.id.device_name_txt);
            childViewHolder.linearLayout = view.findViewById(R.id.layout);
            childViewHolder.imgSetLayout = view.findViewById(R.id.img_set);
            view.setTag(childViewHolder);
        }else{
            childViewHolder = (ChildViewHolder) view.getTag();
        }

        // Binds text and listeners only when both positions exist in the current list.
        if(groupList.size() > groupPosition){
            if(groupList.get(groupPosition).size() > childPosition){
                childViewHolder.snTxt.setText(groupList.get(groupPosition).get(childPosition).getSn());
                childViewHolder. nameTxt.setText(groupList.get(groupPosition).get(childPosition).getName());

                // Listeners are replaced on each bind because a recycled row may carry the
                // listeners of another position. The captured final positions make each callback
                // report this row. Returning true consumes the long press, so it does not also
                // count as a click.
                childViewHolder.linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        clickResult.deleteClick(groupPosition,childPosition);
                        return true;
                    }
                });
                childViewHolder. linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickResult.toNext(groupPosition,childPosition);
                    }
                });
                // The settings area is its own click target, separate from the row's click and
                // long press.
                childViewHolder.imgSetLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickResult.expandClick(groupPosition,childPosition);
                    }
                });
            }
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Implemented by the host; the adapter calls one method per gesture with the row's positions.
     */
    public interface ClickResult{
        public void toNext(int groupPosition, int childPosition);
        public void deleteClick(int groupPosition, int childPosition);
        public void expandClick(int groupPosition, int childPosition);
    }
}

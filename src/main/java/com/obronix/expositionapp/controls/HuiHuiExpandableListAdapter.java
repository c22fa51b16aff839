/*
 * Adapts two parallel lists to an expandable list, where childs index i holds the items of groups
 * index i. Clicking a child row runs check, which edits the shared Child objects, updates the
 * group's checkedCount and redraws. The caller's lists therefore reflect the selection directly.
 */
package com.obronix.expositionapp.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obronix.bean.Child;
import com.obronix.bean.Group;
import com.obronix.expositionapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品筛选的分组列表。每组第一项是“不限”：选“不限”时取消其它项，选其它项时取消“不限”，
 * 一项都不选时重新选上“不限”。
 */
public class HuiHuiExpandableListAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private final ArrayList<Group> groups;
	private final ArrayList<ArrayList<Child>> childs;

	public HuiHuiExpandableListAdapter(Context context, ArrayList<Group> groups,
			ArrayList<ArrayList<Child>> childs) {
		this.context = context;
		this.groups = groups;
		this.childs = childs;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childs.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childs.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// IDs are positions and hasStableIds is false, so they do not persist across data changes.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.huihui_filter_group, parent, false);
		}
		Group group = groups.get(groupPosition);
		((TextView) convertView.findViewById(R.id.title)).setText(group.getTitle());
		((TextView) convertView.findViewById(R.id.checkedInfo)).setText(group.getCheckedInfo());
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.huihui_filter_child, parent, false);
		}
		Child child = childs.get(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(R.id.name)).setText(child.name);
		((CheckBox) convertView.findViewById(R.id.checkbox)).setChecked(child.checked);
		// A fresh listener is set on every bind because convertView may be reused for another
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				check(groupPosition, childPosition);
			}
		});
		return convertView;
	}

	/** 点选一项，按“不限”的规则更新本组 */
	private void check(int groupPosition, int childPosition) {
		List<Child> list = childs.get(groupPosition);
		Child child = list.get(childPosition);
		// Example with [any, A, B] and any checked: tapping A checks A, clears any and counts 1;
		// tapping A again clears A, counts 0, and any is checked again.
		child.checked = !child.checked;
		// Tapping the first item while it is checked unchecks it here, but with no other item
		// checked the count check below turns it back on.
		if (childPosition == 0 && child.checked) {
			for (int i = 1; i < list.size(); i++) {
				list.get(i).checked = false;
			}
		} else if (child.checked) {
			list.get(0).checked = false;
		}
		int count = 0;
		for (int i = 1; i < list.size(); i++) {
			if (list.get(i).checked) {
				count++;
			}
		}
		if (count == 0) {
			list.get(0).checked = true;
		}
		Group group = groups.get(groupPosition);
		// A group with only the first item checked counts as 1, so checkedCount is never 0.
		group.checkedCount = count == 0 ? 1 : count;
		group.setChilds(group.getChilds());
		notifyDataSetChanged();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}

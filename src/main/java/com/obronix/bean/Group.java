/*
 * Filter category holding a title, its child options and a text summary of which options are
 * checked, rebuilt each time the children are set.
 */
package com.obronix.bean;

import java.util.List;

public class Group
{

	private String title = "";
	// 每一个Group包含的成员是很多的孩子（Child），表示分类里的项目；
	private List<Child> childs;

	private String checkedInfo;

	public List<Child> getChilds()
	{
		return childs;
	}

	public void setChilds(List<Child> childs)
	{
		this.childs = childs;
		// A null or empty list, or a checked first item, gives 不限. Otherwise the checked names
		// from index 1 on are joined with commas, so checked items A and C give "A,C", and nothing
		// checked gives an empty string.
		if (childs == null || childs.size() == 0 || childs.get(0).checked == true)
		{
			checkedInfo = "不限";
			return;
		}
		checkedInfo = "";
		// 第一项为“不限”，从第二项开始拼接选中项的名称
		int length = childs.size();
		String newInfo;
		for (int i = 1; i < length; ++i)
		{
			if (childs.get(i).checked)
			{
				newInfo = childs.get(i).name;
				if (!checkedInfo.equals(""))
				{
					newInfo = checkedInfo + "," + newInfo;
				}
				checkedInfo = newInfo;
			}
		}
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * 用户已选项数目，选“不限”时为1
	 */
	public int checkedCount = 1;

	/**
	 * Null until setChilds has been called.
	 */
	public String getCheckedInfo()
	{
		return checkedInfo;
	}

}

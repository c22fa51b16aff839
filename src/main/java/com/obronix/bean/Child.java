/*
 * Checkable list item holding a name and a checked flag; the no-argument constructor starts it
 * unchecked with an empty name.
 */
package com.obronix.bean;

public class Child
{
	/**
	 * 是否chekc表示是否用户点击了这个小项， name表示小项的名字
	 */
	public boolean checked;
	public String name;

	public Child()
	{
		this.checked = false;
		this.name = "";
	}

	public Child(boolean checked, String name)
	{
		this.checked = checked;
		this.name = name;
	}

}

/*
 * Plain value holder for a menu entry; id and name are fixed at construction, while the drawable
 * id alone can be replaced later.
 */
package com.weldenia.gq.bean;

/**
 * 左侧菜单的一项：类别id、名称和背景图片id。
 */
public class MenuBean {
	private int id;
	private String name;
	private int drawableId;

	public MenuBean(int id, String name, int drawableId) {
		this.id = id;
		this.name = name;
		this.drawableId = drawableId;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public void setDrawableId(int drawableId) {
		this.drawableId = drawableId;
	}
}

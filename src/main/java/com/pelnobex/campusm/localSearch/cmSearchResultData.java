package com.pelnobex.campusm.localSearch;

/**
 * Simple class to represent some resultData
 * @see cmSearchManager
 */
public class cmSearchResultData {

	/**
	 * These are the values for dataType; an unset dataType reads as 0, which is DATA_MENUITEM.
	 */
	public static final int DATA_MENUITEM=0;
	public static final int DATA_POCKETGUIDE=1;
	public static final int DATA_LOCATION=2;
	public static final int DATA_ALERT=3;
	public static final int DATA_FILE = 4;
	public static final int DATA_FOLDER = 5;


	private String sectionTitle;
	private int dataType;
	private String desc;
	private String actions;
	private String iconURL;
	private String subTitle;
	private String detail;
	private String parentId;
	private String menuCode;

	public String getActions() {
		return actions;
	}
	public String getSectionTitle() {
		return sectionTitle;
	}
	public void setSectionTitle(String sectionTitle) {
		this.sectionTitle = sectionTitle;
	}
	public void setActions(String actions) {
		this.actions = actions;
	}
	public int getDataType() {
		return dataType;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getIconURL() {
		return iconURL;
	}
	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}
	public String getSubTitle() {
		return subTitle;
	}
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public String getMenuCode() {
		return menuCode;
	}
	public void setMenuCode(String menuCode) {
		this.menuCode = menuCode;
	}

}

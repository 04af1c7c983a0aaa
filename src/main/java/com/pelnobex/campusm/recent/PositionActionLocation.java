/*
 * Plain holder for three strings (a location reference, an image and a description), each set and
 * read through its own getter and setter with no checks.
 */
package com.pelnobex.campusm.recent;

public class PositionActionLocation  {

	private String locRef;
	private String img;
	private String desc;

	public String getDesc() {
		return desc;
	}

	public String getImg() {
		return img;
	}

    public String getLocRef() {
        return locRef;
    }
	
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setImg(String img) {
		this.img = img;
	}

    public void setLocRef(String locRef) {
        this.locRef = locRef;
    }
	

}

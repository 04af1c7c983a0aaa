/*
 * Holds the calendar type, description and order text for one calendar list entry, and converts to
 * and from a three-element array.
 */
package com.pelnobex.campusm.calendar;

import java.io.Serializable;

public class CalendarRootPageData implements Serializable{

    private static final long serialVersionUID = 1L;
    private String calType, desc, order;
    
    public CalendarRootPageData(){
        
    }
    
    public String getCalType(){
        return this.calType;
    }
    
    public String getDesc(){
        return this.desc;
    }
    
    public String getOrder(){
        return this.order;
    }
    
    public void setCalType(String calType){
        this.calType = calType;
    }
    
    public void setDesc(String desc){
        this.desc = desc;
    }
    
    public void setOrder(String order){
        this.order = order;
    }
    
    public String[] toArray(){
        String[] sa = {this.calType,this.desc,this.order}; 
        return sa;
    }
    
    /**
     * Reads positions 0, 1 and 2 as calType, desc and order, the same order toArray writes; an
     * array with fewer than three elements throws ArrayIndexOutOfBoundsException.
     */
    public CalendarRootPageData(String[] sa){
        this.calType = sa[0];
        this.desc = sa[1];
        this.order = sa[2];
    }
}

/*
 * Describes one step of a startup flow: its flow id, native component name, sort order,
 * description and prompt texts, menu text, the useOnStartUp value and a profile id. Each scalar
 * field can be built from arguments or from ContentValues, and toContentValues writes each under a
 * key of the same name. Building from those values therefore gives back the same scalar fields.
 * The flowServices and flowStrings lists travel through neither conversion and are only set and
 * read through their accessors.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;

import java.util.ArrayList;

public class StartupFlow {

    /**
     * Has no setter, so it is fixed once a constructor has run.
     */
    private String flowId;
    private String nativeComponent;
    private int sortOrder;
    private String stepDescription;
    private String stepPrompt;
    private String menuDescription;
    /**
     * Kept as a String, not a boolean. Any comparison against it is a text comparison.
     */
    private String useOnStartUp;
    private String profileId;

    /**
     * Null until setFlowServices is called, because no constructor creates the list. Callers of
     * getFlowServices must handle null.
     */
    private ArrayList<FlowService> flowServices;
    /**
     * Also null until setFlowStrings is called.
     */
    private ArrayList<FlowString> flowStrings;

    public StartupFlow(String flowId, String nativeComponent, int sortOrder, String stepDescription, String stepPrompt, String menuDescription, String useOnStartUp, String profileId) {
        this.flowId = flowId;
        this.nativeComponent = nativeComponent;
        this.sortOrder = sortOrder;
        this.stepDescription = stepDescription;
        this.stepPrompt = stepPrompt;
        this.menuDescription = menuDescription;
        this.useOnStartUp = useOnStartUp;
        this.profileId = profileId;
    }

    public String getFlowId() {
        return flowId;
    }

    public ArrayList<FlowService> getFlowServices() {
        return flowServices;
    }

    public ArrayList<FlowString> getFlowStrings() {
        return flowStrings;
    }

    public String getMenuDescription() {
        return menuDescription;
    }

    public String getNativeComponent() {
        return nativeComponent;
    }

    public String getProfileId() {
        return profileId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getStepDescription() {
        return stepDescription;
    }

    public String getStepPrompt() {
        return stepPrompt;
    }

    public String getUseOnStartUp() {
        return useOnStartUp;
    }

    public void setFlowServices(ArrayList<FlowService> flowServices) {
        this.flowServices = flowServices;
    }

    public void setFlowStrings(ArrayList<FlowString> flowStrings) {
        this.flowStrings = flowStrings;
    }

    public void setMenuDescription(String menuDescription) {
        this.menuDescription = menuDescription;
    }

    public void setNativeComponent(String nativeComponent) {
        this.nativeComponent = nativeComponent;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setStepDescription(String stepDescription) {
        this.stepDescription = stepDescription;
    }

    public void setStepPrompt(String stepPrompt) {
        this.stepPrompt = stepPrompt;
    }

    public void setUseOnStartUp(String useOnStartUp) {
        this.useOnStartUp = useOnStartUp;
    }

    /**
     * Keys match the field names exactly, so the ContentValues constructor can read back what this
     * method writes.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("flowId", flowId);
        cv.put("nativeComponent", nativeComponent);
        cv.put("sortOrder", sortOrder);
        cv.put("stepDescription", stepDescription);
        cv.put("stepPrompt", stepPrompt);
        cv.put("menuDescription", menuDescription);
        cv.put("useOnStartUp", useOnStartUp);
        cv.put("profileId", profileId);
        return cv;
    }


    /**
     * Reads each key written by toContentValues. Missing string keys leave their fields null.
     */
    public StartupFlow(ContentValues cv) {
        this.flowId = cv.getAsString("flowId");
        this.nativeComponent = cv.getAsString("nativeComponent");
        // getAsInteger returns an Integer. Unboxing it into the int field throws
        // NullPointerException when sortOrder is absent or cannot be converted, so the values must
        // carry a usable sortOrder.
        this.sortOrder = cv.getAsInteger("sortOrder");
        this.stepDescription = cv.getAsString("stepDescription");
        this.stepPrompt = cv.getAsString("stepPrompt");
        this.menuDescription = cv.getAsString("menuDescription");
        this.useOnStartUp = cv.getAsString("useOnStartUp");
        this.profileId = cv.getAsString("profileId");
    }
}

/*
 * Describes a beacon category by its id, name, team, numeric type and custom key-value pairs. The
 * type is stored as a number and turned into BCCategoryType only when read. The class parcels
 * through GsonProvider.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCCategory implements Parcelable {

    /** Category types by id; ValteNor categories are shared by every team. */
    public enum BCCategoryType {
        BC_CATEGORY_TYPE_CUSTOM, BC_CATEGORY_TYPE_VALTENOR
    }

    private String categoryID;
    private String name;
    private String teamID;
    private int categoryTypeID;
    /**
     * Starts as an empty array, so a new category reports no custom values rather than null.
     * setCustomValues can still store null.
     */
    private BCCustomValue[] customValues = new BCCustomValue[0];

    public String getCategoryID() { return categoryID; }

    public void setCategoryID(String categoryID) { this.categoryID = categoryID; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    /**
     * teamID can be set but has no getter in this class.
     */
    public void setTeamID(String teamID) { this.teamID = teamID; }

    public int getCategoryTypeID() { return categoryTypeID; }

    public void setCategoryTypeID(int categoryTypeID) { this.categoryTypeID = categoryTypeID; }

    /** Type id 1 is ValteNor, any other id custom. */
    public BCCategoryType getCategoryType() {
        // For example, categoryTypeID 1 gives BC_CATEGORY_TYPE_VALTENOR, while 0, 2 or a negative
        // id all give BC_CATEGORY_TYPE_CUSTOM. The enum's ordinal order plays no part in this.
        return categoryTypeID == 1 ? BCCategoryType.BC_CATEGORY_TYPE_VALTENOR : BCCategoryType.BC_CATEGORY_TYPE_CUSTOM;
    }

    public BCCustomValue[] getCustomValues() { return customValues; }

    public void setCustomValues(BCCustomValue[] customValues) { this.customValues = customValues; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    public static final Parcelable.Creator<BCCategory> CREATOR = GsonProvider.creator(BCCategory.class);
}

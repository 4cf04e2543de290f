/*
 * Holds a beacon's ownership, permitted roles, validity window and revalidation interval as a
 * plain bean.
 */
package com.valtenor.sdk;

import java.util.Date;

/** Who may use a beacon and for how long. */
public class BCNetworkAccess {
    private BCNetworkAccessOwnerShip ownership;
    private BCNetworkAccessRole[] permittedRoles;
    private Date beginsAt;
    private Date endsAt;
    /**
     * A primitive long with no setter in this class, so it reads 0 unless something outside this
     * class fills it.
     */
    private long maxSecondsBeforeRevalidation;

    public BCNetworkAccessOwnerShip getOwnerShip() { return ownership; }

    public void setOwnership(BCNetworkAccessOwnerShip ownership) { this.ownership = ownership; }

    /**
     * The array is returned and stored as is, so the caller and this object share it and changes
     * show on both sides.
     */
    public BCNetworkAccessRole[] getPermittedRoles() { return permittedRoles; }

    public void setPermittedRoles(BCNetworkAccessRole[] permittedRoles) { this.permittedRoles = permittedRoles; }

    public Date getBeginsAt() { return beginsAt; }

    public void setBeginsAt(Date beginsAt) { this.beginsAt = beginsAt; }

    public Date getEndsAt() { return endsAt; }

    public void setEndsAt(Date endsAt) { this.endsAt = endsAt; }

    public long getMaxSecondsBeforeRevalidation() { return maxSecondsBeforeRevalidation; }
}

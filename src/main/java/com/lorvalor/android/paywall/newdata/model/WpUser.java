/*
 * Mutable bean for a signed-in account: eleven string fields and one boolean, each with a plain
 * getter and setter and no checks. Access level, access expiry and subscription status are kept as
 * raw strings. Any parsing or comparison of them happens in the code that reads them.
 */
package com.lorvalor.android.paywall.newdata.model;

/** A signed-in account. */
public class WpUser {
    /**
     * All of these start null; each getter returns whatever was last set, null included.
     */
    private String displayName, userId, uuid, secureLoginID, accessLevel, accessExpiry,
            accessPurchaseLocation, signedInThrough, partnerId, partnerName, subStatus;
    /**
     * Defaults to false. It is read through isCCExpired and written through setCCExpired, whose
     * casing differs from the field name.
     */
    private boolean ccExpired;

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getSecureLoginID() { return secureLoginID; }
    public void setSecureLoginID(String secureLoginID) { this.secureLoginID = secureLoginID; }
    public String getAccessLevel() { return accessLevel; }
    public void setAccessLevel(String accessLevel) { this.accessLevel = accessLevel; }
    public String getAccessExpiry() { return accessExpiry; }
    public void setAccessExpiry(String accessExpiry) { this.accessExpiry = accessExpiry; }
    public String getAccessPurchaseLocation() { return accessPurchaseLocation; }
    public void setAccessPurchaseLocation(String location) { this.accessPurchaseLocation = location; }
    public String getSignedInThrough() { return signedInThrough; }
    public void setSignedInThrough(String signedInThrough) { this.signedInThrough = signedInThrough; }
    public boolean isCCExpired() { return ccExpired; }
    public void setCCExpired(boolean ccExpired) { this.ccExpired = ccExpired; }
    public String getPartnerId() { return partnerId; }
    public void setPartnerId(String partnerId) { this.partnerId = partnerId; }
    public String getPartnerName() { return partnerName; }
    public void setPartnerName(String partnerName) { this.partnerName = partnerName; }
    public String getSubStatus() { return subStatus; }
    public void setSubStatus(String subStatus) { this.subStatus = subStatus; }
}

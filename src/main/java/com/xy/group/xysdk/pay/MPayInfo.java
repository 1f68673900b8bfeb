/*
 * Mutable holder for one payment order: role, server, product, amount, currency, guild and
 * callback details, filled through setters and read back through getters. Several accessors are
 * named differently from their fields. The Party accessors map to the sociaty_ fields, ProductName
 * to dpt, ProductNum to product_amount and ProductDesc to product_desc. The seven fields
 * initialised to "" (access_token, dext, role_gender, role_type and the three sociaty_ fields)
 * read as empty until set. The other strings read as null, and the numeric fields as 0.
 */
package com.xy.group.xysdk.pay;

public class MPayInfo {
    private String access_token = "";
    private String ext;
    private String drname;
    private String doid;
    private String drid;
    private int drlevel;
    private String dsid;
    private String dsname;
    /**
     * A float keeps about seven significant digits. For example, 123456.78f is stored as
     * 123456.78125, so large amounts do not keep exact cents.
     */
    private float dmoney;
    private String dext = "";
    private String dpt;

    private String role_gender = "";
    private String role_type = "";
    private String moid;
    private String product_desc;
    /**
     * Read and written through getProductNum and setProductNum; it is 0 until set.
     */
    private int product_amount;
    private String product_id;

    private String sociaty_id = "";

    private String sociaty_name = "";

    private String sociaty_rank = "";
    private String notify_url;

    /**
     * Only reachable through getCurrenty and setCurrenty, and null until set.
     */
    private String currenty;

    public String getCurrenty() {
        return currenty;
    }

    public void setCurrenty(String currenty) {
        this.currenty = currenty;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getDext() {
        return dext;
    }

    public float getDmoney() {
        return dmoney;
    }

    public String getDoid() {
        return doid;
    }

    public String getDrid() {
        return drid;
    }

    public int getDrlevel() {
        return drlevel;
    }

    public String getDrname() {
        return drname;
    }

    public String getDsid() {
        return dsid;
    }

    public String getDsname() {
        return dsname;
    }

    public String getExt() {
        return ext;
    }

    public String getMoid() {
        return moid;
    }

    /**
     * The three Party getters return the sociaty_ fields, which start as "" rather than null.
     */
    public String getPartyId() {
        return sociaty_id;
    }

    public String getPartyName() {
        return sociaty_name;
    }

    public String getPartyRank() {
        return sociaty_rank;
    }

    public String getProductDesc() {
        return product_desc;
    }

    public String getProductId() {
        return product_id;
    }

    /**
     * The product name lives in the dpt field, which has no initialiser and so reads as null until
     * setProductName runs.
     */
    public String getProductName() {
        return dpt;
    }

    public int getProductNum() {
        return product_amount;
    }

    public String getRoleGender() {
        return role_gender;
    }

    public String getRoleType() {
        return role_type;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setDext(String dext) {
        this.dext = dext;
    }

    public void setDmoney(float dmoney) {
        this.dmoney = dmoney;
    }

    public void setDoid(String doid) {
        this.doid = doid;
    }

    public void setDrid(String drid) {
        this.drid = drid;
    }

    public void setDrlevel(int drlevel) {
        this.drlevel = drlevel;
    }

    public void setDrname(String drname) {
        this.drname = drname;
    }

    public void setDsid(String dsid) {
        this.dsid = dsid;
    }

    public void setDsname(String dsname) {
        this.dsname = dsname;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setMoid(String moid) {
        this.moid = moid;
    }

    /**
     * Passing null here replaces the "" default, so getPartyId can then return null.
     */
    public void setPartyId(String sociaty_id) {
        this.sociaty_id = sociaty_id;
    }

    public void setPartyName(String sociaty_name) {
        this.sociaty_name = sociaty_name;
    }

    public void setPartyRank(String sociaty_rank) {
        this.sociaty_rank = sociaty_rank;
    }

    public void setProductDesc(String product_desc) {
        this.product_desc = product_desc;
    }

    public void setProductId(String product_id) {
        this.product_id = product_id;
    }

    public void setProductName(String dpt) {
        this.dpt = dpt;
    }

    public void setProductNum(int product_amount) {
        this.product_amount = product_amount;
    }

    public void setRoleGender(String role_gender) {
        this.role_gender = role_gender;
    }

    public void setRoleType(String role_type) {
        this.role_type = role_type;
    }

    public void setNotify_url(String notify_url) {
        this.notify_url = notify_url;
    }

    public String getNotify_url() {
        return notify_url;
    }

    public void showStringLog(){

    }
}

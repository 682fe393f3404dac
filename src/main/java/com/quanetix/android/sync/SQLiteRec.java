/*
 * Holds one database record as listed by the server or stored in versions.db (id, type, version, a
 * category code in extra, date, size and optional bytes), with comparisons that match server and
 * device copies.
 */
package com.quanetix.android.sync;

public class SQLiteRec
{
    private String id;
    private String type;
    private String version;
    private String extra;
    private String date;
    private int size;
    private byte[] data;

    /**
     * Takes version before type, unlike the field order; SQLiteDB passes its arguments in this
     * order.
     */
    public SQLiteRec(String id, String version, String type, String extra, String date, int size) {
        this.id = id;
        this.type = type;
        this.version = version;
        this.extra = extra;
        this.date = date;
        this.size = size;
    }

    public boolean isTheSame(SQLiteRec rec) {
        // Needs equal id and type, and treats two null versions as equal.
        return this.isSimilar(rec) && (this.version == null ? rec.getVersion() == null : this.version.equals(rec.getVersion()));
    }

    public boolean isTheSameVersion(SQLiteRec rec) {
        // Exact string comparison; throws NullPointerException if this record's version is null.
        return this.version.compareTo(rec.getVersion()) == 0;
    }

    public boolean isSimilar(SQLiteRec rec) {
        return this.id.equals(rec.getID()) && this.type.equals(rec.getType());
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getID() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public String getExtra() {
        return extra;
    }

    public String getDate() {
        return date;
    }

    public int getSize() {
        return size;
    }

    public byte[] getData() {
        return data;
    }

    public String getDBName() {
        // Gives the file name SQLiteDB uses, e.g. extra 42 gives 42.db.
        return extra + ".db";
    }

    public String getIdentifier() {
        // Uses only the part of the version after its first hyphen, if any: extra 42 with version
        // 3-7 gives 42^7, and with version 7 also gives 42^7.
        String idcode = extra + "^";
        if (version.contains("-"))
            idcode += version.substring(version.indexOf('-') + 1);
        else idcode += version;
        return idcode;
    }

}

/*
 * Loads one packed resource record through ResourceDB, found by numeric id or by extra and type,
 * and splits its blob into named entries kept in bundleMap. Text entries (HTML, XML, CSS) are
 * decoded to strings and property entries to Properties when the bundle is built. Image and video
 * entries only record where their bytes live, as a record id, offset and size, so createImage can
 * turn them into a BundleImage later. An entry's data may sit in the main blob or in a sibling
 * record whose id is the main id plus a per-entry delta. One static instance is shared and rebuilt
 * whenever a caller asks for a different id or extra/type pair, and the static clear methods act
 * on that instance's image and video caches.
 */
package com.quanetix.android.resource;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.images.SQLStyleImage;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.videos.ContentVideo;
import com.quanetix.android.videos.SQLStyleVideo;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class ResourceBundle {

    /**
     * The single shared bundle; each getResourceBundle call either reuses it or replaces it, so a
     * reference kept from an earlier call can point at a bundle that is no longer the shared one.
     */
    private static ResourceBundle instance = null;

    private int id = -1;
    private String extra = null, type = null;

    /**
     * Kinds of entry a bundle can hold; NONE marks type codes that getDataType does not map, which
     * init drops unless the name's extension is css.
     */
    private enum DataType  {NONE, HTML, XML, BMP, JPEG, GIF, PNG, PROP, TIF, CSS, MP4};

    /**
     * Numeric type codes stored in each entry header of the blob; getDataType maps them to
     * DataType.
     */
    private final static int CQ_HTML = 1;
    private final static int CQ_XML = 2;
    private final static int CQ_BITMAP = 3;
    private final static int CQ_JPEG = 4;
    private final static int CQ_GIF = 5;
    private final static int CQ_PNG = 13;
    private final static int CQ_PROP = 14;
    private final static int CQ_TIF=15;
    private final static int CQ_CSS=16;
    private final static int CQ_MP4=17;

    // key is filename
    private Hashtable<String, Object> bundleMap = new Hashtable<String, Object>();
    /**
     * Set by init: true when no record was passed in, false once parsing starts; the extra/type
     * constructor never calls init on a failed lookup, so the flag keeps its default false there.
     */
    private boolean error;
    // key is filename
    private Hashtable<String, ContentImage> imagecache = new Hashtable<String, ContentImage>();


    // key is filename
    private Hashtable<String, ContentVideo> videoCache = new Hashtable<String, ContentVideo>();

    /**
     * Returns the shared bundle if it was built for this id, otherwise builds a new one; e.g. with
     * a bundle for id 7 current, a call for 9 discards it and loads record 9. A bundle whose
     * record was missing keeps the requested id, so it is reused on the next call for that id;
     * check hadError.
     */
    public static ResourceBundle getResourceBundle(Context appContext, int id) {
        if (instance != null) {
            if (instance.getID() != id) {
                instance = null;
            }
        }
        
        if (instance == null) {
            instance = new ResourceBundle(appContext, id);
        }

        return instance;
    }

    /**
     * Same reuse rule keyed on the extra and type strings; both must be non-null while a bundle
     * exists, since equals is called on them.
     */
    public static ResourceBundle getResourceBundle(Context appContext, String extra, String type) {
        if (instance != null) {
            if (!(extra.equals(instance.getExtra()) && type.equals(instance.getType()))) {
                instance = null;
            }
        }
        
        if (instance == null) {
            instance = new ResourceBundle(appContext, extra, type);
        }
        
        return instance;
    }
    
    /**
     * After a successful init this is the id read from the record; for the extra/type constructor
     * it stays 0 when no record matched.
     */
    public int getID() {
        return id;
    }
    
    private String getExtra() {
    	return extra;
    }
    
    private String getType() {
    	return type;
    }

    private ResourceBundle(Context appContext, int id) {
        this.id = id;
        extra = null;
        type = null;

        // init replaces id with the id read from the record it parses.
        ResourceDB rdb = ResourceDB.getResourceDB(appContext);
        ResourceRec rr = rdb.getResourceByID(appContext, id);
        if (rr != null) {
            init(appContext, rr);
        } else {
            error = true;
        }
    }

    private ResourceBundle(Context appContext, String extra, String type) {
        id = 0;
        this.extra = extra;
        this.type = type;

        // The row used is the first returned for extra and type; getResourceByExtra returns null
        // for a null extra.
        ResourceRec rr = ResourceDB.getResourceDB(appContext).getResourceByExtra(appContext, extra, type);
        if (rr != null) {
            init(appContext, rr);
        }
    }

    /**
     * Blob layout: one version byte, a four-byte entry count, one skipped byte when version
     * exceeds 1, then per entry a two-byte offset, two-byte type code, two-byte length, for
     * version above 1 a one-byte record delta, and a NUL-terminated name. Entries are read in
     * order, and a name that appears twice keeps the later value.
     */
    private void init(Context appContext, ResourceRec rr) {
        int i, c, len, type, offset, baseid;
        String cs, name;

        error = true;
        if (rr == null) {
            return;
        }
        error = false;

        byte[] blob = rr.getBlob();
        id = rr.getIDasInt();
        
        // Record deltas are added to baseid; e.g. baseid 500 and a delta of 2 point an entry at
        // record 502, while a delta of 0 means the data is in this blob.
        baseid = id;
        
        int p = 0, version = 0;

        version = blob[p++];

        // Java evaluates arguments left to right, so the four p++ reads take bytes p, p+1, p+2 and
        // p+3 in order; the same holds for each getShort pair below.
        c = PalmHelper.getInt(blob[p++], blob[p++], blob[p++], blob[p++]);
        if (version > 1) {
            p++; //skip space holder
        }

        ResourceDB rdb = ResourceDB.getResourceDB(appContext);
        ResourceRec rrec = null;
        for (i = 0; i < c; i++) {
            offset = PalmHelper.getShort(blob[p++], blob[p++]);
            type = PalmHelper.getShort(blob[p++], blob[p++]);
            len = PalmHelper.getShort(blob[p++], blob[p++]);
            
            int morefiles = 0;
            if (version > 1) {
                // Masked with 0xff so the delta reads as 0 to 255 instead of a negative byte.
                morefiles = blob[p++] & 0xff;
            }
            
            cs = "";
            // Each name byte is cast to a char on its own, so names are read as single-byte
            // characters; the loop stops at the NUL, which the p++ after it steps past.
            while ((char) blob[p] != 0) {
                cs += (char) blob[p++];
            }
            p++;
            
            name = cs;
            
            // A name with no dot gives pidx of -1, so ext becomes the whole name.
            int pidx = name.lastIndexOf('.');

            DataType dt = getDataType(type);
            String ext = name.substring(pidx+1);
            // Unknown codes become CSS only by extension; e.g. "site.css" with an unmapped code
            // becomes CSS, while "site.txt" stays NONE and is dropped.
            if (dt == DataType.NONE && ext.compareTo("css") == 0) {
                dt = DataType.CSS;
            }
            
            switch(dt) {
                case TIF:
                case MP4:
                case BMP:
                case JPEG:
                case GIF:
                case PNG:
                    // Media bytes are not read here; the record keeps the record id (baseid plus
                    // delta), offset and size so the bytes can be fetched on demand.
                    ResourceBundleRec brec = new ResourceBundleRec(morefiles + baseid, offset, len, dt);   
                    bundleMap.put(name, brec);
                    break;
                case XML:
                case HTML:
                case CSS:
                    byte[] blobx = null;
                    // rrec carries the last sibling record across loop iterations, so consecutive
                    // entries in the same sibling reuse its blob instead of querying again; a
                    // different delta drops it and loads the new record.
                    if (morefiles != 0) {
                        if (rrec != null) {
                            if (rrec.getIDasInt() == morefiles + baseid) {
                                blobx = rrec.getBlob();
                            } else {
                                blobx = null;
                                rrec = null;
                            }
                        }
                        if (rrec == null) {
                            rrec = rdb.getResourceByID(appContext, morefiles + baseid);
                            // getResourceByID returns null when no row matches, and in that case
                            // the entry is skipped.
                            if (rrec == null) {
                                break;
                            }
                            blobx = rrec.getBlob();
                        }
                    }
                    // Text in the main blob is read with the header's length, while text in a
                    // sibling blob is read from offset by the two-argument getString, without the
                    // header length.
                    if (blobx == null) {                        
                        cs = PalmHelper.getString(blob, offset, len);                    
                        bundleMap.put(name, cs);
                    } else {
                        cs = PalmHelper.getString(blobx, offset);
                        bundleMap.put(name, cs);
                    }
                    break;
                    
                // Same sibling lookup as for text entries, again skipping the entry when the
                // sibling record is missing.
                case PROP:
                    blobx = null;
                    if (morefiles != 0) {
                        if (rrec != null) {
                            if (rrec.getIDasInt() == morefiles + baseid) {
                                blobx = rrec.getBlob();
                            } else {
                                blobx = null;
                                rrec = null;
                            }
                        }
                        if (rrec == null) {
                            rrec = rdb.getResourceByID(appContext, morefiles + baseid);
                            if (rrec == null) {
                                break;
                            }
                            blobx = rrec.getBlob();
                        }
                    }

                    Properties props = new Properties();
                    // Unlike main-blob text entries, property text is read without the header
                    // length in both cases.
                    String propStr = blobx != null ? PalmHelper.getString(blobx, offset) : PalmHelper.getString(blob, offset);
    
                    // format should be lines of "key=val\nkey=val\n..."
                    // we comment with '#'
                    StringTokenizer st = new StringTokenizer(propStr, "\n");
                    // StringTokenizer skips runs of delimiters, so empty lines never reach the
                    // loop. Keys keep their spacing and only values are trimmed, and the first '='
                    // splits: "a = 1 " stores key "a " with value "1", and "k=x=y" gives value
                    // "x=y". A repeated key keeps its last value.
                    while(st.hasMoreTokens()) {
                        String line = st.nextToken();
                        if (line.startsWith("#")) {
                            continue;
                        }
                        int index = line.indexOf('=');
                        if (index == -1) {
                            continue;
                        }
                        String key = line.substring(0, index);
                        String value = line.substring(index+1, line.length());
                        props.put(key, value.trim());
                    }
                    bundleMap.put(name, props);
                    
                    break;
                case NONE:
                    break;
            }
        }
    }
    
    /**
     * Maps a header type code to DataType; codes 6 through 12 and any other unlisted value give
     * NONE.
     */
    private DataType getDataType(int type) {
        DataType dt = DataType.NONE;;
        switch (type) {
            case CQ_HTML:
                dt = DataType.HTML;
                break;
            case CQ_JPEG:
                dt = DataType.JPEG;
                break;
            case CQ_MP4:
                dt = DataType.MP4;
                break;
            case CQ_GIF:
                dt = DataType.GIF;
                break;
            case CQ_BITMAP:
                dt = DataType.BMP;
                break;
            case CQ_PNG:
                dt = DataType.PNG;
                break;
            case CQ_PROP:
                dt = DataType.PROP;
                break;
            case CQ_CSS:
                dt = DataType.CSS;
                break;
            case CQ_XML:
                dt = DataType.XML;
                break;
            case CQ_TIF:
                dt = DataType.TIF;
                break;
                default:
                break;
        }
        return dt;
    }

    public boolean hadError() {
        return error;
    }

    /**
     * Returns the raw entry, which is a String, Properties or ResourceBundleRec depending on the
     * entry kind, or null for an unknown name.
     */
    public Object get(String k) {
        return bundleMap.get(k);
    }

    /**
     * Only for text entries: a name mapped to Properties or a ResourceBundleRec makes the cast
     * throw ClassCastException. Unknown names give null.
     */
    public String getString(String k) {
        String u = null;
        if (bundleMap.containsKey(k)) {
            u = (String) bundleMap.get(k);
        }
        return u;
    }

    /**
     * Location of a media entry: file is the id of the record holding the bytes, and offset and
     * size locate them in that record's blob.
     */
    static class ResourceBundleRec {
        public int offset, size, file;
        public DataType type;

        ResourceBundleRec(int file, int offset, int size, DataType type) {
            this.file = file;
            this.offset = offset;
            this.size = size;
            this.type = type;
        }
    }

    /**
     * Builds an HTML error snippet naming cv[0], cv[1] and cv[2], printing "null" for null
     * elements, so cv needs at least three elements; the reason text is added only when sb is
     * non-empty.
     */
    static public String getImageErrorMessage(String[] cv, StringBuilder sb) {
        return "<font color=\"red\" size=\"2\">Image not found: " + (cv[0] == null ? "null" : cv[0]) + ":" + (cv[1] == null ? "null" : cv[1]) + ":" + (cv[2] == null ? "null" : cv[2]) + (sb.length() == 0 ? "" : "<br>reason: " + sb.toString() + "</font>");
    }

    /**
     * Returns an image for name or null, appending the cause to es when es is given. Type "cat"
     * bypasses the bundle and builds an SQLStyleImage from extra and name; other types resolve
     * name against the bundle's entries, which must be media entries because lookups are cast to
     * ResourceBundleRec.
     */
    public ContentImage createImage(Context appContext, String type, String extra, String name, StringBuilder es) {

        ContentImage ci = null;
        if (imagecache.contains(name)) {
            return imagecache.get(name);
        }
        if (type.equals("cat")) {
            ci = new SQLStyleImage(appContext, extra, name);
        } else {
            ResourceBundleRec rbr = null;
            int idx = -1;
            if (name != null) { 
                rbr = (ResourceBundleRec) bundleMap.get(name);
                idx = name.lastIndexOf('.');
            } 

            // idx of -1 covers both a null name and a name without a dot.
            if (idx == -1) { // not found or bad name
                if (es != null) {
                    es.append("Invalid file name: " + name);
                }
            } else {
                String key = name;

                if (rbr == null) { // not found
                    rbr = (ResourceBundleRec) bundleMap.get(name);
                    if (rbr == null) {
                        // image not found under specified name, now look for images of alternate types
                        String n = name.substring(0, idx + 1);
                        // The prefix keeps the dot, and alternates are tried in the order jpg,
                        // gif, jpeg, png, tif; e.g. "logo.bmp" missing from the bundle is tried as
                        // "logo.jpg", then "logo.gif", and key ends as the first name that
                        // matched.
                        key = n + "jpg";
                        rbr = (ResourceBundleRec) bundleMap.get(key);
                        if (rbr == null) {
                            key = n + "gif";
                            rbr = (ResourceBundleRec) bundleMap.get(key);
                            if (rbr == null) {
                                key = n + "jpeg";
                                rbr = (ResourceBundleRec) bundleMap.get(key);
                                if (rbr == null) {
                                    key = n + "png";
                                    rbr = (ResourceBundleRec) bundleMap.get(key);
                                    if (rbr == null) {
                                        key = n + "tif";
                                        rbr = (ResourceBundleRec) bundleMap.get(key);
                                    }
                                }
                            }
                        }
                    }
                }
                if (rbr != null) {
                    try {
                        // The image name joins record id and resolved key, e.g. record 502 and
                        // "logo.gif" give "502-logo.gif"; construction failures are logged and
                        // leave ci null.
                        ci = new BundleImage(appContext, rbr.file + "-" + key, rbr.file, rbr.size, rbr.offset);
                    } catch (Exception e) {
                        Log.e("ub", "ResourceBundle.getImage e: " + e);
                    }
                } else {
                    if (es != null) {
                        // Tells a bundle whose own record has since left the database apart from a
                        // name that is simply not in the bundle.
                        if (ResourceDB.getResourceDB(appContext).getResourceByID(appContext, id) == null) {
                            es.append("Resource for image does not exist.  Please update your content.");
                        } else {
                            es.append("Null image resource record");
                        }
                    }
                }
            }
        }
        // A result is stored under the requested name, not under the alternate key that matched.
        if (ci != null) {
            imagecache.put(name, ci);
        }
        return ci;
    }

    /**
     * Builds a category icon from the category's "icon72" property, falling back to "icon", and
     * returns null if neither gives bytes. The cache name is the version plus "-caticon", e.g.
     * version 3 gives "3-caticon".
     */
    public ContentImage createCatIconContentImage(Context context, String catName, int version, StringBuilder errSB) {

        ContentImage ci = null;

        byte[] bytes;
        String name = version+"-caticon";
        
        if (imagecache.contains(name)) {
            ci = imagecache.get(name);
        } else {
            bytes = ContentCategory.getPropertyBytes(context,
                CategoriesDB.getCategoriesDB(context).getCatCode(catName), "icon72");

            if (bytes == null) {
                bytes = ContentCategory.getPropertyBytes(context, 
                    CategoriesDB.getCategoriesDB(context).getCatCode(catName), "icon");
            }
    
            if (bytes != null) {
                ci = new SQLStyleImage(context, ""+version, "caticon", bytes);
            }
        }
        
        if (ci != null) {
            imagecache.put(name, ci);
        }
        
        return ci;
    }

    public ContentVideo createVideo(Context context, String type, String extra, String name, StringBuilder errSB) {
        ContentVideo cv = null;
        if (videoCache.contains(name)) {
            return videoCache.get(name);
        }
        // The video is built from extra and name and stored under name.
        cv = new SQLStyleVideo(context, extra, name);
        videoCache.put(name, cv);
        return cv;
    }

    /**
     * Acts only on the current shared bundle; a bundle already replaced keeps its own cache.
     */
    public static void clearImageCache() {
    	if (instance != null && instance.imagecache != null) {
    		instance.imagecache.clear();
    	}
    }
    
    public static void clearVideoCache() {
        if (instance != null && instance.videoCache != null) {
            instance.videoCache.clear();
        }
    }
}

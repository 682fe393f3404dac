/*
 * Unpacks one stored citation record into header fields and HTML pages. A constructor splits the
 * raw bytes into two arrays. The header array begins with an int table and holds the compressed
 * header string; the body array holds the compressed pages. decompress parses the header string
 * into ui, title, keep text, headings and the abstract and fulltext flags. getPage looks up a page
 * in the same int table, decompresses it from the body and rewrites its markup as HTML through
 * fixLess, removePalm and fixHang, while getAllPages joins every page under one styled document
 * and toRawRecord hands back the header bytes.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.StringFilter;

public class CitationRecord {

    /**
     * Opens the document and its head with the styles used by the page markup, including the hang
     * and rescontent list classes that fixHang emits; it has no body, so a body template and
     * ENDING must follow, as in getAllPages.
     */
    public static final String TOCRECCSS = "<html>"
        +"<head>"
        +"<meta http-equiv=\"Content-type\" content=\"text/html; charset=utf-8\"/>"
        +"<style type=\"text/css\">body{font-family:Helvetica;padding:0;margin:0;}h4{margin:0;padding:0;}.page-heading{padding:0.25em;background-color:DarkSlateGrey;color:White;text-shadow: 0px -1px 0px Black;}.page-content{padding:0.5em;}.hang{text-indent:-0.8em; margin-left:-1.5em;list-style-type:none;}.rescontent{text-indent:-0.8em;margin-left:-1.5em;margin-top:-0.1em;margin-bottom:-0.1em;list-style-type:none;}ul li table{text-indent:0;}</style>"
        +"</head>";

    public static final String BODY_TEXT_NO_TITLE = "<body leftMargin='5' topMargin='2' rightMargin='5'>$PAGE$</body>";


    public static final String BODY_TEXT = "<body leftMargin='5' topMargin='2' rightMargin='5'><table cellpadding=8 bgcolor=\"e0e0e0\" width=\"100%\"><tr><td>$TITLE$</td></tr></table><br>$PAGE$</body>";
    public static final String ENDING = "</html>";

    /**
     * Default keep text, kept when the header has no fourth field or one of two characters or
     * fewer.
     */
    private static final String MORE_ONLINE = "More Online";

    private String title;
    private String keep;
    private String ui;
    private boolean hasAbstract;
    private boolean fulltext;
    private boolean hastable;

    private String headings;

    /**
     * Header bytes: an entry count n at bytes 0-3, then ints from byte 4 used as absolute page
     * offsets, the first of which is recSize itself, then the compressed header string at byte
     * 4n+4.
     */
    private byte compressedRec[] = null;
    private byte compressedBody[] = null;
    private int recSize = 0;
    private int bodySize = 0;
    /**
     * Set only after a parse that finds all five header fields; decompressOnce tests it to skip
     * repeat parses.
     */
    private boolean decompressed = false;
    
    /**
     * Leaves both byte arrays null, while decompress, getPage and toRawRecord(byte[], int) all
     * read compressedRec, so they need a record built by another constructor.
     */
    public CitationRecord() {
        decompressed = false;
        compressedRec = null;
        compressedBody = null;
        recSize = 0;
    }


    /**
     * Reads the header length from bytes 4-7 and splits record[0..byteSize) only when 0 <= recSize
     * <= byteSize <= record.length, e.g. recSize 40 and byteSize 100 give a 40-byte header and a
     * 60-byte body. The result of the immediate parse is dropped; decompressed stays false on
     * failure, so decompressOnce can retry.
     */
    public CitationRecord(Context context, byte record[], int byteSize,
    		DeCompressor decompressor) {
        recSize = PalmHelper.getInt(
        		record[4],record[5],record[6],record[7]);
        decompressed = false;
        if ((recSize >= 0) && (recSize <= byteSize) && (byteSize <= record.length)) {
            compressedRec = new byte[recSize];
            System.arraycopy(record,0,compressedRec,0,recSize);

            bodySize = byteSize - recSize;
            compressedBody = new byte[bodySize];
            System.arraycopy(record,recSize,compressedBody,0,bodySize);
            if (decompressor != null) {
                decompress(context, decompressor);
            }
        }
        else {
            Log.e("ub",recSize+" recSize <= size "+byteSize);
            compressedBody = null;
            compressedRec = null;
        }
    }
    

    CitationRecord(byte record[]) {
        compressedRec = new byte[record.length];
        recSize = record.length;
        System.arraycopy(record,0,compressedRec,0,record.length);
    }

    /**
     * Without header parsing the bytes from start are copied whole into a header padded with 1 to
     * 4 zero bytes: byteSize 10 gives 4 - 10 % 4 = 2 extra bytes, so 12, and byteSize 8 gives 4
     * extra, also 12. With parsing it splits like the Context constructor, reading the header
     * length at start+4 and checking byteSize against the bytes after start.
     */
    public CitationRecord (byte record[], int start, int byteSize, boolean parseHeader) {
        decompressed = false;

        if (!parseHeader) {
            int padSize = Math.abs(4 - (byteSize % 4)) + byteSize;
            compressedRec = new byte[padSize];
            compressedBody = null;
            System.arraycopy(record,start,compressedRec,0,byteSize);
            recSize = padSize;
        }
        else {

            recSize = PalmHelper.getInt(record[start+4],record[start+5],
                    record[start+6],record[start+7]);
            if ((recSize >= 0) && (recSize <= byteSize)
                    && (byteSize <= record.length - start)) {
                compressedRec = new byte[recSize];
                System.arraycopy(record,start,compressedRec,0,recSize);
                bodySize = byteSize - recSize;
                compressedBody = new byte[bodySize];
                System.arraycopy(record,start+recSize,compressedBody,0,bodySize);
            }
            else {
                Log.e("ub",recSize+" recSize <= size "+byteSize);
                compressedBody = null;
                compressedRec = null;
            }
        }
    }


    public String getTitle() {
        return(title);
    }


    public String getKeepText() {
        return(keep);
    }

    public String getUI() {
        return ui;
    }

    public boolean hasAbstract() {
        return hasAbstract;
    }

    public boolean hasFulltext() {
        return fulltext;
    }

    public boolean hasTable() {
        return hastable;
    }

    public String getHeadings() {
        return headings;
    }

    public int getRecSize() {
        return recSize + bodySize;
    }

    public DeCompressor.DecompressResult decompressOnce(Context c, DeCompressor decompress) {
        if (!decompressed) {
            return decompress(c, decompress);
        }
        return DeCompressor.DecompressResult.SUCCESS;
    }

    /**
     * Starts the header string after the offset table: n = 3 at bytes 0-3 gives offset 3*4+4 = 16.
     * Fields are split on '|'; with fewer than five, NOT_ENOUGH_PIPES is returned after the
     * earlier fields have already been stored.
     */
    public DeCompressor.DecompressResult decompress(Context c, DeCompressor decom) {

        int offset = (4*PalmHelper.getInt(compressedRec[0],compressedRec[1],
                compressedRec[2],compressedRec[3]))+4;

        String page = decom.decompress(c, compressedRec, offset, 5);

        if (page.startsWith("$Error$")) {
            Log.e("ub","Decompressor error: "+decom.getError());
            return(decom.getError());
        }
        // newlines are not stripped from the unzipped header strings
        page = page.replace('\n','|');

        String pieces[] = StringFilter.getStringArray(page,"|");
        String types = pieces[0];

        // types field:
        //  first char is A if there is an abstract
        //  second char is F if there is fulltext
        hasAbstract = false;
        fulltext = false;
        if ((types.length() > 0) && (types.startsWith("A"))) {
            hasAbstract = true;
        }
        else {
            hasAbstract = false;
        }
        if ((types.length() > 1) && (types.startsWith("F",1))) {
            fulltext = true;
        }
        ui = pieces[1];
        title = pieces[2];
        // A title under five characters clears the abstract flag even when the type field starts
        // with A.
        if (title.length() < 5) {
            hasAbstract = false;
        }

        keep = MORE_ONLINE;
        if (pieces.length >= 4) {
            // has a keep value i.e. More Online
            String kstr = pieces[3];
            if (kstr.length() > 2) {
                keep = kstr;
            }

            if (pieces.length > 4) {
                headings = pieces[4];
            }
            else {
                return DeCompressor.DecompressResult.NOT_ENOUGH_PIPES;
            }

        }
        else {
            return DeCompressor.DecompressResult.NOT_ENOUGH_PIPES;
        }

        decompressed = true;

        return DeCompressor.DecompressResult.SUCCESS;
    }


    /** Fills the template with the page when one is given;
     *  with "" the converted page text alone is returned.
     */
    public String getPage(Context c, String jumpId,
			String template, int pg, DeCompressor dec, String title) {

    	// Reset per call, so hasTable reflects only the page converted last.
    	hastable = false;
        // Page pg reads its offset from bytes 4pg+4 to 4pg+7: pg 0 reads recSize itself and so
        // starts at body index 0, pg 2 reads bytes 12-15. Subtracting recSize makes the absolute
        // offset an index into compressedBody.
        int pgidx = (4 * pg) + 4;
        int offset = PalmHelper.getInt(compressedRec[pgidx],compressedRec[pgidx+1],
                compressedRec[pgidx+2],compressedRec[pgidx+3]);
        offset -= recSize;

        // decompress 6 for body text
        String dataString = dec.decompress(c, compressedBody, offset, 6);
        
        // fixLess runs on the raw text, before any HTML is added, so the <br> tags inserted below
        // are never examined by it.
        dataString = fixLess(dataString);
        dataString = removePalm(dataString);

        // newlines are not stripped from the unzipped data strings
        dataString = dataString.replace("\n","<br>");
        dataString = dec.convertSpecial(dataString);

        if (dataString.indexOf("<table") != -1) {
        	hastable = true;
        }

        // Only text with a <t> tag is passed to fixHang, which turns each into a one-item list
        // styled by TOCRECCSS.
        if (dataString.indexOf("<t>") != -1) {
            dataString = fixHang(dataString);
        }

        dataString = dataString.replace("<s>","<sub>");
        dataString = dataString.replace("<I>","<b><i>");
        dataString = dataString.replace("</I>","</i></b>");
        dataString = dataString.replace("</s>","</sub>");
        dataString = dataString.replace("<S>","<sup>");
        dataString = dataString.replace("</S>","</sup>");
        // The app: form must be rewritten first: the general rule below would otherwise turn <a
        // l="app:x" into <a href="app:app:x".
        dataString = dataString.replace("<a l=\"app:","<a href=\"app1:");
        dataString = dataString.replace("<a l=\"","<a href=\"app:");

        // color
        dataString = dataString.replace("<col c=","<font color=");
        dataString = dataString.replace("</col>","</font>");

        // fill in the template when one was given
        if (template != "") {
        	// $TITLE$ takes the title argument rather than the decoded title field, and $ID$ takes
        	// ui as set by decompress.
        	dataString = template.replace("$PAGE$", "<div class=\"page-content\">" + dataString + "</div>");
        	dataString = dataString.replace("$TITLE$", title);
        	dataString = dataString.replace("$ID$", ui);
        	dataString = dataString.replace("$JID$", jumpId);
        }

        return(dataString);
    }

    /**
     * Renders one section per titleList entry, calling getPage for page i, so the list length sets
     * how many pages are read. Each section gets a table id and an anchor named page plus its
     * index, e.g. page0, for links inside the document.
     */
    public String getAllPages(Context c, String jumpId, String titleList[], DeCompressor dec, Object unused, boolean showTitle) {

        StringBuffer oneBigString = new StringBuffer(2048);
    	for (int i = 0; i < titleList.length; i++) {
        	oneBigString.append("<div class=\"page\">");
        	oneBigString.append("<table id=\"page");
        	oneBigString.append(i);
        	oneBigString.append("\" cellpadding=7 bgcolor=\"334D74\" width=\"100%\"><tr><td><h4><font color=\"white\" size=\"4\">");
        	oneBigString.append(titleList[i]);
        	oneBigString.append("</font></h4></td></tr></table>");
        	oneBigString.append("<div class=\"page-content\"><a name=\"page");
        	oneBigString.append(i);
        	oneBigString.append("\"></a>");
        	// Each page is converted without a template and wrapped here; the title placeholder of
        	// the outer body is filled with the record title.
        	oneBigString.append(getPage(c, jumpId, "", i, dec, ""));
        	oneBigString.append("</div></div>");
    	}
    	
    	StringBuffer topOfPage = new StringBuffer(1024);
    	topOfPage.append(TOCRECCSS);
    	// BODY_TEXT_NO_TITLE is chosen when showTitle is false.
    	topOfPage.append((showTitle) ? BODY_TEXT : BODY_TEXT_NO_TITLE);
    	topOfPage.append(ENDING);
        
        // $TITLE$ is filled before the pages go in, so a $TITLE$ inside page text stays; $ID$ and
        // $JID$ are filled after, so they are replaced inside page text as well.
        String html = topOfPage.toString();
        html = html.replace("$TITLE$", title);
        html = html.replace("$PAGE$", oneBigString);
        html = html.replace("$ID$", ui);
        html = html.replace("$JID$", jumpId);		

        return html;
    }
    


    /**
     * Copies the text before each <t>, drops the tag and opens a one-item list: hang when a short
     * entity, a bullet or an en dash follows, rescontent otherwise. A <t> is converted only when
     * at least six characters remain from its start; each </t> then closes the list.
     */
    private String fixHang(String dataString) {
        int pos = 0;
        int dataLen = dataString.length();
        int next = dataString.indexOf("<t>");
        StringBuffer sb = new StringBuffer(dataString.length());

        while (next != -1) {
            sb.append(dataString.substring(pos,next));

            if ((next+5) < dataLen) {
                pos = next + 3;
                if (dataString.charAt(pos) == '&') {
                    // look for ending entity within a reasonable length
                    int ampMax = dataString.indexOf(';',pos);
                    // An entity counts only if its ';' lies at most seven characters past the '&':
                    // in <t>&amp; x the ';' is at 7, within next+10, so &amp goes into a hang item
                    // and pos stops at the ';', which is copied on the next pass.
                    if ((ampMax > (next+10)) || (ampMax == -1)) {
                        // junk, or nothing - this is in text (most frequent), strip <t>,</t> entities
                        sb.append("<ul><li class=\"rescontent\">");
                    }
                    else {
                        sb.append("<ul><li class=\"hang\">"+dataString.substring(pos,ampMax));
                        pos = ampMax;
                    }
                }
                else if ((dataString.charAt(pos) == '\u2022') ||
                		(dataString.charAt(pos) == '\u2013')) {
                    pos = next + 4; // include the bullet character
                    sb.append("<ul><li class=\"hang\">"+dataString.substring(next+3,pos));
                }
                else if (dataString.charAt(pos) == '<') {
                    if (dataString.indexOf("<img src=",pos) == pos) {
                        int end = dataString.indexOf("/>",pos);
                        sb.append("<ul><li class=\"rescontent\">"+
                                dataString.substring(pos,end+2));
                        pos = end + 3;
                    }
                    else {

                        sb.append("<ul><li class=\"rescontent\">");
                    }
                }
                else {
                    sb.append("<ul><li class=\"rescontent\">");
                }
                next = dataString.indexOf("<t>",pos);
            }
            else {
                // too close to the end: keep the rest as it is
                pos = next;
                next = -1;
            }
        }
        sb.append(dataString.substring(pos));

        String dataStr = sb.toString();
        dataStr = dataStr.replace("</t>","</li></ul>");

        return(dataStr);
    }

    /**
     * Text outside <palm> blocks is copied as is; each block is copied from its <palm> up to its
     * </palm>, and the seven-character closing tag is skipped. Every <ppc> and </ppc> marker is
     * then deleted while the text between them stays.
     */
    private String removePalm(String dataStr) {
    	int next = dataStr.indexOf("<palm>");
        int pos = 0;
        StringBuffer sb = new StringBuffer(dataStr.length());

        while (next != -1) {
            sb.append(dataStr.substring(pos,next));

            pos = dataStr.indexOf("</palm>",next);
        	sb.append(dataStr.substring(next, pos));
        	pos += 7;
            next = dataStr.indexOf("<palm>", pos);
        }
        sb.append(dataStr.substring(pos));

        dataStr = sb.toString();
        
        dataStr = dataStr.replace("<ppc>", "");
        dataStr = dataStr.replace("</ppc>", "");        
        
        
        return(dataStr);
    }

    /**
     * Escapes a < as &lt; when no > follows, when another < comes before the next >, or when the
     * next char sorts below A and is not a slash; other tags are left alone.
     */
    private String fixLess(String dataString) {
        int next = dataString.indexOf(60); // <
        StringBuffer test = new StringBuffer(dataString);

        // Each escape turns '<' into '&' and inserts lt;, so searching again from next finds the
        // following '<'. a<3 b becomes a&lt;3 b; in 1<2 <b> the first '<' is escaped because
        // another '<' comes before any '>', and <b> is kept.
        while (next != -1) {
            int next1 = test.indexOf(">",next+1);
            int next2 = test.indexOf("<",next+1);

            if ((next1 == -1) && (next2 == -1)){
                test.setCharAt((int)next,'&');
                test.insert((int)(next+1),"lt;");
                next = test.indexOf("<",next);
            }
            else if ((next2 != -1) && ((next1 == -1) || (next2 < next1))) {
                test.setCharAt((int)next,'&');
                test.insert((int)(next+1),"lt;");
            	next = test.indexOf("<",next);
            }
            else if (((test.charAt((int)next+1) < 'A'))
                    && (test.charAt((int)next+1) != '/')) {
                test.setCharAt((int)next,'&');
                test.insert((int)(next+1),"lt;");
                next = test.indexOf("<",next);
            }
            else {
                // A well-formed tag is skipped by resuming the search at its '>'.
                next = test.indexOf("<",next1);
            }
        }

        return(test.toString());
    }


    /**
     * Appends the header bytes at lastpos and returns the position after them; when they would not
     * fit it throws before copying, leaving fullrecord untouched.
     */
    public int toRawRecord(byte[] fullrecord, int lastpos) {

        if (compressedRec.length + lastpos > fullrecord.length) {
        	String errstr = "max:" + fullrecord.length + " start:" + lastpos
            + " compressedLn:" + compressedRec.length; 
                	
            throw new java.lang.ArrayIndexOutOfBoundsException(errstr);
        }
               
        System.arraycopy(compressedRec,0, fullrecord,lastpos,this.compressedRec.length);
        lastpos += compressedRec.length;

        return(lastpos);
    }

    /**
     * Returns the header array itself, not a copy; it is null after the default constructor or a
     * failed size check.
     */
    public byte[] toRawRecord() {

    	if (compressedRec == null) {
        	Log.e("ub", "PROBLEM WITH NULL COMPRESSED REC");
        }
    	// only the header part; the body is not included
    	return compressedRec;
    }
}

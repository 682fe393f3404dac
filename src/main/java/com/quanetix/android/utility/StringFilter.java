/*
 * Splits strings on a literal delimiter and strips a substring from each element of an array.
 * Splitting searches with indexOf instead of a regex, and it keeps empty pieces, including a
 * trailing one. For example, "a,,b," split on "," gives "a", "", "b", "".
 */
package com.quanetix.android.utility;

import java.util.ArrayList;
import java.util.Vector;

public class StringFilter {

	public StringFilter(){}
	
	public String[] remove(String[] arrayStrings, String stringToRemove){
		for (int x = 0; x < arrayStrings.length; x++){
			// The caller's array is changed in place, and the same array object is returned.
			arrayStrings[x] = arrayStrings[x].replace(stringToRemove,"");
		}
		return arrayStrings;
	}

	public static ArrayList<String> getStringArrayList(String stringIn,String Delimiter) {
		return getStringArrayList(stringIn, Delimiter, false);
	}

	public static ArrayList<String> getStringArrayList(String stringIn,String Delimiter,boolean trim) {
		String stringOut = "";
		ArrayList<String> list =  new ArrayList<String>();
		int delimiterLength = Delimiter.length();
		int indexOfFound = 0;
		// Each pass takes the text before the first delimiter and keeps the rest. With trim, "a ,
		// b" split on "," gives "a" and "b".
		while ((indexOfFound = stringIn.indexOf(Delimiter)) != -1){
			if (trim) {
				stringOut = stringIn.substring(0,indexOfFound).trim();
			}
			else {
				stringOut = stringIn.substring(0,indexOfFound);
			}
		    list.add(stringOut);
			stringIn = stringIn.substring(indexOfFound + delimiterLength);
		}//all but last entry added
		if (trim) {
			stringOut = stringIn.trim();
		}
		else {
			stringOut = stringIn;
		}
		// The remainder is always added, so input without the delimiter, even "", yields a single
		// element.
		list.add(stringOut);//last entry added
		stringOut = new String("");
		return list;
	}

	public static String[] getStringArray(String stringIn,String Delimiter){
		String stringOut = "";
		Vector<String> stringV = new Vector<String>();
		int delimiterLength = Delimiter.length();
		int indexOfFound = 0;
		while ((indexOfFound = stringIn.indexOf(Delimiter)) != -1){
			stringOut = stringIn.substring(0,indexOfFound);
			stringV.addElement(stringOut);
			// Same cutting as getStringArrayList without trimming; the pieces are gathered in a
			// Vector and copied into an array of exactly that size.
			stringIn = stringIn.substring(indexOfFound + delimiterLength);
		}//all but last entry added
		stringOut = stringIn;
		stringV.addElement(stringOut);//last entry added
		stringOut = new String("");
		String[] arrayStrings = new String[stringV.size()];
			for (int x = 0; x < stringV.size(); x++){
				arrayStrings[x] = stringV.elementAt(x);
			}
		return arrayStrings; 
	}
}

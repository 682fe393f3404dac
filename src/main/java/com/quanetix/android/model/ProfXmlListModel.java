/*
 * Loads a list of entries from a compiled XML resource and serves them to a list view, one
 * TextView row per entry. A constructor chooses the resource, either by id or by matching a file
 * name against a fixed set of names, and then init parses it. processXML walks the parser's events
 * and turns each element that has attributes into a SingleXMLTag holding its attribute values and
 * its text. getCount, getItem and getView all index the same vector, so row N is the Nth element
 * with attributes in the document.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetix.android.R;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfXmlListModel extends ListModel {
	/**
	 * Filled once by processXML during construction and not changed afterwards, so the row count
	 * stays the same for this model's lifetime.
	 */
	Vector<SingleXMLTag> tags;
	/**
	 * Kept only to get a LayoutInflater when getView has no row to reuse.
	 */
	Activity activity;
	
	/**
	 * Passing -1 as xmlResourceId skips parsing and gives an empty list, so getCount returns 0.
	 */
	public ProfXmlListModel(Activity a, int xmlResourceId) {
		init(a,xmlResourceId);
	}
	
   // xmlFileName is the name of the file (without the .xml extension)
   public ProfXmlListModel(Activity a, String xmlFileName) {
      // Matching is exact and case-sensitive through equals, so a name must be spelled just as in
      // one of these branches to reach its resource.
      if (xmlFileName.equals("specialty_np")){
         init(a, R.xml.specialty_np);
      } else if (xmlFileName.equals("specialty_nurse")){
         init(a, R.xml.specialty_nurse);
      } else if (xmlFileName.equals("specialty_physician")){
         init(a, R.xml.specialty_physician);
      } else if (xmlFileName.equals("specialty_academic")){
         init(a, R.xml.specialty_academic);
      } else if (xmlFileName.equals("specialty_administration")){
         init(a, R.xml.specialty_administration);
      } else if (xmlFileName.equals("specialty_allied_health")){
         init(a, R.xml.specialty_allied_health);
      } else if (xmlFileName.equals("specialty_basic_science")){
         init(a, R.xml.specialty_basic_science);
      } else if (xmlFileName.equals("specialty_clinical_nurse_specialist")){
         init(a, R.xml.specialty_clinical_nurse_specialist);
      } else if (xmlFileName.equals("specialty_clinical_professional")){
         init(a, R.xml.specialty_clinical_professional);
      } else if (xmlFileName.equals("specialty_comp_alt_medicine")){
         init(a, R.xml.specialty_comp_alt_medicine);
      } else if (xmlFileName.equals("specialty_dental")){
         init(a, R.xml.specialty_dental);
      } else if (xmlFileName.equals("specialty_higher_education")){
         init(a, R.xml.specialty_higher_education);
      } else if (xmlFileName.equals("specialty_neurology")){
         init(a, R.xml.specialty_neurology);
      } else if (xmlFileName.equals("specialty_neurosurgery")){
         init(a, R.xml.specialty_neurosurgery);
      } else if (xmlFileName.equals("specialty_nurse_practitioner")){
         init(a, R.xml.specialty_nurse_practitioner);
      } else if (xmlFileName.equals("specialty_nursing__lpn")){
         init(a, R.xml.specialty_nursing__lpn);
      } else if (xmlFileName.equals("specialty_nursing__rn")){
         init(a, R.xml.specialty_nursing__rn);
      } else if (xmlFileName.equals("specialty_oncology")){
         init(a, R.xml.specialty_oncology);
      } else if (xmlFileName.equals("specialty_pharmacology")){
         init(a, R.xml.specialty_pharmacology);
      } else if (xmlFileName.equals("specialty_pharmacy")){
         init(a, R.xml.specialty_pharmacy);
      } else if (xmlFileName.equals("specialty_physician__anesthesiology")){
         init(a, R.xml.specialty_physician__anesthesiology);
      } else if (xmlFileName.equals("specialty_physician__cardiology")){
         init(a, R.xml.specialty_physician__cardiology);
      } else if (xmlFileName.equals("specialty_physician__emergency")){
         init(a, R.xml.specialty_physician__emergency);
      } else if (xmlFileName.equals("specialty_physician__medical_sub_specialties")){
         init(a, R.xml.specialty_physician__medical_sub_specialties);
      } else if (xmlFileName.equals("specialty_physician__medical_toxicology")){
         init(a, R.xml.specialty_physician__medical_toxicology);
      } else if (xmlFileName.equals("specialty_physician__misc")){
         init(a, R.xml.specialty_physician__misc);
      } else if (xmlFileName.equals("specialty_physician__ob_gyn")){
         init(a, R.xml.specialty_physician__ob_gyn);
      } else if (xmlFileName.equals("specialty_physician__pathology")){
         init(a, R.xml.specialty_physician__pathology);
      } else if (xmlFileName.equals("specialty_physician__pediatrics")){
         init(a, R.xml.specialty_physician__pediatrics);
      } else if (xmlFileName.equals("specialty_physician__primary_care")){
         init(a, R.xml.specialty_physician__primary_care);
      } else if (xmlFileName.equals("specialty_physician__psychiatry")){
         init(a, R.xml.specialty_physician__psychiatry);
      } else if (xmlFileName.equals("specialty_physician__radiology")){
         init(a, R.xml.specialty_physician__radiology);
      } else if (xmlFileName.equals("specialty_physiciansurgical_sub_specialties")){
         init(a, R.xml.specialty_physiciansurgical_sub_specialties);
      } else if (xmlFileName.equals("specialty_public_health")){
         init(a, R.xml.specialty_public_health);
      } else if (xmlFileName.equals("specialty_sales__marketing")){
         init(a, R.xml.specialty_sales__marketing);
      } else if (xmlFileName.equals("specialty_scientific_research")){
         init(a, R.xml.specialty_scientific_research);
      } else if (xmlFileName.equals("specialty_visioncare")){
         init(a, R.xml.specialty_visioncare);
      } else {
         // Any name not listed above, including a misspelled one, silently loads the profession
         // list instead of failing.
         init(a, R.xml.profession);
      }
   }
	
	private void init(Activity a, int xmlId) {
		// A new vector is made on each init call, so entries never carry over from an earlier
		// parse.
		tags = new Vector<SingleXMLTag>();
		activity = a;
		
		// -1 acts as a sentinel for no resource; the vector stays empty.
		if (xmlId != -1) {
		// read xml, create Tags with each item
		   processXML(tags, a, xmlId);
		}
	}
	
	public int getCount() {
		return tags.size();
	} 
	
	public long getItemId(int position) {
		return position;
	}
	
	public Object getItem(int position) {
		return tags.get(position);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = null;
		
		// A reused row is cast straight to TextView, which holds because every row this model
		// creates is the TextView inflated from prof_list_item.
		if (convertView != null) {
			v = (TextView)convertView;
		} else {
			LayoutInflater li = activity.getLayoutInflater();
			v = (TextView)li.inflate(R.layout.prof_list_item, null);
		}
		// Shows the element's text; this is null when no TEXT event followed the element's start
		// tag.
		v.setText(tags.get(position).getText());
		return v;
	}
	
	/**
	 * Keeps one pending tag and adds it to the list only when the next START_TAG arrives or the
	 * document ends, because text comes after its start tag. Example: <item
	 * a="x">Nurse</item><item a="y">RN</item> yields two entries, first with attribute x and text
	 * Nurse, then y and RN.
	 */
	private void processXML(Vector<SingleXMLTag> tags, Context c, int xmlId) {
		XmlResourceParser parser = c.getResources().getXml(xmlId);
		
		SingleXMLTag tag = null;
		try {
			int e = parser.getEventType();
			while (e != XmlPullParser.END_DOCUMENT) {
	
				// Any start tag, even one without attributes, first flushes the pending entry so
				// its text cannot leak into a later element.
				if (e == XmlPullParser.START_TAG) {
					if (tag != null) {
						tags.add(tag);
					}
					tag = null;
					// An entry is created only when the element has at least one attribute, so an
					// element without attributes adds nothing to the list.
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if (tag == null) {
							tag = new SingleXMLTag();
						}
						// Only attribute values are stored, in the parser's attribute order;
						// attribute names are dropped, so callers read them by index with getAttr.
						tag.setAttr(parser.getAttributeValue(i));
					}
				} else if (e == XmlPullParser.TEXT) {
					if (tag != null) {
						// setText overwrites, so if several TEXT events reach the same pending
						// entry, the last one is kept.
						tag.setText(parser.getText());
					}
				}
				e = parser.next();
			}
			// The last entry has no later START_TAG to flush it, so it is added here after the
			// loop ends.
			if (tag != null) {
				tags.add(tag);
			}
		} catch (XmlPullParserException xppe) {
			Log.e("ub", xppe.toString());
		} catch (IOException ie) {
			Log.e("ub", ie.toString());
		}
	}

	/**
	 * Holds one element's attribute values in order, plus its text.
	 */
	public class SingleXMLTag {
		private String text = null;
		private Vector<String> attributes = new Vector<String>();
	
		
		public void setAttr(String attrName) {
			attributes.add(attrName);
		}
		
		public void setText(String text) {
			this.text = text;
		}
		
		/**
		 * An index at or past the end returns an empty string rather than throwing, so callers can
		 * ask for an attribute the element lacks.
		 */
		public String getAttr(int index) {
			if (index >= attributes.size()) {
				return "";
			}
			return attributes.elementAt(index);
		}
		
		public int getAttributesSize() {
			return attributes.size();
		}
		
		public String getText() {
			return text;
		}
	}    
}

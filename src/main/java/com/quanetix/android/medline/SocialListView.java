/*
 * Lists the installed apps that accept a plain-text send, keeping only those whose label matches
 * one of the fixed patterns, in display-name order. Tapping a row starts a worker thread, which
 * fetches share text from the server's ecittext endpoint only for social, messaging and translate
 * targets, and then messages a handler. The handler builds a send intent aimed at the tapped app.
 * Mail and storage apps get a format chooser dialog instead. Otherwise the text is sent directly
 * and logged to analytics, or an error toast is shown when no text came back.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ShareCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SocialListView extends ListView implements AdapterView.OnItemClickListener{
	private Activity activity;
	private String pmid;
	private MedlineCategory mc;
	private boolean hasPDF;
	private String key;
	//the patterns we use to filter the ResolveInfo labels
	private String[] programs = { "Gmail", "Google Mail","Inbox","Dropbox", "Add to Dropbox", "Drive","Save to Drive", "Facebook","Twitter","Tweet","Messaging","Google\\+","Translate"};
	/**
	 * Filtered rows in the same order the adapter shows them, so a click position indexes straight
	 * into this list.
	 */
	private ArrayList<ResolveInfo> listItems;
	public static final String API_NAME="ecittext"; 

	/**
	 * The share query is ACTION_SEND with type text/plain. String.matches tests the whole label,
	 * so "Gmail" keeps only a label that is exactly "Gmail", and "Google\\+" matches the literal
	 * label "Google+".
	 */
	@SuppressWarnings("unchecked")
        public SocialListView(Activity activity,String PMID,boolean hasPDF,MedlineCategory mc2)
        {
                super(activity);
                this.activity=activity;
                this.pmid=PMID;
                this.hasPDF=hasPDF;
                setBackgroundColor(Color.WHITE);
                setCacheColorHint(Color.WHITE);
                //initialize the citation processor parameters
                key= PropsLoader.getProperties(activity).getCustomerKey();
                Intent intent=new Intent(Intent.ACTION_SEND);	        
        	PackageManager pm = activity.getPackageManager();
        	//obtain a list of activities that can handle a plain text share
        	intent.setType("text/plain");
        	List<ResolveInfo> lri = pm.queryIntentActivities(intent,0);
        	// Sorting before filtering is what gives the rows alphabetical order, since filtering
        	// keeps the sorted sequence.
        	Collections.sort(lri, new ResolveInfo.DisplayNameComparator(pm));
        	ResolveInfo ri;
        	Iterator<ResolveInfo> l=lri.iterator();
        	//pick out the programs we want, ie the ones matching our default strings
        	listItems=new ArrayList<ResolveInfo>();
        	String name;
        	boolean keep=false;
        	while(l.hasNext())
        	{
        		ri= l.next();
        		name=(String) ri.loadLabel(pm);
        		keep=false;
        		// There is no break, but keep only ever turns true inside the loop, so any single
        		// match keeps the app.
        		for(int x=0;x<programs.length;x++)
        		{
        			if(name.matches(programs[x])){
        				//this is a program we want
        				keep=true;
        			}
        		}
        		if(keep==true)
        			listItems.add(ri);
        	}

        	//create an adapter for the arrayList we created above
        	setOnItemClickListener(this);
        	setAdapter(new ResolvePackageInfoAdapter(activity, this, listItems, pm));
        	// mc is set after the adapter, which is fine because it is only read when a row is
        	// clicked.
        	this.mc=mc2;
        }

@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ResolveInfo lri=listItems.get(position);
                final String packageName=lri.activityInfo.packageName;

                final String title=((String) lri.loadLabel(getContext().getPackageManager()));
        	// The handler binds to the looper of the thread running onItemClick, the UI thread, so
        	// dialogs and startActivity below run there and not on the worker.
        	final Handler handler = new Handler(new Handler.Callback(){
        		@Override
        		public boolean handleMessage(Message msg){
        			// This is null whenever the worker skipped the fetch, which is the case for
        			// mail and storage apps.
        			String string=(String) msg.obj;
        			Context context=getContext();
        			if(context==null){
        				return false;
        			}
        			Intent intent=null;
        			//Chose program type for the best sharing options
        			boolean problemSending=false;
        			if(title.equals("Translate")){
                                        intent=new Intent();
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_TEXT, string);
                                        // Translate is targeted by explicit component and, unlike
                                        // the other branch, gets no NEW_TASK flag.
                                        intent.setComponent(new ComponentName("com.google.android.apps.translate", "com.google.android.apps.translate.TranslateActivity"));
		        	} else{
		        		//common intent for most
		        		intent=ShareCompat.IntentBuilder.from(activity).setType("text/plain").getIntent().setPackage(packageName);
		                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                        intent.setAction(Intent.ACTION_SEND);
		                        
		                        //mail apps get a subject and a format chooser
		                        if(title.equals("Gmail")||title.equals("Google Mail")||title.equals("Inbox")){
		                                intent.putExtra(Intent.EXTRA_SUBJECT, "Prime PubMed article");
		                                // A true result means the chooser dialog is up and handles
		                                // sending, so the direct send below is skipped. Mail
		                                // titles are matched exactly, and storage titles by
		                                // substring.
		                                problemSending=showFormatChooserDialog(intent,title,true);
		                        } else if(title.contains("Dropbox")||title.contains("Drive")||title.contains("Evernote"))
		                                problemSending=showFormatChooserDialog(intent,title,false);
		                        //other apps can use a general intent method
		                        else {
		                                if(string!=null){
		                                        intent.setType("text/plain");
		                                        // The text is added under both sms_body and
		                                        // EXTRA_TEXT so messaging apps and generic receivers
		                                        // each find it.
		                                        intent.putExtra("sms_body", string);
		                                        intent.putExtra(Intent.EXTRA_TEXT, string);
						}
					}
		        	}
                                //if no format chooser dialog was shown, send the text directly or report the failure
                        	if(problemSending==false){
		                        // A null or empty string ends in the error toast. An example is a
		                        // mail app whose chooser dialog failed to show, since its text was
		                        // never fetched.
		                        if(string!=null&&!string.equals("")){
		                        	//SEND USE LOG
		                                ((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.medline_share,"pmid:"+pmid+" share via:"+title, activity.getClass().getSimpleName(), null);
		                                context.startActivity(intent);
                                	}
                                	else
                                        	Toast.makeText(activity,"ERROR: Unable to Contact Server", Toast.LENGTH_SHORT).show();
                        	}
        		return false;
        		}
        	});

		//fetch the share text on a worker thread and hand it back to the handler
		Thread t= new Thread(new Runnable(){
			public void run(){
				Message msg=new Message();
				Log.i("jjj","SocialListView thread, title: "+title);
				String url=null;
				// Only these titles trigger a server fetch. For "Twitter" the URL ends in
				// "type=twitter&mode=text", with the customer key as ck.
				if(title.equals("Facebook")||title.equals("Twitter")||title.contains("Tweet")||title.contains("Messaging")||title.contains("Google+")||title.contains("Translate")){
					url=mc.getBaseUrl()+"ecittext?ck="+key+"&pmid="+pmid+"&type="+title.toLowerCase()+"&mode=text";
					Log.i("jjj","SocialListView share url: "+url);
					msg.obj=PalmHelper.readUrl(null,url);
				}
				// The message is sent even when nothing was fetched, so the handler always runs
				// and picks the dialog or error path.
				handler.sendMessage(msg);
			}
		});
		t.start();		
	}
	
	/**
	 * Returns true once the dialog is showing. It returns false when the window token is gone, so
	 * the caller falls through to the direct-send or error path. isIntentString is passed twice to
	 * SocialFormatListView.
	 */
	private boolean showFormatChooserDialog(Intent intent,String title,boolean isIntentString){
		AlertDialog.Builder ad=new AlertDialog.Builder(activity);
		SocialFormatListView sflv=new SocialFormatListView(activity,pmid,hasPDF,title,isIntentString,isIntentString,intent,mc);
		ad.setTitle(R.string.social_choose_format);
		ad.setView(sflv);
		AlertDialog dia=ad.create();
		// The format view receives the dialog reference before show is attempted.
		sflv.setDialog(dia);
		try{
			dia.show();
			return true;
		}catch(WindowManager.BadTokenException e){//the dialog can't be shown once the window token is gone
			return false;
		}
	}
}

/*
 * Intercepts every link tapped in a record WebView and turns it into messages to the Handlers
 * registered per CallbackType, instead of letting the WebView load the page.
 * shouldOverrideUrlLoading checks the URL in a fixed order: Medline citation, buy button, note,
 * ubjs script, searchdb query, then web, mail and phone links through hitTest, and finally images
 * and record or section links. Most branches fill one Bundle that is posted to the navigation
 * handler. The handler map and the current record are state supplied by the hosting activity. The
 * static helpers that detect media links and fetch Medline citation titles are also callable
 * without an instance.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.Note;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.RecordView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordViewClient extends WebViewClient {
	public static final String TAG = "RecordViewClient";
	public static final String UBJS_PREFIX = "ubjs:";
	public static final String COPY_PREFIX = "ubcopy:";
	public static final String GLIMPSE_PREFIX = "ubglimpse:";
	public static final String NOTE_PREFIX = "ubnote:";
	public static final String FTS_PREFIX = "fts:";
	public static final String SEARCH_DB_PREFIX = "searchdb:";
	public static final String SECTIONS_INDEX_PREFIX = "sectionindex";
	
	/**
	 * Keys of the handler map; each branch of link handling posts to exactly one of these keys.
	 */
	public enum CallbackType {note_edit, new_rec, new_section, navigation, loading_finished, close_dialog};
	
	private static final String FLAG_IS_AUDIO = "a";
	private static final String FLAG_IS_VIDEO = "v";
	
	/**
	 * The constructor replaces this initial map with the caller's own map, so addHandler writes
	 * into the map the caller passed in.
	 */
	private HashMap<CallbackType,Handler> handlers = new HashMap<CallbackType, Handler>();
	/**
	 * When null, a tapped record link is resolved with Record.createRecord; otherwise it is
	 * compared with this record to choose between a section jump and a new record.
	 */
	private Record curRec = null;
	private  UBActivity activity;
	
	public RecordViewClient(UBActivity a, HashMap<CallbackType, Handler> handlers) {
		this.activity = a;
		this.handlers = handlers;
	}
	
	public void setCurrentRecord(Record r){
		curRec = r;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, final String url) {
		String newUrl = url.replace("batman:", "");
		boolean isBundle = false;
		// Final so the asynchronous Medline and billing callbacks below can fill it and post it
		// after this method has returned.
		final Bundle b = new Bundle();
		final int DO_NAV=1;
		final int DONT_NAV=0;
		
		Log.i("ub", "url: " + newUrl);
		
			MedlineCategory medlineCategory = new MedlineCategory(activity);
			// With Medline enabled, the citation title is fetched in the background and navigation
			// waits for it. A Medline URL with no PMID skips every later branch and is dropped.
			if (medlineCategory.getMedlineEnabled() && MedlineCategory.isMedlineUrl(newUrl)){
				final String pmid = MedlineCategory.getPMIDFromUrl(newUrl);
				
				if (pmid != null){
					Handler handler = new Handler(new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							String title = (String)msg.obj;
							String medlineLink = "viewcit://?id=" + pmid + "&title=" + title;
							
							b.putString(RecordView.BundleKey.MEDLINE_LINK.name(), medlineLink);
							
							Handler navigationHandler = RecordViewClient.this.handlers.get(CallbackType.navigation);
							
                            if (navigationHandler != null){
                            	Message navigationMessage = new Message();
                            	navigationMessage.setData(b);
                            	                    	
                            	navigationHandler.sendMessage(navigationMessage);
                            }
	
							return false;
						}});
					
					getCitationTitleFromJSONGivenPMID(activity, medlineCategory, pmid, handler);
					return true;
				}
			}else if(!medlineCategory.getMedlineEnabled() && MedlineCategory.isMedlineUrl(newUrl)){
				Handler handler = handlers.get(CallbackType.navigation);
				
				String newUrlConverted = newUrl;
				
				if (newUrl.startsWith("viewdb://")) {
					String baseUrl = PropsLoader.getProperties(activity).getBaseUrl(activity);
					
					newUrlConverted = MedlineCategory.convertViewDBUrlToHttpNew(baseUrl, newUrl);
				}
				Intent intent = new Intent();
				intent.setClass(activity, WebActivity.class);
				intent.putExtra(UBActivity.IntentExtraField.url.name(), newUrlConverted);
				intent.putExtra(UBActivity.IntentExtraField.category.name(), medlineCategory);
				
				activity.startActivityForResult(intent, 1);
				
				return true;
			}else
			if (Billing.isBuyUrl(newUrl)){
				String productIdFromUrl = Billing.getProductIdFromCatalogButton(newUrl);
				Log.i(TAG, "productIdFromUrl: [" + productIdFromUrl + "]");
				// Billing.getInAppActions answers through msg.arg1: 1 and 2 each show their own
				// "no actions" dialog, and any other value carries the action list under
				// "ACTION_LIST".
				Handler handler = new Handler(new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						Bundle bundle = msg.getData();
						int msgType = msg.arg1;
						
						if (msgType == 1){
							UBActivity.showMessageDialog(activity, activity.getString(R.string.no_actions_message_unbound), null);
						}else if (msgType == 2){
							UBActivity.showMessageDialog(activity, activity.getString(R.string.no_actions_message_google), null);							
						}else{

							ArrayList<InAppAction> inAppActionList = bundle.getParcelableArrayList("ACTION_LIST");
							
							//if there are actions
							if (inAppActionList != null && inAppActionList.size() > 0){
								for (InAppAction iaa : inAppActionList){
									Log.i("jjj", " RecordViewClient iaa: " + iaa.toString());
									// Only the first purchase or catalog action is forwarded; the
									// break stops after it.
									if (iaa.getType() == InAppAction.InAppActionType.purchase || iaa.getType() == InAppAction.InAppActionType.catalog){
										
										//if catalog button, switch out product id from button to product id from url
										if (iaa.getType() == InAppAction.InAppActionType.catalog && !productIdFromUrl.equals("")){
											iaa.setProductId(productIdFromUrl);
										}
										
										b.putParcelable(RecordView.BundleKey.BUY_ACTION.name(), iaa);
										
										Handler navigationHandler = RecordViewClient.this.handlers.get(CallbackType.navigation);
										
		                                if (navigationHandler != null){
		                                	Message navigationMessage = new Message();
		                                	navigationMessage.setData(b);
		                                	                    	
		                                	navigationHandler.sendMessage(navigationMessage);
		                                }
	
										break;
									}
								}
							}
						}
						return false;
					}});
				
				Billing.getInAppActions(activity, handler);
				
				return true;
			}
			
			else if (Note.isNoteUrl(newUrl)){
				Uri uri = Uri.parse(newUrl);
				final String noteId = uri.getQueryParameter("noteid");
				// The note id is sent twice, as msg.obj and inside the Bundle, so the note_edit
				// handler can read it either way.
				b.putString(RecordView.BundleKey.NOTE_ID.name(), noteId);
				
				Handler handler = handlers.get(CallbackType.note_edit);
				if (handler != null){
					Message msg = new Message();
                	msg.obj = noteId;
                	
                	msg.setData(b);
                	
                	handler.sendMessage(msg);
				}
				return true;
			}else if(isUBJSUrl(newUrl)){
				// Calls the JavaScript function named after the last "ubjs:" and shows its result
				// in an alert prefixed with "ubjs:". For "ubjs:getSel" the script is alert('ubjs:'
				// + getSel());.
				String js = "alert('" + UBJS_PREFIX + "' + " + newUrl.substring(newUrl.lastIndexOf(UBJS_PREFIX) + UBJS_PREFIX.length()) + "());";
				view.loadUrl("javascript: " + js);
				isBundle = false;
			}else if(isSearchDBUrl(newUrl)){
				Uri uri = Uri.parse(newUrl);
				
				SearchData searchData = null;
				
				// If the query cannot be parsed, the error is logged and the tap is consumed
				// without opening anything.
				try{
					searchData = new SearchData(uri.getQuery().toString());
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage());
					return true;
		    	}
				
				UBActivity.openMedlineActivity(activity, new MedlineCategory(activity), searchData);
				
			}else{
				// hitTest returns 1 when it stored a web, media, mail or phone entry in b, 0 when
				// the link is none of these, and -1 when there is no connection. For -1 it has
				// already shown the dialog, so nothing further happens here.
				int hitTestResult = hitTest(activity, view, newUrl, b, true, true);
				
				// Any open dialog is asked to close before navigation, whatever hitTest returned.
				Handler closeDialogHandler = handlers.get(CallbackType.close_dialog);
				if (closeDialogHandler != null){
					Message msg = new Message();
                	
					closeDialogHandler.sendMessage(msg);
				}
				
				if (hitTestResult == DO_NAV){
					isBundle = true;
				}else if(hitTestResult == DONT_NAV){
					//nothing special found. try other things
					
					if (newUrl.startsWith("img:") || newUrl.startsWith("cat:") ||
							BundleImage.isProperImageUrl(newUrl)){
						
						
						String[] picInfo = BundleImage.processImageUrl(newUrl);
						
						// The image entry is added only when processImageUrl yields exactly three
						// parts, but the navigation message is sent either way.
						if (picInfo != null && picInfo.length == 3){
							b.putStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name(), picInfo);
						}
						isBundle = true;
					}else{
						
						String anchor = "";
						
						//parse out section information
						if (newUrl.contains("#") && !newUrl.contains("#page")){
							anchor = RecordUrl.getAnchorFromURL(newUrl);
							newUrl = RecordUrl.getRecordCodeFromURL(newUrl);
						}
						
						IndexRecord tocrec = new IndexRecord(new RecordUrl(newUrl), null);
						tocrec.setAnchor(anchor);
						
						//handle links to exam info
						if (tocrec.getType(activity) == 2){
							Intent i = new Intent();
							i.setClass(activity, ExamActivity.class);
							i.putExtra(UBActivity.IntentExtraField.record.name(), tocrec);
							i.putExtra(UBActivity.IntentExtraField.exam_link.name(), newUrl);
							
						    activity.startActivityForResult(i, 0);
							
							return true;
						}
						
						if (curRec == null){
							Record rec = Record.createRecord(activity, newUrl, null, null );
							
							if (rec != null){
								
								linkToRecord(rec);
							}
						}else{
							if(curRec instanceof IndexRecord){
								// An empty record code or a bare fragment means a section of the
								// current record. The empty case is rebuilt as "#" plus the parsed
								// anchor.
								if (newUrl.startsWith("#") || newUrl.equals("")){
									String anchorStr = "#" + anchor;
									
									if (newUrl.equals("")){
										newUrl = anchorStr;
									}
									
									linkToSection(newUrl);
									isBundle = false;
								}else if (!((IndexRecord)curRec).isSameAs(tocrec)){
									linkToRecord(tocrec);
								}else{
									linkToSection(tocrec.section);
								}
							}else if(curRec instanceof Journal){
								Journal journal = (Journal)curRec;
								
								// For a journal, the URL's toc value, as a string, selects the
								// article to open.
								RecordUrl recordUrl = new RecordUrl(newUrl);
								String tocItem = String.valueOf(recordUrl.getToc());
								
								
								Record article = journal.getArticle(tocItem);
								
								linkToRecord(article);
							}
						}
					}
				}
			}
			// Only the web, media, mail, phone and image paths reach here with isBundle set; the
			// other paths have already posted their own message or nothing.
			if (isBundle){

				Handler handler = handlers.get(CallbackType.navigation);
                if (handler != null){
                	Message msg = new Message();
                	msg.setData(b);                    	
                	handler.sendMessage(msg);
                }
                return true;
            }
		return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// Sends an empty message, so the loading_finished handler learns only that some page
		// finished, not which URL.
		Handler handler = handlers.get(CallbackType.loading_finished);
		if (handler != null){
        	handler.sendMessage(new Message());
        }
		super.onPageFinished(view, url);
	}
	
	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
	}
	
	/**
	 * Posts the record as msg.obj; if no new_rec handler is registered, the link is silently
	 * ignored.
	 */
	private void linkToRecord(Record rec){
		Handler handler = handlers.get(CallbackType.new_rec);
        if (handler != null){
        	Message message = new Message();
        	message.obj = rec;
        	handler.sendMessage(message);
        }
	}
	
	/**
	 * Posts the section code as msg.obj to the new_section handler, if one is registered.
	 */
	private void linkToSection(String sectionCode){
		Handler handler = handlers.get(CallbackType.new_section);
        if (handler != null){
        	
        	Message message = new Message();
        	message.obj = sectionCode;
        	handler.sendMessage(message);
        }
	}
	
	/**
	 * Only the last eight characters are lowercased. Since every suffix tested is shorter, the
	 * result matches a case-insensitive endsWith on the whole URL; for example, "A.MP3" is true.
	 */
	public static boolean isAudioFile(String url){
		int lenOfUrl = url.length();
		int start = 0;
		
		if (lenOfUrl > 8){
			start = lenOfUrl - 8;
		}
		
		String endOfUrl = url.substring(start).toLowerCase();
		
		return (endOfUrl.endsWith(".mp3") || endOfUrl.endsWith(".ogg") || endOfUrl.endsWith(".wav"));
	}
	
	public static boolean isVideoFile(String url){
		int lenOfUrl = url.length();
		int start = 0;
		
		if (lenOfUrl > 8){
			start = lenOfUrl - 8;
		}
		String endOfUrl = url.substring(start).toLowerCase();
		
		return (endOfUrl.endsWith(".avi") || endOfUrl.endsWith(".flv")  || endOfUrl.endsWith(".mov") || 
				endOfUrl.endsWith(".mpeg") || endOfUrl.endsWith(".mpg")  || endOfUrl.endsWith(".mpe")  || 
				endOfUrl.endsWith(".mp4"));		
	}
	
	/**
	 * With no dot, lastIndexOf gives -1 and substring throws, so "" is returned; "clip/a.mp4"
	 * gives ".mp4". A null url also ends in "".
	 */
	public static String getExtension(String url){
		
		try{
			int dotLoc = url.lastIndexOf(".");
			return url.substring(dotLoc);
		}catch(Exception e){
			return "";
		}
	}
	
	/**
	 * Returns the playable file URL or null, and appends "a" or "v" to fileType when the URL looks
	 * like media. The flag can be appended even when null is returned.
	 */
	private static String extractMediaLink(String url, StringBuilder fileType){
		boolean continueLoading = true;
		
		boolean isAudioBool = url.contains("cmd=audio");
		boolean isVideoBool = url.contains("cmd=video");
		
		
		//check if audio or video link then read off of server
		if (isAudioBool || isVideoBool){
			
			//set flag for return
			if (fileType != null) fileType.append(isAudioBool ? FLAG_IS_AUDIO : FLAG_IS_VIDEO);//tells the PLAYER activity what command type it is
			
			// cmd=audio and cmd=video URLs are fetched over the network on the calling thread. The
			// reply counts as a file link only if it is under 400 characters and holds exactly one
			// href.
			String possiblefile = PalmHelper.readUrl(null, url);
			
			if (possiblefile.length() < 400){
				int firstHref = possiblefile.indexOf("href=\"");
				int lastHref = possiblefile.lastIndexOf("href=\"");
				
				//check if duplicate hrefs
				if (firstHref == -1 || firstHref < lastHref){

					continueLoading = true;
				}else{
					// For a reply like <a href="x.mp3">, the text between href=" and the next ">
					// is taken, giving "x.mp3".
					possiblefile = possiblefile.substring(firstHref + 6, possiblefile.indexOf("\">", firstHref + 6));
					continueLoading = false;
				}
			}
			
			if (!continueLoading){
				//we got the file
				return possiblefile;
			}
		}else if(isAudioFile(url) || isVideoFile(url)){
			if (fileType != null) fileType.append(isAudioFile(url) ? FLAG_IS_AUDIO : FLAG_IS_VIDEO);
			return url;
		}
		
		return null;
	}

	/**
	 * Classifies the URL and, when b is non-null, stores one entry for the caller to act on. The
	 * checks run in order: http, then mail, then phone. The mail and phone checks use the
	 * WebView's last hit-test type, so they depend on the tap the WebView recorded.
	 */
	public static int hitTest(Activity activity, WebView view, final String url, Bundle b, boolean isMediaEnabled, boolean convertViewDBUrl){
		int retVal = 0; //0 means not a link type we found, 1 means the link was handled, -1 means no connection
		
		WebView.HitTestResult result = view.getHitTestResult();
		
		boolean connection = connectivityCheck(activity);
		
		
		
		String newUrl = url;
		
		if (convertViewDBUrl && newUrl.startsWith("viewdb://")) {
			String baseUrl = PropsLoader.getProperties(activity).getBaseUrl(activity);
			
			newUrl = MedlineCategory.convertViewDBUrlToHttp(baseUrl, newUrl);
		}
		
		if (newUrl.startsWith("http")){
			
			if (connection){
				StringBuilder fileType = new StringBuilder();
				String possibleMedia = extractMediaLink(newUrl, fileType);
				
				// With media disabled or no media found, http links become web links, either
				// internal or external as UBUrl decides.
				if (b != null && isMediaEnabled && possibleMedia != null){
					b.putString( 
							fileType.toString().equals(FLAG_IS_VIDEO) ? RecordView.BundleKey.VIDEO_MEDIA_URL.name() : RecordView.BundleKey.AUDIO_MEDIA_URL.name(), 
									possibleMedia);
					
				}else{
					if (b != null) b.putString(UBUrl.useInternalBrowser(activity, newUrl) ?  
							RecordView.BundleKey.INTERNAL_WEB_LINK.name() : 
								RecordView.BundleKey.WEB_LINK.name(), newUrl);
				}


					
				//Go ahead and make the connection
				retVal = 1;
			}else{
				retVal = -1;
				// Every link type needs connectivity. Without it, each branch shows the same
				// no-connection dialog and returns -1.
				activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
			}
		}else if (result.getType() == WebView.HitTestResult.EMAIL_TYPE || 
				newUrl.startsWith("mailto:")){
			if (connection){
				if (b != null) b.putString(RecordView.BundleKey.MAILTO.name(), newUrl);

				retVal = 1;
			}else{
				retVal = -1;
				activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
			}
			
		}else if(result.getType() == WebView.HitTestResult.PHONE_TYPE){
			if (connection){
				if (b != null) b.putString(RecordView.BundleKey.PHONE.name(), newUrl);
				retVal = 1;
			}else{
				retVal = -1;
				activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
			}
		}
		
		return retVal;
	}
	
	private boolean isUBJSUrl(String url){
        return url.startsWith(UBJS_PREFIX);
    }
	
	private boolean isSearchDBUrl(String url){
        return url.startsWith(SEARCH_DB_PREFIX);
    }
    
    
    /**
     * UBActivity.getConnectionType returns -1 when there is no connection; any other value counts
     * as connected.
     */
    private static boolean connectivityCheck(Activity a){
		int type = UBActivity.getConnectionType(a);
		
		return (type != -1);
	}
	
    
	public void addHandler(CallbackType key, Handler handler){
		handlers.put(key, handler);
	}
	
	/**
	 * Two handler hops. PalmHelper fetches the JSON on another thread and hands the response to
	 * the inner handler, which extracts the title and posts it as msg.obj to postHandler. Both
	 * handlers bind to the calling thread's Looper, so this must be called from a thread that has
	 * one.
	 */
	public static void getCitationTitleFromJSONGivenPMID(Context context, final MedlineCategory category, final String pmid, final Handler postHandler) {
		String citationTitleUrl = getCitationTitleUrl(context, category, pmid);
		
		Handler handler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				String jsonResponse = (String)msg.obj;
				
				String citationTitle = getTitleFromJSON(jsonResponse);
				
				Message message = new Message();
				message.obj = citationTitle;
				postHandler.sendMessage(message);
				
				return false;
			}});
		
		PalmHelper.getWebDataInThread(citationTitleUrl, handler);
	}
	
	/**
	 * Same lookup, but it blocks on the network read, so it must not run on the UI thread.
	 */
	public static String getCitationTitleUnthreaded(Context context, MedlineCategory medlineCategory, String pmid) {
		String citationTitleUrl = getCitationTitleUrl(context, medlineCategory, pmid);
		
		String jsonResponse = PalmHelper.readUrl(null, citationTitleUrl);
		
		return getTitleFromJSON(jsonResponse);
	}

	/**
	 * Returns "" for a null or empty response, for malformed JSON, and when the "TITLE" key is
	 * missing, since getString throws JSONException in that case.
	 */
	private static String getTitleFromJSON(String jsonResponse) {
		String citationTitle = "";
		
		if (jsonResponse != null && jsonResponse.length() > 0)
		try {
			JSONObject jsonObject = new JSONObject(jsonResponse);
			
			citationTitle = jsonObject.getString("TITLE");
		} catch (JSONException e) {
			
		}
		
		return citationTitle;
	}

	private static String getCitationTitleUrl(Context context,
			MedlineCategory category, String pmid) {
		String customerKey = PropsLoader.getProperties(context).getCustomerKey();
		String languageCode = context.getString(R.string.country_code);
		
		// For PMID 12345 this yields the category base URL followed by "tapi/12345?ck=" plus the
		// customer key and "&ln=" plus the country-code string resource.
		String citationTitleUrl = category.getBaseUrl() + "tapi/" + pmid + "?ck=" + customerKey + "&ln=" + languageCode;
		return citationTitleUrl;
	}
}

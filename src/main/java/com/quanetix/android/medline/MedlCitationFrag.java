/*
 * Shows one MEDLINE citation page, or its SVG graph, in a WebView inside a support Fragment
 * configured through the PARAM_ Bundle keys. onCreate reads the citation, category and UIMode
 * ordinal; onCreateView inflates the matching layout, wires the buttons and starts the first load
 * through processMedlineURL. CitationWebViewClient takes over all navigation: it routes links to
 * mail/phone launchers, note dialogs, title lookups, a PDF probe or new screens, and after each
 * page finishes it injects asset scripts and replays stored note highlights. The client, the title
 * callbacks and the anchor-scroll handler share curUrl. Network work runs on background threads
 * and reports back through Handlers created on the UI thread.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.MedlineActivity;
import com.quanetix.android.MedlineTabActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.RecordWebChromeClient;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.RecordView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedlCitationFrag extends Fragment {
	/**
	 * onCreate indexes UIMode.values() with this ordinal, so a missing key reads 0 and selects
	 * citation_view.
	 */
	public static final String PARAM_UI_MODE_ORD = "uiModeOrd";
	public static final String PARAM_CITATION = "citation";
	public static final String PARAM_MEDL_CAT = "medlCat";

	private static final String TAG = "MedlCitationFrag";

    /**
     * The ordinal travels through fragment arguments and Message.arg1, so reordering the constants
     * changes what stored or posted values mean.
     */
    public enum UIMode { citation_view, grapherence_view };

    private Citation citation;
	private MedlineCategory mCat;
    private UIMode uiMode;
    private WebView wv;
	private TextView headerTV = null;
	/**
	 * Set only in citation mode and null in graph mode; updateNotes, updateFavoriteAndTagButtons
	 * and updateShareButton look their buttons up in it.
	 */
	private ViewGroup recButtonsVG;
	/**
	 * Stays null when the app has no notes resource, and notesHandler then leaves every message
	 * unhandled.
	 */
	private NotesDB ndb;
    private NotesListAdapter notesAdapter;
    private RelativeLayout pbrl;

    public enum GrapherenceViewType { unset, proximity, timeline };

    private TextView proximityTV, timelineTV;
    /**
     * Starts as unset so that the first setGraphViewButtons(proximity) call is not skipped by its
     * equality check.
     */
    private GrapherenceViewType curGVT = GrapherenceViewType.unset;
    /**
     * When a host sets this, search links post a SearchData and graph links post a Citation with
     * the UIMode ordinal in arg1, instead of opening a new activity.
     */
    private Handler resultsLinkHandler = null;
    private Handler interceptRequestHandler = null;
    /**
     * URL of the citation page loaded in place. While non-null, onPageStarted shows the spinner
     * and onPageFinished replays notes; the scroll handler clears it after reloading with an
     * anchor.
     */
    private String curUrl = null;

    /**
     * With no arguments, citation, mCat, uiMode and notesAdapter all stay null.
     */
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if(args != null) {
			citation = args.getParcelable(PARAM_CITATION);
			mCat = args.getParcelable(PARAM_MEDL_CAT);
			// Example: a stored ordinal of 1 gives grapherence_view.
			uiMode = UIMode.values()[args.getInt(PARAM_UI_MODE_ORD)];
	
			if(UBActivity.hasNotesResource(getContext())) {
				ndb = NotesDB.getInstance(getContext());
			}
			
			// Setup adapter for notes
			int pmid = (citation != null) 
					? citation.getPMIDInt()
					: -1;
			ArrayList<Note> notes = new ArrayList<>();
			if(pmid != -1 && ndb != null) {
				notes = ndb.getNotesListByCode(getActivity(), pmid);
			}
			
			// Built even when empty; updateNotes later replaces it with a fresh adapter read from
			// the database.
			notesAdapter = new NotesListAdapter(getActivity(), notes, null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast requires an AppCompatActivity host, which setSupportActionBar below also needs.
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		inflater = activity.getLayoutInflater();
		Citation c = citation;
        boolean isInTabMode = UBActivity.getTabMode();
		ViewGroup vg;
		
		// Graph mode uses one layout in all cases; citation mode picks the tablet layout when tab
		// mode is on.
		vg = (uiMode == UIMode.grapherence_view) 
					? (ViewGroup) inflater.inflate(R.layout.medl_grapherence_web_view, container, false)
					: (ViewGroup) inflater.inflate((isInTabMode) 
														? R.layout.medl_web_view_tablet
														: R.layout.medl_web_view, container, false);
		wv = (WebView) vg.findViewById(R.id.wv);
					
		ViewGroup tgVG;
		Button homeB = null;
		FrameLayout homeFl = null;
		
		if(uiMode == UIMode.grapherence_view) {
			// Grapherence web view is shown
			tgVG = (ViewGroup) inflater.inflate(R.layout.medl_grapherence_title_rl, null);
			homeFl = (FrameLayout) tgVG.findViewById(R.id.home_fl);
			homeB = (Button) tgVG.findViewById(R.id.home_b);

			Button infoB = (Button) tgVG.findViewById(R.id.info_b);
			infoB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The help dialog needs the category, so the button does nothing when mCat is
					// null.
					if (mCat != null) {
						MedlineActivity.showTipsDialog(getContext(), mCat,
								"Grapherence\u2122 Help", "graph-help");
					}
				}
			});

            headerTV = (TextView) tgVG.findViewById(R.id.tv);
            Log.i("jjj", "c.getTitle(): " + c.getTitle());
            headerTV.setText(c.getTitle());
            recButtonsVG = null;

            proximityTV = (TextView) vg.findViewById(R.id.proximity_tv);
            proximityTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGraphViewButtons(GrapherenceViewType.proximity);
                }
            });

            timelineTV = (TextView) vg.findViewById(R.id.timeline_tv);
            timelineTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGraphViewButtons(GrapherenceViewType.timeline);
                }
            });

			((RelativeLayout) vg.findViewById(R.id.toolbar)).addView(tgVG);
			// Because curGVT starts unset, this call is what performs the first graph load.
			setGraphViewButtons(GrapherenceViewType.proximity);
		} else {
			// Citation web view is shown
			homeB = (Button) vg.findViewById(R.id.home_b);
			if(isInTabMode) {
				headerTV = (TextView) vg.findViewById(R.id.toolbar_tv);
			}

			// Must be assigned before the three update calls below, which find their buttons
			// inside it.
			recButtonsVG = (ViewGroup) vg.findViewById(R.id.rec_buttons_vg);
            proximityTV = null;
            timelineTV = null;

		    // Update Notes button
        	updateNotes();

        	// Update Favorite and Tag buttons
            updateFavoriteAndTagButtons();

            // Update Share button
            updateShareButton();

            // Each time the view is created, the citation is added to history again.
            new HistoryDB(this.getContext()).addSavable(citation, false);

		    // Load page.
			processMedlineURL(getCitationUrl(c), true);

            // The toolbar is optional in the citation layouts, so its absence leaves the action
            // bar unchanged.
            Toolbar toolbar = (Toolbar) vg.findViewById(R.id.toolbar);
            if(toolbar != null) {
                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                if(actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setTitle("Citation");
                }
            }
		}

		// Setup home button
		boolean isHomeActivity = activity instanceof UBActivity && UBActivity.getIsHomeActivity((UBActivity) activity);
		
		// In tab mode outside the home activity the button navigates home; otherwise it is hidden,
		// together with its whole frame in the graph layout.
		if(homeB != null) {
			if(isInTabMode && !isHomeActivity) {
				MedlineTabActivity.setHomeOnClickListener(homeB, getActivity());
			} else {
				if(homeFl != null) {
					homeFl.setVisibility(View.GONE);					
				} else if(homeB != null) {
					homeB.setVisibility(View.GONE);
				}
			}
		}
		
		// May be null in some layouts, so the page callbacks check it before toggling the spinner.
		pbrl = (RelativeLayout) vg.findViewById(R.id.progress_wheel_rl);
		
		// Setup WebView
		wv.getSettings().setJavaScriptEnabled(true);
		// JavaScript must be on for the injected asset scripts and the javascript: URLs this class
		// loads.
		wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
		wv.setWebViewClient(new CitationWebViewClient());
		// The chrome client is handed notesHandler, so note saves and deletes can reach it from
		// outside the note dialog as well.
		wv.setWebChromeClient(new RecordWebChromeClient(getActivity(), null, null, notesHandler, null, null));

		// In tab mode the header title follows orientation; showOrHideHeaderTitle ignores graph
		// mode.
		if (UBActivity.getTabMode()) {
            showOrHideHeaderTitle(UBActivity.isLandscape(getActivity()));
        }

		return vg;
	}

    /**
     * Builds base + "ncapi/" + PMID + "?ck=" + customer key; PMID 12345 gives
     * ".../ncapi/12345?ck=<key>".
     */
    private String getCitationUrl(Citation citation) {
        String webUrl = mCat.getBaseUrl();
        String apiUrl = webUrl + "ncapi/";
        return apiUrl + citation.getPMID() + "?ck=" + PropsLoader.getProperties(getContext()).getCustomerKey();
    }

    /**
     * Proximity for PMID 12345 gives ".../pmidgvo/12345.svg?ck=<key>", and timeline inserts "t=d&"
     * before ck; both end in .svg, so getIsGrapherenceUrl matches them.
     */
    private String getGrapherenceUrl(Citation citation, boolean isTimeline) {
        String pmidGvoUrl = mCat.getBaseUrl() + "pmidgvo/";
        String timelineFlag = (isTimeline) 
        						? "t=d&"
        						: "";
        return pmidGvoUrl + citation.getPMID() + ".svg?" + timelineFlag + "ck=" + PropsLoader.getProperties(getContext()).getCustomerKey();
    }

    /**
     * msg.obj carries the Note and msg.what the NotesView action. Returning false leaves unknown
     * actions, and all messages when there is no notes database, unhandled.
     */
    protected Handler notesHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if(ndb == null) {
                return false;
            }

        	Note n = (Note) msg.obj;

            switch(msg.what) {
                case NotesView.ACTION_SAVE:
                	// A blue note is stored as type MBN and any other colour as MLU.
                	if(n.getColor() == Note.Color.blue) {
                		n.setType(Note.Type.MBN);
                	} else {
                		n.setType(Note.Type.MLU);
                	}

                	n.setCatcode(MedlineCategory.MEDLINE_CATCODE);
                	// The PMID string is parsed as an int, so a non-numeric PMID throws
                	// NumberFormatException here.
                	n.setCode(Integer.parseInt(citation.getPMID()));
                	n.setTitle(citation.getTitle());

                	// A DBID of -1 marks a new note. The value returned by addNote becomes the
                	// first argument of androidHighlight, and the start location, length and
                	// colour name follow.
                	if(n.getDBID() == -1) {
                		String cmd = "javascript: androidHighlight(" +
                                ndb.addNote(n) + ", '" +
			                    n.getStartLocation() + "', " +
		                        n.getLength() + ", '" +
	                        	n.getColor().name() + "'" + ")";
	                    wv.loadUrl(cmd);
                    	notesAdapter.addNote(n);

                        Activity activity = getActivity();
                        if(activity != null) {
                            ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(
                                    UBAndroid.AnalyticsView.note_created,
                                    "",
                                    activity.getClass().getSimpleName(), "");
                        }
                	} else {
	                    // For an existing note only the colour changes, both in the page and in
	                    // the database.
	                    String cmd = "javascript: androidChangeColor(" +
                                    			n.getDBID() + ", '" +
	                    						n.getColor().name() + "'" + ")";
	                    wv.loadUrl(cmd);
                		ndb.updateNote(n);
                	}

                    // updateNotes then re-reads the notes from the database, rebuilds the adapter
                    // and redraws every highlight.
                    notesAdapter.notifyDataSetChanged();
                    updateNotes();
                    return true;

                case NotesView.ACTION_DELETE:
                    // The highlight is removed by DBID before the note leaves the database.
                    String cmd = "javascript: androidUnHighlight(" + n.getDBID() + ")";
                    wv.loadUrl(cmd);
                    ndb.removeNote(n);
                    updateNotes();
                    return true;

                case NotesView.ACTION_CANCEL:
                    return true;
                
	            default:
	            	return false;
            }
        }
    });

	private class CitationWebViewClient extends WebViewClient {
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The WebView is hidden behind the spinner only for loads that set curUrl; graph loads
			// leave it visible.
			if(curUrl != null) {
				wv.setVisibility(android.view.View.GONE);
				if(pbrl != null) {
					pbrl.setVisibility(android.view.View.VISIBLE);
				}
			}
        }

		@Override
		public void onPageFinished(WebView view, String url) {
			// When the fragment is detached, it returns before the WebView and spinner are
			// touched.
			Context activity = getContext();
			if(activity == null) {
				return;
			}

			// Runs on every page load. The javascript: calls below use page functions and jQuery's
			// $, which must exist by the time they run.
			injectJS("notes_an.js");
			injectJS("notes.js");
			injectJS("jquery-3.3.1.min.js");
			injectJS("highlight.js");

			// Note replay and anchor scrolling happen only for citation pages loaded through
			// curUrl, and only when the app has a notes resource.
			if(curUrl != null && UBActivity.hasNotesResource(activity)) {
				String note = getJSONForNoteHighlight();
				JSONArray jArray = null;

				// Parsing only checks for a non-empty array; the escaped string itself is what is
				// passed to listNotes.
				if(note != null) {
                    try {
						jArray = new JSONArray(note);
                    } catch (JSONException e) {
                        jArray = null;
                    }
				}

				if(jArray != null && jArray.length() > 0) {
                    Log.i(TAG, "getJSONFORNOTE: " + note);
					wv.loadUrl("javascript: listNotes('" + note + "')");
				}

					// Setup notes functionality
					String cmd = "javascript: $(document).taphold(function(event) {alert(JSON.stringify(getHTMLOfSelection(50)));});";
					// A long press sends the current selection, as JSON, out of the page through a
					// JavaScript alert.
					wv.loadUrl(cmd);

                    // Scroll to proper section
					Handler h = new Handler(new Handler.Callback() {
						// Runs about 10 ms after this callback. With anchor "abstract" and curUrl
						// ".../ncapi/1?ck=k#top", it reloads ".../ncapi/1?ck=k#abstract". Clearing
						// curUrl afterwards makes the next onPageStarted and onPageFinished skip
						// the spinner, the replay and this rescroll, so the reload does not
						// repeat.
						public boolean handleMessage(Message msg) {
							String anchorStr = citation.getAnchor();
							if(!anchorStr.equals("")) {
								if(curUrl.contains("#")) {
									String[] pieces = curUrl.split("#");
									curUrl = pieces[0] + "#" + anchorStr;
								} else {
									curUrl = curUrl + "#" + anchorStr;
								}

								wv.loadUrl("javascript: pageScrollListener()");
                                wv.loadUrl(curUrl);
                                curUrl = null;
							} else {
								wv.loadUrl("javascript: pageScrollListener()");
							}

							return false;
						}

					});

					h.sendEmptyMessageDelayed(0, 10);
			}

			// Shown whether or not notes were replayed, which ends any spinner started in
			// onPageStarted.
			wv.setVisibility(View.VISIBLE);
			if(pbrl != null) {
				pbrl.setVisibility(android.view.View.GONE);
			}
		}

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            Log.i("jjj", "citation frag url: " + url);
			AppCompatActivity activity = (AppCompatActivity) getActivity();

			Bundle b = new Bundle();
            // A hit-test result of 1 with a MAILTO or PHONE bundle entry launches the matching
            // app; other hits fall through to the checks below.
            if (RecordViewClient.hitTest(activity, view, url, b, false, false) == 1) {
                String str;

                if ((str = b.getString(RecordView.BundleKey.MAILTO.name())) != null) {
                    UBActivity.emailLaunch(str, activity);
                    return true;
                }

                if ((str = b.getString(RecordView.BundleKey.PHONE.name())) != null) {
                    UBActivity.phoneLaunch(str, activity);
                    return true;
                }
            }

			// The noteid query parameter is parsed as an int, so a missing or non-numeric id
			// throws. The note is read with a new NotesDB and edited in a dialog that reports to
			// notesHandler.
			if(Note.isNoteUrl(url)) {
				Uri uri = Uri.parse(url);
				String noteStr = uri.getQueryParameter("noteid");
				int id = Integer.parseInt(noteStr);
				Note note = new NotesDB(activity).getNoteById(activity, id);
				NotesView nv = new NotesView(activity, notesHandler, note);
                nv.showNotesDialog(nv);
				return true;
			}

			String pmid = null;
			if(url.matches("searchdb://medline.*")) {
                // Loading citation
                pmid = getPMID(url);
                if(pmid != null) {
                    // Attempt to extract title
                    curUrl = url;
                    getCitationTitleFromJSONGivenPMID(activity, mCat, pmid, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            String title = (String) msg.obj;
                            String curCitUrl = curUrl;
                            String newUrl = curCitUrl + ((title == null || title.length() == 0) ? "" : "&" + Citation.FieldName.TITLE.name() + "=" + title);
                            processMedlineURL(newUrl, false);
                            return false;
                        }
                    }));

                    return true;
                }
            }

            if (!url.startsWith("viewdb://grapherence") && !(uiMode == UIMode.grapherence_view && url.contains("apis/capi/"))) {
				if(pmid == null) {
					Log.i("jjj", "citation frag, no pmid");
					// A background HEAD probe decides the target: a PDF opens in the online
					// document viewer as an external page, and anything else, or a detached
					// fragment, goes through processMedlineURL.
					getPDFLink(url, new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							String pdfLink = (String) msg.obj;
							Log.i("jjj", "citation pdfLink: " + pdfLink);
							Activity activity = getActivity();
							if(pdfLink == null || activity == null) {
								processMedlineURL(url, false);
							} else {
								// Show the PDF through the online document viewer
								String base = "http://drive.google.com/viewerng/viewer?" +
												"embedded=true" +
												"&url=" ;
								UBUrl.webLaunch(base + pdfLink, activity);
							}
							return false;
						}
					}));
				}
                return true;
            }

            // Loading custom Grapherence svg code
            String code = MedlineCategory.getPMIDFromUrl(url);

            // Links without a PMID do nothing, although they are still consumed.
            if (code != null) {
                int pmidInt = Integer.parseInt(code);

                // In graph mode a citation-API link opens the citation view; other links here open
                // the graph view.
                UIMode cUIMode = (uiMode == UIMode.grapherence_view &&
                        url.contains("apis/capi/"))
                        ? UIMode.citation_view
                        : UIMode.grapherence_view;

                // After the title arrives, the citation opens in the chosen mode through the host
                // handler or a new activity, and this page reloads.
                getCitationTitleFromJSONGivenPMID(activity, mCat, code, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        String title = (String) msg.obj;
                        Citation citation = new Citation(pmidInt, title);
                        openGrapherenceLink(citation, cUIMode);
                        wv.reload();
                        return false;
                    }
                }));
            }

            return true;
		}

        /**
         * The request goes through unchanged. When a handler is set and the header string mentions
         * X-Requested-With, that string is also posted to the handler.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String headers = InAppWebView.getRequestHeaders(request);

            if (interceptRequestHandler != null && headers.contains("X-Requested-With")) {
                Message m = new Message();
                m.obj = headers;
                interceptRequestHandler.sendMessage(m);
            }

            return super.shouldInterceptRequest(view, request);
        }
    }

	/**
	 * Starts one thread per call. The result, which may be null, is delivered on the handler's
	 * thread.
	 */
	private static void getPDFLink(final String urlStr, final Handler postThreadHandler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String pdfLink = getPDFLink(urlStr);
				Message m = new Message();
				m.obj = pdfLink;
				postThreadHandler.sendMessage(m);
			}
		}).start();
	}

	/**
	 * Uses HEAD and follows 301/302/303 through the Location header. Example: a 301 to L, then 200
	 * with "application/pdf", returns L, not urlStr. A null content type counts as PDF; any other
	 * type, including "application/pdf; charset=...", or an IOException, gives null.
	 */
	private static String getPDFLink(String urlStr) {
		try {
			URL url = new URL(urlStr);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("HEAD");
			int responseCode = connection.getResponseCode();

			if (isRedirect(responseCode)) {
				return getPDFLink(connection.getHeaderField("Location"));
			} else {
				String contentType = connection.getContentType();

				String pdfContentType = "application/pdf";
				if(contentType == null || contentType.equals(pdfContentType)) {
					return urlStr;
				} else {
					return null;
				}
			}

		} catch (final IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * True only for 301, 302 and 303; any other code, such as 307, is treated as a final response.
	 */
	private static boolean isRedirect(int responseCode) {
		return responseCode != HttpURLConnection.HTTP_OK
				&& (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
					|| responseCode == HttpURLConnection.HTTP_SEE_OTHER);
	}

    /**
     * Returns false only when the fragment is detached or the search query fails to parse; every
     * other branch returns true.
     */
    private boolean processMedlineURL(String link, boolean isInitialLoad) {
		FragmentActivity activity = getActivity();

		if(activity == null) {
			return false;
		}

		boolean result = true;
        if (Citation.isCitationUrl(link)) {
			// Citation was clicked - load it within the current web view
            wv.loadUrl(link);
            curUrl = link;

        } else if (link.startsWith("searchdb://")) {
            // Search results were clicked
            Uri uri = Uri.parse(link);
            // The whole query string is parsed into SearchData; a ParseException is logged and no
            // search opens.
            String query = uri.getQuery();
            SearchData sData = null;

            try {
	            sData = new SearchData(query);
			} catch (ParseException e) {
	            Log.e("jjj", "MedlCitationFrag processMedlineURL(String): " + e.toString());
	            result = false;
	        }
	        
            if (sData != null) {
                // A host handler receives the SearchData; otherwise a new MEDLINE activity opens
                // for it.
                if (resultsLinkHandler != null) {
                    Message m = new Message();
                    m.obj = sData;
                    resultsLinkHandler.sendMessage(m);
                } else {
					UBActivity.openMedlineActivity(activity, mCat, sData);
                }
            }
            
        } else if(getIsGrapherenceUrl(link)) {
            // Grapherence link was clicked
            if(isInitialLoad) {
                // Tab switches load the SVG in place. Other graph links open this fragment's own
                // citation in graph view, whatever citation the link names.
                wv.loadUrl(link);
            } else {
                if (resultsLinkHandler != null) {
                    Message m = new Message();
                    m.obj = citation;
                    m.arg1 = UIMode.grapherence_view.ordinal();
                    resultsLinkHandler.sendMessage(m);
                } else {
                    UBActivity.openMedlineActivity(activity, mCat, citation, false, false, null,
                            UIMode.grapherence_view, null);
                }
            }

		} else {
    		// Open link to external web browser
			if (link.startsWith("web://opurl")) {
                link = link.replace("web://opurl?", "");
    		}
    		
        	UBUrl.webLaunch(link, activity);
        }
        
        return result;
    }

    /**
     * Has no effect in graph mode or when the layout has no header title.
     */
    public void showOrHideHeaderTitle(boolean show) {
        if((uiMode != UIMode.grapherence_view) && (headerTV != null)) {
            headerTV.setVisibility((show) ? View.VISIBLE : View.GONE);
        }
    }

    public UIMode getUIMode() { return uiMode; }

    public void setResultsLinkHandler(Handler handler) {
        resultsLinkHandler = handler;
    }

    public void setInterceptRequestHandler(Handler handler) {
        interceptRequestHandler = handler;
    }

    /**
     * Like the graph branch of processMedlineURL, but with an explicit citation and mode, so a
     * citation-API link can open the citation view.
     */
    private void openGrapherenceLink(Citation citation, UIMode uiMode) {
        if (resultsLinkHandler != null) {
            Message m = new Message();
            m.obj = citation;
            m.arg1 = uiMode.ordinal();
            resultsLinkHandler.sendMessage(m);
        } else {
            UBActivity.openMedlineActivity(getActivity(), mCat, citation, false, false, null, uiMode, null);
        }
    }

    /**
     * Returns the value of the first "id" pair. For "...?q=x&id=123" the result is "123". Pairs
     * that do not split into exactly two tokens, such as "id=" or "a=b=c", are skipped; with no id
     * the result is null.
     */
    public static String getPMID(String link) {
        Uri uri = Uri.parse(link);
        String query = uri.getQuery();
        StringTokenizer texter = new StringTokenizer(query, "&");
        String pmid = null;
        while(texter.hasMoreTokens()) {
            String token = texter.nextToken();
            StringTokenizer assignmentParser = new StringTokenizer(token, "=");
            if (assignmentParser.countTokens() == 2) {
                String attr = assignmentParser.nextToken();
                if(attr.equals("id")) {
                    pmid = assignmentParser.nextToken();
                    break;
                }
            }
        }
        return pmid;
    }

    /**
     * Requests base + "tapi/" + PMID with the customer key and the app's country_code. The reply's
     * TITLE goes to postHandler, "" when the JSON lacks it, and nothing at all for an empty or
     * null reply.
     */
    public static void getCitationTitleFromJSONGivenPMID(final Activity activity, final MedlineCategory mCat, String pmid, final Handler postHandler) {
        final String customerKey = PropsLoader.getProperties(activity).getCustomerKey();
        final String cLang = activity.getString(R.string.country_code);
        PalmHelper.getWebDataInThread(
                mCat.getBaseUrl() + "tapi/" + pmid +
                        "?ck=" + customerKey +
                        "&ln=" + cLang,
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message m) {
                        String msg = (String) m.obj;
                        if (msg != null && msg.length() > 0) {
                            try {
                                JSONObject json = new JSONObject(msg);
                                String title = json.getString("TITLE");
                                Message newM = new Message();
                                newM.obj = title;
                                postHandler.sendMessage(newM);
                            }
                            catch (JSONException e) {
                                Message newM = new Message();
                                newM.obj = "";
                                postHandler.sendMessage(newM);
                            }
                        }
                        return false;
                    }
                }));
    }

    public static boolean getIsGrapherenceUrl(String url) {
        return url.contains(".svg") || url.startsWith("viewdb://grapherence");
    }

	private void setGraphViewButtons(GrapherenceViewType newGVT) {
        // Tapping the tab that is already selected does not reload the graph.
        if(newGVT == curGVT) {
            return;
        }
        curGVT = newGVT;

        // Both tabs are reset to the plain colours before the selected one is inverted, so only
        // one ever looks active.
        proximityTV.setBackgroundResource(R.color.medl_bg_color);
        proximityTV.setTextColor(Color.BLACK);
        timelineTV.setBackgroundResource(R.color.medl_bg_color);
        timelineTV.setTextColor(Color.BLACK);

        @SuppressWarnings("deprecation")
        int medlBGColor = ResourcesCompat.getColor(getResources(), R.color.medl_bg_color,
                null);
        switch(newGVT) {
            case proximity:
                proximityTV.setBackgroundColor(Color.BLACK);
                proximityTV.setTextColor(medlBGColor);
                processMedlineURL(getGrapherenceUrl(citation, false), true);
                break;

            case timeline:
                timelineTV.setBackgroundColor(Color.BLACK);
                timelineTV.setTextColor(medlBGColor);
                processMedlineURL(getGrapherenceUrl(citation, true), true);
                break;

            default:
                break;
        }
    }

    /**
     * The page returns the copy text or the note selection through a JavaScript alert, prefixed
     * "ubcopy:" or "ubnote:".
     */
    public void onContextualMenuItemClicked(MenuItem item) {
		switch (item.getItemId()) {
            case R.id.action_copy:
                String cmd = "javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))";
                wv.loadUrl(cmd);

                break;

            case R.id.action_note:
                cmd = "javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))";
                wv.loadUrl(cmd);
                break;

            default:
                break;
		}
	}

    private void injectJS(String scriptName) {
        try {
            InputStream inputStream = getContext().getAssets().open(scriptName);

            // The asset is Base64-encoded so its quotes and line breaks cannot break the
            // javascript: URL; the page decodes it with atob and appends it to head.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

            wv.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    // Tell the browser to BASE64-decode the string into your script
                    "script.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(script)" +
                    "})()");
        } catch (Exception e) {
            // Any failure, such as a missing asset, is only logged, and that script is absent from
            // the page.
            Log.e("MedlCitationFrag", e.getMessage());
        }
    }

	/**
	 * Clears every highlight and redraws them from the database, then rebuilds the adapter and the
	 * notes button. It needs recButtonsVG, so it applies to citation mode only.
	 */
	public void updateNotes() {
        Context activity = getContext();

        wv.loadUrl("javascript: unHighlightAllNotes()");
        String noteJSON = getJSONForNoteHighlight();

        if(noteJSON != null) {
	        String cmd = "javascript: listNotes('" + noteJSON + "')";
	        wv.loadUrl(cmd);
        }
 
        // This local database shadows the field and is obtained even when the notes resource check
        // in onCreate left the field null.
        NotesDB ndb = NotesDB.getInstance(activity);
        int pmid = citation.getPMIDInt();
        ArrayList<Note> notes = new ArrayList<>();
        if(pmid != -1) {
            notes = ndb.getNotesListByCode(activity, pmid);
        }

        // Setup notes button
        notesAdapter = new NotesListAdapter(getActivity(), notes, null);
        Button b = (Button) recButtonsVG.findViewById(R.id.notes_b);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity a = getActivity();
                Intent i = new Intent(a, NotesActivity.class);
                i.putExtra(UBActivity.IntentExtraField.notes_list.name(), "");
                i.putExtra(UBActivity.IntentExtraField.notes_record.name(), citation.getPMID() + "");
                a.startActivityForResult(i, 7);
            }
        });

        // The button is enabled, with its normal icon, only when at least one note exists for this
        // PMID.
        b.setEnabled(notesAdapter.getCount() > 0);
        b.setBackgroundResource((notesAdapter.getCount() > 0)
                ? R.drawable.ic_medl_notes_btn
                : R.drawable.ic_medl_notes_btn_disabled);
	}

	public void updateFavoriteAndTagButtons() {
        Context context = getContext();

        final Button tagB = (Button) recButtonsVG.findViewById(R.id.tag_b);
        final Button favB = (Button) recButtonsVG.findViewById(R.id.favorite_b);

        favB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = getContext();

                if(c != null && citation != null) {
                    // Toggles the state: a favorited citation is removed together with its tags,
                    // and any other citation is added.
                    if (citation.isFavorited(c)) {
                        MedlCitationFrag.removeFavoriteCitation(c, citation, tagB, favB, null, false);
                    } else {
                        MedlCitationFrag.addFavoriteCitation(c, citation, favB, null, false);
                    }
                }

	            Activity activity = getActivity();
	            if(activity != null) {
		            UBAndroid app = (UBAndroid) activity.getApplication();
		        	app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.favorite_btn,
	                		                      "",
        											getClass().getSimpleName(), "");
	            }
            }
        });

		favB.setBackgroundResource((citation.isFavorited(context))
				? R.drawable.ic_medl_fav_btn_on
				: R.drawable.ic_medl_fav_btn_off);

        tagB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                FavMedRecord fmr = new FavMedRecord(activity, citation);

                TagDialogView dView = new TagDialogView(activity, fmr);
                dView.show(activity, new Handler(new Handler.Callback() {
                    public boolean handleMessage(Message m) {
                        Context c = getContext();
                        boolean isTagged = citation.isTagged(c);
                        boolean isFavorited = citation.isFavorited(c);
                        // Tagging a citation that is not yet a favorite also makes it a favorite;
                        // the tag icon then follows the new tag state.
                        if(isTagged && !isFavorited) {
                            addFavoriteCitation(c, citation, favB, null, false);
                        }

                        tagB.setBackgroundResource(isTagged
                                ? R.drawable.ic_medl_tag_btn_on
                                : R.drawable.ic_medl_tag_btn_off);

                        return false;
                    }
                }));
            }
        });

		tagB.setBackgroundResource((citation.isTagged(context))
				? R.drawable.ic_medl_tag_btn_on
				: R.drawable.ic_medl_tag_btn_off);

		// Notify Medline Activity that it should update its journal list
		// when it returns.
		Intent i = new Intent();
		// Each call sets this result, so the MEDLINE activity refreshes its journal list from the
		// web when it resumes.
		i.putExtra(UBActivity.IntentExtraField.update_journals_from_web.name(), true);
		getActivity().setResult(Activity.RESULT_FIRST_USER, i);
	}

	/**
	 * The toast trims the title to 50 characters plus "...": an 80-character title shows its first
	 * 50 characters, and a 50-character title is shown whole. isInResults decides whether favView
	 * is treated as an ImageView or a Button.
	 */
	public static void addFavoriteCitation(Context c, Citation citation, View favView, View tagView, boolean isInResults) {
        FavoritesDB favDB = FavoritesDB.getInstance(c);
        favDB.addSavable(citation, true);

        // Show toast
        String citationTitle = citation.getTitle();
        int citationMaxlength = 50;
        String shortTitle = citationTitle.substring(0, Math.min(citationMaxlength, citationTitle.length()));
        if(shortTitle.length() < citationTitle.length()) {
            shortTitle += "...";
        }
        String cToastText = "\"" + shortTitle + "\" added to favorites.";
        Toast.makeText(c, cToastText, Toast.LENGTH_SHORT).show();

	    // Adjust icon
	    if(isInResults) {
		    ((ImageView) favView).setImageResource(R.drawable.btn_medl_results_list_fav_on);

	    } else {
		    ((Button) favView).setBackgroundResource(R.drawable.ic_medl_fav_btn_on);
	    }

	    if(tagView != null) {
		    tagView.setVisibility(View.VISIBLE);
	    }
	}

	/**
	 * The parameter order is tag view then favorite view, the reverse of addFavoriteCitation. The
	 * citation leaves the favorites and every tag; removeButton, when given, is hidden.
	 */
	public static void removeFavoriteCitation(Context c, Citation citation, View tagView, View favView, View removeButton, boolean isInResults) {
        FavoritesDB.getInstance(c).removeSavable(citation);
        FavoritesDB favDB = FavoritesDB.getInstance(c);
        favDB.removeRecFromAllTags(citation);

        // Show toast
        String cToastText = "Citation removed.";
        Toast.makeText(c, cToastText, Toast.LENGTH_SHORT).show();

	    // Adjust icons
	    if(isInResults) {
		    ImageView btv = (ImageView) tagView;
		    ImageView dv = (ImageView) favView;
		
		    btv.setImageResource(R.drawable.btn_medl_results_list_tag_off);
		    dv.setImageResource(R.drawable.btn_medl_results_list_fav_off);
	    } else {
            ((Button) tagView).setBackgroundResource(R.drawable.ic_medl_tag_btn_off);
            ((Button) favView).setBackgroundResource(R.drawable.ic_medl_fav_btn_off);
	    }

	    if(removeButton != null) {
		    removeButton.setVisibility(View.GONE);
	    }
	}

	/**
	 * The share button gets its listener only after the pdfinfo reply arrives, so it does nothing
	 * until then. A missing reply, a JSON error or a missing pmcids.status all mean no PDF.
	 */
	public void updateShareButton() {
        final Handler ptHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
            	JSONObject obj;
            	boolean hasPDF;

                String json = (String) msg.obj;

                if (json != null) {
                	try {
		                obj = new JSONObject(json);
			            obj = obj.getJSONObject("pmcids");
			            hasPDF = obj.getBoolean("status");
		            } catch (JSONException e) {
						e.printStackTrace();
			            hasPDF = false;
		            }
                } else {
					hasPDF = false;
				}

				final boolean finalHasPDF = hasPDF;
                Button b = (Button) recButtonsVG.findViewById(R.id.share_b);

                b.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View v) {
                		FragmentActivity act = getActivity();

                		AlertDialog.Builder dialog = new AlertDialog.Builder(act);

                		SocialListView plv;
                		plv = new SocialListView(act, citation.getPMID(), finalHasPDF, mCat);
                		dialog.setTitle(R.string.social_choose);
                		dialog.setView(plv);

                		AlertDialog sender = dialog.create();
                		sender.show();
                	}
                });

                return false;
            }
        });

		new Thread(new Runnable() {
            public void run() {
            	Message msg = new Message();
            	String ck;
                int pmid;

                // With no citation, an empty message is posted and the handler treats it as no
                // PDF.
                if(citation == null) {
                	ptHandler.sendMessage(msg);
                	return;
                }

                ck = PropsLoader.getProperties(getContext()).getCustomerKey();
        		pmid = citation.getPMIDInt();

        		// Requests the citation's PDF info as JSON for this platform; a null result is
        		// handled by ptHandler.
        		String result = PalmHelper.readUrl(null, mCat.getBaseUrl() + "ecittext?ck=" + ck + "&pmid=" + pmid
        				+ "&format=pdfinfo&mode=json&pl=" + UBActivity.getPlatform(getContext()));
                msg.obj = result;
                ptHandler.sendMessage(msg);
            }
        }).start();
	}

    /**
     * Returns the notes for the PMID as a JSON array string, or null when the PMID is -1.
     */
    private String getJSONForNoteHighlight() {
		Context c = getContext();
		NotesDB ndb = NotesDB.getInstance(c);
		int pmid = citation.getPMIDInt();
        JSONArray result = null;
        String jArrayStr = null;

    	if(pmid != -1) {
            result = ndb.getNotesByCode(c, pmid);
	        // Doubles each backslash first, then escapes single quotes, so the text fits inside a
	        // '...' JavaScript literal. Example: it's becomes it\'s. Doing the steps in the other
	        // order would double the backslash just added for the quote.
	        jArrayStr = result.toString().replaceAll("\\\\", "\\\\\\\\").replace("'", "\\'");
    	}
        
        return jArrayStr;
	}
}

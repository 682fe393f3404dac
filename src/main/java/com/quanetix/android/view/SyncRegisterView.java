/*
 * Shows a registration form (first name, last name, email, profession) and keeps its error text
 * and Register button in step with what is typed. Every text change or profession choice reruns
 * updateUI, which checks the names against a character pattern, checks the email's shape and
 * requires a profession past position 0. A click runs an Authentication on a background thread
 * with a handler created in the click. Failure shows the returned message and turns the form back
 * on; success forwards the result object to buttonHandler.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.model.ProfXmlListModel;
import com.quanetix.android.sync.Authentication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncRegisterView extends RelativeLayout {
	
	//May include A-Z | a-z | 0-9 | _ | . @ * ! # ( ) -
  // (And a space.)
	private Pattern badNameCharPattern = Pattern.compile("[^0-9A-Za-z_.@*!# ()-]");
	
	private ScrollView scrollView;
	private boolean registrationOptional; 
	private EditText firstNameET;
	private EditText lastNameET;
	private EditText emailET;
	private Spinner professionSpinner;
	private Button registerButton;
	private TextView loginErrorTV;
	private LinearLayout authProgBarLL;
	
	/**
	 * Only onTextChanged does any work: each keystroke in any of the three fields checks the form
	 * again.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateUI(null);
		}
		
	};

	public SyncRegisterView(Context context) {
		super(context);
	}
	
	public SyncRegisterView(final UBActivity activity, final String baseUrl, final Handler buttonHandler) {
		super(activity);
		
		setBackgroundColor(Color.WHITE);
		
		scrollView = (ScrollView) activity.getLayoutInflater().inflate(R.layout.sync_register_sv, null);
		
		// In optional-registration apps the button stays enabled whatever the form holds; only its
		// label changes.
		registrationOptional = UBActivity.isOptionalRegistrationApp(activity);
		
		loginErrorTV = (TextView) scrollView.findViewById(R.id.login_error_tv);

		firstNameET = (EditText) scrollView.findViewById(R.id.first_name_et);
		lastNameET = (EditText) scrollView.findViewById(R.id.last_name_et);
		emailET = (EditText) scrollView.findViewById(R.id.email_et);
		firstNameET.addTextChangedListener(textWatcher);
		lastNameET.addTextChangedListener(textWatcher);
		emailET.addTextChangedListener(textWatcher);
		
		professionSpinner = (Spinner) scrollView.findViewById(R.id.profession_sp);
		professionSpinner.setAdapter(new ProfXmlListModel(activity, R.xml.profession));
		professionSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				updateUI(null);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		registerButton = (Button) scrollView.findViewById(R.id.register_b);
		registerButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (buttonHandler != null) {
					String profValue = null;
					// Position 0 is not counted as a chosen profession, so profValue stays null;
					// otherwise the value is the item's first attribute.
					if (professionSpinner.getSelectedItemPosition() > 0) {
						ProfXmlListModel.SingleXMLTag sxt = (ProfXmlListModel.SingleXMLTag) professionSpinner.getSelectedItem();
						if (sxt != null) profValue = sxt.getAttr(0);
					}
					Authentication authentication = new Authentication(
							activity, 
							baseUrl, 
							firstNameET.getText().toString(), 
							lastNameET.getText().toString(), 
							emailET.getText().toString(),
							profValue,
							new Handler(new Handler.Callback() {

								// This handler is built during the click, on the UI thread, so its
								// callback runs there and may touch the views.
								public boolean handleMessage(Message m) {
									// A positive arg1 means registration failed and obj holds the
									// message to show; any other value passes obj on to
									// buttonHandler.
									if (m.arg1 > 0) {
										String badRegistrationMsg = (String) m.obj;
										authProgBarLL.setVisibility(View.GONE);
										UBActivity.setViewEnabled((ViewGroup) scrollView.getChildAt(0), true);
										updateUI(badRegistrationMsg);
									} else {
										if (buttonHandler != null) {
											Message m2 = new Message();
											m2.obj = m.obj;
											buttonHandler.sendMessage(m2);
										}
									}
									return false;
								}
								
							}));
					// The Authentication runs off the UI thread; meanwhile the progress bar shows
					// and the form's first child is passed to UBActivity.setViewEnabled with
					// false.
					Thread authThread = new Thread(authentication);
					authThread.start();
					authProgBarLL.setVisibility(View.VISIBLE);
					UBActivity.setViewEnabled((ViewGroup) scrollView.getChildAt(0), false);
				}
			}
		});
		addView(scrollView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		
		// Added after the scroll view, so the centered progress bar draws above the form.
		authProgBarLL = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.inverse_prog_bar,  null);
		authProgBarLL.setVisibility(View.GONE);
		LayoutParams plp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		plp.addRule(CENTER_IN_PARENT);
		addView(authProgBarLL, plp);
		// Runs last, since it needs the button, the error view and the spinner to have been
		// assigned.
		updateUI(null);
	}
	
	
	/**
	 * badRegistrationMsg is a server message to show in front of any local error, or null when the
	 * check starts from user input.
	 */
	private void updateUI(String badRegistrationMsg) {
		String first = firstNameET.getText().toString();
		String last = lastNameET.getText().toString();
		String email = emailET.getText().toString();
		boolean validProf = professionSpinner != null && (professionSpinner.getSelectedItemPosition() > 0);
		
		// A server message here also keeps any name-character message out, because isProperName
		// only writes into an empty builder.
		StringBuilder errMsgSB = new StringBuilder(badRegistrationMsg == null ? "" : badRegistrationMsg);
		boolean goodFirst = isProperName(first, errMsgSB);
		boolean goodLast = isProperName(last, errMsgSB);
		boolean goodEmail = isProperEmailAddy(email);
		
		if (errMsgSB.length() > 0) {
			loginErrorTV.setVisibility(View.VISIBLE);
			loginErrorTV.setText(errMsgSB.toString());
		} else {
			loginErrorTV.setVisibility(View.GONE);
			loginErrorTV.setText("");
		}
		
		boolean goodRegistration = goodFirst && goodLast && goodEmail && validProf;
		
		// When registration is required, the button is enabled only when both names, the email and
		// the profession all pass.
		if (!registrationOptional) {
			registerButton.setText(R.string.register);
			registerButton.setEnabled(goodRegistration);
		} else {
			registerButton.setText(goodRegistration ? R.string.register : R.string.register_optional);
			registerButton.setEnabled(true);
		}
	}
	
	/**
	 * An empty or null name fails without a message; a name with a character that is not allowed
	 * fails with one.
	 */
	private boolean isProperName(String s, StringBuilder errMsgSB) {
		if (s == null || s.length() <= 0) return false;
		
		Matcher m = badNameCharPattern.matcher(s);
		if (m.find()) {
			if (errMsgSB.length() == 0) {
				// The message starts with the bad character, and only the first problem found is
				// shown across both names.
				errMsgSB.append(m.group() + " " + getContext().getString(R.string.invalid_name_character_message));
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A loose shape check: there must be an '@' that is not first, and the last '.' must come at
	 * least two characters after it and must not be the final character.
	 */
	private boolean isProperEmailAddy(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}

		int atIndex = s.indexOf('@');
		if (atIndex == -1) {
			return false;
		}

		// lastIndexOf means "a.b@c" gives dot 1 and at 3, so the check below rejects it.
		int dotIndex = s.lastIndexOf('.');
		if (dotIndex == -1) {
			return false;
		}

		if (atIndex <= 0 || dotIndex >= s.length() - 1 || dotIndex - atIndex <= 1) {
			return false;
		}

		return true;
	}

}

/*
 * Lets a user sign in, or register in two steps, with a name, phone number and mail address, then
 * hands over to the map screen. Each field's text watcher re-checks its pattern and toggles the
 * two action buttons, so sign-up needs all three fields valid and sign-in needs only number and
 * mail. Requests are built as query strings, with the country prefix joined to the typed number,
 * and sent through AsyncedServerResponses. The analyzeResponse methods then either show an error
 * dialog or store number and pin in DataStorage and switch to the map. The number field carries
 * the full prefixed number from the first sign-up request to the second one and into storage.
 */
package com.elsario.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsario.AsyncedServerResponses;
import com.elsario.CountryAdapter;
import com.elsario.CustomAlert;
import com.elsario.DataStorage;
import com.elsario.KeyboardManagement;
import com.elsario.LicenseAgreement;
import com.elsario.MainActivity;
import com.elsario.amaliadart.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class LoginFragment extends Fragment {
	
	/**
	 * Factory that lets the storage object be passed in, because a fragment's constructor must
	 * stay argument-free for the system to recreate it.
	 */
	public static LoginFragment newInstance(DataStorage dataStorage){
		LoginFragment fragment = new LoginFragment();
		fragment.setInitialData(dataStorage);
		return fragment;
	}
	
	DataStorage dataStorage;
	public View rootView;
	
	MainActivity mainActivity;
	Context mainContext;

	EditText etName, etNumber, etMail;
	Button btEggrafi, btEisodos, btHelp;
	
	/**
	 * Name of the last request sent: signUp1, signIn or signUp2. It stays empty until a button is
	 * pressed.
	 */
	public String phase = "";
	/**
	 * Country calling code without the plus sign, put in front of the typed number. setPrefix
	 * changes it.
	 */
	public String prefix = "30";
	
	private Pattern namePattern = Pattern.compile("^\\p{L}+[\\p{L}\\p{Z}\\p{P}]{2,}"); // supports international letters; at least three characters, starting with a letter
	/**
	 * The whole text must be 5 to 15 digits or hyphens, so 69-12 passes while 6912 and +3069 fail.
	 */
	private Pattern numberPattern = Pattern.compile("^[0-9-]{5,15}");
	private Pattern mailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	
	/**
	 * All three start false, so both buttons stay disabled until each field they need has been
	 * typed into and matches.
	 */
	private boolean isNameValid = false, isNumberValid = false, isMailValid = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.loginscreen, container, false);
		
		mainContext = getActivity();
		mainActivity = (MainActivity) mainContext;
		// A fragment that the system recreates has lost the storage handed to newInstance
		if ( dataStorage == null ){
			dataStorage = new DataStorage(mainContext);
		}

		TextView tvLogo = (TextView) rootView.findViewById(R.id.tv_logo);
		
		tvLogo.setText(getString(R.string.app_name));
		
		etName = (EditText) rootView.findViewById(R.id.et_alert);
		etNumber = (EditText) rootView.findViewById(R.id.editText2);
		etMail = (EditText) rootView.findViewById(R.id.editText3);

		initAnimation();
		setHelpScreen();
		setHelpListener();

		// The buttons are looked up here, before the text watchers are added below, because every
		// watcher callback calls checkIfButtonShouldEnable on them.
		setEggrafiListener();
		setEisodosListener();
		
		setCountriesListener();
		setRegExListener(etName, namePattern);
		setRegExListener(etNumber, numberPattern);
		setRegExListener(etMail, mailPattern);

		showLicenseAgreement();
		
		return rootView;
	}
	
	/**
	 * Attaches a watcher that, after every edit, matches the whole field text against the pattern
	 * and stores the result in that field's flag.
	 */
	private void setRegExListener(final EditText editText, final Pattern pattern){
	
	editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					// Comparing by identity picks the right flag, which works because onCreateView
					// passes in these same Pattern fields.
					if ( pattern == namePattern ){
						isNameValid = isValid(s.toString());
					}else if ( pattern == numberPattern ){
						isNumberValid = isValid(s.toString());
					}else if ( pattern == mailPattern ){
						isMailValid = isValid(s.toString());
					}
					
					Log.e("Info Validation " , isNameValid +"//"+ isNumberValid +"//"+ isMailValid );
					
					checkIfButtonShouldEnable();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
				}

				private boolean isValid(CharSequence ch) {
					return pattern.matcher(ch).matches();
				}
	});

}

	/**
	 * Sign-up needs name, number and mail valid, while sign-in needs only number and mail, so with
	 * a bad name only the sign-in button turns active. Disabled buttons get the edit-text
	 * background and grey text.
	 */
	public void checkIfButtonShouldEnable(){
		if ( isNameValid && isNumberValid && isMailValid ) {
			btEggrafi.setBackgroundResource(R.drawable.loginbuttonpressed);
			btEggrafi.setTextColor(Color.WHITE);
			btEggrafi.setEnabled(true);
		} else {
			btEggrafi.setBackgroundResource(R.drawable.edit_text_design);
			btEggrafi.setTextColor(Color.parseColor("#c2c2c2"));
			btEggrafi.setEnabled(false);
		}
		if ( isNumberValid && isMailValid ){
			btEisodos.setBackgroundResource(R.drawable.loginbuttonpressed);
			btEisodos.setTextColor(Color.WHITE);
			btEisodos.setEnabled(true);
		} else {
			btEisodos.setBackgroundResource(R.drawable.edit_text_design);
			btEisodos.setTextColor(Color.parseColor("#c2c2c2"));
			btEisodos.setEnabled(false);
		}
	}
	
	String number="";
	String serverPin = "";
	
	/**
	 * Example: prefix 30 and typed 6912345678 give number 306912345678, and the name Anna Maria is
	 * sent as Anna+Maria. The number stays in the field for phase two.
	 */
	private void signUp(){
		String name = transformToTrimmedEncoded( etName );
		    number = prefix + transformToTrimmedEncoded( etNumber );
		String mail = transformToTrimmedEncoded( etMail );
		
		String url = "http://api.dispatch.example/develop/scripts/elsario2/register.php?action=register1&number="+number+"&email="+mail+"&agent="+mainContext.getString(R.string.agent)+"&name="+ name;
		Log.e("com.autotaxi"	, "signUp1 "+url);
		new AsyncedServerResponses(mainContext,"signUp1").execute(url);
		phase = "signUp1";
	}

	private void signIn(){
		number = prefix + transformToTrimmedEncoded( etNumber );
		String mail = transformToTrimmedEncoded( etMail );

		String url = "http://api.dispatch.example/develop/scripts/elsario2/register.php?action=loginmanual&number="+number+"&email="+mail+"&agent="+mainContext.getString(R.string.agent)+"&version="+ mainActivity.getAppVersion();
		Log.e("com.autotaxi"	, "signIn "+url);
		new AsyncedServerResponses(mainContext,"signIn").execute(url);
		phase = "signIn";
	}
	
	/**
	 * Reuses the number that signUp stored, so it must follow a signUp call on the same fragment
	 * instance. The pin is the text typed in the verification dialog and is sent without encoding.
	 */
	private void startSignUpPhaseTwo(String userpin){
		String url = "http://api.dispatch.example/develop/scripts/elsario2/register.php?action=register2&number="+number+"&userpin="+userpin+"&agent="+mainContext.getString(R.string.agent)+"&version="+ mainActivity.getAppVersion();
		Log.e("com.autotaxi"	, "signUp2 number="+number);
		new AsyncedServerResponses(mainContext, "signUp2").execute(url);
		phase = "signUp2" ;
	}
	
	/**
	 * Trims and URL-encodes a field so that spaces and symbols survive in the query string. If
	 * encoding fails the result is empty, though Java requires every platform to support UTF-8.
	 */
	private String transformToTrimmedEncoded(EditText editText){
		String newString = "";
		String previousString = editText.getText().toString().trim();
		try {
			newString = URLEncoder.encode(previousString,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return newString;
	}
	
	/**
	 * An empty reply means the number or mail was wrong. Any other text is taken as the user's pin
	 * and stored with the number before the map is shown.
	 */
	public void analyzeResponseSignIn(String response) {
		switch(response){
		case "": 
			useErrorAlert(getString(R.string.signin_wrong_data));
		break;
		default:
			dataStorage.saveData("number", number);
			dataStorage.saveData("userpin", response );
			mainActivity.whichFragmentToDisplay("MAP");
		break;
		}
	}
	
	/**
	 * Reply 1 asks for the verification pin, and the other listed codes each show their own error.
	 * Any other reply is ignored and the user sees nothing.
	 */
	public void analyzeResponseSignUp1(String response) {
		switch(response){
		case "1": // ok
			useVerificationAlert();
		break;
		
		case "2":
			useErrorAlert(getString(R.string.signup_already_registered));
		break;

		case "-1": // some process has failed
			useErrorAlert(getString(R.string.signup_process_fail));
		break;
		
		case "-2": // number is used by another user
			useErrorAlert(getString(R.string.signup_used_cell));
		break;

		case "-3": // invalid data
			useErrorAlert(getString(R.string.signup_invalid_data));
		break;
		}
	}
	
	/**
	 * Only reply 1 counts as success. In that case the pin the user typed is stored as userpin,
	 * not the reply text.
	 */
	public void analyzeResponseSignUp2(String response, String pin) {
		switch(response){
			case "1":
				dataStorage.saveData("number", number);
				dataStorage.saveData("userpin", pin );
				mainActivity.whichFragmentToDisplay("MAP");
			break;
			
			default:
				useErrorAlert(getString(R.string.signup2_wrong_pin));
			break;
		}
	}
	
	/**
	 * The dialog cannot be cancelled and its right button is hidden, so the left button is the
	 * only way out. That button always starts phase two, even with an empty pin.
	 */
	private void useVerificationAlert() {
		final CustomAlert verificationAlert = new CustomAlert(mainContext);
											verificationAlert.btRight.setVisibility(View.GONE);
											verificationAlert.dialog.setCancelable(false);
		
		verificationAlert.btLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				KeyboardManagement.toggle(mainActivity);
				String pin = verificationAlert.etAlert.getText().toString().trim();
				verificationAlert.dialog.dismiss();
				startSignUpPhaseTwo(pin);
			}
		});
	}
	
	/**
	 * Reuses the dialog layout with the input field and right button hidden, leaving only the
	 * message and a single dismiss button.
	 */
	private void useErrorAlert(String errStr){
		final CustomAlert errorAlert = new CustomAlert(mainContext);
											errorAlert.btRight.setVisibility(View.GONE);
											errorAlert.etAlert.setVisibility(View.GONE);
											errorAlert.tvAlert.setText(errStr);
		
		errorAlert.btLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				errorAlert.dialog.dismiss();
			}
		});
	}
	
	/**
	 * The accept button only dismisses the dialog and nothing records the acceptance, so the
	 * agreement is built again on every onCreateView.
	 */
	private void showLicenseAgreement(){
		final LicenseAgreement licenseAgreement = new LicenseAgreement(mainContext);
		licenseAgreement.btAccept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				licenseAgreement.dialog.dismiss();
			}
		});
	}

	
	private void setEggrafiListener(){
		btEggrafi = (Button) rootView.findViewById(R.id.btAccept);
		btEggrafi.setEnabled(false);
		btEggrafi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				signUp();
			}
		});
	}

	private void setEisodosListener(){
		btEisodos = (Button) rootView.findViewById(R.id.btEisodos);
		btEisodos.setEnabled(false);
		btEisodos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	ImageButton btCountries;
	
	/**
	 * A new country list is built on every press, and the button is handed to it.
	 */
	private void setCountriesListener(){
		btCountries = (ImageButton) rootView.findViewById(R.id.btCountries);
		btCountries.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CountryAdapter ca = new CountryAdapter(mainContext ,btCountries);
				ca.displayListAlert();
			}
		});
	}
	
	Animation animShow, animHide;
	
	/**
	 * Shows the help image with the show animation. Touching the image hides it again, as set up
	 * in setHelpScreen.
	 */
	private void setHelpListener(){
		final ImageView ivHelp = (ImageView) rootView.findViewById(R.id.ivHelp);
		btHelp = (Button) rootView.findViewById(R.id.btHelp);
		btHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ivHelp.setVisibility(View.VISIBLE);
				ivHelp.startAnimation(animShow);
			}
		});
	}
	
	private void initAnimation(){
		animShow = AnimationUtils.loadAnimation(mainContext, R.anim.view_show);
		animHide = AnimationUtils.loadAnimation(mainContext, R.anim.view_hide);
	}
	
	private void setHelpScreen(){
		final ImageView ivHelp = (ImageView) rootView.findViewById(R.id.ivHelp);
		
		// Picks a drawable named help_ followed by the system language. getIdentifier returns 0
		// when no such drawable exists.
		String imagesName =  "help_" + MainActivity.getSystemLanguage();
		Log.d("com.autotaxi", "Image name: " + imagesName);
        ivHelp.setImageResource(getResources().getIdentifier(imagesName, "drawable", mainActivity.getPackageName()));
        
		ivHelp.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so it does not reach the views under the
				// image.
				ivHelp.startAnimation(animHide);
				ivHelp.setVisibility(View.GONE);
				return true;
			}
		});
	}
	
	private void setInitialData(DataStorage dataStorage){
		this.dataStorage = dataStorage;
	}

	/**
	 * Call only after onCreateView, since the label is looked up in rootView. Example: 44 shows
	 * +44 and is used for the next request.
	 */
	public void setPrefix(String prefix){
		TextView tvPrefix = (TextView) rootView.findViewById(R.id.tvPrefix);
		String prefixToShow = "+"+prefix;
		tvPrefix.setText(prefixToShow);
		this.prefix = prefix;
	}
}

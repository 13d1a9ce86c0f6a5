package at.renvivan.tinverifypro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import at.renvivan.tinverifypro.tin.TinResponse;
import at.renvivan.tinverifypro.util.HelperUtil;
import at.renvivan.tinverifypro.util.SoapEnvelopeUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Screen that takes a comma- or semicolon-separated list of TINs and a member state, checks each
 * TIN against the EU checkTin SOAP service on a worker thread, and shows the combined result in
 * lblTinCheckResultText.
 */
public class TinVerfiyFragment extends Fragment {

	// define used dialog constants 
	private static final int ALERT_DLG_NETWORK_NOT_AVAILABLE = 0;
	/**
	 * Dialog ids used as TinCheckDialogFragment arguments; each value must match a case in its
	 * onCreateDialog.
	 */
	private static final int ALERT_DLG_MEMBERSTATE_SERVICE_UNAVAILABLE = 8;
	private static final int ALERT_DLG_COMMON_ERROR = 9;
	private static final int ALERT_DLG_VIES_VAT_CHECK_NO_DATA = 10;
	private static final int ALERT_DLG_VIES_VAT_CHECK_INVALID_REQUESTER_INFO = 11;

	private ProgressBar progressBar;
	
private TinVerify state;
	
	// class handler for UI update
	private final Handler uithreadHandler = new Handler();
	
	private View v;
	
	private ArrayList<TinResponse> tinCurrentValidationResults = new ArrayList<TinResponse>();

	/**
	 * Set by the worker thread when any request fails; read on the UI thread by
	 * processTinCheckResult.
	 */
	private boolean resultException = false;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		v = inflater.inflate(R.layout.fragment_tinverify, container, false);
		state = (TinVerify)this.getActivity().getApplication();
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// prepare member state spinner
		final Spinner spinMemberStates = (Spinner) getActivity().findViewById(R.id.spinMemberStates);
		String[] euMemberStateArray = getResources().getStringArray(R.array.memberstates);
        ArrayAdapter<String> spinArrayAdapterEuMemberStates = new SpinArrayAdapter<String>(getActivity(), euMemberStateArray);
        spinMemberStates.setAdapter(spinArrayAdapterEuMemberStates);
        
        progressBar = (ProgressBar) getActivity().findViewById(R.id.progressBar);
        
        final SharedPreferences prefs = getActivity().getSharedPreferences("TinVerify", Context.MODE_PRIVATE);
		final EditText txtTinNumbers = (EditText) getActivity().findViewById(R.id.txtTinNumbers);
		
		// set inputfilter on EditText txtTinNumbers to upper case
		// this is necessary as the Android EditText does not apply
		// all caps to a multiline EditText in XML definition
		txtTinNumbers.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		
		final Button btnVerify = (Button) getActivity().findViewById(R.id.btnVerify);
		// setText runs before the TextWatcher below is registered, so the watcher does not fire
		// here and the button has to be enabled explicitly.
		if (state.getTinsFromFileImport() != null && state.getTinsFromFileImport().length()>0){
			txtTinNumbers.setText(state.getTinsFromFileImport());
			btnVerify.setEnabled(true);
		}
		
		// Index 0 is the spinner default, so only a stored index above 0 needs restoring.
		if (prefs.getInt("spinCheckDataMemberStates", 0)>0)
			spinMemberStates.setSelection(prefs.getInt("spinCheckDataMemberStates", 0));
		
        // add event listener for button verify
		btnVerify.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
			
				// check if network connection is available
				if (HelperUtil.isNetworkAvailable(getActivity())){
					progressBar.setVisibility(View.VISIBLE);
					// Cleared before the worker starts; the worker fills it and updateRunnable
					// reads it.
					tinCurrentValidationResults.clear();
					final Thread worker = new Thread(new Runnable() {
						public void run() {
							try{
								// hide soft keyboard before processing the check
								InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							    inputMethodManager.hideSoftInputFromWindow(txtTinNumbers.getWindowToken(), 0);
							    
							    // The country code is the first two characters of the selected
							    // spinner entry; an entry shorter than two characters throws and
							    // lands in the catch below.
							    execTinVerification(txtTinNumbers.getText().toString(), spinMemberStates.getSelectedItem().toString().substring(0, 2));
							}
							catch (Exception e) {
								// views and dialogs are only touched on the UI thread, and the dialog
								// only while the screen is still shown
								uithreadHandler.post(new Runnable() {
									public void run() {
										progressBar.setVisibility(View.GONE);
										if (isAdded()) {
											TinCheckDialogFragment tinDialogFragment = new TinCheckDialogFragment(ALERT_DLG_COMMON_ERROR);
											tinDialogFragment.show(getFragmentManager(), "");
										}
									}
								});
							}
						}
					});
					worker.start();
				}
				else{
					// alert dialog
					TinCheckDialogFragment tinDialogFragment = new TinCheckDialogFragment(ALERT_DLG_NETWORK_NOT_AVAILABLE);
					tinDialogFragment.show(getFragmentManager(), "");
				}
			}
		});

		// add event listener for EditText txtTinNumbers
		txtTinNumbers.addTextChangedListener(new TextWatcher(){

			// s is the text before the change, so this can be stale; afterTextChanged sets the
			// final button state.
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				// if EditText has content enable btnVerify else disable the button
				if (s.toString().length() > 0)
					btnVerify.setEnabled(true);
				else
					btnVerify.setEnabled(false);
			}

			// setText("") re-enters this watcher with empty text, which then disables btnVerify.
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// delete input if forbidden special characters are entered
				if (HelperUtil.isForbiddenString(s.toString()))
					txtTinNumbers.setText("");
			}

			public void afterTextChanged(Editable s) {

				// if EditText has content enable btnVerify else disable the button
				if (txtTinNumbers.getText().toString().length() > 0)
					btnVerify.setEnabled(true);
				else
					btnVerify.setEnabled(false);			
			}
		});
		
		// handle change in member state spinner for checkdata content pane
		// to persist the member state selection in preferences between pane reentries
		spinMemberStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int selectedRowIndex, long id) {

				// store selectedRowIndex in preferences fo retain the country selection
				// between pane reentries
		        SharedPreferences.Editor prefsEditor = prefs.edit(); 
		        prefsEditor.putInt("spinCheckDataMemberStates", selectedRowIndex);
		        prefsEditor.commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {

			case R.id.menu_clearTins:
				((EditText) getActivity().findViewById(R.id.txtTinNumbers)).setText("");
				((TextView) getActivity().findViewById(R.id.lblTinCheckResultText)).setText("");
				// Clearing the import text keeps onActivityCreated from refilling the field when
				// the view is rebuilt.
				state.setTinsFromFileImport("");
				break;
				
			default: 

				break;
		}

		return super.onOptionsItemSelected(item);
	}

	// Perform TIN validation calls
	private void execTinVerification(String tinNumbers, String countryCode) throws IOException,
			XmlPullParserException {

		// Send request
		try {
			resultException = false;

			// split request TIN text by separators comma and semicolon
			tinNumbers = tinNumbers.replace(";", ",");

			final String[] tinNumberArray = tinNumbers.split(",");

			// Loop through all TINs and check them against the TIN service
			if (tinNumberArray.length > 0) {
				// Requests run one after another; a failure on any TIN jumps to the outer catch
				// and skips the remaining ones.
				for (String tinNumber : tinNumberArray) {

					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy); 
					
					// The service address is a setting in the preferences TinVerify, the EU service by default.
					String URL = getActivity().getSharedPreferences("TinVerify", Context.MODE_PRIVATE)
							.getString("checkTinServiceUrl", "https://ec.europa.eu/taxation_customs/tin/services/checkTinService");

					HttpPost httpPost = new HttpPost(URL);
					
					String xmlRequestEnvelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
							"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:apachesoap=\"http://xml.apache.org/xml-soap\" xmlns:impl=\"urn:ec.europa.eu:taxud:tin:services:checkTin\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns1=\"urn:ec.europa.eu:taxud:tin:services:checkTin:types\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:wsdlsoap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" + 
							"   <SOAP-ENV:Body>\n" + 
							"      <tns1:checkTin>\n" + 
							"         <tns1:countryCode>%s</tns1:countryCode>\n" + 
							"         <tns1:tinNumber>%s</tns1:tinNumber>\n" + 
							"      </tns1:checkTin>\n" + 
							"   </SOAP-ENV:Body>\n" + 
							"</SOAP-ENV:Envelope>";
					
					// countryCode fills the first %s and tinNumber the second, inserted as-is into
					// the XML.
					xmlRequestEnvelope = String.format(xmlRequestEnvelope, countryCode, tinNumber);
					
					StringEntity stringEntity = new StringEntity(xmlRequestEnvelope);
					stringEntity.setContentType("text/xml");
					
					httpPost.addHeader("Content-Type", "text/xml; UTF-8");
					httpPost.addHeader("User-Agent", "Axis-Client");
					httpPost.setEntity(stringEntity);
					
					
					
					HttpClient httpclient = new DefaultHttpClient();

					BasicHttpResponse httpResponse = (BasicHttpResponse)httpclient.execute(httpPost);
					String xmlResponse = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					

					SoapEnvelopeUtil soapEnvelopeUtil = new SoapEnvelopeUtil("");
					SoapSerializationEnvelope soapSerializationEnvelope = soapEnvelopeUtil.call(xmlResponse);
					SoapObject bodyIn = (SoapObject) soapSerializationEnvelope.bodyIn;
					
					
					// created and process TinResponse
					TinResponse tinResponse = new TinResponse(bodyIn);
					
					// response handling if external storage is writable
					if (HelperUtil.isStorageWritable()) {
						// save response to file in data directory of app
						try {
							String tinResponseFileName = writeTinCheckResponse2Disk(tinResponse, xmlResponse);
							tinResponse.setResponseFileName(tinResponseFileName);
							
							// insert tinResponse to application wide TinValidationResults
							state.getTinValidationResults().add(0, tinResponse);

							// insert TIN check result to current check result list
							tinCurrentValidationResults.add(0, tinResponse);
						} catch (Exception e) {
							// an answer that could not be saved shows as an error
							resultException = true;
						}
					} else {
						// without storage the answer is not saved, but the label still shows it
						tinCurrentValidationResults.add(0, tinResponse);
					}
				}
			}
		} catch (Exception e) {
			// Earlier results stay in both lists, but the label shows the error state.
			resultException = true;
		}

		// run UI update 
		uithreadHandler.post(updateRunnable);
	}

	// updates automatically the UI after service call
	final Runnable updateRunnable = new Runnable() {

		public void run() {
			// a screen that was left or turned meanwhile has no views to update
			if (isAdded())
				processTinCheckResult();

			progressBar.setVisibility(View.GONE);
		}
	};

	/**
	 * One result shows valid or invalid. For several, any invalid one gives "partly invalid" and
	 * all invalid gives "invalid"; e.g. 3 results with 1 invalid give partly invalid, with 3
	 * invalid give invalid. With no collected results the label is left unchanged.
	 */
	private void processTinCheckResult() {
		final TextView lblTinCheckResultText = (TextView) getActivity().findViewById(R.id.lblTinCheckResultText);

		// if no error occurred
		if (!resultException) {

			// if single TIN has been checked
			if (tinCurrentValidationResults.size() == 1) {
				if (tinCurrentValidationResults.get(0).validStructure) {
					lblTinCheckResultText.setTextColor(getResources().getColor(R.color.valid));
					lblTinCheckResultText.setText(R.string.verificationResultValidTinNumber);
				}
				else {
					lblTinCheckResultText.setTextColor(getResources().getColor(R.color.invalid));
					lblTinCheckResultText.setText(R.string.verificationResultInvalidTinNumber);
				}
			}
			// if multiple TINs have been checked
			else if (tinCurrentValidationResults.size() > 1) {

				int errorCounter = 0; 
				for (TinResponse tinValidationResult : tinCurrentValidationResults) {

					// if the current TIN has a valid structure
					if (tinValidationResult.validStructure){
						// Once an invalid TIN has been seen, later valid ones must not overwrite
						// the partly-invalid text.
						if (errorCounter == 0) {
							lblTinCheckResultText.setTextColor(getResources().getColor(R.color.valid));
							lblTinCheckResultText.setText(R.string.verificationResultValidTinNumbers);
						}
					}
					// if the current TIN is invalid
					else {
						lblTinCheckResultText.setTextColor(getResources().getColor(R.color.partlyInvalid));
						lblTinCheckResultText.setText(R.string.verificationResultPartlyInvalidTinNumbers);
						errorCounter++;
					}
				}
				// if error count equals number of TINs input, all TINs are invalid
				if (errorCounter == tinCurrentValidationResults.size()) {
					lblTinCheckResultText.setTextColor(getResources().getColor(R.color.invalid));
					lblTinCheckResultText.setText(R.string.verificationResultInvalidTinNumbers);
				}
			}
		}
		// if an error occurred
		else {
			lblTinCheckResultText.setTextColor(getResources().getColor(R.color.invalid));
			lblTinCheckResultText.setText(getResources().getString(R.string.error));
			TinCheckDialogFragment tinDialogFragment = new TinCheckDialogFragment(ALERT_DLG_COMMON_ERROR);
			tinDialogFragment.show(getFragmentManager(), "");
		}
	}

	@Override	
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.tinverify_menu, menu); 
	}
	
	/**
	 * Create local file for the validation result received by call to WS
	 * @param tinValidationResult	validation result parsed from the WS response
	 * @param xmlResponse			response from WS call
	 * @return						Name of the created file
	 * @throws Exception
	 */
	private String writeTinCheckResponse2Disk(TinResponse tinValidationResult, String xmlResponse) throws Exception {

		// Same directory TinVerify scans at startup to rebuild the result list.
		File tinDataDir = new File(Environment.getExternalStorageDirectory() + Constants.TIN_DATA_DIR);
		if(!tinDataDir.exists()) {
			tinDataDir.mkdirs();
		}

		// build file name
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy-HHmmss");
		Date currentDateTime = new Date(); 
		String fileName = tinValidationResult.countryCode + tinValidationResult.tinNumber + "-" + sdf.format(currentDateTime) + ".xml";
		
		if(tinValidationResult.validStructure) {
			fileName = Constants.VALID_TIN_FILE_PREFIX+fileName;
		}
		else {
			fileName = Constants.INVALID_TIN_FILE_PREFIX+fileName;
		}
		
		// create file and write xml response
		File tinCheckResponseFile;
		
		// check if the data directory ends with "/". If not, append hard coded "/"
		if(Constants.TIN_DATA_DIR.endsWith("/"))
			tinCheckResponseFile = new File(Environment.getExternalStorageDirectory() + Constants.TIN_DATA_DIR + fileName);
		else
			tinCheckResponseFile = new File(Environment.getExternalStorageDirectory() + Constants.TIN_DATA_DIR + "/" + fileName);
		// The raw SOAP response is stored so it can be parsed again with SoapEnvelopeUtil on the
		// next start.
		PrintStream printStream = new PrintStream(tinCheckResponseFile);
		printStream.print(xmlResponse);
		printStream.close();

		return fileName;
	}
	
	
	/**
	 * Rounds to the nearest pixel, e.g. 10 dip at density 1.5 gives (int)(15 + 0.5) = 15.
	 */
	private int convertDimensionPixelsToPixels(float dip){
		float scale = getResources().getDisplayMetrics().density;
		return (int)(dip * scale + 0.5f);
	}
	
	/**
	 * Spinner adapter that draws each member state with a flag icon.
	 */
	private class SpinArrayAdapter<T> extends ArrayAdapter<T> {
	     public SpinArrayAdapter(Context ctx, T[] objects) {
	         super(ctx, R.layout.spin_layout, objects);
	     }

		public View getCustomView(int position, View convertView, ViewGroup parent) {
	         LayoutInflater inflater = getActivity().getLayoutInflater(); 
	         View layout = inflater.inflate(R.layout.spin_layout, parent, false);

	         TextView lblSpinText = (TextView)layout.findViewById(R.id.lblSpinText);
	         // position indexes both R.array.memberstates and Constants.MS_FLAGS, so the two must
	         // have the same order and length.
	         lblSpinText.setText(getActivity().getResources().getStringArray(R.array.memberstates)[position]);
	         ImageView imgFlagIcon = (ImageView)layout.findViewById(R.id.imgFlagIcon);
	         imgFlagIcon.setImageResource(Constants.MS_FLAGS[position]);
	         return layout;
	     }
	     @Override
	     public View getDropDownView(int position, View convertView, ViewGroup parent) {
	         return getCustomView(position, convertView, parent);
	     }
	     @Override
	     public View getView(int position, View convertView, ViewGroup parent) {
	         return getCustomView(position, convertView, parent);
	     }
	 }
	
	/**
	 * nested class TinCheckDialogFragment
	 * Creates the alert dialog selected by the "id" argument
	 */
	public static class TinCheckDialogFragment extends DialogFragment {

		// The framework re-creates the dialog with this constructor; the id stays in the arguments.
		public TinCheckDialogFragment() {
		}

		/**
		 * The id goes into the arguments Bundle and onCreateDialog reads it back from there.
		 */
		public TinCheckDialogFragment(int id) { 
			Bundle args = new Bundle();
			args.putInt("id", id);
			setArguments(args);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int id = getArguments().getInt("id");

			switch(id) {
			case ALERT_DLG_NETWORK_NOT_AVAILABLE:
				AlertDialog networkStatusDialog = new AlertDialog.Builder(getActivity())
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(getResources().getString(R.string.dialogHeaderWarning))
				.setMessage(getResources().getString(R.string.dataNetworkNotAvailable))
				.setPositiveButton(Constants.ALERT_DLG_OK_TXT, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				}).create();
				return networkStatusDialog;

			case ALERT_DLG_MEMBERSTATE_SERVICE_UNAVAILABLE:
				AlertDialog memberStateServiceUnavailableDialog = new AlertDialog.Builder(getActivity())
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(getResources().getString(R.string.dialogHeaderWarning))
				.setPositiveButton(Constants.ALERT_DLG_OK_TXT, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				}).create();
				return memberStateServiceUnavailableDialog;

			case ALERT_DLG_COMMON_ERROR:
				AlertDialog commonErrorDialog = new AlertDialog.Builder(getActivity())
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(getResources().getString(R.string.dialogHeaderWarning))
				.setMessage(R.string.commonError)
				.setPositiveButton(Constants.ALERT_DLG_OK_TXT, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				}).create();
				return commonErrorDialog;

			case ALERT_DLG_VIES_VAT_CHECK_NO_DATA:
				AlertDialog viesVatCheckNoDataDialog = new AlertDialog.Builder(getActivity())
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(getResources().getString(R.string.dialogHeaderWarning))
				.setPositiveButton(Constants.ALERT_DLG_OK_TXT, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				}).create();
				return viesVatCheckNoDataDialog;

			case ALERT_DLG_VIES_VAT_CHECK_INVALID_REQUESTER_INFO:
				AlertDialog vatCheckInvalidRequesterInfoDialog = new AlertDialog.Builder(getActivity())
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(getResources().getString(R.string.dialogHeaderWarning))
				.setPositiveButton(Constants.ALERT_DLG_OK_TXT, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				}).create();
				return vatCheckInvalidRequesterInfoDialog;

			default:
				// An id with no case yields no dialog.
				return null;
			}
		}
	}
}

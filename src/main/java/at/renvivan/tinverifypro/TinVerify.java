package at.renvivan.tinverifypro;

import android.app.Application;
import android.os.Environment;

import at.renvivan.tinverifypro.tin.TinResponse;
import at.renvivan.tinverifypro.util.SoapEnvelopeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Application object holding state shared across screens: all TIN results, newest first, and TIN
 * text imported from a file.
 */
public class TinVerify extends Application {

	// holds all TIN validation results for further processing
	private ArrayList<TinResponse> tinValidationResults;
	
	
	// holds the TINs from the imported file until verify is performed
	private String tinsFromFileImport;

	public String getTinsFromFileImport() {
		return tinsFromFileImport;
	}

	public void setTinsFromFileImport(String tinsFromFileImport) {
		this.tinsFromFileImport = tinsFromFileImport;
	}
	
	public ArrayList<TinResponse> getTinValidationResults() {
		return tinValidationResults;
	}

	public void setTinValidationResults(ArrayList<TinResponse> tinValidationResults) {
		this.tinValidationResults = tinValidationResults;
	}
	
	@Override
	public void onCreate() {

		// A saved file that cannot be read or parsed is skipped; any other failure while loading
		// is swallowed. The list is created first, so after this it is never null.
		try {
			// Initialize TinVerify
			super.onCreate();

			// Initialize tinValidationResults
			tinValidationResults = new ArrayList<TinResponse>();
			
			createValidationResultsFromReportFiles();
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Creates tinValidationResult objects from XML files of previous TIN checks found in 
	 * application data directory of the external storage. The created tinValidationResult 
	 * objects are added to internal member tinValidationResults
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private void createValidationResultsFromReportFiles() throws IOException, XmlPullParserException {

		File tinDataDir = new File(Environment.getExternalStorageDirectory() + Constants.TIN_DATA_DIR);
		if(tinDataDir.exists()) {
			FilenameFilter xmlFilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					String lowercaseName = name.toLowerCase();
					if (lowercaseName.endsWith(".xml")) {
						return true;
					} else {
						return false;
					}
				}
			};
			// listFiles returns null if the directory cannot be listed; the sort then throws,
			// which ends loading through the catch in onCreate.
			File[] tinReportFiles = tinDataDir.listFiles(xmlFilter);

			// Sort array by last modified date
			Arrays.sort(tinReportFiles, Collections.reverseOrder(new Comparator<File>() {
				public int compare(File f1, File f2)
				{
					return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
				} 
			}));

			if(tinReportFiles.length > 0) {
				for (File tinReportFile : tinReportFiles) {
					try {
						FileInputStream fileInputStream = new FileInputStream(tinReportFile);
						// The buffer is sized to the whole file and decoded as UTF-8, the charset the
						// fragment used to read the response.
						byte[] tinReportData = new byte[(int) tinReportFile.length()];
						fileInputStream.read(tinReportData);
						fileInputStream.close();

						SoapEnvelopeUtil soapEnvelopeUtil = new SoapEnvelopeUtil("");
						SoapSerializationEnvelope soapSerializationEnvelope = soapEnvelopeUtil.call(new String(tinReportData, "UTF-8"));
						SoapObject bodyIn = (SoapObject) soapSerializationEnvelope.bodyIn;
					
						// Initialize tinValidationResult wit the contained data
						TinResponse tinValidationResult = new TinResponse(bodyIn);
					
						// Set response file name
						tinValidationResult.setResponseFileName(tinReportFile.getName());

						// Add tinValidationResult to tinValidationResults array
						tinValidationResults.add(tinValidationResult);
					} catch (Exception e) {
						// skip this report and go on with the next one
					}
				}
			}
		}
	}
}

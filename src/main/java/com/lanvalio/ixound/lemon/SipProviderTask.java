/*
 * Downloads the SIP provider catalogue over HTTP and, when it has changed, replaces the rows of
 * the SipProviders content table with its entries. doInBackground reads the whole body and takes
 * its SHA-1 hash. If that hash differs from the one saved in preferences, it checks that every
 * brace block parses as a flat string map, deletes all providers, and inserts one row per entry
 * that is not disabled. onPostExecute saves the new hash only after a successful import. It also
 * drops the shared instance, so the next start() builds a fresh task, because an AsyncTask can run
 * only once.
 */
package com.lanvalio.ixound.lemon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lanvalio.ixound.IxoundApplication;
import com.lanvalio.ixound.Log;
import com.lanvalio.provider.IxoundContract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SipProviderTask extends AsyncTask<Void,byte[], Boolean> {

	private static final String TAG = "SipProvider";

	/**
	 * JSON keys read from each catalogue entry; each one maps to a lower-case column name in the
	 * insert below.
	 */
	private static final String COUNTRY = "Country";
	private static final String DIALPLAN = "Dialplan";
	private static final String DOMAIN = "Domain";
	private static final String DISABLE = "Disable";
	private static final String FULL = "Full";
	private static final String NAME = "Name";
	private static final String PREFIX = "Prefix";
	private static final String PROXY = "Proxy";
	private static final String VOICEMAIL = "Voicemail";
	private static final String IMAGE = "Image";
	private static final String TCP = "TCP";
	private static final String MWI = "MWI";
	private static final String USERAUTHNAME = "UserAuthName";
	private static final String AUTOUPDATENAT = "AutoUpdateNat";
	private static final String PROXY2 = "Proxy2";
	private static final String REGISTRAR = "Registrar";

	/**
	 * Each catalogue entry is parsed as a flat map from string to string.
	 */
	private final Type mapType = new TypeToken<Map<String,String>>(){}.getType();
	/**
	 * Set on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground has returned.
	 */
	private String hash;
	
	private volatile static SipProviderTask defaultInstance;

	/**
	 * Double-checked lazy creation; the field is volatile so other threads see a fully built
	 * instance.
	 */
	private static SipProviderTask getDefault() {
		if(defaultInstance == null) {
			synchronized(SipProviderTask.class) {
				if(defaultInstance == null) {
					defaultInstance = new SipProviderTask();
				}
			}
		}
		return defaultInstance;
	}

	public static void start() {
		SipProviderTask providerTask = getDefault();
		// A call made while a download is running is ignored rather than queued.
		if (!providerTask.getStatus().equals(AsyncTask.Status.RUNNING)) { // FINISHED or PENDING!!
			providerTask.execute();
		}
	}

	@Override
	protected void onPreExecute() {
		Log.i(TAG, "onPreExecute "+this);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Log.i(TAG, "doInBackground "+this);
		String url_select = IxoundApplication.getPrefs().getString(":ixound:/pref/provider_url", "http://providers.example/data/android/providers.i18n");
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url_select);
		try {

			HttpResponse response = httpclient.execute(httpget);
			// an error page is no catalogue: the providers stay and it is read again next time
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return false;
			HttpEntity entity = response.getEntity();
			String text = "";
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
			String templine = "";
			// readLine drops line breaks, so the lines are joined with no separator, and the hash
			// is taken over this joined text.
			while ((templine = br.readLine()) != null) {
				sb.append(templine);
			}

			text = sb.toString();
			hash = NVXUtils.sha1Hash(text);
			
			SharedPreferences sp = IxoundApplication.getPrefs();
			// An equal hash means the catalogue is unchanged, so the method falls through to
			// return false and leaves the table untouched.
			if(!NVXUtils.safeEquals(hash, sp.getString(":ixound:/sip/provider", ""))) {
				ContentResolver contentResolver = IxoundApplication.getInstance().getContentResolver();
				// Matches a '{' followed by non-'{' characters up to the first '}', so each entry
				// must be a flat object. For example, [{"Name":"A"},{"Name":"B"}] yields two
				// matches.
				Pattern p = Pattern.compile("\\{[^\\{]+\\}");
				Gson gson = new Gson();
				// a block that is not flat JSON throws here, before the providers are cleared
				for (Matcher v = p.matcher(text); v.find(); )
					gson.fromJson(v.group(), mapType);
				// clear
				contentResolver.delete(IxoundContract.SipProviders.CONTENT_URI, null, null);
				// add
				Matcher m = p.matcher(text);
				// Second pass over the same blocks, now parsing each one to build and insert a
				// row.
				while(m.find())
				{
					ContentValues cv = new ContentValues();
					Map<String, String> q = gson.fromJson(m.group(), mapType);
					// Disabled entries produce no row.
					boolean isDisabled = NVXUtils.booleanValue(q.get(DISABLE));
					if(!isDisabled) {
						String countryStr = q.get(COUNTRY);
						// A missing key adds nothing to the values, so that column is left out of
						// the insert.
						if(countryStr!=null) {
							cv.put("country", countryStr);
						}
						String dialplanStr = q.get(DIALPLAN);
						if(dialplanStr!=null) {
							cv.put("dialplan", dialplanStr);
						}
						String domainStr = q.get(DOMAIN);
						if(domainStr!=null) {
							cv.put("domain", domainStr);
						}
						String nameStr = q.get(NAME);
						if(nameStr!=null) {
							cv.put("name", nameStr);
						}
						String prefixStr = q.get(PREFIX);
						if(prefixStr!=null) {
							cv.put("prefix", prefixStr);
						}
						String proxyStr = q.get(PROXY);
						if(proxyStr!=null) {
							cv.put("proxy", proxyStr);
						}
						String voicemailStr = q.get(VOICEMAIL);
						if(voicemailStr!=null) {
							cv.put("voicemail", voicemailStr);
						}
						String tcptransportStr = q.get(TCP);
						if(tcptransportStr!=null) {
							cv.put("tcptransport", tcptransportStr);
						}
						String mwienabledStr = q.get(MWI);
						if(mwienabledStr!=null) {
							cv.put("mwienabled", mwienabledStr);
						}
						String authusernameStr = q.get(USERAUTHNAME);
						if(authusernameStr!=null) {
							cv.put("authusername", authusernameStr);
						}
						String autoupdatenatStr = q.get(AUTOUPDATENAT);
						if(autoupdatenatStr!=null) {
							cv.put("autoupdatenat", autoupdatenatStr);
						}
						String proxy2Str = q.get(PROXY2);
						if(proxy2Str!=null) {
							cv.put("proxy2", proxy2Str);
						}
						String registrarStr = q.get(REGISTRAR);
						if(registrarStr!=null) {
							cv.put("registrar", registrarStr);
						}
						contentResolver.insert(IxoundContract.SipProviders.CONTENT_URI, cv);
					}
				}
				// True only after a changed catalogue has been imported, which tells onPostExecute
				// to save the hash.
				return true;
			}
		} catch (ClientProtocolException e) {
			// download failed: nothing is updated
		} catch (IOException e) {
			// download failed: nothing is updated
		} catch (JsonParseException e) {
			// not a catalogue: nothing is updated
		} finally {
			// Runs on every exit path, including the early return on a non-OK status, and releases
			// the client's connections.
			httpclient.getConnectionManager().shutdown();
		}
		// Reached when the hash is unchanged or after any caught failure; the stored hash then
		// stays as it was.
		return false;
	}

	@Override
	protected void onProgressUpdate(byte[]... dataarray) {
	}
	
	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread; commit writes the hash synchronously, so the next run compares
		// against it.
		if(result) {
			SharedPreferences sp = IxoundApplication.getPrefs();
			SharedPreferences.Editor ed = sp.edit();
			ed.putString(":ixound:/sip/provider", hash);
			ed.commit();
		}
		defaultInstance = null;
	}
}

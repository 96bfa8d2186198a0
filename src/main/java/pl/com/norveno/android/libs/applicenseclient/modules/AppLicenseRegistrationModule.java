/*
 * Keeps an app's license state in an encrypted preference store and works out a registration
 * status from it, either from EULA acceptance alone or from a license key, an expiration date, a
 * last-check time and an RSA-wrapped unlocking key. The single instance is created by
 * registerInstance, which builds the store, moves a matching plain preference store into it and
 * loads the device id through the safe file helper. registerLicense sends the app, license and
 * machine keys to a JSON service and stores the returned unlocking key once it proves to match
 * this device. getRegistrationStatus caches the evaluated status, and shouldCheckOnline limits how
 * often periodic online checks happen.
 */
package pl.com.norveno.android.libs.applicenseclient.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.SecurePreferences;
import pl.com.norveno.android.libs.applicenseclient.interfaces.AppLicenseRegisterResult;
import pl.com.norveno.android.libs.applicenseclient.validators.LicenseKeyFormat;
import pl.com.norveno.android.libs.applicenseclient.validators.MLasV1LicenseKeyFormat;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.net.JSONHttpConnectionFactory;
import pl.com.norveno.android.libs.commons.net.JSONHttpConnectionHelper;
import pl.com.norveno.android.libs.security.generators.AndroidIdKeyGenerator;
import pl.com.norveno.android.libs.security.generators.ComplexDeviceKeyGenerator;
import pl.com.norveno.android.libs.security.generators.MessageDigestHashCalculator;
import pl.com.norveno.android.libs.security.generators.SaltGenerator;
import pl.com.norveno.android.libs.security.generators.SimpleSaltGenerator;
import pl.com.norveno.android.libs.security.generators.WifiMacAddressKeyGenerator;
import pl.com.norveno.android.libs.security.utils.ByteArrays;
import pl.com.norveno.android.libs.security.utils.HexStringByteConverter;
import pl.com.norveno.android.libs.security.utils.StringByteConverter;

public class AppLicenseRegistrationModule {

	private static final boolean DEBUG = false;

	private final static String SHARED_PREFERENCES_NAME_FORMAT = "SHARED_PREFERENCES-%s-%s";

	private final static String APP_LICENSE_KEY = "APP_LICENSE_KEY";
	private final static String APP_REGISTRATION_VERSION_ID = "APP_REGISTRATION_VERSION_ID";
	private final static String APP_LICENSE_UNLOCKING_KEY = "APP_LICENSE_UNLOCKING_KEY";

	private final static String EULA_VERSION_CODE = "EULA_VERSION_CODE";

	private final static String APP_LICENSE_EXPIRATION_DATE = "APP_LICENSE_EXPIRATION_DATE";
	private final static String APP_REGISTRATION_LAST_TEST_TIME = "APP_REGISTRATION_LAST_TEST_TIME";

	private static final String APP_REGISTRATION_LAST_TIME_ONLINE = "APP_REGISTRATION_LAST_TIME_ONLINE";
	private static final String APP_REGISTRATION_LAST_TIME_ONLINE_TRY = "APP_REGISTRATION_LAST_TIME_ONLINE_TRY";

	/**
	 * One week in milliseconds: 24*3600*1000*7 = 604,800,000, which still fits in an int before
	 * being widened to long.
	 */
	private static final long period = 24*3600*1000*7;

	/**
	 * Parses stored expiration strings as calendar days, so an expiry takes effect at midnight in
	 * the default time zone.
	 */
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

	private static final String TAG =  AppLicenseRegistrationModule.class.getSimpleName();
	/**
	 * Null until registerInstance runs; getInstance returns this field as it stands.
	 */
	private static AppLicenseRegistrationModule instance = null;

	private final Context appContext;
	/**
	 * Encrypted store keyed by a hash of the Android ID; every persisted license, EULA and timing
	 * value goes through it.
	 */
	private SecurePreferences sharedPreferences;
	private final LicenseKeyFormat licenseKeyFormat;

	/**
	 * Cached result of the last evaluation; only UNKNOWN makes getRegistrationStatus evaluate
	 * again.
	 */
	private AppRegistrationStatus appRegistrationStatus;
	
	/**
	 * Persists the machine key (device id) so that it is computed once and reused for every
	 * unlocking-key check.
	 */
	private AppLicenseSafeFileHelper safeFileHelper;

	private AppLicenseRegistrationModule(Context appContext) {
		this.appContext = appContext;
		// Must follow the appContext assignment, because the store name and key are built from app
		// code and version resources.
		this.sharedPreferences = prepareSharedPreferences();
		this.licenseKeyFormat = createLicenseKeyFormat();
		this.appRegistrationStatus = AppRegistrationStatus.UNKNOWN;
		
		//inicjalizacja safehelpera
		try {
			this.safeFileHelper = new AppLicenseSafeFileHelper(appContext);
			encryptIfNecessary();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			// A failed helper setup leaves the status as APP_WAS_NOT_REGISTERED rather than
			// UNKNOWN, so getRegistrationStatus returns it without re-evaluating until
			// refreshAppRegistrationStatus or a registration call runs.
			appRegistrationStatus = AppRegistrationStatus.APP_WAS_NOT_REGISTERED;
		} catch (IOException e) {
			e.printStackTrace();
			appRegistrationStatus = AppRegistrationStatus.APP_WAS_NOT_REGISTERED;
		}
	}
	private void encryptIfNecessary() throws GeneralSecurityException, IOException{
		// Opens a plain preference store with the same name as the encrypted one; its contents are
		// migrated only when its stored unlocking key verifies against its license key for this
		// device.
		String spName = String.format(SHARED_PREFERENCES_NAME_FORMAT, getAppCode(), getAppVersion());
		SharedPreferences oldSp = appContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
		String key = oldSp.getString(APP_LICENSE_UNLOCKING_KEY, null);
		String appLicenseKey = oldSp.getString(APP_LICENSE_KEY, null);
		if (!StringUtils.isNullOrEmpty(key) && !StringUtils.isNullOrEmpty(appLicenseKey) && matchUnlockingKey(key, appLicenseKey)){
			// The device id is written before copying, so later unlocking-key checks reuse this
			// machine key.
			safeFileHelper.updateDeviceId(getMachineKey());
			Map<String, ?> allEntries = oldSp.getAll();
			for(Map.Entry<String,?> entry : allEntries.entrySet()){
				// Each value is stored in its string form, then removed from the plain store with
				// a separate commit per entry.
				sharedPreferences.putString(entry.getKey(), entry.getValue().toString());
				oldSp.edit().remove(entry.getKey()).commit();
			}
			//ustawiamy ze ma sie skonczyc za jakis czas:
			saveLicenseExpirationDate("2099-01-01");
		}
	}

	private LicenseKeyFormat createLicenseKeyFormat() {
		return new MLasV1LicenseKeyFormat();
	}

	/**
	 * Returns the stored device id, computing and storing it only when the helper has none or an
	 * empty one.
	 */
	private byte[] getMachineKey() throws IOException {
		byte[] lastMachineKey = safeFileHelper.getDeviceId();
        if (lastMachineKey == null || lastMachineKey.length <= 0){
        	lastMachineKey = calculateMachineKey();
    		safeFileHelper.updateDeviceId(lastMachineKey);
        }
        return lastMachineKey;
	}

	/**
	 * Combines the Android ID and Wi-Fi MAC generators and hashes the result with SHA-256, giving
	 * a 32-byte machine key.
	 */
	private byte[] calculateMachineKey() {
		ComplexDeviceKeyGenerator complexKeyGen = new ComplexDeviceKeyGenerator();
		complexKeyGen.addGenerator(new AndroidIdKeyGenerator(), true);
		complexKeyGen.addGenerator(new WifiMacAddressKeyGenerator(true), true);
		byte[] complexKey = complexKeyGen.generateDeviceKey(appContext);
		if (complexKey == null) {
			String message =
					appContext.getString(R.string.applicenseclient_exception_problem_with_machine_key_generation);
					// Thrown without a throws clause, so the exception is unchecked;
					// registerLicense maps it to UNKNOWN_ERROR.
					throw new AppLicenseRegistrationSafeException(
							message, R.string.applicenseclient_exception_problem_with_machine_key_generation);
		}
		byte[] machineKey =
				new MessageDigestHashCalculator("SHA-256").calculateHash(complexKey);
		return machineKey;
	}

	private AppRegistrationStatus evaluateAppRegistrationStatus() {
		AppRegistrationStatus status = null;
		
		// Boolean.valueOf is true only for the text "true" in any case; any other resource value
		// selects license-key mode.
		if (Boolean.valueOf(appContext.getString(R.string.applicenseclient_eula_only))) {
			if (wasCurrentEulaAccepted()) {
				status = AppRegistrationStatus.APP_WAS_REGISTERED;
			}
			else {
				// An unaccepted EULA yields UNKNOWN, so getRegistrationStatus evaluates again on
				// every call until acceptance.
				status = AppRegistrationStatus.UNKNOWN;
			}
		} else {
			if (StringUtils.isNullOrEmpty(getAppLicenseKey())) {
				status = AppRegistrationStatus.NO_LICENSE_KEY;
			} else {
				Date licenseExpireDate = getAppLicenseExpirationDate();
				if (licenseExpireDate == null) {
					status = AppRegistrationStatus.APP_WAS_NOT_REGISTERED;
				} else {
					Date testTime = new Date();
					Date lastTestTime = getAppRegistrationLastTestTime();
					// A last test time equal to or later than now marks the clock as moved back;
					// for example, last test 5000 ms and now 4000 ms gives
					// DEVICE_TIME_WAS_SET_BACK.
					if ((lastTestTime != null) && (lastTestTime.compareTo(testTime) >= 0)) {
						status = AppRegistrationStatus.DEVICE_TIME_WAS_SET_BACK;
					} else {
						// Records this check time before the expiry test, so every evaluation that
						// passes the clock check moves the stored time forward.
						setLongProperty(APP_REGISTRATION_LAST_TEST_TIME, testTime.getTime());
						if (testTime.compareTo(licenseExpireDate) >= 0) {
							status = AppRegistrationStatus.APP_LICENSE_WAS_EXPIRED;
						} else {
							String appLicenseUnlockingKey = getAppLicenseUnlockingKey();
							if (StringUtils.isNullOrEmpty(appLicenseUnlockingKey)) {
								status = AppRegistrationStatus.APP_WAS_NOT_REGISTERED;
							} else{
								try {
									boolean b = matchUnlockingKey(appLicenseUnlockingKey, getAppLicenseKey());
									if (!b) {
										// A wrong key and an IOException while computing the
										// machine key both report UNLOCKING_KEY_IS_NOT_VALID.
										return AppRegistrationStatus.UNLOCKING_KEY_IS_NOT_VALID;
									}
								} catch (IOException e) {
									return AppRegistrationStatus.UNLOCKING_KEY_IS_NOT_VALID;
								}
								status = AppRegistrationStatus.APP_WAS_REGISTERED;
							}
						}
					}
				}
			}
		}
		return status;
	}

	private void setLongProperty(String propertyKey, long propertyValue) {
		sharedPreferences.putLong(propertyKey, Long.valueOf(propertyValue));
	}

	public String getAppCode() {
		return appContext.getString(R.string.applicenseclient_app_code);
	}

	public String getAppLicenseKey() {
		return sharedPreferences.getString(APP_LICENSE_KEY, "");
	}

	public Date getAppLicenseExpirationDate() {
		String dateStr = sharedPreferences.getString(APP_LICENSE_EXPIRATION_DATE, "");
		if (!StringUtils.isNullOrEmpty(dateStr)) {
			try {
				return DATE_FORMAT.parse(dateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public Date getAppRegistrationLastTestTime() {
		// Zero means unset; the reset steps elsewhere write 0 for this key.
		long dateMillis = sharedPreferences.getLong(APP_REGISTRATION_LAST_TEST_TIME, 0);
		if (dateMillis != 0) {
			return new Date(dateMillis);
		}
		return null;
	}

	private String getAppLicenseUnlockingKey() {
		return sharedPreferences.getString(APP_LICENSE_UNLOCKING_KEY, null);
	}

	/**
	 * Synchronized so that concurrent first calls evaluate, and write the last test time, only
	 * once.
	 */
	public synchronized AppRegistrationStatus getRegistrationStatus() {
		if (appRegistrationStatus == AppRegistrationStatus.UNKNOWN) {
			appRegistrationStatus = evaluateAppRegistrationStatus();
		}

		return appRegistrationStatus;
	}

	public String getAppVersion() {
		return appContext.getString(R.string.applicenseclient_app_version);
	}

	/**
	 * Reads an RSA public key stored as hex-encoded X.509 bytes in a string resource.
	 */
	private PublicKey prepareClientPublicKey() throws GeneralSecurityException {
		String clientPublicKeyHexString = appContext.getString(R.string.applicenseclient_client_public_key);
		byte[] clientPublicKeyBytes = HexStringByteConverter.toBytes(clientPublicKeyHexString);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey clientPublicKey = keyFactory.generatePublic(new X509EncodedKeySpec(clientPublicKeyBytes));
		return clientPublicKey;
	}

	public static AppLicenseRegistrationModule getInstance() {
		return instance;
	}

	/**
	 * Reverses the server's RSA operation with the public key and compares the result with the
	 * locally derived model; any GeneralSecurityException, such as a padding failure from a wrong
	 * key, yields false, while IOException from the machine key lookup reaches the caller.
	 */
	private boolean matchUnlockingKey(String unlockingKeyEncoded, String appLicenseKey) throws IOException {
		boolean isMatch = false;
		try {
			PublicKey pubKey = prepareClientPublicKey();

			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsaCipher.init(Cipher.DECRYPT_MODE, pubKey);
			byte[] unlockingKey = rsaCipher.doFinal(HexStringByteConverter.toBytes(unlockingKeyEncoded));

			if (validateUnlockingKey(unlockingKey, appLicenseKey)) {
				isMatch = true;
			}

		} catch (GeneralSecurityException ex) {
			Log.e(TAG, "GeneralSecurityException: " + ex.toString());
			ex.printStackTrace();
		}

		return isMatch;
	}

	private SecurePreferences prepareSharedPreferences() {
		// The store name and its key salt both include the app version, so each app version reads
		// a separate store.
		String spName = String.format(SHARED_PREFERENCES_NAME_FORMAT, getAppCode(), getAppVersion());
		byte[] key = prepareSecureKey();
		return new SecurePreferences(appContext, spName, key, true);
	}

	/**
	 * Generator klucza dla SecurePreferences.
	 * Hashuje Android ID z sola wyliczona z kodu i wersji aplikacji.
	 * @return wygenerowany klucz.
	 */
	private byte[] prepareSecureKey() {
		SaltGenerator saltGen = prepareUnlockingKeyModelSaltGenerator();
		byte[] aId = new AndroidIdKeyGenerator().generateDeviceKey(appContext);
		byte[] unlockingKeyModel =
				new MessageDigestHashCalculator("SHA-256", saltGen).calculateHash(aId);
		return unlockingKeyModel;
	}

	/**
	 * Must be called once, with an application context, before getInstance returns anything but
	 * null.
	 */
	public static synchronized void registerInstance(Context appContext) {
		if (instance != null) {
			throw new IllegalStateException("App License Module cannot be registered twice");
		}
		instance = new AppLicenseRegistrationModule(appContext);
	}

	/**
	 * Metoda sluzy do wymuszenia zmiany statau aplikacji (np. przy zmianie daty na urzadzeniu)
	 */
	public AppRegistrationStatus refreshAppRegistrationStatus() {
		appRegistrationStatus = evaluateAppRegistrationStatus();
		return appRegistrationStatus;
	}

	/**
	 * @return AppRegisterLicenseOutput
	 */
	public AppRegisterLicenseOutput registerLicense(boolean isPeriodicCheck){
		String urlStr = appContext.getString(R.string.applicenseclient_service_url);
		JSONHttpConnectionFactory connFactory = new JSONHttpConnectionFactory();
		HttpURLConnection connection;
		AppRegisterLicenseOutput output;
		
		try {
			//correction if safe instance wasn't properly initialized
			if (this.sharedPreferences == null){
				this.sharedPreferences = prepareSharedPreferences();
			}
			
			// A user-triggered registration wipes the registration data before any network call; a
			// periodic check waits until a response arrives, so a failed connection keeps the
			// current registration.
			if (!isPeriodicCheck) {
				// PERIODIC CHECK - NIE RESETUJEMY DANYCH DOTYCZACYCH REJESTRACJI
				// RESET REGISTRATION DATA BEFORE APP REGISTRATION
				setStringProperty(APP_LICENSE_UNLOCKING_KEY, null);
				setLongProperty(APP_REGISTRATION_LAST_TEST_TIME, 0);
				setStringProperty(APP_LICENSE_EXPIRATION_DATE, null);
			}

			connection = connFactory.prepareServiceConnection(urlStr);

			try {
				if (connection instanceof HttpsURLConnection) {
					try {
						setupHttpsServiceConnection((HttpsURLConnection) connection);
					} catch (GeneralSecurityException ex) {
						Log.e(TAG, "GeneralSecurityException: " + ex.getMessage());
						ex.printStackTrace();
						connection.disconnect();
						// Returning here still runs the finally block below.
						return new AppRegisterLicenseOutput(
								AppRegisterLicenseResult.SSL_CONNECTION_CANNOT_BE_ESTABLISHED, ex);
					}
				}

				JSONObject jsonRequest = prepareAppLicenseRegisterRequest();
				JSONHttpConnectionHelper.sendJSONRequest(connection, jsonRequest);
				// The response is handled inside the try, so the connection is disconnected in
				// every case once it has been opened.
				JSONObject jsonResponse = JSONHttpConnectionHelper.receiveJSONResponse(connection);			
				output = 
						new AppRegisterLicenseOutput(handleAppLicenseRegisterResponse(jsonResponse, isPeriodicCheck));
			} finally {
				connection.disconnect();
			}

		} catch (IOException ex) {
			Log.e(TAG, "IOException: " + ex.toString());
			ex.printStackTrace();
			// Network and stream failures map to SERVICE_CONNECTION_ERROR, malformed JSON and
			// machine-key failures to UNKNOWN_ERROR.
			output = new AppRegisterLicenseOutput(AppRegisterLicenseResult.SERVICE_CONNECTION_ERROR, ex);
		} catch (JSONException ex) {
			Log.e(TAG, "JSONException: " + ex.toString());
			ex.printStackTrace();
			output = new AppRegisterLicenseOutput(AppRegisterLicenseResult.UNKNOWN_ERROR, ex);
		} catch (AppLicenseRegistrationSafeException ex){
			output = new AppRegisterLicenseOutput(AppRegisterLicenseResult.UNKNOWN_ERROR, ex);
		}

		return output;
	}

	private void setupHttpsServiceConnection(HttpsURLConnection connection) throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext ssl;

		// domyslna weryfikacja certyfikatow i nazwy hosta
		ssl = SSLContext.getInstance("TLS");
		// Null key and trust managers make the TLS context use the platform defaults, so normal
		// certificate checks still apply.
		ssl.init(null, null, null);
		connection.setSSLSocketFactory(ssl.getSocketFactory());
	}

	private AppRegisterLicenseResult handleAppLicenseRegisterResponse(JSONObject jsonResponse, boolean isPeriodicCheck) throws JSONException, IOException {
		// In periodic mode, the wipe deferred by registerLicense happens here, after the server
		// has answered.
		if(isPeriodicCheck){
			// PERIODIC CHECK - resetujemy dane dotyczace rejestracji, ale nie po raz pierwszy
			// RESET REGISTRATION DATA BEFORE APP REGISTRATION
			setStringProperty(APP_LICENSE_UNLOCKING_KEY, null);
			setLongProperty(APP_REGISTRATION_LAST_TEST_TIME, 0);
			setStringProperty(APP_LICENSE_EXPIRATION_DATE, null);
			// END RESET
		}

		String registrationResultStr = jsonResponse.getString("registrationResult");
		// valueOf needs the string to match a constant name exactly.
		AppLicenseRegisterResult registrationResult = AppLicenseRegisterResult.valueOf(registrationResultStr);

		AppRegisterLicenseResult result;


		// Any parsed response counts as being online, including a refusal, which resets the weekly
		// check interval.
		setLastTimeOnlineToNow();
		if (registrationResult == AppLicenseRegisterResult.SUCCESS) {
			// A successful response without unlockingKey makes getString throw JSONException,
			// which registerLicense reports as UNKNOWN_ERROR.
			String unlockingKeyEncoded = jsonResponse.getString("unlockingKey");
			if (jsonResponse.has("licenseKey")) {
				saveLicenseKey(jsonResponse.optString("licenseKey"));
			}
			if (jsonResponse.has("licenseExpirationDate")) {
				saveLicenseExpirationDate(jsonResponse.optString("licenseExpirationDate"));
			}

			// Checked against the stored key, which saveLicenseKey leaves unchanged if one was
			// already set.
			if (matchUnlockingKey(unlockingKeyEncoded, getAppLicenseKey())) {
				String packageName = appContext.getPackageName();
				int versionCode;
				try {
					versionCode = appContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
				} catch (PackageManager.NameNotFoundException ex) {
					Log.e(TAG, "NameNotFoundException: " + ex.toString());
					ex.printStackTrace();
					result = AppRegisterLicenseResult.UNKNOWN_ERROR;

					return result;
				}

				// The unlocking key is kept only after it matches; on a mismatch it stays wiped,
				// so evaluation then gives APP_WAS_NOT_REGISTERED if the dates are valid.
				setStringProperty(APP_LICENSE_UNLOCKING_KEY, unlockingKeyEncoded);
				setIntProperty(APP_REGISTRATION_VERSION_ID, versionCode);

				appRegistrationStatus = evaluateAppRegistrationStatus();
				result =  AppRegisterLicenseResult.SUCCESS;

			} else {
				Log.e(TAG, "unlockingkey does not match");

				appRegistrationStatus = evaluateAppRegistrationStatus();
				result = AppRegisterLicenseResult.UNLOCKING_KEY_DOES_NOT_MATCH;
			}

		} else {

			if (jsonResponse.has("licenseKey")) {
				saveLicenseKey(jsonResponse.optString("licenseKey"));
			}
			if (jsonResponse.has("licenseExpirationDate")) {
				saveLicenseExpirationDate(jsonResponse.optString("licenseExpirationDate"));
			}

			appRegistrationStatus = evaluateAppRegistrationStatus();
			// Maps the result by constant name, so every server result other than SUCCESS must
			// also exist in AppRegisterLicenseResult.
			result = AppRegisterLicenseResult.valueOf(registrationResult.toString());

		}
		return result;
	}

	private void saveLicenseExpirationDate(String expirationDate) {
		if (!StringUtils.isNullOrEmpty(expirationDate)) {
			setStringProperty(APP_LICENSE_EXPIRATION_DATE, expirationDate);
		}

	}

	/**
	 * Never replaces an existing key; a key from the server is stored, formatted, only when none
	 * is set.
	 */
	private void saveLicenseKey(String licenseKey) {
		if (StringUtils.isNullOrEmpty(getAppLicenseKey()) && !StringUtils.isNullOrEmpty(licenseKey)) {
			setStringProperty(APP_LICENSE_KEY, licenseKeyFormat.formatLicenseKey(licenseKey));
		}
	}

	/**
	 * @return JSONObject request - never null
	 * @throws IOException
	 * @throws JSONException
	 */
	private JSONObject prepareAppLicenseRegisterRequest() throws JSONException, IOException {
		byte[] lastMachineKey = safeFileHelper.getDeviceId();
        if (lastMachineKey == null || lastMachineKey.length <= 0){
        	// Falls back to getMachineKey, which computes the key and stores it when the helper
        	// holds none.
        	lastMachineKey = getMachineKey();
    		safeFileHelper.updateDeviceId(lastMachineKey);
        }
        
		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("appCode", getAppCode());
		jsonRequest.put("appVersion", getAppVersion());
		jsonRequest.put("licenseKey", getAppLicenseKey());
		jsonRequest.put("machineKey", HexStringByteConverter.fromBytes(lastMachineKey));
        jsonRequest.put("appPackageVersionName", getPackageVersionName());
        jsonRequest.put("deviceDateTime", System.currentTimeMillis());

		jsonRequest.put("androidVersion", android.os.Build.VERSION.RELEASE);

		StringBuilder nameBuilder = new StringBuilder();
		nameBuilder.append(Build.BRAND);
		nameBuilder.append(" : ");
		nameBuilder.append(Build.PRODUCT);
		
		// Keeps the device name at no more than 60 characters plus product: a 30-char brand and
		// 28-char product give 61, so the product name is sent alone.
		if (nameBuilder.length() > 60){
			nameBuilder = new StringBuilder();
			nameBuilder.append(Build.PRODUCT);
		}
		jsonRequest.put("deviceName", nameBuilder.toString());

		return jsonRequest;
	}

	private String getPackageVersionName() {

		String checkVersionValue = "";
		PackageInfo packInfo;
		try {
			packInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);

			// Stays empty when the package cannot be found.
			checkVersionValue = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return checkVersionValue;
	}

	private void setIntProperty(String key, int value) {
		sharedPreferences.putInt(key, Integer.valueOf(value));
	}

	public boolean setAppLicenseKey(String appLicenseKey) {
		boolean isSet;

		// An empty or null key skips validation and is stored, letting callers clear the license;
		// a non-empty key must pass the format check.
		if (!(StringUtils.isNullOrEmpty(appLicenseKey)) && !(licenseKeyFormat.validateLicenseKey(appLicenseKey))) {
			isSet = false;
		} else {
			setStringProperty(APP_LICENSE_KEY, licenseKeyFormat.formatLicenseKey(appLicenseKey));
			// A new key invalidates the old registration, so the unlocking key, last test time and
			// expiration date are cleared before evaluating again.
			setStringProperty(APP_LICENSE_UNLOCKING_KEY, null);
			setLongProperty(APP_REGISTRATION_LAST_TEST_TIME, 0);
			setStringProperty(APP_LICENSE_EXPIRATION_DATE, null);
			appRegistrationStatus = evaluateAppRegistrationStatus();
			isSet = true;
		}

		return isSet;
	}

	private void setStringProperty(String key, String value) {
		sharedPreferences.putString(key, value);
	}

	/**
	 * Validate unlocking key using specified app code, app version and app
	 * license key as well as the machine key.
	 * 
	 * @param unlockingKeyToValidate
	 *            The unlocking key to be validated.
	 * @param appLicenseKey
	 *            The app license key that will be used in the unlocking key 
	 *            model input (cannot be empty).
	 * @return true if this unlocking key is based on a machine key which is
	 *         equal to the specified unlockingKeyToValidate, otherwise false.
	 */
	private boolean validateUnlockingKey(byte[] unlockingKeyToValidate, String appLicenseKey) throws IOException {
		boolean isValid = false;
		byte[] unlockingKeyModel = calculateUnlockingKeyModel(appLicenseKey);

		// The model is a 32-byte SHA-256 hash, so a decrypted key of any other length fails here;
		// the loop returns false at the first differing byte.
		if (unlockingKeyModel.length == unlockingKeyToValidate.length) {
			for (int index = 0; index < unlockingKeyModel.length; index++) {
				if (unlockingKeyModel[index] != unlockingKeyToValidate[index]) {
					String extendedLogInfo = "Unlocking key data does not match!"; 
					Log.e(TAG, extendedLogInfo);
					return isValid;
				}
			}
			isValid = true;
		} else {
			String extendedLogInfo = "Invalid length of unlocking key: "  + unlockingKeyToValidate.length;
			Log.e(TAG, extendedLogInfo);
		}

		return isValid;
	}

	private byte[] calculateUnlockingKeyModel(String appLicenseKey) throws IOException {
		SaltGenerator saltGen = prepareUnlockingKeyModelSaltGenerator();
		// Hyphens are removed before hex decoding; for example, "AB-CD" becomes the bytes 0xAB,
		// 0xCD, followed by the 32-byte machine key, giving 34 input bytes.
		byte[] unlockingKeyInput = 
				ByteArrays.append(HexStringByteConverter.toBytes(appLicenseKey.replace("-", "")),
						getMachineKey());
		byte[] unlockingKeyModel =
				new MessageDigestHashCalculator("SHA-256", saltGen).calculateHash(unlockingKeyInput);

		return unlockingKeyModel;
	}

	/**
	 * The salt is the SHA-256 of "appCode;appVersion", shared by the store key and the
	 * unlocking-key model, so both change when either resource changes.
	 */
	private SaltGenerator prepareUnlockingKeyModelSaltGenerator() {
		byte[] saltInput =
				StringByteConverter.toBytes(String.format("%s;%s", getAppCode(), getAppVersion()));
		SimpleSaltGenerator saltGen = new SimpleSaltGenerator(
				new MessageDigestHashCalculator("SHA-256").calculateHash(saltInput));

		return saltGen;
	}


public boolean wasCurrentEulaAccepted() {
	String acceptedVersionCode = 
		sharedPreferences.getString(EULA_VERSION_CODE, null);
	// Acceptance is tied to the current EULA version code in resources, so changing that code
	// makes an earlier acceptance no longer count.
	return StringUtils.equals(getCurrentEulaVersionCode(), acceptedVersionCode);
}

public void setWasEulaAccepted(boolean b) {
	// Writes only when the requested state differs from the current one; false clears the stored
	// version code.
	if (wasCurrentEulaAccepted() != b) {
		if (b) {
			setStringProperty(EULA_VERSION_CODE, getCurrentEulaVersionCode());
		}
		else {
			setStringProperty(EULA_VERSION_CODE, null);
		}
	}
}

	private String getCurrentEulaVersionCode() {
		return appContext.getString(R.string.applicenseclient_eula_version_code);
	}

	/**
	 * Returns true only when a network is up and either no successful contact is stored, the clock
	 * is earlier than the last contact, or a week has passed and the last attempt was at least 10
	 * seconds ago.
	 */
	public boolean shouldCheckOnline() {
	     boolean shouldCheck = false;
	        if (isOnline()) {
	        	long lastTimeOnline = getLastTimeOnline();
	        	if (lastTimeOnline == -1) {
	        		shouldCheck =true;
	        	} else {
	        		long nowTime = System.currentTimeMillis();
	        		// A stored contact time in the future means the clock moved back, which forces
	        		// a check.
	        		if (lastTimeOnline > nowTime) {
	        			shouldCheck =true;
	        		} else if ((nowTime - lastTimeOnline) >= period) {
	        			// Example: last contact eight days ago (691,200,000 ms ≥ 604,800,000) but
	        			// last attempt 5 s ago gives false; with no stored attempt the default -1
	        			// makes the gap large enough.
	        			if ((nowTime - getLastTimeOnlineTry()) >= 10000) {
	        				// The attempt time is recorded only in this branch, limiting repeated
	        				// weekly checks to one per 10 seconds.
	        				setLastTimeOnlineTryToNow();
		        			shouldCheck =true;
	        			}
	        		}
	        	}
	        }

	    return shouldCheck;
	}

	private long getLastTimeOnline() {
        return sharedPreferences.getLong(APP_REGISTRATION_LAST_TIME_ONLINE, -1);
	}
	
	private void setLastTimeOnlineToNow() {
        sharedPreferences.putLong(APP_REGISTRATION_LAST_TIME_ONLINE, System.currentTimeMillis());
	}

	private long getLastTimeOnlineTry() {
        return sharedPreferences.getLong(APP_REGISTRATION_LAST_TIME_ONLINE_TRY, -1);
	}
	
	private void setLastTimeOnlineTryToNow() {
        sharedPreferences.putLong(APP_REGISTRATION_LAST_TIME_ONLINE_TRY, System.currentTimeMillis());
	}
	
	private boolean isOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    // Connecting state also counts, so a network still coming up is treated as online.
	    return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}
}

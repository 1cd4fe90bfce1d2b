package com.ibm.mobile.services.core.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import bolts.Continuation;
import bolts.Task;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.IBMCurrentDevice;
import com.ibm.mobile.services.core.IBMCurrentUser;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class holding all configuration items. 
 */
public final class IBMBluemixConfig {
	private static final String EXTERNAL_MAS_ERROR = "MAS internal error";
	private static final String TAG = IBMBluemixConfig.class.getName();
	private static final String DEFAULT_CONFIGURATION_JSON_FILE_PATH = "dev_config.json";
	private static final String STAGE1 = "stage1";
	private static final String BLUEMIX_DOMAIN = "bluemix.net";
	private static final String MAS_SERVICE_ENDPOINT = "$0/mas/v1/apps/$1/users";

	private static final String NEWLINE = "\n";
	private static final String HTTPS_SCHEME = "https";
	private static final String HTTP_SCHEME = "http";
	private static final String SUBZONE = "subzone";
	private static final String QUERY_PARAM_HOSTNAME = "hostname";
	
	private static final String PROPERTY_NAME_PLUGINS = "plugins";
	private static final String PROPERTY_NAME_LOG_LEVEL = "logCategories";
	private static final String MAS_USER_KEY = "user";
	private static final String MAS_UUID_KEY = "uuid";
	private static final String MAS_DEVICE_KEY = "device";

	private static final String SERVICE_PROPERTY_VERSION = "version";
	private static final String SLASH = "/";
	private static final String EMPTY_STRING = "";
	private static final String IBMLOCATION_CLASS_NAME = "com.ibm.mobile.services.location.IBMLocation";
	
    private static IBMBluemixConfig instance;
    
    private String rewriteDomain = null;
    private String version = null;
    private String applicationId = null;
    private String applicationSecret = null;
    private String baasUrl = null;
    private String applicationHostName = null;
    private String applicationVersion = null;
    private String applicationPackageName = null;
    
    private Context context;

	private IBMCurrentDeviceImpl currentDevice;
    private IBMCurrentUserImpl  currentUser;
    private IBMCurrentUserImpl  untrustedCurrentUser;

	private Map<String,JSONObject> pluginConfigurationMap;
	private Map<String,Object> configurationSettingsMap;
    
    private IBMBluemixConfig() {

    }

    /** Provides an instance of the IBMBluemixConfig class. */
    public synchronized static IBMBluemixConfig getInstance() {
        // Any call before a successful initializeConfiguration throws error 48.
        if (IBMBluemixConfig.instance == null) {
			throw new IBMBluemixException(
					48,
					"Cannot use IBMBluemixConfig until after IBMBluemix.initialize is called");
        }
        return IBMBluemixConfig.instance;
    }
    
    /**
     * Initialize the BAAS configuration for the application.
     * 
     * @param context      -  Android app context
     * @param applicationId - Valid applicationId.
     * @param applicationRoute - Valid applicationRoute.
     */
    public synchronized static void initializeConfiguration(IBMBluemix creator, Context context, String applicationId,
                                                String applicationSecret, String applicationRoute) {

        //guard against multiple or invalid initialization
        if (creator != null && IBMBluemixConfig.instance == null) {
            try {
                // The instance is built and logged completely before it is published, so
                // getInstance never hands out a partly initialized object.
                IBMBluemixConfig tempInstance = new IBMBluemixConfig();
                tempInstance.internalInitializeConfiguration(context, applicationId, applicationRoute, applicationSecret);

				StringBuffer message = new StringBuffer();
				message.append("IBMBluemixConfig initialized with:").append(NEWLINE);
				message.append("sdkVersion: ").append(tempInstance.getVersion()).append(NEWLINE);
				message.append("applicationId: ").append(tempInstance.getApplicationId()).append(NEWLINE);
				message.append("baasUrl: ").append(tempInstance.getBaaSUrl()).append(NEWLINE);
				message.append("applicationHostName: ").append(tempInstance.getApplicationHostName()).append(NEWLINE);
				message.append("X-Rewrite-Domain: ").append(tempInstance.rewriteDomain).append(NEWLINE);
				message.append("applicationVersion: ").append(tempInstance.getApplicationVersion()).append(NEWLINE);
				message.append("packageName: ").append(tempInstance.getApplicationPackageName()).append(NEWLINE);

                IBMCurrentDeviceImpl currentDevice = (IBMCurrentDeviceImpl)tempInstance.getCurrentDevice();
                message.append("deviceHardwareId: ").append(currentDevice.getHardwareId()).append(NEWLINE);
                message.append("deviceModel: ").append(currentDevice.getModel()).append(NEWLINE);
                message.append("devicePlatformId: ").append(currentDevice.getPlatform()).append(NEWLINE);
                message.append("devicePlatformVersion: ").append(currentDevice.getPlatformVersion()).append(NEWLINE);
                message.append("deviceName").append(currentDevice.getName()).append(NEWLINE);
                // The location is logged only when a provider is set and it has a last location.
                if (currentDevice.getLocationProvider() != null && currentDevice.getLocationProvider().getLastLocationAsString() != null) {
                    message.append("currentLocation").append(currentDevice.getLocationProvider().getLastLocationAsString()).append(NEWLINE);
                }

				IBMLogger.d(TAG, message.toString());
                IBMBluemixConfig.instance = tempInstance;
			} catch (Throwable t) {
                // After any failure no instance is kept, so a later initializeConfiguration call
                // can try again.
                IBMBluemixConfig.instance = null;
				if (t instanceof IBMBluemixException) {
					throw (IBMBluemixException)t;
				} else {
					throw new IBMBluemixException(46, t);
				}
			}
        }
    }

	public Task<IBMCurrentUser> clearSecurityToken() {
		// Returns the user that was current, already with its uuid cleared, or null when there was
		// none. The task is already completed.
		IBMCurrentUser tempUser = this.currentUser;
		if (this.currentUser != null) {
			this.currentUser.setUuid(null);
			this.currentUser = null;
		}
		return Task.forResult(tempUser);
	}
    
    /**
	 * Get the custom domain or bluemix.net hostname of the application
	 */
    public String getApplicationHostName() {
		return this.applicationHostName;
	}
    
    /**
     * Get Application ID
     * 
     * @return application id
     */
	public String getApplicationId() {
		return this.applicationId;
	}

	/**
	 * Get the application's package name
	 */
	public String getApplicationPackageName() {
		return this.applicationPackageName;
	}

	/**
	 * Get application secret
	 * 
	 * @return application secret
	 */
	public String getApplicationSecret() {
		return this.applicationSecret;
	}
	
	/**
	 * Get application version
	 * 
	 * @return application version
	 */
	public String getApplicationVersion() {
		return this.applicationVersion;
	}
	
	public String getBaaSUrl() {
		return this.baasUrl;
	}
	
	/**
	 * Get configuration setting
	 * 
	 * @return setting 
	 */
	public Object getConfiguationSetting(String key) {
		// Returns null for unknown keys. Settings exist only when dev_config.json was loaded.
		return this.configurationSettingsMap.get(key);
	}
	
	/**
	 * Get all configuration settings
	 * 
	 * @return JSONObject map of settings 
	 */
	public JSONObject getConfiguationSettings() {
		// Builds a new JSONObject from the settings map on every call.
		return new JSONObject(configurationSettingsMap);
	}
	
	public Context getContext() {
		return this.context;
	}
	
	public IBMCurrentDevice getCurrentDevice() {
		return this.currentDevice; 
	}

    public IBMCurrentUser getCurrentUser() {
        return this.currentUser; 
    }

	public JSONObject getPluginConfigurationSettings(String className) {
		JSONObject jsonObject = this.pluginConfigurationMap.get(className);

		// Never returns null: a class without configuration gets a fresh empty object.
		if (jsonObject == null) {
			jsonObject = new JSONObject();
		}

		return jsonObject;
	}

	/** Provide the rewrite domain associated with this application */
	public String getRewriteDomain() {
		return this.rewriteDomain;
	}

	public IBMCurrentUserImpl getUntrustedCurrentUser() {
		return this.untrustedCurrentUser;
	}
	
	/**
	 * SDK version 
	 * 
	 * @return The SDK version read from service.properties
	 */
	public String getVersion() {
		return this.version;
	}

	/**
     * Initializes the runtime configuration from the initialization arguments, the package info,
     * service.properties and the optional dev_config.json in the assets directory of the APK,
     * then configures the logger.
     * 
     * @param context      -  Android app context
	 * @param applicationId - Valid applicationId.
	 * @param applicationRoute - Valid applicationRoute.
	 * @param applicationSecret - Valid applicationSecret.
     */
	private void internalInitializeConfiguration(Context context, String applicationId, String applicationRoute, String applicationSecret) {
		try {
			this.context = context;
			// The maps are created before any parsing because parseConfiguration and
			// getConfiguationSetting below rely on them being non-null.
			this.pluginConfigurationMap =  new HashMap<String,JSONObject>();
			this.configurationSettingsMap = new HashMap<String, Object>();
			this.applicationPackageName = context.getPackageName();
			this.currentDevice = new IBMCurrentDeviceImpl(context);
			this.currentUser = null; 
			
			// Id and secret are rejected when null or whitespace only; the untrimmed value is what
			// gets stored.
			if (applicationId == null || applicationId.trim().equals(EMPTY_STRING)) {
				//applicationId is required
				throw new IBMBluemixException(42,
											"Initialization failed because no applicationId was specified");
			}
			//apply application ID
			this.applicationId = applicationId;
			
			if (applicationSecret == null || applicationSecret.trim().equals(EMPTY_STRING)) {
				//applicationSecret is required
				throw new IBMBluemixException(43,
											"Initialization failed because no applicationSecret was specified");
			}
			//apply application Secret
			this.applicationSecret = applicationSecret;
			
			// Unlike the id and secret, the route is not trimmed before this check, so a
			// whitespace-only route reaches setApplicationRoute.
			if (applicationRoute == null || applicationRoute.equals(EMPTY_STRING)) {
				//applicationRoute is required
				throw new IBMBluemixException(44,
						"Initialization failed because no applicationRoute was specified.");				
			} else {
				try {
					//set the IBMBluemixConfig fields here
					setApplicationRoute(applicationRoute);
				} catch (Exception e) {
					//If this failed something was invalid
					throw new IBMBluemixException(44,
							"Invalid applicationRoute: " + e.getLocalizedMessage());
				}
			}

			PackageManager manager = context.getPackageManager();
			try {
		        this.applicationVersion = 
		            manager.getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				IBMLogger.e(TAG, e.getLocalizedMessage());
				// A failed lookup of the own package is not fatal; the version falls back to
				// "0.0".
				this.applicationVersion = "0.0";
			}

			// Load the SDK version from the bundled service.properties file
			final Properties properties = new Properties();
			InputStream in = this.getClass().getResourceAsStream(
					"service.properties");
			// When service.properties is absent the version stays null without error. When it is
			// present it must define a non-empty "version", or initialization fails with error 47.
			if (null != in) {
				try {
					properties.load(in);

					this.version = properties
							.getProperty(SERVICE_PROPERTY_VERSION);
					if (this.version == null || this.version.equals(EMPTY_STRING)) {
						throw new IBMBluemixException(47,
								"No version set for IBMBluemix");
					}
				} catch (IOException e) {
					throw new IBMBluemixException(47,
							"Unable to parse service.properties file for " + 
							this.getClass().getCanonicalName(),
							e);
				} finally {
					// A close failure is also fatal. An exception thrown from this finally block
					// replaces any exception raised while loading.
					try {
						in.close();
					} catch (IOException e) {
						throw new IBMBluemixException(47,
								"Unable to close service.properties file for " + 
								this.getClass().getCanonicalName(),
								e);
					}
				}
			}

			//load optional default configuration
			try {
				//try to parse the dev json config from assets
				InputStream is = null;
				// A missing dev_config.json is skipped silently, and an unreadable or unparsable
				// one is only logged at debug level. In both cases initialization continues.
				try {
					is = this.context.getAssets().open(DEFAULT_CONFIGURATION_JSON_FILE_PATH);
					if (is != null) {
						try {
							//it was found, parse it
							JSONObject configJSON = IBMBluemixUtils.parseJsonStream(is);

							IBMLogger.w(TAG, "#### LOADING INTERNAL IBM DEVELOPMENT CONFIGURATION FROM: " +
									DEFAULT_CONFIGURATION_JSON_FILE_PATH + " file ####");

							// Duplicate plugin classes and malformed plugin entries raise a
							// RuntimeException here. The JSON and IO handlers below do not catch
							// it, so it fails the whole initialization with error 46.
							parseConfiguration(configJSON);
						} catch (JSONException e) {
							IBMLogger.d(TAG, "Failed to parse " + DEFAULT_CONFIGURATION_JSON_FILE_PATH + " file.", e);
						} finally {
							IBMBluemixUtils.closeQuietly(is);
						}
					}
				} catch (FileNotFoundException e) {
					//ignored since this file is optional
				}
			} catch (IOException e) {
				IBMLogger.d(TAG, DEFAULT_CONFIGURATION_JSON_FILE_PATH +
						" could not be parsed: ", e);
			}

			//configure the logger
			Object logLevelObject = this.getConfiguationSetting(PROPERTY_NAME_LOG_LEVEL);
			// A missing or non-array "logCategories" setting leaves the set empty. Entries that
			// cannot be read as strings are skipped.
			Set<String> logLevels = new HashSet<String>();
			if (logLevelObject instanceof JSONArray) {
				JSONArray logLevelArray = (JSONArray)logLevelObject;
				for (int i = 0; i < logLevelArray.length(); i++) {
					try {
						logLevels.add(logLevelArray.getString(i));
					} catch (JSONException e) {
						//not added
						IBMLogger.d(TAG, "Failed to load logLevel: " + e.getLocalizedMessage(), e);
					}
				}
			}

			//enable the updated log levels
			IBMLogger.initializeLogger(logLevels);
        } catch (Throwable t) {
			// Every failure leaves as IBMBluemixException, and other throwables are wrapped with
			// code 46.
			if (t instanceof IBMBluemixException) {
				throw (IBMBluemixException)t;
			} else {
				throw new IBMBluemixException(46, t);
			}
		}
	}

	private void parseConfiguration(JSONObject configurationJson) {
		try {
			//parse the plugin configurations
			JSONArray pluginsArray = null;
			if (configurationJson.has(PROPERTY_NAME_PLUGINS)) {
				pluginsArray = configurationJson.getJSONArray(PROPERTY_NAME_PLUGINS);
			}

			if (pluginsArray != null) {
				for (int i = 0; i < pluginsArray.length(); i++) {
					JSONObject pluginData = pluginsArray.getJSONObject(i);

					// Each plugin entry needs a "class" string. "parameters" is optional and
					// defaults to an empty object.
					String pluginClassName = pluginData.getString("class");
					JSONObject pluginParams = null;

					if (pluginData.has("parameters")) {
						pluginParams = pluginData.getJSONObject("parameters");
					} else {
						pluginParams = new JSONObject();
					}

					// A class name seen twice aborts the whole parse.
					if (pluginConfigurationMap.containsKey(pluginClassName)) {
						throw new RuntimeException("Duplicate plugin className " + pluginClassName);
					}

					//store the plugin configuration
					pluginConfigurationMap.put(pluginClassName, pluginParams);
				}
			}

			// All top-level keys, "plugins" included, are stored as raw JSON values in the
			// settings map.
			Iterator<?> keyIterator = configurationJson.keys();

			//store the rest of the data
			while (keyIterator.hasNext()) {
				Object keyObject = keyIterator.next();
				if (keyObject instanceof String) {
					String key = (String)keyObject;
					Object valueObject = configurationJson.get(key);
					configurationSettingsMap.put(key, valueObject);
				}
			}
		} catch (JSONException e) {
			// Like the duplicate check, this escapes as an unchecked exception rather than a
			// JSONException.
			throw new RuntimeException("Failed parsing settings from configuration.json");
		}
	}
    
    private String removeSlashes(String s) {
        // Trim the slashes.
         String trimmed = s;
         // Only one slash is stripped at each end, so "//app//" becomes "/app/". The argument must
         // be non-null.
         if (trimmed.startsWith(SLASH))  
             trimmed = trimmed.substring(1);  
         if (trimmed.endsWith(SLASH))
             trimmed = trimmed.substring(0, trimmed.length() - 1);
        
         return trimmed;
    } 
    
	/*
	 * Sets the backend route of the application and derives applicationHostName, baasUrl and rewriteDomain from it.
	 * A route without a scheme gets https; an http route containing "bluemix" is switched to https.
	 * The optional query parameters "hostname" and "subzone" override the host name and select the stage1 subzone.
	 * The fields are only updated when all derived values are resolved.
	 */
    public void setApplicationRoute(String applicationRoute) {
    	
    	//remove slashes before applying application route
    	if (applicationRoute != null && !applicationRoute.equals(EMPTY_STRING)) {
    		String actualApplicationRoute = removeSlashes(applicationRoute);
    		if (!actualApplicationRoute.startsWith(HTTP_SCHEME)) {
    			actualApplicationRoute = HTTPS_SCHEME + "://" + actualApplicationRoute;
    		} else if (!actualApplicationRoute.startsWith(HTTPS_SCHEME) && actualApplicationRoute.indexOf("bluemix") != -1) {
    			actualApplicationRoute = actualApplicationRoute.substring(HTTP_SCHEME.length());
        		actualApplicationRoute = HTTPS_SCHEME + actualApplicationRoute;
			}

    		URL url;
    		try {
    			// Any parse failure, including the stricter URI check, is rethrown unchecked.
    			// During initialization it surfaces as error 44 carrying the cause message.
    			url = new URL(actualApplicationRoute);
    			//force the conversion of URL to URI, which performs stringent checking against malformed
    			//URI strings
    			url.toURI().toURL();
    		} catch(Throwable e) {
    			throw new RuntimeException(e);
    		}
    		
    		//final hostname applied
    		String newApplicationHostName = null;
    		//final route applied
        	String newApplicationRoute = applicationRoute;
        	//rewrite domain
    		String newRewriteDomain = null;
    		
    		//base url
    		String newBaasUrl = null;
    		
    		//region
    		String regionInDomain = "ng";
    		
    		StringBuffer urlBuffer = new StringBuffer();
    		urlBuffer.append(url.getProtocol()).append("://").append(url.getHost());
			if (url.getPort() != -1) {
				urlBuffer.append(":").append(url.getPort());
			}
    		
    		//set the base url
			newBaasUrl = urlBuffer.toString();
			
			//check query params for subzone or hostname
			String subzone = null;
			String hostName = null;
			String query = url.getQuery(); 
			if (query != null) {
				// Values are used as written, without URL decoding. A parameter counts only with
				// exactly one "=", so "hostname=a=b" and a bare "hostname" are ignored. A repeated
				// name keeps its last value.
				String[] queryParams = query.split("&");
				for (String param : queryParams) {
					//only key=value pairs are considered
					String keyValues[] = param.split("=");
					// check if we have the matching param, then extract the individual value
					if (keyValues.length == 2) {
						if (keyValues[0].equals(SUBZONE)) {
							subzone = keyValues[1];
						} else if (keyValues[0].equals(QUERY_PARAM_HOSTNAME)) {
							hostName = keyValues[1];
						}
					}
				}
			}
			
			//split the host into its domain parts
			String[] urlPaths = url.getHost().split("\\.");
			
			//set the hostname
			if (hostName != null && !hostName.equals(EMPTY_STRING)) {
				//attempt to set based on optional hostname
				newApplicationHostName = hostName;
			} else if (urlPaths != null && urlPaths.length > 0) {
				//base hostname on prefix of full domain name
				newApplicationHostName = urlPaths[0];
			}
			
			//set the rewrite domain based on baasUrl
			if (newBaasUrl.indexOf(STAGE1) == -1) {
				//for a four-part host the region is the second part
				if (urlPaths != null && urlPaths.length == 4) {
					// Only a host of exactly four labels changes the region, so
					// "appname.eu-gb.bluemix.net" gives "eu-gb". Any other length keeps "ng" and
					// yields "ng.bluemix.net". A three-label custom domain is one such case.
					regionInDomain = urlPaths[urlPaths.length - 3];
				}
				
				//scenarios for the version of Bluemix are:
				//appname.ng.bluemix.net --> rewriteDomain = ng.bluemix.net
				//appname.eu-gb.bluemix.net --> rewriteDomain = eu-gb.bluemix.net
				//appname.au-syd.bluemix.net --> rewriteDomain = au-syd.bluemix.net
				//appname.eu-de.bluemix.net --> rewriteDomain = eu-de.bluemix.net
				newRewriteDomain = regionInDomain + "." + BLUEMIX_DOMAIN;
			} else {
				//for a five-part stage1 host the region is the third part
				if (urlPaths != null && urlPaths.length == 5) {
					// Only a five-label host changes the region here.
					// "app.stage1.eu-gb.bluemix.net" gives "eu-gb", and with subzone "dev" the
					// rewrite domain becomes "stage1-dev.eu-gb.bluemix.net".
					regionInDomain = urlPaths[urlPaths.length - 3];
				}
				
				if (subzone != null && !subzone.equals(EMPTY_STRING)) {
					//rewriteDomain = stage1-<subzone>.<region>.bluemix.net
					newRewriteDomain = "stage1-" + subzone + "." + regionInDomain + "." + BLUEMIX_DOMAIN;
				} else {
					//rewriteDomain = stage1.<region>.bluemix.net
					newRewriteDomain = "stage1." + regionInDomain + "." + BLUEMIX_DOMAIN;
				}
			}
    		//only store all the properties if they are resolved
    		if (newApplicationHostName != null && newRewriteDomain != null && !newApplicationHostName.equals(EMPTY_STRING)
    				&& !newApplicationRoute.equals(EMPTY_STRING) && !newBaasUrl.equals(EMPTY_STRING) && !newRewriteDomain.equals(EMPTY_STRING)) {
				// When any derived value is empty the previous fields are left untouched and no
				// error is raised. On first initialization they then stay null.
				this.applicationHostName = newApplicationHostName;
		    	this.baasUrl = newBaasUrl;
		    	this.rewriteDomain = newRewriteDomain;
    		}
    	}
    }
    
    public final void setLocationProvider(IBMLocationProvider locationProvider, Object sender) {
    	// Only a sender whose canonical class name is the IBMLocation class may install a
    	// provider. Others are logged and ignored, and a null sender throws.
    	if ( sender.getClass().getCanonicalName().equals(IBMLOCATION_CLASS_NAME)) {
    		((IBMCurrentDeviceImpl)this.getCurrentDevice()).setLocationProvider(locationProvider);
		} else {
			IBMLogger.w(TAG, sender.getClass().getCanonicalName() +
					" is not an approved IBMLocationProvider implementation.  Operation ignored.");
		}		
	}

	/**
	 * Call mas, check the results, and setup the user
	 */
	public Task<IBMCurrentUser> setSecurityToken(IBMBluemix.IBMSecurityProvider securityProvider, String securityToken) {
		final Task<IBMCurrentUser>.TaskCompletionSource taskSrc = Task.create();

		//reset the untrusted user
        IBMBluemixConfig.this.untrustedCurrentUser = new IBMCurrentUserImpl();
        IBMBluemixConfig.this.untrustedCurrentUser.setSecurityToken(securityToken);
        IBMBluemixConfig.this.untrustedCurrentUser.setSecurityProvider(securityProvider);

		// Invalid input is reported through the returned task, never thrown.
		if (securityProvider == null) {
			//sanity check
			taskSrc.setError(new IBMBluemixException(298,
					"Unrecognized security provider.  Cannot set security token."));
        	IBMBluemixConfig.this.untrustedCurrentUser = null;
			return taskSrc.getTask();	
		}
			
		//sanity check
		if (securityToken == null || securityToken.equals(EMPTY_STRING)) {
			taskSrc.setError(new IBMBluemixException(299,
					"Invalid security token.  Token cannot be null."));
        	IBMBluemixConfig.this.untrustedCurrentUser = null;
			return taskSrc.getTask();
		}

		try {
			// The callback promotes this call's own user, not whichever one a later call left in
			// the shared field.
			final IBMCurrentUserImpl untrustedUser = this.untrustedCurrentUser;
			IBMMutableHttpRequestImpl request  = new IBMMutableHttpRequestImpl();
			request.setMethod(IBMMutableHttpRequest.IBMHttpMethod.POST);
			URL checkAuthenticationURL = new URL(MAS_SERVICE_ENDPOINT.replaceFirst("\\$0", this.baasUrl).replaceFirst("\\$1", this.applicationId));
			
			request.setUrl(checkAuthenticationURL);
			request.sendRequest(this.untrustedCurrentUser).continueWith(new Continuation<IBMHttpResponse, Void>() {
				@Override
				public Void then(Task<IBMHttpResponse> task) throws Exception {
					String internalMasErrorMessage = null;
					String externalMasErrorMessage = null;
					String uuidOfUser = null; 
					String uuidOfDevice = null; 
					// Transport failures reach the caller only as error 300 with the generic
					// message; the cause goes to the debug log.
					if (task.isFaulted()) {
						IBMLogger.d(TAG, task.getError().getLocalizedMessage(), task.getError());
						taskSrc.setError(new IBMBluemixException(300, EXTERNAL_MAS_ERROR));
						IBMLogger.e(TAG, EXTERNAL_MAS_ERROR);
                        IBMBluemixConfig.this.untrustedCurrentUser = null;
					} else {		
						InputStream responseStream;
						try {
							IBMHttpResponse httpResponse = task.getResult();
							IBMLogger.d(TAG, "Call to MAS had httpResponse = " + httpResponse.getHttpResponseCode());
							responseStream = httpResponse.getInputStream();
							JSONObject jsonObject = IBMBluemixUtils.parseJsonStream(responseStream);
							if (jsonObject != null) {
								// A non-200 reply with a JSON body is reported to the caller with
								// that body in the message.
								if (httpResponse.getHttpResponseCode() != HttpURLConnection.HTTP_OK) {
									externalMasErrorMessage = "Invalid security token.  MAS response: " + jsonObject;
								} else {
									// lastField names the field being read, so a JSONException
									// reports which one was missing.
									String lastField = MAS_USER_KEY;
									try {
										//user key
										Object userJSONObj = jsonObject.get(lastField);
										if (userJSONObj instanceof JSONObject) {
											lastField = MAS_UUID_KEY;
											uuidOfUser = ((JSONObject)userJSONObj).getString(MAS_UUID_KEY);
											// If both the user and the device checks fail, the
											// device message is kept because it is written last.
											if (uuidOfUser == null || uuidOfUser.equals("")) {
												internalMasErrorMessage = "Missing user uuid";  
											}
										} else {
											internalMasErrorMessage = "Missing user json content";  
										}
										//device key
										lastField = MAS_DEVICE_KEY;
										Object deviceJSONObj = jsonObject.get(lastField);	
										if (deviceJSONObj instanceof JSONObject) {
											lastField = MAS_UUID_KEY;
											uuidOfDevice = ((JSONObject)deviceJSONObj).getString(MAS_UUID_KEY);
											if (uuidOfDevice == null || uuidOfDevice.equals("")) {
												internalMasErrorMessage = "Missing device uuid";  
											}
										} else {
											internalMasErrorMessage = "Missing device json content";  
										}
									} catch (JSONException e) {
										internalMasErrorMessage = "Missing " + lastField + " json content";
									}
								}
							} else {
								internalMasErrorMessage = "Response Body was empty";
							}
						} catch (Throwable t) {
							internalMasErrorMessage = "Unable to parse the JSON response from MAS:" + t.getLocalizedMessage();
						}

						try {
							if (internalMasErrorMessage == null && externalMasErrorMessage == null) {
                                IBMBluemixConfig.this.currentUser = untrustedUser;
								IBMBluemixConfig.this.untrustedCurrentUser = null;
								untrustedUser.setUuid(uuidOfUser);
								// A changed device uuid is only logged; the new value below
								// overwrites the stored one regardless.
								if (IBMBluemixConfig.this.currentDevice.getUuid() == null || IBMBluemixConfig.this.currentDevice.getUuid().equals(uuidOfDevice)) {
									//we expected the uuid of the device to always be the same value, or null if unset
								} else {
									//uuid of device changed - this should not happen
									IBMLogger.d(TAG, "uuid of device changed. This should not happen.  " +
											"Previous device uuid: " + IBMBluemixConfig.this.currentDevice.getUuid() +
											", New device uuid:  " + uuidOfDevice);
								}
                                IBMBluemixConfig.this.currentDevice.setUuid(uuidOfDevice);


								//Print a message with details of the updated security context 
								StringBuffer securityContextChangedMessage = new StringBuffer();
								securityContextChangedMessage.append("Security Token Changed: ").append(NEWLINE);
								securityContextChangedMessage.append("User uuid: ").append(IBMBluemixConfig.this.currentUser.getUuid()).append(NEWLINE);
								securityContextChangedMessage.append("Device uuid: ").append(IBMBluemixConfig.this.currentDevice.getUuid()).append(NEWLINE);
								// The provider is non-null here because a null provider was
								// rejected before the request.
								securityContextChangedMessage.append("Security Provider: ").append(IBMBluemixConfig.this.currentUser.getSecurityProvider().toString()).append(NEWLINE);

								//print the msg
								IBMLogger.d(TAG, securityContextChangedMessage.toString());

								//complete with result
								taskSrc.setResult(untrustedUser);
							} else {
								// Callers see a RuntimeException with the external message, while
								// internal details go to the debug log only.
								if (externalMasErrorMessage == null) {
									externalMasErrorMessage = EXTERNAL_MAS_ERROR;
								}
								taskSrc.setError(new RuntimeException(externalMasErrorMessage));
								IBMLogger.e(TAG, externalMasErrorMessage);
								if (internalMasErrorMessage != null) {
									IBMLogger.d(TAG, internalMasErrorMessage);
								}
                                IBMBluemixConfig.this.untrustedCurrentUser = null;
							}
						} catch (Throwable t) {
                            IBMBluemixConfig.this.untrustedCurrentUser = null;
							taskSrc.setError(new IBMBluemixException(46, t.getLocalizedMessage(), t));
						}
					}
			        // Cleared on every path, including success, where the user was already moved
			        // to currentUser.
			        IBMBluemixConfig.this.untrustedCurrentUser = null;
					return null;
				}
			});
		} catch (MalformedURLException e) {
			IBMLogger.d(TAG, e.getLocalizedMessage(), e);
			IBMLogger.e(TAG, EXTERNAL_MAS_ERROR);
			taskSrc.setError(new IBMBluemixException(46, EXTERNAL_MAS_ERROR));
            IBMBluemixConfig.this.untrustedCurrentUser = null;
		} catch (Throwable t) {
			IBMLogger.d(TAG, t.getLocalizedMessage(), t);
			IBMLogger.e(TAG, EXTERNAL_MAS_ERROR);
			taskSrc.setError(new IBMBluemixException(46, EXTERNAL_MAS_ERROR));
            IBMBluemixConfig.this.untrustedCurrentUser = null;
		}
		return taskSrc.getTask();
	}

}

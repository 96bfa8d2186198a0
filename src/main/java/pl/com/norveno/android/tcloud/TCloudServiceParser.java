/*
 * Reads a JSON service list into a TCloudServiceResponse. For each service it takes the name, the
 * description and the POST source paths of its GetCapabilities and GetData operations.
 * getPathForPostMethod scans an operation's methods array for the first entry whose method is
 * POST. A path stays null when its operation or that operation's POST entry is absent, and the
 * service is still added.
 */
package pl.com.norveno.android.tcloud;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCloudServiceParser {
	
	private static final String SERVICES_TAG = "services";
	private static final String SERVICE_NAME_TAG = "service";
	private static final String SERVICE_DESCRIPTION_TAG = "description";
	private static final String CAPABILITY_TAG = "capability";
	private static final String OPERATION_NAME_TAG = "name";
	private static final String OPERATION_METHOD_TAG = "method";
	private static final String OPERATION_SOURCE_TAG = "source";
	private static final String OPERATION_METHODS_TAG = "methods";
	private static final String OPERATIONS_TAG = "operations";
	
	private static final String POST_METHOD = "POST";
	private static final String GET_DATA_OP = "GetData";
	private static final String GET_CAPABILITIES_OP = "GetCapabilities";

	public TCloudServiceResponse parseResponse(JSONObject responseObject) throws JSONException {
		// org.json's getJSONArray and getJSONObject throw JSONException for a missing or mistyped
		// key rather than returning null.
		JSONArray serviceArray = responseObject.getJSONArray(SERVICES_TAG);
		List<TCloudServiceResponse.TCloudService> serviceList;
		if (serviceArray != null) {
			serviceList = new ArrayList<>(serviceArray.length());
			JSONObject serviceObject;
			for (int i = 0; i < serviceArray.length(); i++) {
				serviceObject = serviceArray.getJSONObject(i);
				
				String name = serviceObject.getString(SERVICE_NAME_TAG);
				String description = serviceObject.getString(SERVICE_DESCRIPTION_TAG);			
				JSONObject capabilityObject = serviceObject.getJSONObject(CAPABILITY_TAG);
				if (capabilityObject != null) {
					JSONArray operationsArray = capabilityObject.getJSONArray(OPERATIONS_TAG);
					if (operationsArray != null) {
						JSONObject operationObject;
						String getCapabilitiesPath = null;
						String getDataPath = null;
						// Operations other than the two named ones are skipped. If a name appears
						// twice, the later entry's path overwrites the earlier one, so operations
						// [GetData→"a", GetData→"b"] yield getDataPath "b".
						for (int j = 0; j < operationsArray.length(); j++) {
							operationObject = operationsArray.getJSONObject(j);
							if (GET_CAPABILITIES_OP.equals(operationObject.getString(OPERATION_NAME_TAG))) {
								getCapabilitiesPath = getPathForPostMethod(operationObject.getJSONArray(OPERATION_METHODS_TAG));
							} else if (GET_DATA_OP.equals(operationObject.getString(OPERATION_NAME_TAG))) {
								getDataPath = getPathForPostMethod(operationObject.getJSONArray(OPERATION_METHODS_TAG));
							}							
						}
						TCloudServiceResponse.TCloudService service = new TCloudServiceResponse.TCloudService(name, description, getDataPath, getCapabilitiesPath);
						serviceList.add(service);
					}
				}
			}
		} else {
			serviceList = new ArrayList<>(0);
		}

		return new TCloudServiceResponse(serviceList);
	}
	
	/**
	 * Returns the source of the first entry whose method is exactly "POST", or null if none
	 * matches. An entry that lacks the method or source key throws JSONException.
	 */
	private String getPathForPostMethod(JSONArray methodsObject) throws JSONException {
		for (int i = 0; i < methodsObject.length(); i++) {
			JSONObject methodObject = methodsObject.getJSONObject(i);
			if (POST_METHOD.equals(methodObject.getString(OPERATION_METHOD_TAG))) {
				return methodObject.getString(OPERATION_SOURCE_TAG);
			}
		}
		return null;
	}
}

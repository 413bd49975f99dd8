/*
 * Posts a JSON body to the push backend and hands back the response body as a String, or null on
 * any failure. The caller passes a JSON string and a path. sendToPushServer adds the access key
 * and wraps the body with the JSON Accept and Content-Type headers built once in the constructor.
 * It then POSTs it to the registration URL from Consts with that path appended.
 */
package com.obdenia.luckybingo.push;

import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.luckybingo.utils.ObdeNiaLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Sends the received registration_id as JSON to the push backend
 * and returns the backend's response body.
 */
public class C2DMRegistrationIDRegistrar{
	
	private static final String accessKey = "YOUR_ACCESS_KEY";
	private final ObdeNiaLogger llLogger;
	private final RestTemplate restTemplate;
	private final HttpHeaders requestHeaders;

	public C2DMRegistrationIDRegistrar(String appLoggingHeader){
		
		llLogger = new ObdeNiaLogger(appLoggingHeader + getClass().getName());
		
		restTemplate = new RestTemplate(true); // true: with the default message converters (String among them)
		requestHeaders = new HttpHeaders();
		List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
		acceptableMediaTypes.add(new MediaType(MediaType.APPLICATION_JSON,null));
		requestHeaders.setAccept(acceptableMediaTypes);
		requestHeaders.setContentType(MediaType.APPLICATION_JSON);    
	}
	
	public String sendToPushServer(String jsonString, String urlPath){
		
		llLogger.debugLog("POST "+ urlPath + " jsonString: "+ jsonString);

		try {
			JSONObject json = new JSONObject(jsonString);
			// Every request carries the access key as an extra "access_key" field beside the
			// caller's own fields.
			json.put("access_key", accessKey);
			
			HttpEntity<String> requestEntity = new HttpEntity<String>(json.toString(),requestHeaders);
			llLogger.debugLog("backend sending");
			
			ResponseEntity<String> response = restTemplate.exchange(Consts.getC2DMRegistrationUrl() + urlPath, HttpMethod.POST, requestEntity,String.class);
			llLogger.debugLog("backend response: "+ response.getBody());
			
			return response.getBody();
		}catch(Exception ex){
			
			ex.printStackTrace();
			
			llLogger.debugLog("backend error: "+ "no response from backend");
			
			// Null covers every failure, including an unparseable jsonString or an error status
			// that RestTemplate raises as an exception, and registerDevice then saves no
			// registration id.
			return null;
		}
	}
}

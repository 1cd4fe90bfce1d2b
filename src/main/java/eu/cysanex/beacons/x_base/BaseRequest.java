/*
 * Wraps a Volley string request so that a caller gets the reply already converted to T through a
 * Callback. All constructors funnel into the one taking seven arguments, which places parameters
 * in the query string or the body depending on the method and on whether a JSON object is given,
 * and builds a VolleyRequest carrying that body. run() adds the request to one static queue shared
 * by every instance. The reply passes through adaptResponse and getResponse, which picks the
 * conversion from the type argument a subclass binds, and parsing failures and Volley errors both
 * end in Callback.onError.
 */
package eu.cysanex.beacons.x_base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * T must be fixed by a subclass declaration such as extends BaseRequest<User>, or an anonymous
 * subclass, because getResponse reads it from the generic superclass.
 */
public class BaseRequest<T> implements Runnable
{
	/**
	 * ********************************************************** Constants **********************************************************
	 */
	protected static final String BASE_URL = "";

	/**
	 * ********************************************************** Fields & Members **********************************************************
	 */
	protected Context context;
	/**
	 * Created by the first run() from that request's context and shared by all instances
	 * afterwards.
	 */
	private static RequestQueue requestQueue;
	public VolleyRequest volleyRequest;

	/**
	 * ********************************************************** Constructors & Bootstrap methods **********************************************************
	 */

	public abstract static class Callback<T>
	{
		public abstract void onResponse(T response);

		/**
		 * The default shows the message in a dialog only when context is an Activity that is not
		 * finishing; otherwise the error is dropped. Override to handle errors another way.
		 */
		public void onError(Context context, Exception exception)
		{
			if (context instanceof Activity && !((Activity) context).isFinishing())
				new AlertDialog.Builder(context).setMessage(exception.getMessage()).setPositiveButton("OK", null).show();
		}
	}

	// GET
	public BaseRequest(Context context, String url, Callback<T> callback)
	{
		this(context, Request.Method.GET, url, null, null, null, callback);
	}

	// GET with params
	public BaseRequest(Context context, String url, String[] paramNames, Object[] paramValues, Callback<T> callback)
	{
		this(context, Request.Method.GET, url, paramNames, paramValues, null, callback);
	}

	// any method with params
	public BaseRequest(Context context, int method, String url, String[] paramNames, Object[] paramValues, Callback<T> callback)
	{
		this(context, method, url, paramNames, paramValues, null, callback);
	}

	// POST json
	public BaseRequest(Context context, String url, Object jsonData, Callback<T> callback)
	{
		this(context, Request.Method.POST, url, null, null, jsonData, callback);
	}

	// POST or PUT json
	public BaseRequest(Context context, int method, String url, Object jsonData, Callback<T> callback)
	{
		this(context, method, url, null, null, jsonData, callback);
	}

	// POST with params and json
	public BaseRequest(Context context, String url, String[] paramNames, Object[] paramValues, Object jsonData, Callback<T> callback)
	{
		this(context, Request.Method.POST, url, paramNames, paramValues, jsonData, callback);
	}

	// POST or PUT with params and json
	public BaseRequest(Context context, int method, String url, String[] paramNames, Object[] paramValues, Object jsonData, Callback<T> callback)
	{
		this.context = context;

		String bodyContentType = null;
		Object bodyData = null;

		// GET puts every parameter in the query string. Other methods without jsonData put
		// parameters in the body, as multipart if any value is a File, else as a form map. With
		// jsonData, parameters go in the query string and jsonData becomes the body.
		if (method == Request.Method.GET)
		{
			url = this.getUrlWithParams(url, paramNames, paramValues);
		}
		else if (jsonData == null)
		{
			// The other branches get the base URL through getUrlWithParams; here it is prepended
			// directly.
			url = this.getBaseUrl() + url;

			// check if there are any files to supply
			boolean multipart = false;

			if (paramValues != null)
			{
				for (Object item : paramValues)
				{
					if (item instanceof File)
					{
						multipart = true;
						break;
					}
				}
			}

			// send params with body in requested format
			if (multipart)
			{
				// The multipart entity is written out in full, so file contents are held in memory
				// as one byte array.
				Pair<String, byte[]> contentTypeAndRawBodyMultipart = this.getContentTypeAndRawBodyMultipart(paramNames, paramValues);
				bodyContentType = contentTypeAndRawBodyMultipart.first;
				bodyData = contentTypeAndRawBodyMultipart.second;
			}
			else
				bodyData = this.getParamsForBody(paramNames, paramValues);
		}
		else
		{
			url = this.getUrlWithParams(url, paramNames, paramValues);

			Pair<String, byte[]> contentTypeAndRawBodyObject = this.getContentTypeAndRawBodyObject(jsonData);
			bodyContentType = contentTypeAndRawBodyObject.first;
			bodyData = contentTypeAndRawBodyObject.second;
		}

		// Conversion runs inside the try so that a bad reply, or a T that cannot be read from the
		// superclass, reaches onError instead of escaping the Volley listener. With a null
		// callback the reply is ignored.
		Response.Listener<String> listener = new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				if (callback != null)
				{
					try
					{
						callback.onResponse(BaseRequest.this.getResponse(response));
					}
					catch (Exception exception)
					{
						callback.onError(BaseRequest.this.context, exception);
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (callback != null) callback.onError(BaseRequest.this.context, error);
			}
		};

		this.volleyRequest = new VolleyRequest(method, url, bodyContentType, bodyData, listener, errorListener);
	}

	protected String getBaseUrl()
	{
		return BASE_URL;
	}

	/**
	 * Builds ?name=value&... in array order, URL-encoding values as UTF-8 and skipping null
	 * values; names must line up with values by index. E.g. names {"q","p"} and values {"a b",
	 * null} give base + url + "?q=a+b".
	 */
	private String getUrlWithParams(String url, String[] paramNames, Object[] paramValues)
	{
		String params = "";

		for (int i = 0; paramValues != null && i < paramValues.length; i++)
		{
			Object value = paramValues[i];

			try
			{
				if (value != null) params += (params.length() == 0 ? "?" : "&") + paramNames[i] + "=" + URLEncoder.encode(paramValues[i].toString(), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}

		return this.getBaseUrl() + url + params;
	}

	/**
	 * Returns null for a null array, so VolleyRequest falls back to Volley's own getParams; null
	 * values are left out of the map.
	 */
	private HashMap<String, String> getParamsForBody(String[] paramNames, Object[] paramValues)
	{
		HashMap<String, String> paramsForBody;

		if (paramValues == null) paramsForBody = null;
		else
		{
			paramsForBody = new HashMap<String, String>();

			for (int i = 0; i < paramValues.length; i++)
				if (paramValues[i] != null) paramsForBody.put(paramNames[i], paramValues[i].toString());
		}

		return paramsForBody;
	}

	private Pair<String, byte[]> getContentTypeAndRawBodyObject(Object bodyData)
	{
		String contentType;
		byte[] rawBody;

		// The body format follows the runtime type: raw bytes, plain text, a JSONObject's text, or
		// any other object serialized with Gson. The text forms use getBytes() with the platform
		// default charset.
		if (bodyData instanceof byte[])
		{
			contentType = "application/octet-stream";
			rawBody = (byte[]) bodyData;
		}
		else if (bodyData instanceof String)
		{
			contentType = "text/plain";
			rawBody = bodyData.toString().getBytes();
		}
		else if (bodyData instanceof JSONObject)
		{
			contentType = "application/json";
			rawBody = bodyData.toString().getBytes();
		}
		else
		{
			contentType = "application/json";
			rawBody = new Gson().toJson(bodyData).getBytes();
		}

		return new Pair<String, byte[]>(contentType, rawBody);
	}

	private Pair<String, byte[]> getContentTypeAndRawBodyMultipart(String[] paramNames, Object[] paramValues)
	{
		MultipartEntity multipartEntity = new MultipartEntity();

		// Each non-null value becomes a part under its index-matched name: a File as a file part,
		// anything else as UTF-8 text.
		for (int i = 0; i < paramValues.length; i++)
			if (paramValues[i] != null)
				if (paramValues[i] instanceof File)
					multipartEntity.addPart(paramNames[i], new FileBody((File) paramValues[i]));
				else
				{
					try
					{
						multipartEntity.addPart(paramNames[i], new StringBody(paramValues[i].toString(), Charset.forName("UTF-8")));
					}
					catch (UnsupportedEncodingException e)
					{
					}
				}

		// The content type carries the boundary this entity generated, so it must come from the
		// same entity that writes the body.
		String contentType = multipartEntity.getContentType().getValue();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			multipartEntity.writeTo(baos);
		}
		catch (IOException e)
		{
		}
		byte[] rawBody = baos.toByteArray();

		return new Pair<String, byte[]>(contentType, rawBody);
	}

	@SuppressWarnings("unchecked")
	private T getResponse(String responseContent) throws Exception
	{
		// adaptResponse runs first, so subclasses can reshape the raw text before conversion.
		responseContent = this.adaptResponse(responseContent);
		Object object = responseContent;

		// determine parameterized type
		Type responseType = ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];

		// Void yields null, byte[] the ISO-8859-1 bytes matching parseNetworkResponse, String the
		// text as is, JSONObject a parsed object, and any other type a Gson result.
		if (this.isTypeOfClass(responseType, Void.class)) object = null;
		else if (this.isTypeOfClass(responseType, byte[].class)) object = responseContent.getBytes("ISO-8859-1");
		else if (this.isTypeOfClass(responseType, String.class)) object = responseContent;
		else if (this.isTypeOfClass(responseType, JSONObject.class)) object = new JSONObject(responseContent);
		else object = new Gson().fromJson(responseContent, responseType);

		return (T) object;
	}

	protected String adaptResponse(String response) throws Exception
	{
		return response;
	}

	/**
	 * Compares the printed forms without the "class " prefix. byte[].class prints as "[B"; a type
	 * printed as "byte[]" also matches through the second test, since it ends with "[]" and its
	 * first letter 'b' equals the lowercased second character of "[B".
	 */
	private boolean isTypeOfClass(Type type, Class<?> clazz)
	{
		String typeString = type.toString().replace("class ", "");
		String classString = clazz.toString().replace("class ", "");

		return typeString.equals(classString) || (classString.matches("\\[.") && typeString.endsWith("[]") && typeString.charAt(0) == classString.toLowerCase().charAt(1));
	}

	public void setTag(Object tag)
	{
		this.volleyRequest.setTag(tag);
	}

	public void cancel()
	{
		this.volleyRequest.cancel();
	}

	/**
	 * ********************************************************** Execution methods **********************************************************
	 */

	public void run()
	{
		// The queue is built once, from the context of the first request that runs.
		if (BaseRequest.requestQueue == null)
		{
			BaseRequest.requestQueue = Volley.newRequestQueue(this.context);
		}

		BaseRequest.requestQueue.add(this.volleyRequest);
	}

	/**
	 * Before any run() the queue is null; the NullPointerException is swallowed so cancelling then
	 * does nothing.
	 */
	public static void cancelAll(final Object tag)
	{
		try
		{
			BaseRequest.requestQueue.cancelAll(tag);
		}
		catch (NullPointerException e)
		{
		}
	}

	public static void cancelAll(RequestQueue.RequestFilter filter)
	{
		try
		{
			BaseRequest.requestQueue.cancelAll(filter);
		}
		catch (NullPointerException e)
		{
		}
	}

	/**
	 * ********************************************************** VolleyRequests **********************************************************
	 */

	private class VolleyRequest extends StringRequest
	{
		private String bodyContentType;
		private HashMap<String, String> paramsForBody;
		private byte[] rawBody;

		private VolleyRequest(int method, String url, String bodyContentType, Object bodyData, Response.Listener<String> listener, Response.ErrorListener errorListener)
		{
			super(method, url, listener, errorListener);

			this.bodyContentType = bodyContentType;

			// A HashMap body is sent as form parameters through Volley's default getBody; a byte[]
			// is sent as is; null leaves both unset so Volley's defaults apply.
			if (bodyData instanceof HashMap)
				this.paramsForBody = (HashMap<String, String>) bodyData;
			else if (bodyData instanceof byte[])
				this.rawBody = (byte[]) bodyData;
		}

		@Override
		protected Map<String, String> getParams() throws AuthFailureError
		{
			return this.paramsForBody != null ? this.paramsForBody : super.getParams();
		}

		@Override
		public String getBodyContentType()
		{
			// Null here means a form body or none, so Volley's default content type is used.
			return this.bodyContentType != null ? this.bodyContentType : super.getBodyContentType();
		}

		@Override
		public byte[] getBody() throws AuthFailureError
		{
			return this.rawBody != null ? this.rawBody : super.getBody();
		}

		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response)
		{
			// A byte[] result is read as ISO-8859-1 whatever charset the headers name, so that
			// getResponse turns it back into the body's bytes unchanged.
			Type type = BaseRequest.this.getClass().getGenericSuperclass();
			// Only a subclass binding T to byte[] takes the ISO-8859-1 path; other requests use
			// StringRequest's header-based charset.
			if (type instanceof ParameterizedType && isTypeOfClass(((ParameterizedType) type).getActualTypeArguments()[0], byte[].class))
				return Response.success(new String(response.data, Charset.forName("ISO-8859-1")), HttpHeaderParser.parseCacheHeaders(response));
			return super.parseNetworkResponse(response);
		}
	}
}

/*
 * Queues HTTP API calls and runs them one at a time on a dedicated worker thread through a shared
 * Apache HttpClient, reporting each result code and parsed body to the caller's listener and then,
 * via a Handler and the engine's message looper, to everyone listening on that command name. init
 * must run before any request: it reads the network type, builds the client, creates the queue and
 * starts the worker, while uninit cancels everything, stops the worker and shuts the connection
 * manager down. Every URL carries a signed query string from getRequestParam built from config
 * values and the token. Replies are parsed with Gson into the caller's type and read as CommonRes
 * for the result code, server time and redirect hint. The Sync variants bypass the queue and block
 * the calling thread.
 */
package com.dw.bcamera.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.btime.webser.commons.api.CommonRes;
import com.dw.bcamera.util.Utils;
import com.dw.common.GsonUtil;
import com.dw.common.Sha1Util;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.GenericSignatureFormatError;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CloudCommand {
	
	private static final String TAG = "RPCClient";
	
	/**
	 * generateRequestID resets its counter once the counter exceeds this value, so issued ids run
	 * from 1 to this value plus one and never overflow int.
	 */
	private static final int MAX_REQUEST_ID = 2147483632;

	/**
	 * One queued call; canceled is set by cancel or cancelAll while the call is running, and
	 * schedule's finally block then reports it with code -1.
	 */
	private static class Request{
		int id;
		String api;
		boolean isGet = false;
		Type resClass;
		HashMap<String, Object> requestParam = null;
		Object requestBody = null;
		OnResponseListener listener = null;
		OnRunGetListener onRunGetListener = null;
		boolean canceled = false;
		
		Request(int id){
			this.id = id;
		}
	}
	
	/**
	 * 在发起一个GET请求后，在发起网络请求之前会执行此回调
	 * 如果有返回值，则不会继续往后台发起网络请求，而会直接返回该回调返回的数据
	 * 
	 */
	public interface OnRunGetListener{
		/**
		 * 在发起一个GET请求后，在发起网络请求之前会执行此回调
		 * 如果有返回值，则不会继续往后台发起网络请求，而会直接返回该回调返回的数据
		 * 
		 * @param requestParam
		 * @return 如果返回值为空，则后续继续发起网络请求，若不为空，则直接将该返回值返回给调用者
		 */
		public Object onRunGet(HashMap<String, Object> requestParam);
	}
	
	/**
	 * onResponse runs on the worker thread, or on the cancelling thread for requests still queued;
	 * afterResponse is posted to mHandler and so runs on the thread that constructed this object.
	 */
	public interface OnResponseListener {
		
		public void onResponse(int request, int resultCode, Object resultObject);
		
		/**
		 * 如果注册了这个监听,在后晌应式,速度要比onResponse慢,为了流畅，如果可能对用户交互逻辑无影响，
		 * 建议使用onResponse方法
		 * @param id
		 * @param resultCode
		 * @param resultObject
		 * @param extraParam 将该请求的请求参数通过extraParam传递过来
		 */
		public void afterResponse(int id, int resultCode, Object resultObject,
				Bundle extraParam);
	}
	
	/**
	 * Applied to every client's parameters in createHttpParams.
	 */
	public static final int SOCKET_BUFFER_SIZE = 8 * 1024;

	/**
	 * 默认连接超时时间（毫秒）
	 */
	public static final int TIMEOUT_CONNECTION = 30000;
	
	/**
	 * createHttpParams uses this, together with TIMEOUT_SOCKET_2G, for any network that is not
	 * wifi, not only 2G.
	 */
	public static final int TIMEOUT_CONNECTION_2G = 10000;
	/**
	 * 默认响应超时时间（毫秒）<br>
	 * 连接服务器成功后，在接收数据时的超时
	 */
	public static final int TIMEOUT_SOCKET = 90000;
	
	/**
	 * 2G网络下默认响应超时时间（毫秒）<br>
	 * 连接服务器成功后，在接收数据时的超时
	 */
	public static final int TIMEOUT_SOCKET_2G = 20000;
	
	/**
	 * Used with TIMEOUT_SOCKET_WIFI when the last network check reported wifi.
	 */
	public static final int TIMEOUT_CONNECTION_WIFI = 10000;
	/**
	 * wifi网络下默认响应超时时间（毫秒）<br>
	 * 连接服务器成功后，在接收数据时的超时
	 */
	public static final int TIMEOUT_SOCKET_WIFI = 10000;
	
	/**
	 * Calls schedule in a loop; created by init and released by uninit.
	 */
	private ScheduleThread mWorkThread;
	/**
	 * FIFO of pending requests; its own monitor pairs addRequestQueue's notifyAll with schedule's
	 * wait.
	 */
	private Queue<Request> mRequestQueue;
	
	/**
	 * Guarded by mHttpClientLock; set to null by switchNetworkType or after a canceled request,
	 * and rebuilt by schedule before the next call.
	 */
	private HttpClient mHttpClient = null;
	/**
	 * Created on the first createHttpClient and replaced by changeParams; clients built later take
	 * whatever object is current.
	 */
	private HttpParams mHttpParameters = null;
	//最后判断是否是wifi网络
	private boolean mLastIsWifi = false;
	private Gson mGson = GsonUtil.createGson();
	/**
	 * Guarded by mCurRequestLock so cancel and cancelAll can find and flag the call in flight.
	 */
	private Request mCurrentRequest = null;
	private final Object mCurRequestLock = new Object();
	private final Object mHttpClientLock = new Object();
	
	/**
	 * Last issued id, guarded by mRequestIDLock.
	 */
	private int mRequestID = 0;
    private final Object mRequestIDLock = new Object();
    private BTMessageLooper messageLooper = null;
    private Context mContext;
    /**
     * Bound to the looper of the constructing thread, so that thread must have one.
     */
    private final Handler mHandler = new Handler();
    private String mTaskName;

    /**
     * taskName becomes the worker thread's name; null gives the default "RPC thread".
     */
    public CloudCommand( final String taskName){
    	mTaskName = taskName;
    }
	/**
	 * The order matters: the network check must precede initHttpClient so the right timeouts are
	 * chosen, and the queue must exist before the worker starts because schedule synchronizes on
	 * it.
	 */
	public void init(Context context) {
		mContext = context;
		// The result is kept as the wifi flag that picks timeouts in createHttpParams and that
		// schedule compares against before each request.
		mLastIsWifi = Utils.networkIsAvailable(context, 1);
		BTEngine engin  = BTEngine.singleton();
		messageLooper = engin.getMessageLooper();
		initHttpClient();
		mRequestQueue = new LinkedList<>();
		initWorkThread();
	}
	
	/**
	 * Stops the worker: stopRequest sets the loop flag, interrupt wakes a schedule blocked in
	 * wait, and join then waits for the loop to exit; cancelAll first shuts down any call in
	 * flight so join does not wait out its timeout.
	 */
	public void uninit() {
		//清空之前的请求
		cancelAll();
		//修改运行线程优先级
		mWorkThread.setPriority(mWorkThread.getPriority() + 3);
		//设置结束标志
		mWorkThread.stopRequest();
		//唤醒等待请求队列的线程
		mWorkThread.interrupt();
		//切换线程
		Thread.yield();
		try {
			mWorkThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		//关闭http连接
		connectShutDown();
		// Clearing the field means a later request would need init again to get a worker.
		if (mWorkThread != null) {
			mWorkThread = null;
		}
		mHandler.removeMessages(0);
		System.gc();
	}
	
	/**
	 * May return null after switchNetworkType or a canceled request until schedule rebuilds the
	 * client.
	 */
	public HttpClient getHttpClient() {
		return mHttpClient;
	}
	
	/**
	 * Result is host + cmd + "?" + signed parameters; throws TokenException when no token is
	 * stored and cmd is not "/auth".
	 */
	public static String getAPIUrl(String cmd, HashMap<String, Object> params)
			throws TokenException {
		return getConnectUrl(cmd) + getRequestParam(cmd, params);
	}
	
	/**
	 * Unlike the other overload, the base url is given, and the parameters hold only the config
	 * values added by getRequestParam.
	 */
	public static String getAPIUrl(String url, String cmd) throws TokenException {
		return url+cmd+"?"+getRequestParam(cmd, null);
	}
	
	/**
	 * Returns true only when the health-check endpoint answers with a CommonRes whose rc is 0.
	 * With a caUrl, the CA certificate is downloaded and the check is sent over HTTPS trusting
	 * only that certificate; otherwise a default connection is used. Every failure, including a
	 * TokenException from getAPIUrl, ends as false.
	 */
	public static boolean checkHealth(String api, String caUrl, boolean isHttps) {
		if (isHttps && TextUtils.isEmpty(caUrl)) {
			return false;
		}
		InputStream caInput = null;
		HttpURLConnection conn = null;
		if (!TextUtils.isEmpty(caUrl)) {
			try {
				URL url = new URL(caUrl);
				conn = (HttpURLConnection) url.openConnection();
				caInput = conn.getInputStream();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (api.endsWith(File.separator)) {
			api = api.substring(0, api.length() - 1);
		}
		
		String jsonStr = null;
		if (caInput != null) {
			HttpsURLConnection urlConnection = null;
			try {
				//生成证书
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				if (cf == null) {
					return false;
				}
				Certificate ca = null;
				// The CA stream and its connection are released right after parsing, even if
				// generateCertificate throws.
				try {
					ca = cf.generateCertificate(caInput);
				} finally {
					caInput.close();
					if (conn != null) {
						conn.disconnect();
					}
				}
				if (ca == null) {
					return false;
				}
	
				//生成keyStore
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				if (keyStore == null) {
					return false;
				}
				// An empty load is required before setCertificateEntry can add the downloaded CA.
				keyStore.load(null, null);
				keyStore.setCertificateEntry("ca", ca);
	
				//将证书加入到trustManager中
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				if (tmf == null) {
					return false;
				}
				tmf.init(keyStore);
	
				//https对象
				SSLContext context = SSLContext.getInstance("TLS");
				if (context == null) {
					return false;
				}
				context.init(null, tmf.getTrustManagers(), null);
				
				URL url = new URL(getAPIUrl(api, "/commons/health/check/get"));
				urlConnection = (HttpsURLConnection)url.openConnection();
				urlConnection.setSSLSocketFactory(context.getSocketFactory());
				jsonStr = stream2String(urlConnection.getInputStream());
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		} else {
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(getAPIUrl(api, "/commons/health/check/get"));
				urlConnection = (HttpURLConnection)url.openConnection();
				jsonStr = stream2String(urlConnection.getInputStream());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
		
		// No body, or an empty one, counts as unhealthy.
		if (TextUtils.isEmpty(jsonStr)) {
			return false;
		}
		
		try {
			Gson gson = GsonUtil.createGson();
			CommonRes res = gson.fromJson(jsonStr, CommonRes.class);
			if (res != null && res.getRc() == 0) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
	/**
	 * readLine strips line terminators, so the lines are joined with nothing between them; a null
	 * stream gives null.
	 */
	private static String stream2String(InputStream in) throws IOException {
		if (in != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder result = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
			return result.toString();
		}
		return null;
	}
	
    /**
     * Drops the client after closing its connections; schedule builds a new one and re-checks the
     * network type before the next request.
     */
    public void switchNetworkType() {
        synchronized (mHttpClientLock) {
            if (mHttpClient != null) {
                mHttpClient.getConnectionManager().shutdown();
                mHttpClient = null;
            }
        }
    }
    
	/**
	 * Wifi gets 10 s to connect and 10 s to read; any other network gets 10 s to connect and 20 s
	 * to read.
	 */
	private HttpParams createHttpParams(boolean isWifi) {
		final HttpParams params = new BasicHttpParams();
		if (isWifi) {
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION_WIFI);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET_WIFI);
		} else {
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION_2G);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET_2G);
		}
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
		return params;
	}
	
	/**
	 * Only the http scheme on port 80 is registered with the connection manager, and any exception
	 * during setup yields null.
	 */
	private HttpClient createHttpClient() {
		if (mHttpParameters == null) {
			mHttpParameters = createHttpParams(mLastIsWifi);
		}
		HttpClient httpclient = null;
        try {
            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            final ClientConnectionManager manager = new ThreadSafeClientConnManager(mHttpParameters, schemeRegistry);
            
            httpclient = new DefaultHttpClient(manager, mHttpParameters);
            final ArrayList<BasicHeader> heads = new ArrayList<BasicHeader>();
        	// On 2G a "Connection: Close" default header is added; otherwise the header list stays
        	// empty.
        	if (Utils.is2GNetwork(mContext)) {
    			BasicHeader close = new BasicHeader("Connection", "Close");
    			heads.add(close);
    		}
    		// DefaultHttpClient adds the headers under this parameter name to every request it
    		// sends.
    		httpclient.getParams().setParameter("http.default-headers", heads);
        } catch (Exception e) {
        }
        return httpclient;
	}
	
	private void initHttpClient() {
		mHttpClient = createHttpClient();
	}
	
	private void initWorkThread() {
		// If thread creation fails, the error is swallowed and no worker runs.
		try {
			mWorkThread = new ScheduleThread(this);
			if (mTaskName !=null ){
				mWorkThread.setName(mTaskName);
			} else {
				mWorkThread.setName("RPC thread");
			}
			mWorkThread.start();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
		}
	}
	
	/**
	 * Closes the client's connections but keeps the field; cancel uses this to make a blocked
	 * execute fail so schedule's finally block can report the cancel.
	 */
	private void connectShutDown() {
		synchronized (mHttpClientLock) {
			if (mHttpClient != null) {
				mHttpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Checks the volatile flag only between schedule calls, so a schedule blocked in wait must be
	 * interrupted for stopRequest to take effect.
	 */
	private static final class ScheduleThread extends Thread {
		CloudCommand mRPCClient;
		private volatile boolean mstopRequested;

		public ScheduleThread(CloudCommand client) {
			mRPCClient = client;
			mstopRequested = false;
		}

		public void run() {
			while (!mstopRequested) {
				mRPCClient.schedule();
			}
		}

		public void stopRequest() {
			mstopRequested = true;
		}
	}
	
	/**
	 * Example: with the counter at MAX_REQUEST_ID the call returns MAX_REQUEST_ID + 1, resets the
	 * counter to 0, and the next call returns 1.
	 */
	public int generateRequestID() {
        int requestId;
        synchronized (mRequestIDLock) {
            mRequestID++;
            requestId = mRequestID;
            if (mRequestID > MAX_REQUEST_ID) {
                mRequestID = 0;
            }
        }
        return requestId;
    }
	
	private void addRequestQueue(Request re) {
		synchronized (mRequestQueue) {
				mRequestQueue.add(re);
				// Wakes the worker if it is blocked in schedule's wait.
				mRequestQueue.notifyAll();
		}
	}
	
	/**
	 * Queued requests are reported with -1 on the calling thread before the queue is cleared; the
	 * running one is only flagged and its connection shut down, and schedule reports it.
	 */
	public void cancelAll() {
		synchronized (mRequestQueue) {
			for (Request request : mRequestQueue) {
				if (request != null && request.listener != null) {
					onResponse(request, -1, null);
				}
			}
			mRequestQueue.clear();
		}
		
		synchronized (mCurRequestLock) {
			if (mCurrentRequest != null) {
				connectShutDown();
				mCurrentRequest.canceled = true;
			}
		}
	}
	
	/**
	 * A queued match is reported and removed, and the method returns without touching the running
	 * request; an unknown id does nothing.
	 */
	public void cancel(int requestId) {
		synchronized (mRequestQueue) {
			Iterator<Request> it = mRequestQueue.iterator();
			while(it.hasNext()) {
				Request request = it.next();
				if (request != null && request.id == requestId) {
					if (request.listener != null) {
						onResponse(request, -1, null);
					}
					it.remove();
					return;
				}
			}
		}
		
		synchronized (mCurRequestLock) {
			if (mCurrentRequest != null && mCurrentRequest.id == requestId) {
				connectShutDown();
				mCurrentRequest.canceled = true;
			}
		}
	}
	
	/**
	 * Returns at once with the id that the listener will later receive; runGetlistener may answer
	 * before any network call is made.
	 */
	public int runGet(String cmd, HashMap<String, Object> param,
			Type resClass, OnResponseListener l, OnRunGetListener runGetlistener) {
		int id = generateRequestID();
		Request request = new Request(id);
		request.isGet = true;
		request.api = cmd;
		request.resClass = resClass;
		request.requestParam = param;
		request.listener = l;
		request.onRunGetListener = runGetlistener;
		addRequestQueue(request);
		return id;
	}
	
	public int runPost(String cmd, HashMap<String, Object> param, Object requestBody,
			Type resClass, OnResponseListener l) {
		int id = generateRequestID();
		Request request = new Request(id);
		request.isGet = false;
		request.api = cmd;
		request.resClass = resClass;
		request.requestParam = param;
		request.requestBody = requestBody;
		request.listener = l;
		addRequestQueue(request);
		return id;
	}

	/**
	 * Blocks the calling thread and returns null on any failure, with no result code.
	 */
	public <T> T runGetSync(String cmd, HashMap<String, Object> params, Type resClass) {
		return callCommandSync(cmd, params, null, resClass, true);
	}
	
	public <T> T runPostSync(String cmd, HashMap<String, Object> params, Object requestBody, Type resClass) {
		return callCommandSync(cmd, params, requestBody, resClass, false);
	}

	/**
	 * The host comes from Config.getHost(false), so a redirect stored by setRedirect changes every
	 * later URL.
	 */
	private static String getConnectUrl(String api) {
		BTEngine btEngine  = BTEngine.singleton();
		Config config = btEngine.getConfig();
		String requestApi = config.getHost(false);
		requestApi += api;
		requestApi += "?";
		return requestApi;
	}
	
	/**
	 * One worker step: wait for a request, refresh the client and timeouts, let onRunGetListener
	 * answer or execute the call, turn the outcome into a code and always report it in finally.
	 * Codes: -2 answered by onRunGetListener, server rc on success, 100 for no or unparsable body,
	 * 201 connect timeout, 202 HTTP error status or unknown host, 200 other I/O, 101 illegal state
	 * or interrupt, 1009 missing token, -1 canceled.
	 */
	private void schedule() {
		Object retBody = null;
		int id = 100;
		try {
			synchronized (mRequestQueue) {
				// wait releases the queue monitor so callers can enqueue; an interrupt here, e.g.
				// from uninit, lands in the InterruptedException catch with no current request, so
				// nothing is reported.
				while (true) {
					if (!mRequestQueue.isEmpty()) {
						synchronized (mCurRequestLock) {
							mCurrentRequest = null;
							mCurrentRequest = mRequestQueue.poll();
							if (null == mCurrentRequest) {
								return;
							}
						}
						break;
					}
					mRequestQueue.wait();
				}
			}
			
			synchronized (mHttpClientLock) {
				if (mHttpClient == null) {
					initHttpClient();
				}
				// The network is re-checked for every request, so a wifi or mobile switch replaces
				// the parameters before this call.
				boolean isWifi = Utils.networkIsAvailable(mContext, 1);
				if (mLastIsWifi != isWifi) {
					changeParams(isWifi);
					mLastIsWifi = isWifi;
				}
			}
			
// The labelled block lets an early answer or a null body skip the rest and go straight to finally
// with retBody as it stands.
RunGetFinish:  {
			if (mCurrentRequest.onRunGetListener != null) {
				retBody = mCurrentRequest.onRunGetListener.onRunGet(
						mCurrentRequest.requestParam);
			}
			// -2 marks a result produced locally; onResponse's posted step reports it as 0.
			if (retBody != null) {
				id = -2;
				break RunGetFinish;
			} 
			
        	// Throws TokenException when no token is stored, which becomes code 1009.
        	String requestApi = getAPIUrl(mCurrentRequest.api,
					mCurrentRequest.requestParam);
			HttpUriRequest uriRequest = null;
        	if (mCurrentRequest.isGet) {
        		uriRequest = new HttpGet(requestApi);
        	} else {
        		uriRequest = new HttpPost(requestApi);
        		String jsonStr = null;
        		if (mCurrentRequest.requestBody != null) {
        			jsonStr = mGson.toJson(mCurrentRequest.requestBody);
        		}
        		// A null body sends a POST with no entity.
        		if (jsonStr != null) {
        			((HttpPost)uriRequest).setEntity(new StringEntity(jsonStr, "UTF-8"));
        		}
        	}

			uriRequest.setHeader("Accept", "application/json");
			uriRequest.setHeader("Content-type", "application/json");
			// BasicResponseHandler returns the body as a string and throws HttpResponseException
			// for any status of 300 or more.
			final ResponseHandler<String> responseHandler = new BasicResponseHandler();
			final String responseBody = mHttpClient.execute(uriRequest,
					responseHandler);

			retBody = mGson.fromJson(responseBody, mCurrentRequest.resClass);

			// The cast requires resClass to be CommonRes or a subclass; any other type throws
			// ClassCastException, which ends as code 100.
			final CommonRes resCommon = (CommonRes) retBody;
			// Gson yields null for an empty body.
			if (resCommon == null) {
				id = 100;
				break RunGetFinish;
			} 
			
			id = resCommon.getRc();
			final Integer version = resCommon.getCcdVersion();
			if (version != null) {
				version.intValue();
			}

			//判断本地时间
			final Config config = BTEngine.singleton().getConfig();
			// A gap of one hour (3,600,000 ms) or more marks the local clock wrong; e.g. device
			// 10:00 and server 11:30 differ by 5,400,000 ms. The adjust prompt is requested only
			// on the change from correct to wrong.
			if (resCommon.getServerTime() != null) {
				final long serverTime = resCommon.getServerTime().getTime();
				if (Math.abs(System.currentTimeMillis() - serverTime) >= 3600000L) {
					if (config.isLocalTimeCorrect()) {
						config.setLocalTimeCorrect(false);
						config.setNeedShowAdjustTime(true);
					}
				} else {
					if (!config.isLocalTimeCorrect()) {
						config.setLocalTimeCorrect(true);
					}
				}
			}
			// Runs on the worker thread and may make its own health-check request, which delays
			// this response.
			setRedirect(resCommon.getRedirect(), resCommon.getRedirectSign());
			// The condition reduces to id == 1008, which is broadcast as "cmd_invalid_token".
			if (id != 1006
					&& id == 1008) {
				final Message msg = Message.obtain();
				msg.arg1 = 1008;
				sendCloudCommandMessage("cmd_invalid_token", msg);
			}
	
        }
        }catch(ConnectTimeoutException e) {
			id = 201;
			e.printStackTrace();
		} catch (HttpResponseException e) {
			id = 202;
			e.printStackTrace();
        } catch (UnknownHostException e) {
			id = 202;
			e.printStackTrace();
        } catch (SocketException e) {
			id = 200;
			e.printStackTrace();
        } catch (IOException e) {
        	id = 200;
        	e.printStackTrace();
        } catch (IllegalStateException e) {
        	id = 101;
        	e.printStackTrace();
        } catch(InterruptedException  e) {
        	id = 101;
        	e.printStackTrace();
        } catch(JsonParseException  e) {
        	id = 100;
        	e.printStackTrace();
		} catch (TokenException e) {
			id = 1009;
			e.printStackTrace();
		} catch (IncompatibleClassChangeError e) {
			id = 100;
			e.printStackTrace();
		} catch (GenericSignatureFormatError e) {
			id = 100;
			e.printStackTrace();
        } catch (Exception e) {
			id = 100;
			e.printStackTrace();
        } catch(Error e){
			id = 100;
			e.printStackTrace();
        } finally {
			// A cancel overrides the code with -1 and drops the client whose connections cancel
			// shut down, so the next request builds a fresh one.
			synchronized (mHttpClientLock) {
				if (mCurrentRequest != null
						&& mCurrentRequest.canceled) {
					mHttpClient = null;
					id = -1;
				}
			}
            // The listener runs on this worker thread while no lock is held.
            onResponse(mCurrentRequest, id, retBody);
            // Checked again because a cancel may arrive while the listener runs; clearing under
            // mCurRequestLock stops a late cancel from shutting down the client for a request that
            // has finished.
            synchronized (mCurRequestLock) {
                synchronized (mHttpClientLock) {
                    if (mCurrentRequest != null && mCurrentRequest.canceled) {
                        mHttpClient = null;
                    }
                }
                mCurrentRequest = null;
            }
        }
	}
	
	/**
	 * 检查redirect是否正确，是否能访问，若正确，重新设置Host
	 * @param redirect
	 * @param redirectSign
	 */
	public static void setRedirect(String redirect, String redirectSign) {
		// The new host is stored only when the HMAC of redirect keyed with the app secret equals
		// redirectSign and the health check passes; checkHealth gets no CA URL here, so a redirect
		// starting with "https" always fails.
		if (!TextUtils.isEmpty(redirect)
				&& !TextUtils.isEmpty(redirectSign)) {
			final BTEngine btEngine = BTEngine.singleton();
			final Config config = btEngine.getConfig();
			try {
				final String sign = Sha1Util.calculateRFC2104HMAC(redirect,
						config.getAppSecret());
				if (redirectSign.equals(sign)
						&& checkHealth(redirect, null,
								redirect.startsWith("https"))) {
					config.setHost(redirect);
				}
			} catch (SignatureException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
	/**
	 * Replaces the stored parameters, which clients built later by createHttpClient use, and
	 * resets the current client's default headers to match the network type.
	 */
	private void changeParams(boolean isWifi) {
		if (mHttpClient != null) {
			mHttpParameters = createHttpParams(isWifi);
			final SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			
			final ArrayList<BasicHeader> heads = new ArrayList<BasicHeader>();
			if (Utils.is2GNetwork(mContext)) {
    			BasicHeader close = new BasicHeader("Connection", "Close");
    			heads.add(close);
    		}
    		mHttpClient.getParams().setParameter("http.default-headers", heads);
		}
	}
	
	/**
	 * Builds its own client per call, so it neither waits on the queue nor is affected by cancel
	 * or cancelAll; it applies redirects but does not do schedule's clock or token handling.
	 */
	private <T> T callCommandSync(String cmd, HashMap<String, Object> params,
			Object requestBody, Type resClass, boolean isGet) {
		T result = null;
		final HttpClient httpclient = createHttpClient();
		if (httpclient == null) {
			return result;
		}
		try {
			final String requestApi = getAPIUrl(cmd, params);
			HttpUriRequest httpRequest = null;
			if (isGet) {
				httpRequest = new HttpGet(requestApi);
			} else {
				httpRequest = new HttpPost(requestApi);
				String jsonStr = null;
				//如果需要传递json格式的对象作为请求所需的参数，则通过此方法传递进来
				if (requestBody != null) {
					jsonStr = mGson.toJson(requestBody);
				}
				if (jsonStr != null) {
					((HttpPost) httpRequest).setEntity(new StringEntity(jsonStr, "UTF-8"));
				}
			}
			
			httpRequest.setHeader("Accept", "application/json");
	        httpRequest.setHeader("Content-type", "application/json");
	        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        final String responseBody = httpclient.execute(httpRequest,
	                responseHandler);
	        result = mGson.fromJson(responseBody, resClass);
	        final CommonRes resCommon = (CommonRes) result;
	        if (resCommon != null) {
	        	setRedirect(resCommon.getRedirect(), resCommon.getRedirectSign());
	        }
		}catch (GenericSignatureFormatError e) {
			result = null;
			e.printStackTrace();
		} catch (Exception e) {
			result = null;
	        e.printStackTrace();
	    } 
		return result;
	}
	
	/**
	 * The caller's map is modified in place: appKey, token, versionCode, channel and timestamp are
	 * added, so they also show up in afterResponse's Bundle. A null map is replaced by a new one.
	 */
	public static String getRequestParam(String cmd,
			HashMap<String, Object> params)
			throws TokenException {
		Config config = BTEngine.singleton().getConfig();
		String token = config.getToken();
		
		/* 组装请求参数 */
        if (params == null) {
        	params = new HashMap<String, Object>();
        }
		params.put("appKey", config.getAppKey());
		if (token != null) {
			params.put("token", token);
		} else {
			// Only "/auth" may be called without a token.
			if (!"/auth".equals(cmd)) {
				throw new TokenException("token is null");
			}
		}
		params.put("versionCode", config.getVersionCode());
		params.put("channel", config.getChannel());
		params.put("timestamp", String.valueOf(new Date().getTime()));
		
		//开始签名
		ArrayList<String> values = new ArrayList<String>();
		String pmStr = null;
		Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator();
		if (iter == null) {
			return null;
		}
		// Entries with a null or empty key or value are left out of both the query string and the
		// signature; the query keeps HashMap order.
		while(iter.hasNext()) {
			Map.Entry<String, Object> entry= iter.next();
			if (entry == null || entry.getValue() == null) {
				continue;
			}
			String key = entry.getKey();
			String value = entry.getValue().toString();
			if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
				continue;
			}
			values.add(value);
			if (pmStr == null) {
				pmStr = key + '=' + value;
			} else {
				pmStr += '&' + key + '=' + value;
			}
		}

		// Only values are signed, sorted in natural String order; e.g. values "b" and "a" give
		// secret + "a" + "b" + secret before the HMAC.
		Collections.sort(values, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return a.compareTo(b);
			}
		});
		String sData = config.getAppSecret();
		for (String value : values) {
			sData += Utils.paramURIDecode(value);
		}
		sData += config.getAppSecret();
		String signature = sData;
		try {
			signature = Sha1Util.calculateRFC2104HMAC(sData, config.getAppSecret());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// timestamp is always a non-empty string, so pmStr is non-null here.
		pmStr += "&sign=" + signature;
		
		return pmStr;
	}
	
	/**
	 * Reports in two steps and only when a listener exists: onResponse runs at once on the current
	 * thread, then afterResponse and the looper message under the request's api name run on
	 * mHandler's thread. Requests with no listener produce no message at all.
	 */
	private void onResponse(Request request, int id, Object retBody) {
		if (request != null && request.listener != null) {
			request.listener.onResponse(request.id, id, retBody);
			
        	final Request finalRequest = request;
        	final int finalId = id;
        	final Object finalRetBody = retBody;
        	mHandler.post(new Runnable() {
        		@Override
				public void run() {
					final Message msg = Message.obtain();
					// The locally answered code -2 is reported as 0, the same code as a successful
					// call.
					if (finalId == -2) {
						msg.arg1 = 0;						
					} else {
						msg.arg1 = finalId;
					}
					// getData creates the Bundle if the message has none.
					Bundle data = msg.getData();
					//将请求参数放入到该bundle中
					addRequestParamtoBundle(data, finalRequest.requestParam);	
					data.putInt("requestId", finalRequest.id);
					finalRequest.listener.afterResponse(finalRequest.id, msg.arg1, finalRetBody, data);
					// obj is set only after afterResponse has run, just before the looper
					// broadcast.
					msg.obj = finalRetBody;
	                sendCloudCommandMessage(finalRequest.api, msg);
        		}

				/**
				 * 将请求参数的值都取出来放入到返回的bundle中
				 * @param data
				 * @param requestParam
				 */
				private void addRequestParamtoBundle(Bundle data,
						HashMap<String, Object> requestParam) {
					// Values are stored as strings and null values are skipped, so a key whose
					// value was null is missing from the Bundle.
					if (requestParam != null) {
						Iterator<Map.Entry<String, Object>>  iter = requestParam.entrySet().iterator();
						while(iter.hasNext()) {
							Map.Entry<String,Object> entry = iter.next();
							String key = entry.getKey();
							Object obj = entry.getValue();
							if(obj!=null){
								data.putString(key, obj.toString());
							} 
						}
					}
				}
        	});
		}
	}
	
	/**
	 * Hands msg to the engine's looper under the given command name; init must have set
	 * messageLooper first.
	 */
	private void sendCloudCommandMessage(String cmd, Message msg) {
		messageLooper.sendMessage(cmd, msg);
	}
}

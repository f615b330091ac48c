/*
 * Stand-in for the maker's API server (the host CloudCommand talks to: auth, device, version, remind, v2resource,
 * feedback, user content, crash log, health check, and the template/thumb downloads), which can't be had.
 * A small working HTTP server (com.sun.net.httpserver) bound to 127.0.0.1 on a free port. It serves from a data
 * folder (stubs/server):
 *   server.json            apps (appKey/appSecret), the latest app version, modSwitch, optional redirect host
 *   resources/<type>.json  per resource type N of /v2resource?type=N: its module (name, modId) and directory tree
 *   files/...              what the download URLs point at; GET /files/<path>.zip of a folder zips that folder
 * Every call is checked as CloudCommand signs it (appKey, sign = Base64 HMAC-SHA1(secret + sorted decoded values
 * + secret, key secret)); every call but /auth and the health check needs a token that /auth issued.
 * Replies are CommonRes JSON (rc 0 ok, RC_INVALID_TOKEN, RC_REJECTED), dates as GsonUtil writes them.
 * What /device, /feedback, /user/content/create and /crash-log receive is kept and readable by tests.
 */
package com.btime.server;

import com.btime.baopai.common.model.AppVersionRes;
import com.btime.baopai.common.model.AuthRes;
import com.btime.baopai.common.model.FeedbackData;
import com.btime.baopai.common.model.UserContentData;
import com.btime.baopai.resource.model.RemindModUpdateData;
import com.btime.baopai.resource.model.RemindRes;
import com.btime.baopai.resource.model.V2DirectoryData;
import com.btime.baopai.resource.model.V2DirectoryDataRes;
import com.btime.baopai.resource.model.V2ResourceData;
import com.btime.webser.commons.api.CommonRes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {

	public static final int RC_OK = 0;
	/** unknown app, bad sign, missing parameter or body */
	public static final int RC_REJECTED = 1004;
	/** the token was not issued by /auth */
	public static final int RC_INVALID_TOKEN = 1008;

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** server.json */
	static class ServerData {
		List<App> apps;
		AppVersionRes version;
		Map<String, Integer> modSwitch;
		String redirect;
	}

	static class App {
		String appKey;
		String appSecret;
	}

	/** resources/<type>.json */
	static class ResourceFile {
		Integer modId;
		String module;
		V2DirectoryData root;
	}

	private final File mDataDir;
	private final Gson mGson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
	private final HttpServer mServer;
	private final String mBaseUrl;
	private final ServerData mData;

	private final Map<String, String> mTokens = new ConcurrentHashMap<>(); // token -> appKey
	private final List<Map<String, String>> mDevices = new CopyOnWriteArrayList<>();
	private final List<FeedbackData> mFeedbacks = new CopyOnWriteArrayList<>();
	private final List<UserContentData> mUserContents = new CopyOnWriteArrayList<>();
	private final List<String> mCrashLogs = new CopyOnWriteArrayList<>();

	private ApiServer(File dataDir) throws IOException {
		mDataDir = dataDir;
		mData = readJson(new File(dataDir, "server.json"), ServerData.class);
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mServer.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ApiServer");
				t.setDaemon(true);
				return t;
			}
		}));
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					dispatch(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain", new byte[0]);
				} finally {
					exchange.close();
				}
			}
		});
	}

	/** Starts a server on 127.0.0.1 (free port) serving the data folder, e.g. new File("stubs/server"). */
	public static ApiServer start(File dataDir) throws IOException {
		ApiServer server = new ApiServer(dataDir);
		server.mServer.start();
		return server;
	}

	public void stop() {
		mServer.stop(0);
		((java.util.concurrent.ExecutorService) mServer.getExecutor()).shutdownNow();
	}

	/** e.g. http://127.0.0.1:40123 ; the value for Config's host setting */
	public String getBaseUrl() {
		return mBaseUrl;
	}

	public List<Map<String, String>> getDevices() {
		return mDevices;
	}

	public List<FeedbackData> getFeedbacks() {
		return mFeedbacks;
	}

	public List<UserContentData> getUserContents() {
		return mUserContents;
	}

	public List<String> getCrashLogs() {
		return mCrashLogs;
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		if (path.startsWith("/files/")) {
			serveFile(exchange, path.substring("/files/".length()));
			return;
		}
		Map<String, String> rawParams = parseQuery(exchange.getRequestURI().getRawQuery());
		String body = readBody(exchange.getRequestBody());
		Object res;
		if ("/commons/health/check/get".equals(path)) {
			res = new CommonRes();
		} else if (!isKnownApi(path)) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		} else {
			App app = checkSign(rawParams);
			if (app == null) {
				res = error(RC_REJECTED);
			} else if ("/auth".equals(path)) {
				res = auth(app);
			} else if (!app.appKey.equals(mTokens.get(decode(rawParams.get("token"))))) {
				res = error(RC_INVALID_TOKEN);
			} else {
				res = answer(path, decodeAll(rawParams), body);
			}
		}
		CommonRes commonRes = (CommonRes) res;
		if (commonRes.getRc() == null) {
			commonRes.setRc(RC_OK);
		}
		commonRes.setServerTime(new Date());
		if (mData.redirect != null && !mData.redirect.isEmpty()) {
			commonRes.setRedirect(mData.redirect);
			commonRes.setRedirectSign(hmac(mData.redirect, mData.apps.get(0).appSecret));
		}
		send(exchange, 200, "application/json;charset=UTF-8", mGson.toJson(res).getBytes(StandardCharsets.UTF_8));
	}

	private static boolean isKnownApi(String path) {
		return "/auth".equals(path) || "/device".equals(path) || "/version-update".equals(path)
				|| "/remind-update".equals(path) || "/v2resource".equals(path) || "/feedback".equals(path)
				|| "/user/content/create".equals(path) || "/crash-log".equals(path);
	}

	private Object answer(String path, Map<String, String> params, String body) throws IOException {
		switch (path) {
		case "/device": {
			Map<String, String> device = fromJson(body, HashMap.class);
			if (device == null) {
				return error(RC_REJECTED);
			}
			mDevices.add(device);
			return new CommonRes();
		}
		case "/version-update":
			return versionUpdate(params);
		case "/remind-update":
			return remindUpdate();
		case "/v2resource":
			return v2resource(params.get("type"));
		case "/feedback": {
			FeedbackData data = fromJson(body, FeedbackData.class);
			if (data == null || data.getText() == null) {
				return error(RC_REJECTED);
			}
			mFeedbacks.add(data);
			return new CommonRes();
		}
		case "/user/content/create": {
			UserContentData data = fromJson(body, UserContentData.class);
			if (data == null || data.getWenku() == null) {
				return error(RC_REJECTED);
			}
			mUserContents.add(data);
			return new CommonRes();
		}
		case "/crash-log":
			if (body.isEmpty()) {
				return error(RC_REJECTED);
			}
			mCrashLogs.add(fromJson(body, String.class));
			return new CommonRes();
		default:
			return error(RC_REJECTED);
		}
	}

	private AuthRes auth(App app) {
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, app.appKey);
		AuthRes res = new AuthRes();
		res.setToken(token);
		return res;
	}

	private AppVersionRes versionUpdate(Map<String, String> params) {
		AppVersionRes latest = mData.version;
		int callerVersion;
		try {
			callerVersion = Integer.parseInt(params.get("versionCode"));
		} catch (NumberFormatException e) {
			return error(new AppVersionRes(), RC_REJECTED);
		}
		AppVersionRes res = new AppVersionRes();
		res.setVersionCode(latest.getVersionCode());
		res.setNewVersion(latest.getVersionCode() > callerVersion);
		if (res.getNewVersion()) {
			res.setTitle(latest.getTitle());
			res.setDes(latest.getDes());
			res.setDownloadUrl(absolute(latest.getDownloadUrl()));
		}
		return res;
	}

	private RemindRes remindUpdate() throws IOException {
		List<RemindModUpdateData> mods = new ArrayList<>();
		File[] files = new File(mDataDir, "resources").listFiles();
		if (files != null) {
			for (File f : files) {
				ResourceFile rf = readJson(f, ResourceFile.class);
				if (rf.module == null) {
					continue;
				}
				RemindModUpdateData mod = new RemindModUpdateData();
				mod.setModId(rf.modId);
				mod.setName(rf.module);
				mod.setStatus((byte) 1);
				mod.setUpdateTime(new Date(latestUpdate(rf.root)));
				mods.add(mod);
			}
		}
		RemindRes res = new RemindRes();
		res.setModUpdate(mGson.toJson(mods));
		if (mData.modSwitch != null) {
			res.setModSwitch(mGson.toJson(mData.modSwitch));
		}
		return res;
	}

	private V2DirectoryDataRes v2resource(String type) throws IOException {
		File f = type == null ? null : new File(new File(mDataDir, "resources"), type + ".json");
		if (f == null || !type.matches("\\d+") || !f.isFile()) {
			return error(new V2DirectoryDataRes(), RC_REJECTED);
		}
		V2DirectoryData root = readJson(f, ResourceFile.class).root;
		absoluteUrls(root);
		V2DirectoryDataRes res = new V2DirectoryDataRes();
		res.setData(root);
		return res;
	}

	/** the newest updateTime in a directory tree (the module's update time) */
	private static long latestUpdate(V2DirectoryData dir) {
		long t = dir.getUpdateTime() == null ? 0 : dir.getUpdateTime().getTime();
		if (dir.getChildrenResource() != null) {
			for (V2ResourceData r : dir.getChildrenResource()) {
				if (r.getUpdateTime() != null) {
					t = Math.max(t, r.getUpdateTime().getTime());
				}
			}
		}
		if (dir.getChildrenDirectories() != null) {
			for (V2DirectoryData d : dir.getChildrenDirectories()) {
				t = Math.max(t, latestUpdate(d));
			}
		}
		return t;
	}

	private void absoluteUrls(V2DirectoryData dir) {
		dir.setAvatar(absolute(dir.getAvatar()));
		if (dir.getChildrenResource() != null) {
			for (V2ResourceData r : dir.getChildrenResource()) {
				r.setAvatar(absolute(r.getAvatar()));
				r.setUrl(absolute(r.getUrl()));
			}
		}
		if (dir.getChildrenDirectories() != null) {
			for (V2DirectoryData d : dir.getChildrenDirectories()) {
				absoluteUrls(d);
			}
		}
	}

	/** data files name server paths ("/files/..."); replies carry full URLs on this server */
	private String absolute(String url) {
		return url != null && url.startsWith("/") ? mBaseUrl + url : url;
	}

	/** GET /files/<path>: the file, or for <folder>.zip a zip of that folder with entries "<folder name>/..." */
	private void serveFile(HttpExchange exchange, String rawPath) throws IOException {
		String rel = decode(rawPath);
		File root = new File(mDataDir, "files").getCanonicalFile();
		File f = new File(root, rel).getCanonicalFile();
		if (!f.getPath().startsWith(root.getPath() + File.separator)) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		if (f.isFile()) {
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			return;
		}
		File folder = new File(f.getPath().replaceFirst("\\.zip$", ""));
		if (rel.endsWith(".zip") && folder.isDirectory()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				addToZip(zip, folder, folder.getName() + "/");
			}
			send(exchange, 200, "application/zip", bytes.toByteArray());
			return;
		}
		send(exchange, 404, "text/plain", new byte[0]);
	}

	private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		zip.putNextEntry(new ZipEntry(prefix));
		zip.closeEntry();
		for (File child : children) {
			if (child.isDirectory()) {
				addToZip(zip, child, prefix + child.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + child.getName()));
				zip.write(Files.readAllBytes(child.toPath()));
				zip.closeEntry();
			}
		}
	}

	/** The app whose key the call names, if its sign is right (as CloudCommand.getRequestParam makes it). */
	private App checkSign(Map<String, String> rawParams) {
		String appKey = decode(rawParams.get("appKey"));
		String sign = rawParams.get("sign");
		if (appKey == null || sign == null || mData.apps == null) {
			return null;
		}
		for (App app : mData.apps) {
			if (!app.appKey.equals(appKey)) {
				continue;
			}
			List<String> values = new ArrayList<>();
			for (Map.Entry<String, String> e : rawParams.entrySet()) {
				if (!"sign".equals(e.getKey()) && !e.getValue().isEmpty()) {
					values.add(e.getValue());
				}
			}
			Collections.sort(values);
			StringBuilder data = new StringBuilder(app.appSecret);
			for (String v : values) {
				data.append(decode(v));
			}
			data.append(app.appSecret);
			return sign.equals(hmac(data.toString(), app.appSecret)) ? app : null;
		}
		return null;
	}

	private static String hmac(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> params = new LinkedHashMap<>();
		if (rawQuery == null) {
			return params;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	private static Map<String, String> decodeAll(Map<String, String> raw) {
		Map<String, String> params = new HashMap<>();
		for (Map.Entry<String, String> e : raw.entrySet()) {
			params.put(e.getKey(), decode(e.getValue()));
		}
		return params;
	}

	private static String decode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	private <T> T fromJson(String json, Class<?> cls) {
		try {
			return (T) mGson.fromJson(json, cls);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private <T> T readJson(File f, Class<T> cls) throws IOException {
		try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			return mGson.fromJson(r, cls);
		}
	}

	private static CommonRes error(int rc) {
		return error(new CommonRes(), rc);
	}

	private static <T extends CommonRes> T error(T res, int rc) {
		res.setRc(rc);
		return res;
	}

	/** The answer; to HEAD its headers only (the body's length as Content-Length). */
	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		if (head) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		}
		exchange.sendResponseHeaders(status, body.length == 0 || head ? -1 : body.length);
		if (body.length > 0 && !head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}

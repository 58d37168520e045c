package com.norvatia.ml.wrapper.stratus;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.oauth.OAuth2;
import com.norvatia.ml.wrapper.oauth.OAuthRefreshTask;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class StratusClient {

	/**
	 * Canned policy for a new bucket; getValue gives the exact text sent in the canned-policy
	 * header by createBucket.
	 */
	public enum BucketACL {
		PUBLIC_READ("public-read"), PRIVATE("private");

		private String value;

		private BucketACL(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	private static final Logger LOGGER = Logger.getLogger(StratusClient.class.getName());

	/**
	 * Used only when redis.cluster.hostandport is configured, where they are handed to
	 * OAuthRefreshTask.
	 */
	private static final String TOKEN_NAME = "stratus.access_token";
	private static final String LOCK_NAME = "stratus.lock";
	/**
	 * Passed as-is to the OAuth2 constructor; STRATUS_DOMAIN, by contrast, is looked up through
	 * Configuration on every request to build the host name.
	 */
	public static final String CLIENT_ID = "stratus.client_id";
	public static final String CLIENT_SECRET = "stratus.client_secret";
	public static final String REFRESH_TOKEN = "stratus.refresh_token";
	public static final String ACCOUNTS_DOMAIN = "accounts.internal.domain";
	public static final String STRATUS_DOMAIN = "stratus.resource.domain";
	public static final String AUTHORIZATION = "Authorization";
	public static final String NONVERSIONED_BUCKET_NAME = "zlabsml-non-versioned-";
	public static final String HTTPS_SCHEME = "https://";

	/**
	 * Seconds; the value 30 becomes 30000 ms for the connect, pool-lease and socket timeouts.
	 * config and HTTP_CLIENT are built from it once at class initialization, so assigning timeout
	 * later changes neither.
	 */
	public static int timeout = 30;
	public static RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
			.setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).build();

	public static final CloseableHttpClient HTTP_CLIENT;
	public static OAuth2 oauth;
	static {
		// Every bucket is its own host name, so each bucket is a separate route: at most 20 open
		// connections to one bucket and 200 across all of them.
		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
		cm.setMaxTotal(200);
		cm.setDefaultMaxPerRoute(20);
		HTTP_CLIENT = HttpClients.custom().setDefaultRequestConfig(config).setConnectionManager(cm).build();
		oauth = new OAuth2(CLIENT_ID, CLIENT_SECRET, REFRESH_TOKEN, ACCOUNTS_DOMAIN);
		// The token source depends on configuration: without redis.cluster.hostandport a local
		// timer refreshes the token, otherwise a refresh task runs once here.
		if (Configuration.getString("redis.cluster.hostandport", null) == null) {
			Timer timer = new Timer(true);
			// Block until the refresh task has fetched the first token; scheduled under the lock so
			// its notify cannot come before the wait.
			synchronized (oauth) {
				// oauth is run at once on a daemon thread and then every 59 × 60 × 1000 =
				// 3,540,000 ms; wait releases the monitor so that task can enter it and notify. On
				// interrupt the flag is restored and initialization goes on without waiting
				// further.
				timer.schedule(oauth, 0, 59 * 60 * 1000);
				try {
					oauth.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		} else {
			// Runs synchronously on the thread that triggers class initialization; no timer is
			// scheduled in this branch.
			new OAuthRefreshTask(oauth, LOCK_NAME, TOKEN_NAME).run();
		}
	}

	/**
	 * All members are static; no instance is ever created.
	 */
	private StratusClient() {

	}

	/**
	 * Returns true on 200 and false on 409, which means the bucket already exists; any other
	 * status logs the response body and throws. The flags go out as the header strings "true" or
	 * "false". A null acl fails at getValue, and that failure is not wrapped in MLException.
	 */
	public static boolean createBucket(String bucketName, boolean versioning, boolean encryption, BucketACL acl)
			throws MLException {
		try {

			URI uri = new URIBuilder(HTTPS_SCHEME + bucketName + "." + Configuration.getString(STRATUS_DOMAIN))
					.build();
			HttpPut put = new HttpPut(uri);

			put.addHeader("bucket-default-encryption", String.valueOf(encryption));
			put.addHeader("versioning", String.valueOf(versioning));
			put.addHeader("canned-policy", acl.getValue());
			put.addHeader(AUTHORIZATION, oauth.getAccessToken());

			// Closing the response in try-with-resources releases its connection back to the
			// shared pool.
			try (CloseableHttpResponse response = HTTP_CLIENT.execute(put)) {
				int status = response.getStatusLine().getStatusCode();
				LOGGER.log(Level.INFO, "x-sts-request-id: {0} ", requestId(response));
				if (status == 200) {
					LOGGER.log(Level.FINE, "Bucket {0} created", bucketName);
					return true;
				}
				if (status == 409) {
					LOGGER.log(Level.FINE, "Bucket {0} already exists!", bucketName);
					return false;
				}
				String message = EntityUtils.toString(response.getEntity());
				LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, message});
				throw new MLException("Cannot create bucket; status : " + status, null);
			}
		} catch (URISyntaxException | IOException e) {
			throw new MLException(e.getMessage(), e);
		}
	}

	/**
	 * Uses HEAD, so only the status is examined: 200 gives true and 404 gives false; any other
	 * status throws.
	 */
	public static boolean isBucketExists(String bucketName) throws MLException {
		try {
			URI uri = new URIBuilder(HTTPS_SCHEME + bucketName + "." + Configuration.getString(STRATUS_DOMAIN))
					.build();
			HttpHead head = new HttpHead(uri);
			head.addHeader(AUTHORIZATION, oauth.getAccessToken());

			try (CloseableHttpResponse response = HTTP_CLIENT.execute(head)) {
				int status = response.getStatusLine().getStatusCode();
				LOGGER.log(Level.INFO, "x-sts-request-id: {0} ", requestId(response));
				if (status == 200) {
					LOGGER.log(Level.FINE, "Bucket {0} exists", bucketName);
					return true;
				}
				if (status == 404) {
					LOGGER.log(Level.FINE, "Bucket {0} does not exist", bucketName);
					return false;
				}
				// A response to HEAD has no entity.
				String message = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
				LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, message});
				throw new MLException("Cannot check bucket; status :" + status, null);
			}
		} catch (URISyntaxException | IOException e) {
			throw new MLException(e.getMessage(), e);
		}
	}

	/**
	 * 200 gives true; 404 returns false but is logged at SEVERE, unlike the 404 in isBucketExists.
	 */
	public static boolean deleteBucket(String bucketName) throws MLException {
		try {

			URI uri = new URIBuilder(HTTPS_SCHEME + bucketName + "." + Configuration.getString(STRATUS_DOMAIN))
					.build();
			HttpDelete delete = new HttpDelete(uri);
			delete.addHeader(AUTHORIZATION, oauth.getAccessToken());

			try (CloseableHttpResponse response = HTTP_CLIENT.execute(delete)) {
				int status = response.getStatusLine().getStatusCode();
				LOGGER.log(Level.INFO, "x-sts-request-id: {0} ", requestId(response));
				if (status == 200) {
					LOGGER.log(Level.FINE, "Bucket {0} deleted", bucketName);
					return true;
				}
				if (status == 404) {
					LOGGER.log(Level.SEVERE, "Bucket {0} not found", bucketName);
					return false;
				}
				String message = EntityUtils.toString(response.getEntity());
				LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, message});
				throw new MLException("Cannot delete bucket; status :" + status, null);
			}
		} catch (URISyntaxException | IOException e) {
			throw new MLException(e.getMessage(), e);
		}
	}

	/**
	 * The key is appended after "/" without encoding and the whole string is parsed by URIBuilder,
	 * so a key containing characters not allowed in a URI ends as MLException. The overwrite
	 * header asks the store to replace an existing object, and the file's contents are sent as the
	 * request body.
	 */
	public static void putObject(String filePath, String key, String bucketName) throws MLException {
		try {
			long startTime = System.currentTimeMillis();
			URI uri = new URIBuilder(HTTPS_SCHEME + bucketName + "." + Configuration.getString(STRATUS_DOMAIN) + "/"
					+ key).build();
			HttpPut put = new HttpPut(uri);
			put.addHeader(AUTHORIZATION, oauth.getAccessToken());
			put.addHeader("overwrite", "true");
			FileEntity fileEntity = new FileEntity(new File(filePath));
			put.setEntity(fileEntity);

			try (CloseableHttpResponse response = HTTP_CLIENT.execute(put)) {
				int status = response.getStatusLine().getStatusCode();
				LOGGER.log(Level.INFO, "x-sts-request-id: {0} ", requestId(response));
				if (status == 200) {
					LOGGER.log(Level.FINE, "Object {0} uploaded to bucket", filePath);
					LOGGER.log(Level.FINE, "TimeTaken : {0}", System.currentTimeMillis() - startTime);
					return;
				}
				String message = EntityUtils.toString(response.getEntity());
				LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, message});
				throw new MLException("Cannot put object into bucket; status :" + status, null);
			}
		} catch (URISyntaxException | IOException e) {
			throw new MLException(e.getMessage(), e);
		}
	}

	/**
	 * The parameter order is (filePath, bucketName, key), which differs from putObject's
	 * (filePath, key, bucketName); swapping the arguments still compiles.
	 */
	public static void getObject(String filePath, String bucketName, String key) throws MLException {
		try {
			long startTime = System.currentTimeMillis();
			URI uri = new URIBuilder(HTTPS_SCHEME + bucketName + "." + Configuration.getString(STRATUS_DOMAIN) + "/"
					+ key).build();
			HttpGet get = new HttpGet(uri);
			get.addHeader(AUTHORIZATION, oauth.getAccessToken());

			try (CloseableHttpResponse response = HTTP_CLIENT.execute(get)) {
				int status = response.getStatusLine().getStatusCode();
				LOGGER.log(Level.INFO, "x-sts-request-id: {0} ", requestId(response));
				if (status == 200) {
					Path objectPath = Paths.get(filePath);
					objectPath.toFile().mkdirs();
					objectPath.toFile().createNewFile();
					// Streams the body into the file, replacing any existing content; the response
					// is closed only after the copy ends.
					Files.copy(response.getEntity().getContent(), objectPath, StandardCopyOption.REPLACE_EXISTING);
					LOGGER.log(Level.FINE, "Object {0} downloaded from bucket", filePath);
					LOGGER.log(Level.FINE, "TimeTaken : {0}", System.currentTimeMillis() - startTime);
					return;

				}
				else if (status == 404) {
					String message = EntityUtils.toString(response.getEntity());
					LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, message});
					throw new MLException(StatusCode.BAD_REQUEST, "Model not found",
							"File not found in Stratus", null);
				}
				String message = EntityUtils.toString(response.getEntity());
				LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, message});
				throw new MLException("Cannot get object from bucket; status :" + status, null);
			}
		} catch (URISyntaxException | IOException e) {
			throw new MLException(e.getMessage(), e);
		}
	}

	/**
	 * 200 returns normally; 404 throws the same BAD_REQUEST error as getObject, and any other
	 * status throws a generic MLException.
	 */
	public static void deleteObject(String bucketName, String key) throws MLException {
		try {
			long startTime = System.currentTimeMillis();
			URI uri = new URIBuilder(HTTPS_SCHEME + bucketName + "." + Configuration.getString(STRATUS_DOMAIN) + "/"
					+ key).build();
			HttpDelete delete = new HttpDelete(uri);
			delete.addHeader(AUTHORIZATION, oauth.getAccessToken());

			try (CloseableHttpResponse response = HTTP_CLIENT.execute(delete);) {
				int status = response.getStatusLine().getStatusCode();
				LOGGER.log(Level.INFO, "x-sts-request-id: {0} ", requestId(response));
				if (status == 200) {
					LOGGER.log(Level.FINE, "Object {0} deleted from bucket", key);
					LOGGER.log(Level.FINE, "TimeTaken : {0}", System.currentTimeMillis() - startTime);
					return;
				}
				else if (status == 404) {
					String message = EntityUtils.toString(response.getEntity());
					LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, message});
					throw new MLException(StatusCode.BAD_REQUEST, "Model not found",
							"File not found in Stratus", null);
				}
				String message = EntityUtils.toString(response.getEntity());
				LOGGER.log(Level.SEVERE, "Failed request: {0}\nFailed response: {1} ", new Object[]{uri, message});
				throw new MLException("Cannot delete object in bucket; status :" + status, null);
			}
		} catch (URISyntaxException | IOException e) {
			throw new MLException(e.getMessage(), e);
		}
	}

	/**
	 * The response's x-sts-request-id, or null when it has none, as a gateway's error may not.
	 */
	private static String requestId(CloseableHttpResponse response) {
		// getFirstHeader returns null when the header is absent, which the null check turns into a
		// null id in the log line.
		Header requestId = response.getFirstHeader("x-sts-request-id");
		return requestId == null ? null : requestId.getValue();
	}

}

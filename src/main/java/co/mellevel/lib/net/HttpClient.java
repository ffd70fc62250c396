/*
 * Sends GET requests and JSON or binary POST requests through a lazily created shared instance,
 * returning the response body as a UTF-8 string. post turns JSON into bytes and passes them
 * through sendRaw into request, which get also uses. request opens a connection via
 * openConnection, writes a body when one is given, and reads the body on HTTP 200, unzipping it
 * when it is gzip-encoded. It retries I/O failures until retryCount attempts are used. The first
 * connection installs a socket factory as the process-wide HttpsURLConnection default, so later
 * HTTPS connections that use that default pick it up.
 */
package co.mellevel.lib.net;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    /**
     * Milliseconds, applied to both the connect timeout and the read timeout in openConnection.
     */
    private int timeout = 10000;
    /**
     * Counts total attempts, not extra ones: with 2, request tries at most twice, and with 0 or 1
     * it still tries once because the loop is do-while.
     */
    private int retryCount = 2;
    private boolean debug = false;
    /**
     * Adds only a validity-period check on the leaf certificate; system chain verification runs
     * whether or not this is set.
     */
    private boolean checkCertificates = false;
    private SSLSocketFactory sslSocketFactory;

    public static final String TAG = HttpClient.class.getName();
    private static volatile HttpClient instance;

    private HttpClient() {
        setRetryCount(retryCount);
        setTimeout(timeout);
    }

    /**
     * Double-checked locking; the volatile field lets other threads see a fully constructed
     * instance.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public String post(String url, JSONObject params) throws URISyntaxException, JSONException, IOException {
        return post(url, null, params);
    }

    /**
     * 发送 post 请求到指定的 url
     *
     * @param url     指定的目标url地址
     * @param headers 请求的附加信息
     * @param params  请求的 JSONObject 格式的参数
     * @return 返回经过转换的对应 url 的 字符串形式的内容
     * @throws URISyntaxException
     * @throws JSONException
     */
    public String post(String url, Map<String, String> headers, JSONObject params) throws URISyntaxException, JSONException, IOException {
        // A null body becomes "{}", so the request is still sent as a POST.
        if (params == null) params = new JSONObject();
        if (debug) {
            Log.d(TAG, "POSTING to:" + url);
            Log.v(TAG, params.toString());
        }

        // Encodes as UTF-8 to match the charset declared in the content type.
        String response = sendRaw(url, headers, params.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
        if (debug) Log.d(TAG, "RESPONSE:" + response);

        return response;
    }

    /**
     * 发送给定的二进制数据到指定的 url
     *
     * @param url         指定的目标 url 地址
     * @param headers     请求的附加信息
     * @param byteData    要发送的二进制数据
     * @param contentType 请求的内容类型
     * @return 请求的响应结果
     * @throws URISyntaxException
     * @throws IOException
     */
    public String sendRaw(String url, Map<String, String> headers, byte[] byteData, String contentType) throws URISyntaxException, IOException {
        return request(url, headers, byteData, contentType);
    }

    /**
     * 发送 Get 请求到指定的 url
     *
     * @param url     指定的目标 url 地址
     * @param headers 请求的附加信息
     * @return 对应响应结果的字符串形式
     * @throws URISyntaxException
     */
    public String get(String url, Map<String, String> headers) throws URISyntaxException, IOException {
        if (debug) Log.d(TAG, "GETTING:" + url);

        String response = request(url, headers, null, null);
        if (debug) Log.d(TAG, "RESPONSE:" + response);

        return response;
    }

    /**
     * 发送上述请求；I/O 错误时重试，非 200 响应码直接抛出
     */
    private String request(String urlpath, Map<String, String> headers, byte[] params, String contentType) throws URISyntaxException, IOException {
        HttpURLConnection con;
        String ret = null;
        IOException exception = null;
        int executeCount = 0;

        do {
            InputStream is = null;
            DataOutputStream dos = null;
            // Cleared on each pass so that an earlier failure does not by itself keep the loop
            // going.
            exception = null;
            try {
                con = openConnection(urlpath, headers);

                // With no body, as from get, no method is set, so HttpURLConnection uses its
                // default, GET.
                if (params != null) {
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setUseCaches(false);
                    con.setInstanceFollowRedirects(true);
                    con.setRequestMethod("POST");
                    // This fallback applies only when the caller passes null; post always supplies
                    // the JSON type.
                    contentType = null != contentType ? contentType : "application/x-www-form-urlencoded";
                    con.setRequestProperty("Content-Type", contentType);

                    dos = new DataOutputStream(con.getOutputStream());
                    dos.write(params);
                    dos.flush();
                }

                // Obtaining the status code completes the request, so connection and read failures
                // usually surface here as an IOException.
                int resCode = con.getResponseCode();
                if (debug) Log.d(TAG, "Request response Code: " + resCode);

                if (resCode == HttpURLConnection.HTTP_OK) {
                    is = new BufferedInputStream(con.getInputStream());
                    if ("gzip".equalsIgnoreCase(con.getContentEncoding())) {
                        is = new GZIPInputStream(is);
                    }
                    byte[] bytes = readAll(is);
                    ret = new String(bytes, "UTF-8");
                } else {
                    // closed below, so that the connection is released
                    is = con.getErrorStream();
                    exception = new IOException("Request response code:" + resCode);
                    // Any non-200 status exits the loop without counting an attempt, so a 500 is
                    // thrown after a single try.
                    break;
                }
            } catch (IOException e) {
                // Retried: with retryCount 2, the first timeout makes the count 1 and loops again,
                // and a second makes it 2, ending the loop and rethrowing it.
                exception = e;
            } catch (Throwable t) {
                if (debug) Log.w(TAG, "Request " + urlpath + " exception:\r\n" + t.getMessage());
                // Any non-I/O Throwable is wrapped and thrown at once without retry, and the
                // finally block still closes the streams.
                throw new IOException(t.getMessage());
            } finally {
                closeQuietly(is);
                closeQuietly(dos);
            }

            if (exception != null) {
                executeCount++;
            }
        } while (exception != null && executeCount < retryCount);

        if (exception != null) throw exception;

        return ret;
    }

    public HttpClient setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public HttpClient setTimeout(int t) {
        this.timeout = t;
        return this;
    }

    private HttpURLConnection openConnection(String urlpath, Map<String, String> headers)
            throws KeyManagementException, NoSuchAlgorithmException, IOException {
        if (sslSocketFactory == null) {
            sslSocketFactory = this.createSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        }
        HttpURLConnection con = (HttpURLConnection) new URL(urlpath).openConnection();
        con.setReadTimeout(this.timeout);
        con.setConnectTimeout(this.timeout);
        // Caller headers are applied afterwards, so they can replace this User-Agent, but request
        // sets Content-Type later, overriding any caller value on a POST.
        con.setRequestProperty("User-Agent", "All-Connected");

        if (headers != null) {
            for (String key : headers.keySet()) {
                con.setRequestProperty(key, headers.get(key));
            }
        }

        return con;
    }

    /**
     * Grows the buffer by its current length plus 1024 each time it fills, giving sizes 1024,
     * 3072, 7168 and so on, then trims it to the bytes read. An immediate end of stream yields an
     * empty array.
     */
    public static byte[] readAll(InputStream is) throws IOException {
        byte[] buf = new byte[0];
        int pos = 0;
        while (pos < Integer.MAX_VALUE) {
            int readLen;
            if (pos >= buf.length) {
                // Clamped so that pos + readLen cannot overflow int.
                readLen = Math.min(Integer.MAX_VALUE - pos, buf.length + 1024);
                if (buf.length < pos + readLen) {
                    buf = Arrays.copyOf(buf, pos + readLen);
                }
            } else {
                // Fills the remaining space when an earlier read returned fewer bytes than
                // requested.
                readLen = buf.length - pos;
            }

            int n = is.read(buf, pos, readLen);
            if (n < 0) {
                break;
            }

            pos += n;
        }

        if (buf.length != pos) {
            buf = Arrays.copyOf(buf, pos);
        }

        return buf;
    }

    /**
     * Failures are printed rather than thrown, so cleanup in a finally block cannot replace the
     * request's own result or exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // Server chains are verified against the platform's trusted CAs
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // A null KeyStore initialises the factory with the platform's default trusted
            // certificates.
            tmf.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new KeyManagementException(e);
        }
        final X509TrustManager systemTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, new TrustManager[]{new X509TrustManager() {

            // Only logs and never throws, so client chains are not rejected here.
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (checkCertificates) {
                    if (debug) Log.w(TAG, "Client certificate checking:" + authType);
                }
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (checkCertificates) {
                    try {
                        // Checks only the current time against the leaf's validity period; any
                        // failure becomes a CertificateException.
                        chain[0].checkValidity();
                    } catch (Exception e) {
                        throw new CertificateException("Server certificate not valid or trusted.");
                    }
                }
                // Runs in every case, so the final trust decision comes from the system trust
                // manager.
                systemTrustManager.checkServerTrusted(chain, authType);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        }}, new SecureRandom());

        return sc.getSocketFactory();
    }
}

package com.neusoft.utils;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.security.KeyStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * 
 * POST Network access
 */
public class NetPost {
	/* Network protocol */
	/** Do not specify the protocol */
	public static final short NONET = 0;
	/** Http protocol */
	public static final short HTTP = 1;
	/** Https protocol */
	public static final short HTTPS = 2;
	/** Shared input stream */
	public static InputStream s_oStream;
	/** Network connection mode */
	private int m_wMode = HTTP;
	/** Remote server address */
	private String m_sUrl = null;
	/** Access type GET POST */
	private String m_sType = null;
	/** Output data */
	private byte[] m_bzBuffer = null;
	/** Return status code */
	private String code = null;
	/** Return Session ID */
	private String SID = null;
	
	/* Whether to set the connection timeout */
	private boolean m_bIsOutTime = true;
	
	/* Requests retry */
	private boolean m_bIsRetry = false;
	
	/** Entity content length */
	private long m_dwDataSize = 0;
	
	/** Try again times, forever if 0 */
	private int m_wRetryTime = 10;
	/** Retry delay time */
	private long m_dwRetryDelay = 1000;
	
	/* Worker Thread */
	private Thread m_oThread = null;
	/* Message callback */
	private NetListener m_oListener = null;
	
	/** Origin terminalcode */
	private String terminalcode = "";
	/** Origin SID */
	private String sid = "";
	/** Origin SecurityKey */
	private String securitykey = "";

	/**
	 * Constructor
	 * 
	 * @param wMode network access mode
	 * @param sUrl URL
	 * @param sType access type Get Post
	 * @param bIsOutTime whether to set the timeout
	 * @param bIsRetry you want to retry
	 */
	public NetPost(int wMode, String sUrl, String sType, boolean bIsOutTime,
			boolean bIsRetry) {
		// Any other mode, NONET included, falls back to HTTP.
		if (wMode == HTTP || wMode == HTTPS) {
			m_wMode = wMode;
		} else {
			m_wMode = HTTP;
		}
		m_sUrl = sUrl;
		m_sType = sType;
		m_bIsOutTime = bIsOutTime;
		m_bIsRetry = bIsRetry;
	}

	/**
	 * Constructor
	 * 
	 * @param sUrl URL
	 * @param sType access type Get Post
	 * @param bIsOutTime whether to set the timeout
	 * @param bIsRetry you want to retry
	 */
	public NetPost(String sUrl, String sType, boolean bIsOutTime, boolean bIsRetry) {
		// This constructor keeps the default HTTP mode. A null URL throws here.
		m_sUrl = sUrl.trim();
		m_sType = sType;
		m_bIsOutTime = bIsOutTime;
		m_bIsRetry = bIsRetry;
		
		Log.i("URL$$$$$$$$$$$$$$$$:", sUrl);
	}

	/**
	 * POST constructor with timeout and retry enabled
	 * 
	 * @param sUrl URL
	 * @param TerminalCode terminal code header value
	 * @param SID session ID header value
	 * @param Securitykey security key header value
	 */
	public NetPost(String sUrl, String TerminalCode, String SID,
			String Securitykey) {
		// POST with the connect timeout and retry enabled.
		this(sUrl, POST, true, true);
		this.terminalcode = TerminalCode;
		this.sid = SID;
		this.securitykey = Securitykey;
	}

	/**
	 * Retry settings
	 * 
	 * @param wTime attempts
	 * @param wDelay retry delay
	 */
	public void setRetry(int wTime, int wDelay) {
		// Zero is accepted and means retry forever; negative counts and non-positive delays leave
		// the current values.
		if (wTime >= 0) {
			m_wRetryTime = wTime;
		}
		if (wDelay > 0) {
			m_dwRetryDelay = wDelay;
		}
	}
	
	/**
	 * Set the output data
	 * 
	 * @param bzBuf output data
	 */
	public void setOutputData(byte[] bzBuf) {
		m_bzBuffer = bzBuf;
	}

	/**
	 * Connect to the server synchronously, the method will block the thread, issued through a return value
	 * 
	 * @return return data network access (return null to indicate no).
	 */
	public byte[] getByte() {
		byte[] bzBuffer = null;
		int wReTryTime = m_wRetryTime;
		// Zero retries means loop until linkNet returns. Otherwise, with the defaults of 10 tries
		// and a 1000 ms delay, a failing request makes 10 attempts and sleeps about 10 s in all.
		boolean bAllRetry = (m_wRetryTime == 0) ? true : false;
		while (bAllRetry || wReTryTime > 0) {
			try {
				bzBuffer = linkNet();
	
				// Any return from linkNet ends the loop, including null, so a null result is not
				// retried.
				break;
			} catch (Exception ex) {
				try {
					Thread.sleep(m_dwRetryDelay);
				} catch (Exception e) {
					// cancelRequest interrupted the delay: stop retrying
					break;
				}
			}
			// This also counts down in endless mode, where only bAllRetry keeps the loop going.
			--wReTryTime;
		}
		return bzBuffer;
	}

	/**
	 * Set the listener
	 * 
	 * @param oListener listener
	 */
	public void setListener(NetListener oListener) {
		m_oListener = oListener;
	}
	
	/**
	 * Connect to the server asynchronously (new thread to execute the connect method, the result was a callback mechanism)
	 * 
	 * @param oActivity Activity life cycle management
	 */
	public void requestData(final Activity oActivity) {
		// A null activity starts nothing, and the listener is never called.
		if (oActivity == null) {
			return;
		}

		m_oThread = new Thread(new Runnable() {
			public void run() {
				// getByte blocks, so it runs on the worker thread. Only the callback goes to the
				// UI thread.
				final byte[] bzBuf = getByte();

				// Deliver the result to the listener on the UI thread
				if (m_oListener != null && m_oThread != null) {
					oActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (bzBuf != null) {
								m_oListener.onFinish(bzBuf, code, SID);
							} else {
								m_oListener.onError();
							}
						}
					});
				}
				// Cleared when done so a later cancelRequest does nothing.
				m_oThread = null;
			}
		});
		if (m_oThread != null) {
			m_oThread.start();
		}
		
	}

	/**
	 * Signal cancel request
	 */
	public void cancelRequest() {
		if (m_oThread != null) {
			Thread oThread = m_oThread;

			// Clearing the field is what suppresses the callback, so it is cleared before the
			// interrupt, which ends the retries.
			m_oThread = null;
			oThread.interrupt();
		}

	}

	
	/**
	 * Connect to the server
	 * 
	 * @return Return Network access returns the data (if null to indicate no).
	 * @throws Exception if the request fails and retry is enabled
	 */
	private byte[] linkNet() throws Exception {
		if (m_sUrl == null) {
			return null;
		}

		byte[] bzBuffer = null;
		ByteArrayOutputStream oByteStream = null;
		OutputStreamWriter oOutWriter = null;
		InputStream oInput = null;
		HttpResponse oResponse = null;
		HttpEntity oEntity = new BasicHttpEntity();
		try {
			try {
				Thread.sleep(100);
				String sLinkUrl = m_sUrl;
				String sLinkParam = null;
				Common.println("url:" + m_sUrl);
				Log.i("URL:", m_sUrl);
				if (m_sType.equalsIgnoreCase(POST)) {
					int wIndex = m_sUrl.indexOf("?");
					if (wIndex != -1) {
						sLinkUrl = m_sUrl.substring(0, wIndex);
						sLinkParam = m_sUrl.substring(wIndex + 1);
					}
				}

				DefaultHttpClient oHttpClient = new DefaultHttpClient();
				if (m_bIsOutTime) {
					// Only the connect timeout is set here, at 30 s.
					HttpConnectionParams.setConnectionTimeout(
							oHttpClient.getParams(), 30 * 1000);
				}

				// While Proxy.IP is null this block is skipped.
				if (Proxy.IP != null) {
					if (Proxy.USER_ID != null && Proxy.PASSWORD != null) {
						oHttpClient.getCredentialsProvider().setCredentials(
								new AuthScope(Proxy.IP, Proxy.PORT),
								new UsernamePasswordCredentials(Proxy.USER_ID,
										Proxy.PASSWORD));
					}
					oHttpClient.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY,
							new HttpHost(Proxy.IP, Proxy.PORT));
				}
				
				if (m_wMode == HTTPS) {
					KeyStore oKeyStore = KeyStore.getInstance(KeyStore
							.getDefaultType());
					oKeyStore.load(null, null);
					SSLSocketFactory oSsl = new SSLSocketFactory(oKeyStore,
							"nopassword");
					Scheme sch = new Scheme("https", oSsl, 443);
					oHttpClient.getConnectionManager().getSchemeRegistry()
							.register(sch);
				}
				
				if (m_sType != null && m_sUrl != null) {
					if (m_sType.equalsIgnoreCase(GET)) {
						HttpGet oGet = new HttpGet(sLinkUrl);
						oGet.setHeader("Terminal-Code", terminalcode);
						oGet.setHeader("SID", sid);
						oGet.setHeader("Security-Key", securitykey);
						oResponse = oHttpClient.execute(oGet);
					} else if (m_sType.equalsIgnoreCase(POST)) {
						HttpPost oPost = new HttpPost(sLinkUrl);
						oPost.setHeader("Terminal-Code", terminalcode);
						oPost.setHeader("SID", sid);
						oPost.setHeader("Security-Key", securitykey);
						
						ByteArrayOutputStream oPostStream = new ByteArrayOutputStream();
						oByteStream = oPostStream;
						OutputStreamWriter oPostWriter = new OutputStreamWriter(
								oPostStream, "UTF-8");
						oOutWriter = oPostWriter;
						if (sLinkParam != null) {
							oPostWriter.write(sLinkParam, 0, sLinkParam
									.length());
						}
						oPostWriter.flush();

						// Write data at the end
						if (m_bzBuffer != null) {
							oPostStream.write(m_bzBuffer);
							
						}
						
						ByteArrayEntity stre = new ByteArrayEntity(oPostStream
								.toByteArray());
						stre.setContentType("text/plain; charset=UTF-8");
						oPost.setEntity(stre);

						oResponse = oHttpClient.execute(oPost);
						Log.i("POST", "SSSSSSSSSSSSSSSSSSSSSS");
					}
				}

				if (oResponse != null) {
					int wHttpState = oResponse.getStatusLine().getStatusCode();
					// Any status other than 200 counts as failure and goes through the retry path.
					if (wHttpState != HttpURLConnection.HTTP_OK) {
						throw new Exception("Http error.");
					}
					code = oResponse.getFirstHeader("Result-Code").toString();
					SID = oResponse.getFirstHeader("SID").toString();
					oEntity = oResponse.getEntity();
					if (oEntity != null) {
						// getContentLength is negative when the length is unknown, and
						// readByteStream then falls back to a 1024-byte buffer.
						m_dwDataSize = oEntity.getContentLength();
						oInput = oEntity.getContent();
					}
				}
				// oInput stays null when there is no response or entity, so the result is null and
				// getByte stops retrying.
				bzBuffer = readByteStream(oInput, (int) m_dwDataSize);
				
				// Shutdown runs only on the success path.
				oHttpClient.getConnectionManager().shutdown();
			} catch (Exception ex) {
				
				ex.printStackTrace();
				if (ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				// linkNet throws only when retry is enabled. Without retry a failure is swallowed
				// and null comes back after one attempt.
				if (m_bIsRetry) {
					throw new Exception("Net error." + ex.getMessage());
				}
			}
		}finally {
			// Errors while closing are ignored so they cannot replace the result or the rethrown
			// exception.
			try {
				if (oOutWriter != null) {
					oOutWriter.close();
				}
				if (oByteStream != null) {
					oByteStream.close();
				}
				if (oInput != null) {
					oInput.close();
				}
			} catch (Exception ex) {
			}
		}

		return bzBuffer;
	}
	
	/**
	 * Get the total data size of the stream
	 * 
	 * @return return the total size of the data
	 */
	public long getDataSize() {
		return m_dwDataSize;
	}

	/**
	 * Read the stream data into a byte array
	 * 
	 * @param oInputStream data stream
	 * @param length data length
	 * @return return the data read
	 */
	private byte[] readByteStream(InputStream oInputStream, int length) throws Exception {
		if (oInputStream == null) {
			return null;
		}

		int wMid;
		int nBufSize = 1024;
		// The buffer only sizes the reads. The loop still runs until read returns -1, so a wrong
		// length never truncates the data.
		if (length > 0) {
			nBufSize = length;
		}

		
		ByteArrayOutputStream oBos = new ByteArrayOutputStream();
		byte[] bzBuf = new byte[nBufSize];
		while ((wMid = oInputStream.read(bzBuf, 0, bzBuf.length)) != -1) {
			oBos.write(bzBuf, 0, wMid);
		}

		oBos.flush();
		
		return oBos.toByteArray();
	}
	
	/**
	 * Get method
	 */
	public final static String GET = "GET";
	
	/**
	 * Post method
	 */
	public final static String POST = "POST";

	/**
	 * Access to the mode based on Url judge
	 * 
	 * @param sStr path
	 * @return return network mode
	 */
	public static int getNetMode(String sStr) {
		// The scheme test ignores case. Null or any other scheme gives NONET.
		if (sStr != null) {
			String sUrl = sStr.toLowerCase();
			if (sUrl.startsWith("http://")) {
				return HTTP;
			} else if (sUrl.startsWith("https://")) {
				return HTTPS;
			}
		}
		
		return NONET;
	}
}

/*
 * Performs one HTTP or HTTPS GET or POST request and returns the response body as bytes, either
 * synchronously through getByte or on a worker thread through requestData. getByte drives the
 * retry loop around linkNet, which builds a fresh client, applies the timeout, proxy and HTTPS
 * scheme settings, sends the three identifying headers and reads the body through readByteStream.
 * The Result-Code and SID response headers are kept in fields and handed, with the bytes, to the
 * NetListener on the UI thread. Configure retries, output data and the listener before calling
 * getByte or requestData, since both read those fields.
 */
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

public class NetGet
{
	/** 没有网络连接模式*/
	public final static short NONET = 0;
	/** Http网络连接模式*/
	public final static short HTTP = 1;
	/** Https网络连接模式*/
	public final static short HTTPS = 2;
	
	/** HTTP GET方法*/
	public final static String GET = "GET";
	/** HTTP POST方法*/
	public final static String POST = "POST";
	
	/**
	 * Only HTTP or HTTPS is ever stored here; the first constructor maps any other value to HTTP.
	 */
	private int m_wMode = HTTP;				//记录此次异步网络请求模式
	private String m_sUrl = null;				//记录此次异步网络请求地址
	private String m_sType = null;				//记录此次异步网络请求方式
	
	/**
	 * Raw bytes appended after the URL query text in a POST body; GET requests ignore it.
	 */
	private byte[] m_bzBuffer = null;				//中转内存区
	/**
	 * Filled from the response headers of the last successful attempt and passed to onFinish.
	 */
	private String	code = null;
	private String SID = null;
	
	public static InputStream s_oStream;			//数据流

	private boolean m_bIsOutTime = true;			//是否使用默认超时等待
	private boolean m_bIsRetry = false;				//是否开启重试模式
	/**
	 * Set from the entity's content length, which can be -1 when the server does not send one.
	 */
	private long m_dwDataSize = 0;				//异步请求数据大小
	
	/**
	 * Zero means getByte keeps retrying until an attempt succeeds or a sleep is interrupted.
	 */
	private int m_wRetryTime = 0;				//重试次数
	private long m_dwRetryDelay = 1000;			//重试延时时间
	
	/**
	 * Also serves as the cancel marker: the worker thread only notifies the listener while this is
	 * still set.
	 */
	private Thread m_oThread = null;				//异步网络请求线程
	private NetListener m_oListener = null;			//监听器
	
	private String terminalcode="";
	private String sid="";
	private String securitykey="";

	/** 初始化一次网络请求及状态
	 * @param wMode 网络模式
	 * @param sUrl  请求地址
	 * @param sType 请求方式
	 * @param bIsOutTime 是否支持超时处理
	 * @param bIsRetry 是否开启重试功能 */
	public NetGet(int wMode, String sUrl, String sType,
			boolean bIsOutTime, boolean bIsRetry)
	{
		if (wMode == HTTP || wMode == HTTPS)
		{
			m_wMode = wMode;
		}
		else
		{
			m_wMode = HTTP;
		}
		
		this.m_sUrl = sUrl;
		this.m_sType = sType;
		
		m_bIsOutTime = bIsOutTime;
		m_bIsRetry = bIsRetry;
	}

	/** 以默认参数为只异步请求参数
	 * @param sUrl 请求地址
	 * @param sType 请求方式
	 * @param bIsOutTime 是否支持超时处理
	 * @param bIsRetry 是否开启重试功能 */
	public NetGet(String sUrl, String sType, boolean bIsOutTime, boolean bIsRetry)
	{
		// This constructor leaves the mode at its HTTP default; it is raised to HTTPS only by the
		// first constructor.
		this.m_sUrl = sUrl.trim();
		this.m_sType = sType;
		
		m_bIsOutTime = bIsOutTime;
		m_bIsRetry = bIsRetry;
		Log.i("URL$$$$$$$$$$$$$$$$:",sUrl);
	}
	
	public NetGet(String sUrl,String TerminalCode,String SID,String Securitykey)
	{
		// GET with the connection timeout and retry enabled, so a failed attempt throws out of
		// linkNet and is retried.
		this(sUrl, NetGet.GET, true, true);
		terminalcode = TerminalCode;
		sid=SID;
		securitykey=Securitykey;
	}
	
	/** 设置网络请求重试参数
	 * @param wRetryTime 重试次数
	 * @param wRetryDelay 重试间隔 */
	public void setRetry(int wRetryTime, int wRetryDelay)
	{
		// Negative counts and non-positive delays are ignored and the previous values kept.
		if (wRetryTime >= 0)
		{
			m_wRetryTime = wRetryTime;
		}
		
		if (wRetryDelay > 0)
		{
			m_dwRetryDelay = wRetryDelay;
		}
	}

	/** 给异步请求附加一段2进制数据
	 * @param bzBuf */
	public void setOutputData(byte[] bzBuf)
	{
		m_bzBuffer = bzBuf;
	}

	public byte[] getByte()
	{
		byte[] bzBuffer = null;
		int wReTryTime = m_wRetryTime;
		// With retry disabled, linkNet catches its own failures and returns null without throwing,
		// so the loop ends after one attempt. With retry enabled and a count of 3, there are at
		// most three attempts, each failure followed by a sleep of m_dwRetryDelay.
		boolean bAllRetry = m_wRetryTime == 0;
		
		while (bAllRetry || wReTryTime > 0)
		{
			try
			{
				bzBuffer = linkNet();
				break;
			}
			catch (Exception ex)
			{
				try
				{
					Thread.sleep(m_dwRetryDelay);
				}
				catch (Exception e)
				{
					// An interrupted sleep ends the loop, which is how cancelRequest stops further
					// retries.
					break;
				}
			}
			finally
			{
				// Runs on success too, but the break has already left the loop by then.
				wReTryTime--;
			}
		}
		
		return bzBuffer;
	}

	/** 注册监听器
	 * @param oListener 监听器 */
	public void setListener(NetListener oListener)
	{
		m_oListener = oListener;
	}
	/** 发送异步网络请求
	 * @param oActivity 监听器绑定Activity */
	public void requestData(final Activity oActivity)
	{
		if (oActivity != null)
		{
			m_oThread = new Thread(new Runnable()
			{
				public void run()
				{
					final byte[] bzBuf = getByte();
					
					// cancelRequest nulls m_oThread before interrupting, so a cancelled request
					// reaches neither onFinish nor onError.
					if (m_oListener != null && m_oThread != null)
					{
						oActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								if (bzBuf != null)
								{
									// A null result, whether from a failure or from a missing URL,
									// goes to onError instead.
									m_oListener.onFinish(bzBuf, code,SID);
								}
								else
								{
									m_oListener.onError();
								}
							}
						});
					}
					
					m_oThread = null;
				}
			});
			
			if (m_oThread != null)
			{
				m_oThread.start();
			}
		}
	}
	/** 取消已经发送的异步网络请求 */
	public void cancelRequest()
	{
		if (m_oThread != null)
		{
			// The field is cleared before the interrupt so that the worker's check sees the
			// cancellation even if it finishes at once.
			Thread oThread = m_oThread;
			m_oThread = null;
			oThread.interrupt();
		}
	}
	private byte[] linkNet() throws Exception
	{
		byte[] bzBuffer = null;

		if (m_sUrl != null)
		{
			ByteArrayOutputStream oByteStream = null;
			OutputStreamWriter oOutWriter = null;
			InputStream oInput = null;
			HttpResponse oResponse = null;
			BasicHttpEntity oHttpEntity = new BasicHttpEntity();
			
			try
			{
				String sLinkUrl = null;
				String sLinkParam = null;
				
				// An interrupt during this pause raises InterruptedException, which the catch
				// below handles like any other failure.
				Thread.sleep(100);
				sLinkUrl = m_sUrl;
				Log.i("URL:",m_sUrl);
				
				// 如果是POST方法且URL里带?，则将它分成2部分
				if (m_sType.equalsIgnoreCase(POST))
				{
					int wIndex = m_sUrl.indexOf("?");
					
					if (wIndex != -1)
					{
						sLinkUrl = m_sUrl.substring(0, wIndex);
						sLinkParam = m_sUrl.substring(wIndex + 1);
					}
				}

				// 创建网络连接对象
				DefaultHttpClient oHttpClient = new DefaultHttpClient();
				
				// 设置默认数据超时
				if (m_bIsOutTime)
				{
					// Only the connection timeout is set, to 30 seconds; reading the response has
					// no timeout here.
					HttpConnectionParams.setConnectionTimeout(oHttpClient.getParams(), 30000);

				}
				/**
				 * 通过代理访问网络
				 */
				if(Proxy.IP != null)
				{
					if(Proxy.USER_ID != null && Proxy.PASSWORD != null)
					{
						oHttpClient.getCredentialsProvider().setCredentials(
	                            new AuthScope(Proxy.IP,Proxy.PORT),
	                            new UsernamePasswordCredentials(Proxy.USER_ID, Proxy.PASSWORD));
					}
					oHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(Proxy.IP,Proxy.PORT));
				}
				// 负责管理Https连接时证书连接信息
				if (m_wMode == HTTPS)
				{
					KeyStore oKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					oKeyStore.load(null, null);
		
					// The key store is loaded empty, so this socket factory receives no entries
					// from it; it is registered for port 443 on this client only.
					SSLSocketFactory oSsl = new SSLSocketFactory(oKeyStore, "nopassword");
		
					Scheme sch = new Scheme("https", oSsl, 443);
					oHttpClient.getConnectionManager().getSchemeRegistry().register(sch);
				}
				// Http\Https连接时
				if (m_sType != null && m_sUrl != null)
				{
					if (m_sType.equalsIgnoreCase(GET))
					{
						// GET keeps the full URL, including any query string.
						HttpGet oGet = new HttpGet(sLinkUrl);
						oGet.setHeader("Terminal-Code", terminalcode);
						oGet.setHeader("SID", sid);
						oGet.setHeader("Security-Key", securitykey);
						oResponse = oHttpClient.execute(oGet);
					}
					else if (m_sType.equalsIgnoreCase(POST))
					{
						HttpPost oPost = new HttpPost(sLinkUrl);
						oPost.setHeader("Terminal-Code", terminalcode);
						oPost.setHeader("SID", sid);
						oPost.setHeader("Security-Key", securitykey);
						ByteArrayOutputStream oTempByteStream = new ByteArrayOutputStream();
						OutputStreamWriter oTempOutWriter = new OutputStreamWriter(oTempByteStream, "UTF-8");
		
						// 获取附加信息
						if (sLinkParam != null)
						{
							// The query text is written and flushed as UTF-8 before the binary
							// buffer, so the body is the text bytes followed directly by
							// m_bzBuffer.
							oTempOutWriter.write(sLinkParam, 0, sLinkParam.length());
						}
						oTempOutWriter.flush();
		
						// 获取附加二进制数据
						if (m_bzBuffer != null)
						{
							oTempByteStream.write(m_bzBuffer);
						}
		
						ByteArrayEntity stre = new ByteArrayEntity(oTempByteStream.toByteArray());
						stre.setContentType("text/plain; charset=UTF-8");
						// 向网络提交数据
						oPost.setEntity(stre);
						oResponse = oHttpClient.execute(oPost);						
									
						oOutWriter = oTempOutWriter;
						oByteStream = oTempByteStream;
					}
				}
				// 响应来自服务器的命令及数据
				if (oResponse != null)
				{
					int wHttpState = oResponse.getStatusLine().getStatusCode();
					
					if (wHttpState == HttpURLConnection.HTTP_OK)
					{
						// If either header is absent, the resulting exception is handled by the
						// catch below like any other failure of the attempt.
						code = oResponse.getFirstHeader("Result-Code").toString();
						SID = oResponse.getFirstHeader("SID").toString();
						
						HttpEntity oEntity = oResponse.getEntity();
					
						if (oEntity != null)
						{
							m_dwDataSize = oEntity.getContentLength();
							oInput=	oEntity.getContent();
						}
					}
					else
					{
						// Any status other than 200 becomes a failure, which the catch turns into
						// a retry or a null result.
						throw new Exception("Http error.");
					}
				}
				
				// Content length is narrowed to int only to size the read buffer; the whole stream
				// is read regardless.
				bzBuffer = readByteStream(oInput, (int) m_dwDataSize);
		
				oHttpClient.getConnectionManager().shutdown();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				if (ex instanceof InterruptedException)
				{
					// Restores the interrupt flag so the following sleep in getByte fails
					// immediately and the retry loop stops.
					Thread.currentThread().interrupt();
				}
				// Without retry the exception is swallowed and null is returned, which callers
				// treat as an error.
				if (m_bIsRetry)
				{
					throw new Exception("Net error." + ex.getMessage());
				}
			}
			finally
			{
				try
				{
					if (oOutWriter != null)
					{
						oOutWriter.close();
					}
		
					if (oByteStream != null)
					{
						oByteStream.close();
					}
		
					if (oInput != null)
					{
						oInput.close();
					}
				}
				catch (Exception ex)
				{
				}
			}
		}

		return bzBuffer;
	}

	public long getDataSize()
	{
		return m_dwDataSize;
	}

	/** 把2进制流转换成byte类型返回*/
	private byte[] readByteStream(InputStream oInputStream, int length) throws Exception
	{
		byte[] bzBuffer = null;

		if (oInputStream != null)
		{
			int bufferSize = 1024;

			// A short known length such as 300 shrinks the buffer to 300 bytes; an unknown length
			// of -1 or anything of 1024 or more keeps 1024.
			if (length > 0 && length < bufferSize)
			{
				bufferSize = length;
			}

			int wMid = 0;
			ByteArrayOutputStream oBos = new ByteArrayOutputStream();
			byte[] bzBuf = new byte[bufferSize];

			// Reads until end of stream, so the result can be longer or shorter than the declared
			// length.
			while ((wMid = oInputStream.read(bzBuf, 0, bufferSize)) != -1)
			{
				oBos.write(bzBuf, 0, wMid);
			}

			oBos.flush();
			bzBuffer = oBos.toByteArray();
		}

		return bzBuffer;
	}

	/** 根据Url判断需要处理HTTP还是HTTPS请求
	 * @param sStr
	 * @return 返回 wNetMode .NONET没有网络连接;.HTTP HTTP连接;.HTTPS HTTPS连接*/
	public static int getNetMode(String sStr)
	{
		int wNetMode = NONET;

		if (sStr != null)
		{
			String sMid = sStr.toLowerCase();

			if (sMid.startsWith("http://"))
			{
				wNetMode = HTTP;
			}
			else if (sMid.startsWith("https://"))
			{
				wNetMode = HTTPS;
			}
		}

		return wNetMode;
	}

}

/*
 * Performs GET and form POST requests through a pooled Apache HttpClient obtained from the shared
 * RequestClient, keeping one cookie map that is sent with each request and updated from each
 * response. Each request follows the same order: optional per-request proxy, cookies, fixed
 * browser-like headers, execution, cookie merge, then the body is read into a Response. Transport
 * errors are logged and rethrown as SpiderException carrying the URL. downloadImage is separate:
 * it streams a URL to a file through a plain URLConnection, without the client, proxy or cookies.
 */
package org.jaldevex.melospider.fetcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpMessage;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jaldevex.melospider.SpiderException;
import org.jaldevex.melospider.util.CookieHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFetcher implements Fetcher {
	private Logger logger=LoggerFactory.getLogger(DefaultFetcher.class);
	private Map<String,String> cookies;
    private ProxyManager proxyManager;//代理IP地址
	/**
	 * RequestClient.custom() returns one shared instance, so proxy settings written through it are
	 * seen by every holder of that instance.
	 */
	private RequestClient requestClient=RequestClient.custom();
	/**
	 * Built once at construction without proxy credentials, and replaced when setProxyManager is
	 * called.
	 */
	private CloseableHttpClient client=requestClient.build();
	
	@Override
	public void setProxyManager(ProxyManager proxyManager){
		this.proxyManager=proxyManager;
		// Writes host, port and credentials into the shared RequestClient and builds a new pooled
		// client from them; that port also becomes the proxy port later used by setProxyRequest.
		client=requestClient
				.setHost(proxyManager.getHost())
				.setPort(proxyManager.getPort())
				.setUserName(proxyManager.getUserName())
				.setPassword(proxyManager.getPassword())
				.build();
	}

	@Override
	public Map<String, String> getCookies() {
		return cookies;
	}

	@Override
	public void setCookies(Map<String, String> cookies) {
		this.cookies = cookies;
	}
	
	private void headers(HttpMessage httpMessage,String url){
		httpMessage.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.157 Safari/537.36");
		httpMessage.setHeader("Referer", url);
		// Referer is set to the request URL itself, and Connection: close asks the server not to
		// keep the connection alive.
		httpMessage.setHeader("Connection", "close");
	}
	
	/**
	 * Response cookies are copied both into the Response and into the fetcher's map, overwriting
	 * entries with the same name, so later requests resend them; when the map came from
	 * setCookies, that caller's map is the one modified.
	 */
	private void parseCookies(CloseableHttpResponse response,Response res) {
		Map<String,String> thisCookie=CookieHelper.getCookies(response);
		if(thisCookie==null){
			return;
		}
		res.setCookies(thisCookie);
		if(cookies==null) {
			cookies=new HashMap<>();
		}
		for(Map.Entry<String, String> entry:thisCookie.entrySet()){
			cookies.put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Response get(String url) throws SpiderException {
		HttpGet httpGet = new HttpGet(url);
		// A null or empty IP from the proxy manager leaves the request on the client's default
		// config, so it goes out directly.
		if(proxyManager != null)requestClient.setProxyRequest(httpGet, proxyManager.getProxyIp(url));
		CookieHelper.setCookies(url, httpGet, cookies);
		headers(httpGet, url);
		try {
			CloseableHttpResponse response = client.execute(httpGet);
			Response res = new Response();
			parseCookies(response, res);
			// A response without an entity yields an empty body rather than null.
			res.setBody(response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()));
			return res;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			logger.error("get "+url+" fail:"+e.toString());
			throw new SpiderException(url,e.toString(), e);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("get "+url+" fail:"+e.toString());
			throw new SpiderException(url,e.toString(), e);
		}
	}
	
	private void setEntityForPost(HttpPost httpPost,Map<String,String> data){
		List<NameValuePair> list = new ArrayList<>();
		Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
		while(iterator.hasNext()){
		    Map.Entry<String, String> item = iterator.next();
		    list.add(new BasicNameValuePair(item.getKey(),item.getValue()));
		}
		// An empty data map leaves the POST without an entity, so no body is sent.
		if(list.size() > 0){
		    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list,Charset.forName("UTF-8"));
		    httpPost.setEntity(entity);
		}
	}

	@Override
	public Response post(String url, Map<String, String> data) throws SpiderException {
		HttpPost httpPost = new HttpPost(url);
		if(proxyManager != null)requestClient.setProxyRequest(httpPost, proxyManager.getProxyIp(url));
		CookieHelper.setCookies(url, httpPost, cookies);
		headers(httpPost, url);
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");		
		setEntityForPost(httpPost, data);
		try {
			CloseableHttpResponse response = client.execute(httpPost);
			Response res = new Response();
			parseCookies(response, res);
			res.setBody(response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()));
			return res;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			logger.error("get "+url+" fail:"+e.toString());
			throw new SpiderException(url,e.toString(), e);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("get "+url+" fail:"+e.toString());
			throw new SpiderException(url,e.toString(), e);
		}
	}
	
	/**
	 * Returns false instead of throwing on a bad URL, a connection failure, an unopenable file or
	 * a read/write error; it returns true only after the whole stream was copied and both streams
	 * closed.
	 */
	public boolean downloadImage(String imgUrl, String path, String fileName) {
		URL url = null;
        try {
               url = new URL(imgUrl);
        } catch (MalformedURLException e) {
               e.printStackTrace();
               return false;
        }

        URLConnection conn = null;
        InputStream ins = null;
        try {
               conn = url.openConnection();
               conn.setReadTimeout(5000);
               ins = conn.getInputStream();
        } catch (IOException e) {
               e.printStackTrace();
               return false;
        }

        File filePath = new File(path);
        if (!filePath.exists()) {
               // Missing directories are created, so path may be several levels deep.
               filePath.mkdirs();
        }

        // Copies in 1 MiB chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[1024 * 1024];
        int length = 0;
        OutputStream ous = null;
        try {
               ous = new FileOutputStream(filePath.getPath() + File.separator + fileName);
        } catch (FileNotFoundException e) {
               e.printStackTrace();
               return false;
        }
        try {
        	while ((length = ins.read(buffer, 0, buffer.length)) != -1) {
	               ous.write(buffer, 0, length);
	        }
        	ous.close();
	        ins.close();
	        return true;
        } catch (IOException e) {
               e.printStackTrace();
               return false;
        }
	}

}

/*
 * Builds the pooled Apache HttpClient used by the fetcher, with fixed pool limits, 3-second
 * timeouts, redirects off and optional proxy credentials. One static instance is handed out by
 * custom(). The fluent setters store proxy settings on it, and build() then creates a new client
 * from them and stores it in a static field that getClient also returns. setProxyRequest attaches
 * a per-request proxy at the stored port, reusing the timeouts and redirect setting of the last
 * built config. build() must run before setProxyRequest, since the config it copies is created
 * there.
 */
package org.jaldevex.melospider.fetcher;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class RequestClient {

    /**
     * At most 200 open connections across all hosts, and at most 20 to any single route.
     */
    public final int MAX_TOTAL_POOL = 200;// 连接池最大并发连接数
    public final int MAX_PER_ROUTE = 20;// 单路由最大并发数
    /**
     * All three timeouts are in milliseconds: waiting for a pooled connection, establishing it,
     * and waiting between reads.
     */
    public final int CONN_REQUEST_TIMEOUT = 3000;// 获取连接超时时间
    public final int CONN_TIMEOUT = 3000;// 连接超时时间
    public final int SOCKET_TIMEOUT = 3000;// 读取超时时间
    /**
     * Static, so each build() replaces the client returned by getClient for every caller; clients
     * already handed out keep their own pool.
     */
    private static CloseableHttpClient client;
    private static RequestClient requestClient=new RequestClient();
    private String host;
    private int port;
    private String userName;
    private String password;
    private RequestConfig requestConfig;
    
    public static RequestClient custom() {
  	  return requestClient;
    }
    public RequestClient setHost(String host) {
    	this.host=host;
    	return this;
    }
    public RequestClient setPort(int port) {
    	this.port=port;
    	return this;
    }
    public RequestClient setUserName(String userName) {
    	this.userName=userName;
    	return this;
    }
    public RequestClient setPassword(String password) {
    	this.password=password;
    	return this;
    }
    public CloseableHttpClient build() {
        init();
        return client;
    }
    public CloseableHttpClient getClient(){
  	  return client;
    }
    
    private void init() {
        // Sets a JVM-wide system property, so SNI is turned off for every TLS connection in the
        // process, not just for this client.
        System.setProperty("jsse.enableSNIExtension", "false");// 禁用SNI扩展
        try {
            // Passing a null key store loads the default trust material, so certificates are
            // checked against the platform's trusted roots, together with the default hostname
            // check.
            SSLContext sslContext = SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build();
            HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

            // Maps URL schemes to socket factories; only http and https are registered.
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslsf)
                    .build();

            PoolingHttpClientConnectionManager poolConnManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            // 最大连接数
            poolConnManager.setMaxTotal(MAX_TOTAL_POOL);
            // 路由基数
            poolConnManager.setDefaultMaxPerRoute(MAX_PER_ROUTE);

            // 配置请求的超时设置
            requestConfig = RequestConfig.custom()
                    .setRedirectsEnabled(false)
                    .setCookieSpec(CookieSpecs.DEFAULT)
                    .setConnectionRequestTimeout(CONN_REQUEST_TIMEOUT)
                    .setConnectTimeout(CONN_TIMEOUT)
                    .setSocketTimeout(SOCKET_TIMEOUT)
                    .build();  
            // Credentials are registered only when a port, a user name and a password are all
            // present, and they are scoped to that host and port, for example used only for a
            // proxy at host p, port 8080.
            if(this.port!=0&&this.userName!=null&&this.password!=null) {
              CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
              credentialsProvider.setCredentials(new AuthScope(this.host, this.port), new UsernamePasswordCredentials(this.userName, this.password));
              client = HttpClients.custom()
                      .setConnectionManager(poolConnManager)
                      .setDefaultRequestConfig(requestConfig)
                      .setDefaultCredentialsProvider(credentialsProvider)
                      .build();
            }else {
        	  client = HttpClients.custom()
                      .setConnectionManager(poolConnManager)
                      .setDefaultRequestConfig(requestConfig)
                      .build();
            }
        } catch (KeyManagementException e) {
            // On an SSL setup failure the error is only printed, and client and requestConfig keep
            // their previous values.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    public void setProxyRequest(HttpPost httpPost, String ip){
        // A null or empty IP leaves the request's config untouched, so it goes out directly with
        // the client defaults.
        if(ip == null || ip.equals(""))return;
        // The proxy port comes from setPort and is shared by all proxy IPs.
        HttpHost tHost = new HttpHost(ip, this.port);
        // copy keeps the timeouts, redirect and cookie settings of the last built config and adds
        // only the proxy.
        httpPost.setConfig(RequestConfig.copy(requestConfig).setProxy(tHost).build());
    }
    
    public void setProxyRequest(HttpGet httpGet, String ip){
        if(ip == null || ip.equals(""))return;
        HttpHost tHost = new HttpHost(ip, this.port);
        httpGet.setConfig(RequestConfig.copy(requestConfig).setProxy(tHost).build());
    }

    /**
     * Manual check: builds a default client, fetches one fixed HTTPS page and prints its body.
     */
    public static void main(String[] args) throws Exception {
        CloseableHttpClient client = RequestClient.custom().build();
        HttpGet httpGet = new HttpGet("https://www.zhihu.com");
        CloseableHttpResponse response = client.execute(httpGet);
        System.out.println(EntityUtils.toString(response.getEntity()));
    }

}

/*
 * Sends blocking HTTP GET or POST requests and returns the body as one string. It also has helpers
 * that pick a response charset, join parameters into key=value pairs, and parse an RSA public key
 * or check a SHA1withRSA signature from Base64 text. getUrl is what Sdk calls from its worker
 * threads, and it uses BaseSdk's builders to turn a map into a query suffix or a request body. No
 * state is kept besides constants.
 */
package com.kx.androidsdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

public class HttpUtil {

	public static final int DEFAULT_TIMEOUT = 60;
	/**
	 * Content-Type 中的字符集前缀 *
	 */
	private static final String CHARSET = "charset=";

	/**
	 * 获取地址的内容
	 * 
	 * @param requestUrl
	 *            请求 url。
	 * @param timeout
	 *            请求的超时时间，单位是秒
	 * @param isPost  是否为post请求
	 * @param param  请求参数（HashMap 或 post 请求的字符串内容）
	 * @return String
	 * @throws Exception
	 */
	public static String getUrl(String requestUrl, int timeout, boolean isPost, Object param)
			throws Exception {
		HttpURLConnection con = null;
		String result = "";
		BufferedReader buffer = null;
		try {
			String requestContent = null;
			// A HashMap becomes the request body for POST and a suffix on the URL for GET. A
			// String is sent only as a POST body, and null or any other type adds nothing to the
			// request.
			if (param instanceof java.util.HashMap<?, ?>) {
				if(isPost){
					requestContent = BaseSdk.postParamBuilder((java.util.HashMap<String, String>) param);
				}else{
					requestUrl += BaseSdk.paramBuilder((java.util.HashMap<String, String>) param); 
				}
			}else if(param instanceof String && isPost){
				requestContent = (String) param;
			}
			
			
			java.net.URL url = new java.net.URL(requestUrl);
			con = (HttpURLConnection) url.openConnection();
			// timeout is in seconds, so the default of 60 gives 60000 ms for both the connect
			// limit and the read limit.
			con.setConnectTimeout(timeout * 1000);
			con.setReadTimeout(timeout * 1000);
			if (isPost)
				con.setRequestMethod("POST");
			
			
			
			// post 请求
			if (isPost && requestContent != null) {
				// getOutputStream opens the connection by itself, so connect() is called only in
				// the other branch, where no body is written.
				con.setDoOutput(true);
				OutputStreamWriter out = new OutputStreamWriter(
						con.getOutputStream());
				out.write(requestContent);
				out.flush();
			} else {
				con.connect();
			}
			InputStreamReader in = new InputStreamReader(con.getInputStream());
			buffer = new BufferedReader(in);
			String inputLine = null;
			// readLine drops line terminators, so the lines of a multi-line body are joined with
			// nothing between them.
			while ((inputLine = buffer.readLine()) != null) {
				result += inputLine;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				// If the URL was malformed, con is still null here. The NullPointerException is
				// caught by this block, so the first exception still propagates to the caller.
				con.disconnect();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 从当前的请求返回中解析出 ContentEncoding
	 * 
	 * @param connection
	 * @return
	 */
	static String parseEncoding(HttpURLConnection connection) {
		// Content-Encoding wins when present. Otherwise everything after "charset=" in
		// Content-Type is used, so "text/html; charset=GBK" gives "GBK", and UTF-8 is the
		// fallback. The prefix only counts when it is found past index 0.
		String ret = connection.getContentEncoding();
		if (ret != null) {
			return ret;
		}
		ret = connection.getContentType();
		if (ret != null) {
			int pos = ret.toLowerCase().indexOf(CHARSET);
			if (pos > 0) {
				ret = ret.substring(pos + CHARSET.length());
			} else {
				ret = null;
			}
		}
		ret = (ret != null) ? ret : "UTF-8";

		return ret;
	}

	// 格式化参数 String
	public static String formatParameters(Map<String, String> params) {

		StringBuilder result = new StringBuilder();

		for (Map.Entry<String, String> entry : params.entrySet()) {

			result.append(String.format("%s=%s&", entry.getKey(),
					entry.getValue()
			));
		}

		// For {a=1, b=2} the loop builds "a=1&b=2&" and this cuts the trailing &. An empty map
		// returns "". Keys and values are written as they are, with no URL encoding, in the map's
		// iteration order.
		if (params.size() > 0) {

			return result.substring(0, result.length() - 1);
		}

		return result.toString();
	}
	
	public static void main(String[] args) throws Exception{
		BufferedReader buffer=new BufferedReader(new FileReader(new File("D:\\aaa.txt")));
		String line =buffer.readLine();
		String key = new String(line.getBytes(),"utf-8");
		
		System.out.println(key);
		//解析
		PublicKey publicKey = publicKey(key);
		System.out.println(publicKey.getFormat());
		System.out.println(publicKey.getAlgorithm());
	}
	
	/**
	 * 解析公钥
	 * @return {@link PublicKey}
	 * @throws RuntimeException 算法不存在或公钥非法
	 */

	private static PublicKey publicKey(String key) {
		try {
			byte[] publicKeyData = Base64.decode(key);
			// The Base64 text decodes to X.509 key bytes. A missing RSA algorithm raises
			// RuntimeException and bad key bytes raise IllegalArgumentException, each with the key
			// text as its message.
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyData));
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(key);
		} catch (InvalidKeySpecException e) {
			throw new IllegalArgumentException(key);
		}
	}
	 
	/**
	 * 校验
	 * 
	 * @param key
	 *            公钥
	 * @param data
	 *            校验的字符串
	 * @param sign
	 *            签名
	 * @return
	 */
	private static boolean verify(PublicKey key, String data, String sign) {
		final boolean ok;
		try {
			// data is hashed from its default-charset bytes and sign is decoded from Base64. Any
			// of the listed crypto exceptions gives false instead of being thrown.
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(key);
			signature.update(data.getBytes());
			ok = signature.verify(Base64.decode(sign));
		} catch (NoSuchAlgorithmException | InvalidKeyException
				| SignatureException e) {
			return false;
		}
		if (!ok) {
			return false;
		}
		return true;
	}

}

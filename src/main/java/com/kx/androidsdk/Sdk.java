/*
 * Adapts the game's generic SDK calls to a login and payment client held in the downjoy field, and
 * reports outcomes through sendMessage notifications. A single instance is built when the class
 * loads. initSDK must run first: it reads server URLs and app settings, creates the client and
 * sets _isInited, and most methods return early until then. Login and charge each make a blocking
 * HTTP call to the game server on a new thread through HttpUtil.getUrl. A verified login fills
 * _sdk_UID, and a signing reply feeds the payment dialog in doCharge.
 */
package com.kx.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONObject;
import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.LoginInfo;
import com.downjoy.LogoutListener;
import com.downjoy.ResultListener;

import java.util.HashMap;

public class Sdk extends BaseSdk{
	// 商品名称
	private String productName = "";
	// 订单ID
	private String orderId = "";
	/**********************************
	 *SDK需要注册和修改的参数 
	 **********************************/

	//玩家登录userId
	private String _userId = "";
	//玩家游戏uid
	private String _sdk_UID = null;
	
	/**
	 * Set once by initSDK and never reset, so later initSDK calls do nothing.
	 */
	private boolean _isInited = false;
	
	//登录验证参数 f
	private String _f = "YOUR_F_VALUE";
	
	//AppId
	private String appid = "YOUR_APP_ID";
	//游戏ID
	private String _gameId = "YOUR_GAME_ID";

	//  游戏Sever段验证地址
	private String _loginVerifyURL = "http://203.0.113.1/sdk/login/dangle";
	
	/**
	 * Created only in initSDK and set back to null in onDestroy; the lifecycle forwards check it
	 * for null before use.
	 */
	private Downjoy downjoy=null;
	
	//  支付签名地址
	private String _genSignURL = "http://203.0.113.1/sdk/genSign/dangle";
	private static final Sdk _sdk = new Sdk();
	
	
	public static Sdk getInstance(){
		return _sdk;
	}
	
	/**
	 * Registers the call names this class answers through addSupportedFunction; accountSwitch,
	 * share, showToolBar and hideToolBar are not in this list.
	 */
	private Sdk(){
		addSupportedFunction("initSDK");
		addSupportedFunction("login");
		addSupportedFunction("logout");
		addSupportedFunction("charge");
		addSupportedFunction("getIsLogined");
		addSupportedFunction("reportLogin");
		addSupportedFunction("getPlatform");
		addSupportedFunction("setRoleData");
		addSupportedFunction("setupNotification");
		addSupportedFunction("sendTrackEvent");
	}
	
	
	@Override
	public void createInstance(Activity act, SdkNotificationListener listener) {
		super.createInstance(act, listener);
	}
	
	@Override
	public void charge(String chargeJson){
		//调用充值前必须已经初始化
		if(!_isInited)
			return;
		// Before initSDK this returns silently, so no IAPNotification is sent. Any key missing
		// from chargeJson defaults to "0".
		Bundle bundle = CommonUtil.strings2Bundle(chargeJson);

		//透传信息
		final String orderId = CommonUtil.getValueWithDefaultValue(bundle, "orderID", "0");
		final String productName = CommonUtil.getValueWithDefaultValue(bundle, "productName", "0");
		final String productPrice = CommonUtil.getValueWithDefaultValue(bundle, "productPrice", "0");//产品具体价格
		String productId = CommonUtil.getValueWithDefaultValue(bundle, "productId", "0");//游戏内部产品ID
		String roleName = CommonUtil.getValueWithDefaultValue(bundle, "roleName", "0");
		String zoneId = CommonUtil.getValueWithDefaultValue(bundle, "zoneId", "0");
		String zoneName = CommonUtil.getValueWithDefaultValue(bundle, "zoneName", "0");
		String roleId = CommonUtil.getValueWithDefaultValue(bundle, "roleId", "0");
		
		// ".00" is appended to the price, so "6" becomes "6.00". ext joins role, zone, order,
		// product, amount and appid with "#", as in "r1#z1#o1#p1#6.00#app".
		final String moneyStr=productPrice+".00";
		final String ext= roleId  + "#" + zoneId +"#"+orderId+  "#" +productId+"#"+moneyStr+"#"+appid;
		
		// The signing request blocks on the network, so it runs on its own thread. The reply body
		// is passed unchanged to doCharge as the payment signature, and any exception, including
		// one from doCharge, sends IAPNotification with result false.
		new Thread(new Runnable(){
			@Override
			public void run(){
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("transNo",orderId); //流水号
						param.put("ext", ext);//扩展字段
						param.put("moneyStr",moneyStr);//支付金额：单位人民币单位元(01.00),例如0.01
						param.put("roleId", roleId);//角色
						param.put("umid", _sdk_UID);//游戏账号ID
						param.put("appid", appid);
						
						String postContent = paramBuilder(param);
						
						try {
							System.out.println("_genSignURL"+_genSignURL );
							// The request body is the built parameter string without its first
							// character.
							String jsonData = HttpUtil.getUrl(_genSignURL , HttpUtil.DEFAULT_TIMEOUT, true, postContent.substring(1, postContent.length()));
							doCharge(chargeJson,jsonData);
						} catch (Exception e) {
							e.printStackTrace();
							Bundle bundle = new Bundle();
							bundle.putString("result", "false");
							bundle.putString("productName", productName);
							sendMessage("IAPNotification", bundle);
						}
			
			}
		}).start();
	}
	
	/**
	 * Rebuilds the same fields and ext string from chargeJson that charge sent for signing, then
	 * opens the payment dialog with the server's signature. Before initSDK it does nothing.
	 */
	public void doCharge(String chargeJson,String sign){
		//调用充值前必须已经初始化
		if(!_isInited)
			return;
		Bundle bundle = CommonUtil.strings2Bundle(chargeJson);

		//透传信息
		final String orderId = CommonUtil.getValueWithDefaultValue(bundle, "orderID", "0");
		final String productName = CommonUtil.getValueWithDefaultValue(bundle, "productName", "0");
		String productPrice = CommonUtil.getValueWithDefaultValue(bundle, "productPrice", "0");//产品具体价格
		String productId = CommonUtil.getValueWithDefaultValue(bundle, "productId", "0");//游戏内部产品ID
		String roleName = CommonUtil.getValueWithDefaultValue(bundle, "roleName", "0");
		String zoneId = CommonUtil.getValueWithDefaultValue(bundle, "zoneId", "0");
		String zoneName = CommonUtil.getValueWithDefaultValue(bundle, "zoneName", "0");
		String roleId = CommonUtil.getValueWithDefaultValue(bundle, "roleId", "0");
		String moneyStr=productPrice+".00";

		String ext= roleId  +
				"#" + zoneId +
				"#"+orderId+
				"#" +productId+
				"#"+moneyStr+"#"+appid;
		
		
		// Float.parseFloat turns "6.00" into 6.0. An amount that does not parse throws here, and
		// when called from charge that exception is caught there and reported as a failed payment.
		downjoy.openPaymentDialog(_context, Float.parseFloat(moneyStr), // 订单总价
				productId, // 商品的ID
				productName, // 商品的名称
				"", // 游戏给自己的用户定义的一个ID
				orderId, // SDK给订单生成的或者游戏订单生成的一个的订单号
				// 尽可能使用和游戏订单号一致的订单号，方便客服解决订单问题
				ext,
				zoneId, // 区服ID（可选：传null为不传）
				zoneName, // 区服名称（可选：传null为不传）
				roleId, // 角色ID（可选：传null为不传）
				roleName, // 角色名称（可选：传null为不传）
				sign, // 服务端传来的签名序列号
				new CallbackListener<String>() {
					@Override
					public void callback(int status, String data) {
						// Status 2000 reports result true together with the orderId; any other
						// status reports false with only the productName.
						if (2000 == status) {
							 Bundle bundle = new Bundle();
							 bundle.putString("result", "true");
							 bundle.putString("orderId", orderId);
							 bundle.putString("productName", productName);
							 sendMessage("IAPNotification", bundle);
							
						} else {
							Bundle bundle = new Bundle();
							bundle.putString("result", "false");
							bundle.putString("productName", productName);
							sendMessage("IAPNotification", bundle);
						}
					}
				});
	}
	
	
	@Override
	public void initSDK(String initValues){
		if(!_isInited){
			_isInited = true;
			// Keys absent from initValues keep the field defaults. supportfaceid defaults to true
			// and supportcharge to false, and only the exact text "true" turns either on.
			Bundle bundle = CommonUtil.strings2Bundle(initValues);
			//登录验证地址
			_loginVerifyURL = CommonUtil.getValueWithDefaultValue(bundle,"feiliu_loginVerify", _loginVerifyURL);
			//签名URL
			_genSignURL = CommonUtil.getValueWithDefaultValue(bundle, "genSignURL", _genSignURL);
			
			appid  = CommonUtil.getValueWithDefaultValue(bundle,"appid", appid); 
			
			_f = CommonUtil.getValueWithDefaultValue(bundle, "Fvalue", _f);
			
			_gameId = CommonUtil.getValueWithDefaultValue(bundle, "gameId", _gameId);
			
			SupportFaceId = CommonUtil.getValueWithDefaultValue(bundle, "supportfaceid","true").equals("true");
			SupportCharge = CommonUtil.getValueWithDefaultValue(bundle, "supportcharge","false").equals("true");
			
			

			// The client exists only after this point, so login, logout, charge, role data and the
			// exit dialog all rely on initSDK having run.
			downjoy=Downjoy.getInstance();
			downjoy.showDownjoyIconAfterLogined(true); // 将工具条一直显示在手机四边
			downjoy.setInitLocation(1);// 充值界面Logo显示位置：右上(1) or 右下(2)
			downjoy.setLogoutListener(new LogoutListener() {
				@Override
				public void onLogoutSuccess() {
					// Clearing the UID makes getIsLogined report false after a logout; a logout
					// error sends no notification.
					_sdk_UID = null;
					Bundle bundle = new Bundle();
					bundle.putString("result", "true");
					sendMessage("LogoutNotification",bundle);
				}

				@Override
				public void onLogoutError(String error) {
				}
			});
			
			Bundle roleInfoBundle = new Bundle();
			roleInfoBundle.putString("result", "true");
			// INITSDKNotification is sent only on the first call, since later calls skip the whole
			// block.
			sendMessage("INITSDKNotification",roleInfoBundle);
		}

	} 
	

	public  void  loginVerify(final String token, final String umid ,final String checkTokenURL) {
		new Thread(new Runnable(){
			@Override
			public void run(){
				
				// Builds a signed GET query for the game server. The sign value is computed from
				// the map before "sign" is added, so it covers only the other seven parameters.
				long timestamp = System.currentTimeMillis();
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("checkTokenURL", checkTokenURL);
				param.put("umid", umid);
				param.put("appid", appid);
				param.put("f", _f);
				param.put("token", token);
				param.put("timestamp", timestamp + "");
				param.put("gameid", _gameId);
				param.put("sign", getMD5_ASC(param));
				String content = paramBuilder(param);
				try {
					String jsonData = HttpUtil.getUrl(_loginVerifyURL  + content,HttpUtil.DEFAULT_TIMEOUT,false,null);
					
	    	        // The reply is split on ':' and on '#'. The first ':' field must be "ok",
	    	        // fields 2 and 3 become userId and token, and the text after the first '#' is
	    	        // parsed as JSON.
	    	        String[] loginVerify = jsonData.split(":");
	    	        if(loginVerify[0].equals("ok")){
	    	        	_sdk_UID = umid;

	    	        	JSONObject jsonObject = JSONObject.parseObject(jsonData.split("#")[1]);

	    	        	// An is_adult of "1" clears iscertificationobj. Otherwise, when
	    	        	// is_certified is "1", age and birthday are copied from the reply. A
	    	        	// missing is_adult key throws here and the login is reported as failed.
	    	        	iscertificationobj = true;
	    	        	if(jsonObject.getString("is_adult").equals("1")){
	    					iscertificationobj = false;
	    				}else if(jsonObject.getString("is_certified").equals("1")){
	    					age = jsonObject.getString("age");
	    					birthday = jsonObject.getString("birthday");
	    				}
	    	        	
	    	        	Bundle loginBundle = new Bundle();
						loginBundle.putString("result", "true");
						loginBundle.putString("userId", loginVerify[2]);
						loginBundle.putString("token", loginVerify[3]);
						//消息回调
						sendMessage("LoginNotification",loginBundle);
	    	        }
	    	        else {
	    	        	Bundle loginBundle = new Bundle();
	    	        	loginBundle.putString("result", "false");
	    	        	sendMessage("LoginNotification",loginBundle);
	    	        }
					} catch (Exception e) {
						// Network errors, a reply with too few fields and unparsable JSON all land
						// here and report result false.
						e.printStackTrace();
						Bundle loginBundle = new Bundle();
						loginBundle.putString("result", "false");
						sendMessage("LoginNotification",loginBundle);
					}

			}
		}).start();
	}

	@Override
	public void login(String initValues){
		if(!_isInited)
			return ;
		
        
		// Codes 2000 (with non-null info) and 2003 lead to server verification. Codes 2001 and
		// 2002 report failure at once, and any other code sends no LoginNotification.
		downjoy.openLoginDialog(_context, new CallbackListener<LoginInfo>() {

			@Override
			public void callback(int code, LoginInfo loginInfo) {
				// 需要游戏服务器自己进行token验证，返回验证的结果才能作为用户登录成功的依据。
				if (code == 2000 && loginInfo != null){
					loginVerify(loginInfo.getToken(), loginInfo.getUmid(), loginInfo.getCheckTokenUrl());
				}
				// 根据code判断登录成功/取消/错误
				if (code == 2001){
			        Bundle loginBundle = new Bundle();
					loginBundle.putString("result", "false");
					sendMessage("LoginNotification",loginBundle);
				}
				if (code == 2002){
			        Bundle loginBundle = new Bundle();
					loginBundle.putString("result", "false");
					sendMessage("LoginNotification",loginBundle);
				}
				if (code == 2003){
					loginVerify(loginInfo.getToken(), loginInfo.getUmid(), loginInfo.getCheckTokenUrl());
				}
			}
		});
	}
	
	
	@Override
	public void logout(String logoutValues){
		if(!_isInited)
			return;
		// The LogoutNotification comes from the listener set in initSDK, not from this call.
		downjoy.logout(_context);
	}
	
	@Override
	public boolean onBackPressed(){
		if(!_isInited)
			return super.onBackPressed();
		// Once initialized, the back key is always consumed. Only status 2000 from the exit dialog
		// finishes the activity and ends the process.
		downjoy.openExitDialog(_context, new CallbackListener<String>() {

			@Override
			public void callback(int code, String data) {
				if(code==2000){
					_context.finish();
					System.exit(0);
				}
			}
		});
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This forward depends only on the client existing, not on _isInited, unlike the other
        // lifecycle methods.
        if(null!=this.downjoy){
            this.downjoy.onActivityResult(_context, requestCode, resultCode, data);
        }
	}
	
	@Override
	public void onStop() {
		if(!_isInited)
			return;
		if(null!=this.downjoy){
            this.downjoy.onStop(_context);
        }
	}
	
	@Override
	public void onDestroy() {
		if(!_isInited)
			return;
		if(null!=this.downjoy){
            this.downjoy.destroy();
            // Setting the field to null makes every later forward skip the client.
            this.downjoy=null;
        }
	}
	
	@Override
	public void onPause() {
		if(!_isInited)
			return;
		if(null!=this.downjoy){
            this.downjoy.pause();
        }
	}
	
	@Override
	public void onResume() {
		if(!_isInited)
			return;
		if(null!=this.downjoy){
            this.downjoy.resume(_context);
        }
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if(!_isInited)
			return;
		if(null!=this.downjoy){
            this.downjoy.onNewIntent(_context, intent);
        }
	}
	
	@Override
	public void onRestart() {
		if(!_isInited)
			return;
		if(null!=this.downjoy){
            this.downjoy.onRestart(_context);
        }
	}
	/**
	 * Holds the level from the first setRoleData call; later calls compare against it and do not
	 * change it.
	 */
	private int oldroleLevel = 0;
	private String roleEventType = "enterGame";
	@Override
	public void setRoleData(String roleInfo) {
		if(!_isInited)
			return;
		
		Bundle bundle = CommonUtil.strings2Bundle(roleInfo);
		
		String roleId = CommonUtil.getValueWithDefaultValue(bundle, "roleId", "0");
		String roleName = CommonUtil.getValueWithDefaultValue(bundle, "roleName", "0");
		String roleLevel = CommonUtil.getValueWithDefaultValue(bundle, "roleLevel", "0");
		String zoneId = CommonUtil.getValueWithDefaultValue(bundle, "zoneId", "0");
		String zoneName = CommonUtil.getValueWithDefaultValue(bundle, "zoneName", "0");
		// Times arrive in seconds and get "000" appended to become milliseconds, so "1600000000"
		// gives 1600000000000. When roleLevelMTime is absent, it defaults to the create time
		// without those zeros and ends up equal to it.
		String roleCreateTime = CommonUtil.getValueWithDefaultValue(bundle, "roleCreateTime", "14807478700") + "000";
		String roleLevelMTime= CommonUtil.getValueWithDefaultValue(bundle, "roleLevelMTime", roleCreateTime.substring(0, roleCreateTime.length() - 3)) + "000";
		setAccountInfo(roleId,roleName,roleLevel,zoneId,zoneName);
		// The first call submits type 1 and switches roleEventType to levelGame. Later calls
		// submit type 3 when the level is at least the first one, and type 1 otherwise.
		int type = 1;
		
		System.out.println(roleCreateTime);
		System.out.println(roleLevelMTime);
		
		// 首次上报时记录初始等级
		if("enterGame".equals(roleEventType)){
			oldroleLevel = Integer.parseInt(roleLevel);
			roleEventType = "levelGame";
		}
		else if(Integer.parseInt(roleLevel) >= this.oldroleLevel && "levelGame".equals(roleEventType))
		{
			type = 3;
		}
		
		// A non-numeric level or time throws NumberFormatException to the caller before anything
		// is submitted.
		long rctm = Long.parseLong(roleCreateTime);
		long rlm = Long.parseLong(roleLevelMTime);
	    downjoy.submitGameRoleData(zoneId, zoneName, roleId, roleName, rctm, rlm, roleLevel,type, new ResultListener() {

            @Override
            public void onResult(Object info) {
			}
          });
	    
	}
	
	/**
	 * The body is empty, so role details reach the client only through submitGameRoleData.
	 */
	private void setAccountInfo(String roleId, String roleName, String roleLevel, String zoneId, String zoneName) {
	}
	

	
	@Override
	public String getIsLogined(){
		return _sdk_UID!=null?"true":"false";
	}
	@Override
	public void reportLogin(String param){
		Bundle bundle = CommonUtil.strings2Bundle(param);
		// Missing keys default to their own key names, so a bundle without accountId stores
		// "accountId".
		_userId = CommonUtil.getValueWithDefaultValue(bundle, "accountId", "accountId");
		String serverId = CommonUtil.getValueWithDefaultValue(bundle, "serverId", "serverId");
	}
	
	
	
	@Override
	public void accountSwitch(String params){
		// 暂无切帐号接口
	}

	@Override
	public void hideToolBar(){
		// 暂无隐藏工具条接口
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(null!=this.downjoy){
			this.downjoy.onCreate(_context);
		}
	}
	
	@Override
	public void onCreateInstance() {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
		// 无该方法
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// 无该方法
	}

	@Override
	public void onStart() {
		if(null!=this.downjoy){
            this.downjoy.onStart(_context);
        }
	}

	@Override
	public void sendTrackEvent(String trackEvent){
		Bundle bundle = CommonUtil.strings2Bundle(trackEvent);
		String eventName = CommonUtil.getValueWithDefaultValue(bundle, "eventName","");
		Log.i("sgqyz","sendTrackEvent"+eventName);
		// Only createRole submits role data, and it uses type 2, a value setRoleData never sends.
		// The times follow the same seconds-to-milliseconds rule as setRoleData, and other event
		// names are only logged.
		if("createRole".equals(eventName)){
			String roleId = CommonUtil.getValueWithDefaultValue(bundle, "roleId", "0");
			String roleName = CommonUtil.getValueWithDefaultValue(bundle, "roleName", "0");
			String roleLevel = CommonUtil.getValueWithDefaultValue(bundle, "roleLevel", "0");
			String zoneId = CommonUtil.getValueWithDefaultValue(bundle, "zoneId", "0");
			String zoneName = CommonUtil.getValueWithDefaultValue(bundle, "zoneName", "0");
			String roleCreateTime = CommonUtil.getValueWithDefaultValue(bundle, "roleCreateTime", "14807478700") + "000";
			String roleLevelMTime= CommonUtil.getValueWithDefaultValue(bundle, "roleLevelMTime", roleCreateTime.substring(0, roleCreateTime.length() - 3)) + "000";
			Log.i("sgqyz","createRole");
			long rctm = Long.parseLong(roleCreateTime);
			long rlm = Long.parseLong(roleLevelMTime);
			downjoy.submitGameRoleData(zoneId, zoneName, roleId, roleName, rctm, rlm, roleLevel,2, new ResultListener() {

	            @Override
	            public void onResult(Object info) {
				}
	          });
		}
	}

	@Override
	public void share(String shareContent) {
	}
	
	@Override
	public String getPlatform(){
		// Login and charging report the same platform value.
		return SDKPlatforms.GAMESDK.getValue();
	}
	
	@Override
	public String getChargePlatform(){
		return SDKPlatforms.GAMESDK.getValue();
	}
	
	@Override
	public void setupNotification(String notificationParam){
		super.setupNotification(notificationParam);
	}
	
	@Override
	public void showToolBar(){
	}

	@Override
	public String getAccountId(){
		// Returns an empty string instead of null when there is no verified login.
		return _sdk_UID!= null?_sdk_UID:"";
	}
	
}

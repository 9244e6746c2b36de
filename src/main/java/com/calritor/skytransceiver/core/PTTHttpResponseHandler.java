/*
 * Handles HTTP results on this handler's looper, keyed by msg.what. A response type of 0 to 6 or 9
 * to 14 carries the body string in msg.obj, while -1 marks a failure whose type is in arg1 and
 * status in arg2. Each success branch parses the body through PTTParserManager, stores the outcome
 * in the shared PTT context, PTTContextManager or PlayerService statics, and forwards msg to the
 * walkie-talkie or popup handler. Parse failures either go back through
 * httpHandler.sendResponseFailMessage with HTTP_INTERNAL_ERROR or are rewritten in place into the
 * -1 shape. Progress indicators are hidden before dispatch and again after it.
 */
package com.calritor.skytransceiver.core;

import com.calritor.skytransceiver.R;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.bluetooth.PTTBluetoothManager;
import com.calritor.skytransceiver.client.xmlParser;
import com.calritor.skytransceiver.packet.ErrorInfo;
import com.calritor.skytransceiver.packet.OTPInfo;
import com.calritor.skytransceiver.packet.ServerInfoPacket;
import com.calritor.skytransceiver.packet.IxnoNor;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;

import java.net.HttpURLConnection;
import java.util.List;

class PTTHttpResponseHandler extends Handler {

	/**
	 * Supplies the shared pttContext and Android context, plus the failure and auth callbacks used
	 * below.
	 */
	final PTTHttpHandler httpHandler;

	PTTHttpResponseHandler(PTTHttpHandler httpHandler) {
		this.httpHandler = httpHandler;
	}

	@Override
	public void handleMessage(Message msg) {
		Logger.debug(PTTHttpHandler.class.getSimpleName(),
				"httpMessageHandler handleMessage msg.what=" + msg.what
						+ ", msg.arg1=" + msg.arg1 + ", msg.arg2=" + msg.arg2);
		FileLogger.write("HTTP_HANDLER", "begin", msg.what+"", msg.arg1+"");

		// Runs unconditionally before branching, so every message, success or failure, dismisses
		// the context's progress indicator.
		httpHandler.pttContext.hideProgress();

		switch (msg.what) {
		case -1: // RESPONSE_FAIL
			Logger.debug(PTTHttpHandler.class.getSimpleName(),
					"httpMessageHandler - RESPONSE_FAIL");
			ErrorInfo errorInfo;
			// arg1 names which request failed; the inner cases use the same numbers as the outer
			// success cases.
			switch (msg.arg1) {
			case 0: // RESPONSE_CHANNEL_INFO
				Logger.debug(
						PTTHttpHandler.class.getSimpleName(),
						"RESPONSE_FAIL - RESPONSE_CHANNEL_INFO msg.arg2="
								+ msg.arg2 + ", msg.obj=" + msg.obj);
				// A 302 redirect with a non-empty URL switches servers: the URL is saved and
				// channel info is requested again. Every other failure, including a 302 with an
				// empty URL, is passed to the walkie-talkie handler.
				if (msg.arg2 == HttpURLConnection.HTTP_MOVED_TEMP && msg.obj != null) {
					String url = (String) msg.obj;
					if (url != null && url.length() > 0) {

						httpHandler.pttContext.setServerUrlAndSave(url);
						
						httpHandler.pttContext.requestChannelInfo();
					} else {
						PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(msg);
					}
				} else {
					PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(msg);
				}
				break;
			case 4: // RESPONSE_OTP
			case 6: // RESPONSE_OTPURL
				// A 401 parses the error body. Code E00004 shows the invalid-account toast, and
				// any other or unparsable code shows the auth-failed toast, with no retry. Any
				// other status starts the retry handler, showing the request-failed toast only
				// when isRetry() is false.
				if (HttpURLConnection.HTTP_UNAUTHORIZED == msg.arg2) {
					errorInfo = PTTParserManager.getInstance().parserErrorInfo(
							(String) msg.obj);
					if (errorInfo!=null && "E00004".equals(errorInfo.code)) {
						httpHandler.pttContext.showToast(
								R.string.otp_account_invalid, Toast.LENGTH_SHORT);
					} else {
						httpHandler.pttContext.showToast(R.string.otp_auth_failed,
								Toast.LENGTH_SHORT);
					}
				} else {
					if (!httpHandler.pttContext.isRetry()) {
						httpHandler.pttContext.showToast(
								R.string.otp_request_failed,  Toast.LENGTH_SHORT);
					}
					httpHandler.pttContext.retryHandlerStart();
				}
				break;
			case 5: // RESPONSE_SERVER_NAME
				PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(msg);
				break;
			case 3: // RESPONSE_CHANNEL_INFO_AUTH
				Logger.debug(
						PTTHttpHandler.class.getSimpleName(),
						"RESPONSE_FAIL - RESPONSE_CHANNEL_INFO_AUTH msg.arg2="
								+ msg.arg2 + ", msg.obj=" + msg.obj);
				// Same redirect handling as the plain channel-info failure, including the
				// follow-up requestChannelInfo call rather than an auth request.
				if (msg.arg2 == HttpURLConnection.HTTP_MOVED_TEMP && msg.obj != null) {
					String url = (String) msg.obj;
					if (url != null && url.length() > 0) {

						httpHandler.pttContext.setServerUrlAndSave(url);

						httpHandler.pttContext.requestChannelInfo();
					} else {
						PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(msg);
					}
				} else {
					PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(msg);
				}
				break;
			// Failures of types 9 to 14 are forwarded unchanged to the popup handler. That handler
			// also receives the -1 messages that the success branches below build when parsing
			// fails.
			case 9:
			case 11:
			case 12:
			case 13:
			case 14:
			case 10:
				PTTContextManager.getInstance().sendPoupHanderMessage(msg);
				break;
			// Server-list failures also go to the popup handler, with no toast.
			case 1: // RESPONSE_SERVER_INFO_HTTP
			case 2: // RESPONSE_SERVER_INFO_UDP
				PTTContextManager.getInstance().sendPoupHanderMessage(msg);
				break;
			default:
				break;
			}
			break;
		case 0: // RESPONSE_CHANNEL_INFO
			Logger.debug(PTTHttpHandler.class.getSimpleName(),
					"httpMessageHandler - RESPONSE_CHANNEL_INFO");
			try {

				IxnoNor config = PTTParserManager.getInstance()
						.parserChannelInfo((String) msg.obj);

				// A parsed config updates wake-locking and the Bluetooth PTT model before
				// onChannelInfoAuth, the same sequence the auth response uses. A null config or
				// any exception is reported as HTTP_INTERNAL_ERROR under this response type.
				if (config != null) {
					PTTWakeLockManager.getInstance().setValidWakeLocking(config);

					PTTBluetoothManager.getInstance().setBluetoothPTTModel(config);

					httpHandler.onChannelInfoAuth(msg, config);
				} else {
					Logger.error(PTTHttpHandler.class.getSimpleName(),
							"parserChannelInfo Error");

					httpHandler.sendResponseFailMessage(msg.what,
							HttpURLConnection.HTTP_INTERNAL_ERROR);
				}
			} catch (Exception e) {
				Logger.error("",
						"httpMessageHandler - RESPONSE_CHANNEL_INFO Exception",
						e);

				httpHandler.sendResponseFailMessage(msg.what,
						HttpURLConnection.HTTP_INTERNAL_ERROR);
			}

			break;
		case 1: // RESPONSE_SERVER_INFO_HTTP
			Logger.debug(PTTHttpHandler.class.getSimpleName(),
					"httpMessageHandler - RESPONSE_SERVER_INFO_HTTP");
			try {
				List<ServerInfoPacket> list = PTTParserManager.getInstance()
						.parserServerInfoList((String) msg.obj);
				if (list != null) {
					// The request bundle's index sets the licence flag: index 3 marks every parsed
					// server licensed (1), and any other index marks it unlicensed (0). Without a
					// bundle, the packets' flags are left as parsed.
					final Bundle bundle = msg.getData();
					if (bundle != null) {
						final int index = bundle.getInt("index");
						final boolean isLicensed = (3 == index);
						for (ServerInfoPacket serverInfo : list){
							serverInfo.isLicensed = isLicensed ? 1 : 0;
						}
					}
					PTTContextManager.getInstance().addServerInfoPacketList(list);
				} else {
					httpHandler.pttContext.showToast(R.string.server_not_found);
				}
				// The popup is notified whether or not a list was parsed; only an exception skips
				// it, and that exception is just logged.
				PTTContextManager.getInstance().sendPoupHanderMessage(msg);
			} catch (Exception e) {
				Logger.error(
						PTTHttpHandler.class.getSimpleName(),
						"httpMessageHandler - RESPONSE_SERVER_INFO_HTTP Exception",
						e);
			}

			break;
		case 2: // RESPONSE_SERVER_INFO_UDP
			Logger.debug(PTTHttpHandler.class.getSimpleName(),
					"httpMessageHandler - RESPONSE_SERVER_INFO_UDP");
			try {
				// The UDP parser also receives the message bundle; unlike the HTTP path, no
				// licence flag is set here.
				List<ServerInfoPacket> list = PTTParserManager.getInstance()
						.parserUDPServerInfoList((String) msg.obj, msg.getData());
				if (list != null) {
					PTTContextManager.getInstance().addServerInfoPacketList(list);
				} else {
					httpHandler.pttContext.showToast(R.string.server_not_found);
				}
				PTTContextManager.getInstance().sendPoupHanderMessage(msg);
			} catch (Exception e) {
				Logger.error(
						PTTHttpHandler.class.getSimpleName(),
						"httpMessageHandler - RESPONSE_SERVER_INFO_UDP Exception",
						e);
			}

			break;
		case 3: // RESPONSE_CHANNEL_INFO_AUTH
			Logger.debug(PTTHttpHandler.class.getSimpleName(),
					"httpMessageHandler - RESPONSE_CHANNEL_INFO_AUTH");
			try {

				xmlParser parser = new xmlParser((String) msg.obj, "message");
				// Only a header isError value of n, in any letter case, lets the body be parsed as
				// channel info. Anything else is logged and reported as HTTP_INTERNAL_ERROR, as is
				// any exception thrown while parsing or handling.
				if (parser.getNod("header").getNod("isError").getContent()
						.equalsIgnoreCase("n")) {

					IxnoNor config = PTTParserManager.getInstance()
							.parserChannelInfoAuth((String) msg.obj);

					if (config != null) {
						PTTWakeLockManager.getInstance().setValidWakeLocking(config);

						PTTBluetoothManager.getInstance().setBluetoothPTTModel(config);

						httpHandler.onChannelInfoAuth(msg, config);
					} else {
						Logger.error(PTTHttpHandler.class.getSimpleName(),
								"parserChannelInfo Error");

						httpHandler.sendResponseFailMessage(msg.what,
								HttpURLConnection.HTTP_INTERNAL_ERROR);
					}
				} else {
					Logger.error(PTTHttpHandler.class.getSimpleName(),
							"response isError yes");

					httpHandler.sendResponseFailMessage(msg.what,
							HttpURLConnection.HTTP_INTERNAL_ERROR);
				}
			} catch (Exception e) {
				Logger.error(PTTHttpHandler.class.getSimpleName(),
						"httpMessageHandler - RESPONSE_CHANNEL_INFO_AUTH Exception",
						e);

				httpHandler.sendResponseFailMessage(msg.what,
						HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
			break;
		case 4: // RESPONSE_OTP
			Logger.debug(PTTHttpHandler.class.getSimpleName(),
					"httpMessageHandler - RESPONSE_OTP");
			try {
				OTPInfo otpInfo = PTTParserManager.getInstance().parserOTP(
						(String) msg.obj);
				// A parsed OTP is kept on the context, and its otp, otp2 and URL are copied onto
				// the current channel info before requestPlayerStart. A null result starts the
				// retry handler. An exception is only logged, so neither a player start nor a
				// retry happens.
				if (otpInfo != null) {

					httpHandler.pttContext.otpInfo = otpInfo;
					httpHandler.pttContext.getChannelInfo().otp = otpInfo.otp;
					httpHandler.pttContext.getChannelInfo().otp2 = otpInfo.otp2;
					httpHandler.pttContext.getChannelInfo().otpURL = otpInfo.otpUrl;

					httpHandler.pttContext.requestPlayerStart();
				} else {

					httpHandler.pttContext.retryHandlerStart();
				}
			} catch (Exception e) {
				Logger.error(PTTHttpHandler.class.getSimpleName(),
						"httpMessageHandler - RESPONSE_OTP Exception", e);
			}

			break;
		case 5: // RESPONSE_SERVER_NAME
			Logger.debug(PTTHttpHandler.class.getSimpleName(),
					"httpMessageHandler - RESPONSE_SERVER_NAME");
			try {
				List<ServerInfoPacket> list = PTTParserManager.getInstance()
						.parserServerInfoList((String) msg.obj);
				// An empty or null list counts as failure. Only the first entry is used for login,
				// though the whole list is added to PTTContextManager.
				if (list != null && list.size() > 0) {
					PTTContextManager.getInstance().addServerInfoPacketList(list);

					final ServerInfoPacket firstServerInfo = list.get(0);

					// check whether the previous user id differs from the current one
					final String prevLoginUserId = PlayerService.loadString(httpHandler.context, "prev_login_userId", ""); 
					// Logging in as a different user than last time wipes all saved data. The
					// three login flags and the saved password are captured first. Those values and
					// the application mode are written back afterwards, because the clear would
					// otherwise lose them.
					if (!prevLoginUserId.equals(PlayerService.requestUserId)) {

						final boolean userIdSaved 		= PlayerService.requestUserIdSaved;
						final boolean userPwSaved 		= PlayerService.requestUserPwSaved;
						final boolean isAutoLogin 		= PlayerService.requestIsAutoLogin;

						final String loginRawPwd = httpHandler.context.getSharedPreferences("WalkieTalkie_DATA", 0).getString("LOAD_LOGIN_RAW_PASSWORD", "");
						PlayerService.clearAllData(httpHandler.context, true);

						// restore the login flags after clearing the data
						PlayerService.requestUserIdSaved 	= userIdSaved;
						PlayerService.requestUserPwSaved 	= userPwSaved;
						PlayerService.requestIsAutoLogin	= isAutoLogin;
						// restore application mode and saved password
						final SharedPreferences.Editor appModeEdit = httpHandler.context.getSharedPreferences("WalkieTalkie_DATA", 0).edit();
						appModeEdit.putInt("APPLICATION_MODE", PlayerService.nMode);
						appModeEdit.putString("LOAD_LOGIN_RAW_PASSWORD", loginRawPwd);
						appModeEdit.commit();

					}

					// The current user id is saved after the check, whether or not data was
					// cleared, so the next login compares against this user.
					PlayerService.saveString(httpHandler.context, "prev_login_userId", PlayerService.requestUserId);

					// Copies the requested user id, hashed password, IP, domain and port onto the
					// first server entry before it is handed to the context.
					firstServerInfo.userId 		= PlayerService.requestUserId;
					firstServerInfo.userPwd 	= PlayerService.requestUserPwdHashed;
					firstServerInfo.userIP 		= PlayerService.requestUserIp;
					firstServerInfo.userDomain 	= PlayerService.requestUserDomain;
					firstServerInfo.userPORT 	= PlayerService.requestUserPort;

					// mode 2 requests channel info from all servers
					if (PlayerService.MODE_SERVER == PlayerService.nMode){
						// Marks the last connection as successful, passes the entry to
						// setServerInfoAll, and then starts firstRequestChannelInfoAll.
						httpHandler.pttContext.setLastConnectedStatus(true);
						PTTContextManager.getInstance().setServerInfoAll(firstServerInfo);
						PTTContextManager.getInstance().firstRequestChannelInfoAll();
					} else {

						httpHandler.pttContext.setServerInfo(firstServerInfo);
						httpHandler.pttContext.requestChannelInfo();
					}

					// The walkie-talkie handler is told only after the channel-info request has
					// been issued, in either mode.
					PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(msg);
				} else {
					Logger.error(PTTHttpHandler.class.getSimpleName(),
							"parserServerInfoList Error");

					httpHandler.sendResponseFailMessage(msg.what,
							HttpURLConnection.HTTP_INTERNAL_ERROR);
				}
			} catch (Exception e) {
				Logger.error(PTTHttpHandler.class.getSimpleName(),
						"httpMessageHandler - RESPONSE_SERVER_NAME Exception", e);
				httpHandler.sendResponseFailMessage(msg.what,
						HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
			break;
		case 6: // RESPONSE_OTPURL
			Logger.debug(PTTHttpHandler.class.getSimpleName(),
					"httpMessageHandler - RESPONSE_OTPURL");
			try {
				// Handled like RESPONSE_OTP: same parser, same copy onto channel info, same retry
				// on a null result, same log-only exception path.
				OTPInfo otpInfo = PTTParserManager.getInstance().parserOTP(
						(String) msg.obj);
				if (otpInfo != null) {

					httpHandler.pttContext.otpInfo = otpInfo;
					httpHandler.pttContext.getChannelInfo().otp = otpInfo.otp;
					httpHandler.pttContext.getChannelInfo().otp2 = otpInfo.otp2;
					httpHandler.pttContext.getChannelInfo().otpURL = otpInfo.otpUrl;

					httpHandler.pttContext.requestPlayerStart();
				} else {

					httpHandler.pttContext.retryHandlerStart();
				}
			} catch (Exception e) {
				Logger.error(PTTHttpHandler.class.getSimpleName(),
						"httpMessageHandler - RESPONSE_OTPURL Exception", e);
			}

			break;
		case 9: // RESPONSE_SEARCH_USERS
			Logger.debug(PTTHttpHandler.class.getSimpleName(),
					"httpMessageHandler - RESPONSE_SEARCH_USERS");
			try {
				List list = PTTParserManager.getInstance()
						.parserSearchUsers((String) msg.obj);
				// A parsed list replaces the body in msg.obj for the popup. A null list turns msg
				// into a failure in place: what becomes -1, arg1 the request type 9, and arg2 412,
				// the shape the -1 branch forwards. An exception is logged and the popup gets
				// nothing.
				if (list != null) {
					msg.obj = list;
					PTTContextManager.getInstance().sendPoupHanderMessage(msg);
				} else {
					msg.what = -1;
					msg.arg1 = 9;
					msg.arg2 = 412;
					PTTContextManager.getInstance().sendPoupHanderMessage(msg);
				}
			} catch (Exception e) {
				Logger.error(
						PTTHttpHandler.class.getSimpleName(),
						"httpMessageHandler - RESPONSE_SEARCH_USERS Exception",
						e);
			}

			break;
		case 11: // RESPONSE_BUDDIES
			Logger.debug(PTTHttpHandler.class.getSimpleName(),
					"httpMessageHandler - RESPONSE_BUDDIES");
			try {
				// Same pattern as the user search, with type 11 in arg1 on failure.
				List list = PTTParserManager.getInstance()
						.parserBuddies((String) msg.obj);
				if (list != null) {
					msg.obj = list;
					PTTContextManager.getInstance().sendPoupHanderMessage(msg);
				} else {
					msg.what = -1;
					msg.arg1 = 11;
					msg.arg2 = 412;
					PTTContextManager.getInstance().sendPoupHanderMessage(msg);
				}
			} catch (Exception e) {
				Logger.error(PTTHttpHandler.class.getSimpleName(),
						"httpMessageHandler - RESPONSE_BUDDIES Exception", e);
			}
			break;
		case 12: // RESPONSE_ADD_USER_INTO_GROUP
			Logger.debug(PTTHttpHandler.class.getSimpleName(),
					"httpMessageHandler - RESPONSE_ADD_USER_INTO_GROUP");
			try {
				// parserDefault yields only true or false, so on success msg still carries the raw
				// body. On false, msg becomes what -1, arg1 12, arg2 412.
				boolean result = PTTParserManager.getInstance().parserDefault(
						(String) msg.obj);
				if (result) {
					PTTContextManager.getInstance().sendPoupHanderMessage(msg);
				} else {
					msg.what = -1;
					msg.arg1 = 12;
					msg.arg2 = 412;
					PTTContextManager.getInstance().sendPoupHanderMessage(msg);
				}
			} catch (Exception e) {
				Logger.error(
						PTTHttpHandler.class.getSimpleName(),
						"httpMessageHandler - RESPONSE_ADD_USER_INTO_GROUP Exception",
						e);
			}
			break;
		case 13: // RESPONSE_DELETE_USER_IN_GROUP
			Logger.debug(PTTHttpHandler.class.getSimpleName(),
					"httpMessageHandler - RESPONSE_DELETE_USER_IN_GROUP");
			try {
				// Same as the add-user branch, with type 13.
				boolean result = PTTParserManager.getInstance().parserDefault(
						(String) msg.obj);
				if (result) {
					PTTContextManager.getInstance().sendPoupHanderMessage(msg);
				} else {
					msg.what = -1;
					msg.arg1 = 13;
					msg.arg2 = 412;
					PTTContextManager.getInstance().sendPoupHanderMessage(msg);
				}
			} catch (Exception e) {
				Logger.error(
						PTTHttpHandler.class.getSimpleName(),
						"httpMessageHandler - RESPONSE_DELETE_USER_IN_GROUP Exception",
						e);
			}
			break;
		case 14: // RESPONSE_GROUP_CALL
			Logger.debug(PTTHttpHandler.class.getSimpleName(),
					"httpMessageHandler - RESPONSE_GROUP_CALL");
			try {
				// The group-call body is parsed as OTP info, which replaces msg.obj on success; a
				// null result becomes the -1 failure with arg1 14.
				OTPInfo otpInfo = PTTParserManager.getInstance().parserOTP(
						(String) msg.obj);
				if (otpInfo != null) {
					msg.obj = otpInfo;
					PTTContextManager.getInstance().sendPoupHanderMessage(msg);
				} else {
					msg.what = -1;
					msg.arg1 = 14;
					msg.arg2 = 412;
					PTTContextManager.getInstance().sendPoupHanderMessage(msg);
				}
			} catch (Exception e) {
				Logger.error(PTTHttpHandler.class.getSimpleName(),
						"httpMessageHandler - RESPONSE_OTPURL Exception", e);
			}

			break;
		default:
			break;
		}
		// Runs after every branch, hiding the WalkieTalkie screen's progress too once its static
		// instance is checked for null.
		if(WalkieTalkie.instance != null){
			WalkieTalkie.instance.hideProgress();
		}
		// The end entry pairs with the begin entry. For messages rewritten into failures, it logs
		// the new values, for example -1 and 9 instead of 9 and its original arg1.
		FileLogger.write("HTTP_HANDLER", "end", msg.what+"", msg.arg1+"");
	}

}

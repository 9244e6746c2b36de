/*
 * Turns message codes posted to the WalkieTalkie screen into UI updates, reading shared state from
 * activity.pttContext and static PlayerService fields. Many codes are also passed on to whichever
 * popup is open. That popup handler is looked up again from PTTContextManager for each message and
 * stored in activity.popupHandler, and a copy of the message is forwarded under a popup-side code.
 * Several codes share handling through fall-through cases. Codes not listed are ignored.
 */
package com.calritor.skytransceiver.activity;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.audio.PTTAudioManager;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.core.PTTParserManager;
import com.calritor.skytransceiver.packet.ErrorInfo;
import com.calritor.skytransceiver.popup.CommonPopup;
import com.calritor.skytransceiver.service.PlayerService;

class EventHandler extends Handler
{
	private final WalkieTalkie activity;

	EventHandler( WalkieTalkie activity )
	{
		this.activity = activity;
	}

	@Override
	public void handleMessage( Message msg )
	{

		switch( msg.what )
		{

			case 0 :
				// 초기 channel정보 ( 채널 LIST, 채널 정보 )를 받아 옴
				Logger.debug( WalkieTalkie.class.getSimpleName(), "handler - RESPONSE_CHANNEL_INFO" );
				try
				{
					// The config is applied and the channel list rebuilt before the empty-list
					// toast and full refresh; any exception in this block is logged and the
					// message is dropped.
					activity.applyStmConfig( activity.pttContext.getStmConfig() );
					activity.updateChannelList( activity.pttContext.getStmConfig() );

					// An empty channelInfoList still gets the full refresh below; the toast only
					// informs the user.
					if( activity.pttContext.getStmConfig().channelInfoList.size() == 0 )
					{
						Toast toast = Toast.makeText( activity, activity.getString( R.string.acr2_tv56 ),
								Toast.LENGTH_SHORT );
						toast.setGravity( Gravity.CENTER, 0, 0 );
						toast.show();
					}
					activity.setUIAllRefresh( activity.pttContext.getServerInfo(), activity.pttContext.getStmConfig(),
							activity.pttContext.getChannelInfo() );
				}
				catch( Exception e )
				{
					Logger.error( WalkieTalkie.class.getSimpleName(), "handler - RESPONSE_CHANNEL_INFO Exception", e );
				}
				break;

			case 12002 :
				Logger.debug( WalkieTalkie.class.getSimpleName(), "GROUP_CHANNEL_RESPONSE_BYE" );
				// Controls are reset first, then the whole screen is redrawn from the server,
				// config and channel info currently held in pttContext.
				activity.setUIControlInit();
				activity.setUIAllRefresh( activity.pttContext.getServerInfo(), activity.pttContext.getStmConfig(),
						activity.pttContext.getChannelInfo() );
				break;

			case -1 :
			{
				Logger.debug( WalkieTalkie.class.getSimpleName(), "RESPONSE_FAIL" );

				// arg1 selects the failed request and arg2 carries a status value. For arg1 0 or
				// 3, 404 and any unlisted status show server_offline, while 401 shows
				// withdrawal_pass_warning only when the body in msg.obj parses to error code
				// E00004.
				switch( msg.arg1 )
				{
					case 0 :
						if( msg.arg2 == 404 )
						{
							activity.showToast( R.string.server_offline);
						}
						else if( msg.arg2 == 401 )
						{
							// msg.obj is cast to String here; a null result from the parser falls
							// back to server_offline.
							ErrorInfo errorInfo = PTTParserManager.getInstance()
									.parserErrorInfo( (String) msg.obj );
							if( errorInfo != null
									&& "E00004"
											.equals( errorInfo.code ) )
							{
								activity.showToast( R.string.withdrawal_pass_warning );
							}
							else
							{
								activity.showToast( R.string.server_offline );
							}
							
						}
						else
						{
							activity.showToast( R.string.server_offline );
						}
						break;
					case 3 :
						if( msg.arg2 == 404 )
						{
							activity.showToast( R.string.server_offline);
						}
						else if( msg.arg2 == 401 )
						{
							ErrorInfo errorInfo = PTTParserManager.getInstance()
									.parserErrorInfo( (String) msg.obj );
							if( errorInfo != null
									&& "E00004"
											.equals( errorInfo.code ) )
							{
								activity.showToast( R.string.withdrawal_pass_warning );
							}
							else
							{
								activity.showToast( R.string.server_offline );
							}
						}
						else
						{
							activity.showToast( R.string.server_offline );
						}
						break;
					case 5 :
						// For arg1 5, arg2 of 0 or 404 both show group_chat_no_people; any other
						// value, such as 500, shows server_offline.
						switch( msg.arg2 )
						{
							case 0 :
								activity.showToast( R.string.group_chat_no_people );
								break;
							case 404 :
								activity.showToast( R.string.group_chat_no_people );
								break;
							default :
								activity.showToast( R.string.server_offline );
								break;
						}
						break;
					// Other arg1 values show no toast but still reach the server-mode check below.
					default :
						break;
				}
				// onResponseFail runs only while PlayerService is in MODE_SERVER, after any toast
				// has been shown.
				if( PlayerService.nMode == PlayerService.MODE_SERVER )
				{
					activity.onResponseFail();
				}
			}
				break;

			// OTP and OTP URL responses are only logged; no UI changes.
			case 4 :
				Logger.debug( WalkieTalkie.class.getSimpleName(), "handler - RESPONSE_OTP" );
				break;

			case 6 :
				Logger.debug( WalkieTalkie.class.getSimpleName(), "handler - RESPONSE_OTPURL" );
				break;

			case 5 :
				Logger.debug( WalkieTalkie.class.getSimpleName(), "handler - RESPONSE_SERVER_NAME" );
				try
				{
					Logger.debug( WalkieTalkie.class.getSimpleName(), "handler - RESPONSE_SERVER_NAME" );
					// serverNameView may be null, and the label is rebuilt for the current
					// language rather than copied from the message.
					if( activity.serverNameView != null )
					{
						activity.serverNameView.setText( WalkieTalkie.changeServerNameByCurLang() );
					}
				}
				catch( Exception e )
				{
					Logger.error( WalkieTalkie.class.getSimpleName(), "handler - RESPONSE_SERVER_NAME Exception", e );
				}
				break;

			case 99999 :
				Logger.debug( WalkieTalkie.class.getSimpleName(), "MSG_APP_EXIT" );

				// 종료 처리.
				activity.release( true );
				PlayerService.instance.cancelNotification( 100 );
				PTTAudioManager.getInstance().setSpeakerphoneOn(false);
				
				// Unbinding comes before stopService because a started service that still has
				// bound clients is not destroyed by stopService alone.
				activity.doUnbindService();
				activity.stopService( activity.serviceIntent );

				// System.exit ends the process, so the break below is never reached.
				System.runFinalization();
				System.exit( 0 );
				break;

			case 16 :
				// 남은 tot 시간 표시
				int count = 0;
				if( activity.pttContext.getGroupChannel().isGroupChannelConnected() )
				{
					count = activity.pttContext.groupTotCounting;
				}
				else
				{
					count = activity.pttContext.playerTotCounting;
				}
				if( count <= activity.pttContext.getChannelInfo().tot )
				{
					activity.totalCountView.setText( Integer.toString( activity.pttContext.getChannelInfo().tot - count ) );
				}
				else
				{
					activity.totalCountView.setText( Integer.toString( 0 ) );
				}
				break;

			case PlayerService.WTAUDIOCAPTURE_RAW_DATA_END :
				Logger.debug( WalkieTalkie.class.getSimpleName(), "WTAUDIOCAPTURE_RAW_DATA_END" );
				// The badge state is cleared, and a copy is forwarded only when the open popup
				// type is 5.
				activity.setUIBadgeButton( false, true );

				if( CommonPopup.popup_type == 5 )
				{
					activity.popupHandler = PTTContextManager.getInstance().getPopupHandler();
					if( activity.popupHandler != null )
					{
						// A copy is sent because the message being handled belongs to this
						// dispatch and cannot be queued again itself.
						Message messagePopup = Message.obtain( msg );
						messagePopup.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
						activity.popupHandler.sendMessage( messagePopup );
					}
				}
				break;

			case 1100 :
			{
				// 서버 에러 코드 안내
				String errorCode = msg.getData().getString( "errorCode" );
				// Only E0029 and E0032 produce a toast; other error codes are ignored.
				if( errorCode.equals( "E0029" ) )
				{
					Toast toast = Toast.makeText( activity, activity.getString( R.string.channel_auth_failed ), Toast.LENGTH_SHORT );
					toast.setGravity( Gravity.CENTER, 0, 0 );
					toast.show();
				}
				else if( errorCode.equals( "E0032" ) )
				{
					Toast toast = Toast.makeText( activity, activity.getString( R.string.channel_not_available ), Toast.LENGTH_SHORT );
					toast.setGravity( Gravity.CENTER, 0, 0 );
					toast.show();
				}
			}
				break;

			case 1105 :
				Logger.debug( WalkieTalkie.class.getSimpleName(), "MESSAGE_START" );
				// The popup handler is fetched fresh because the open popup can change between
				// messages; playback start is forwarded as 502.
				activity.popupHandler = PTTContextManager.getInstance().getPopupHandler();
				if( activity.popupHandler != null )
				{
					Message messagePopup = Message.obtain( msg );
					messagePopup.what = 502;
					activity.popupHandler.sendMessage( messagePopup );
				}

				// Player start, speaker button and display are updated before the tutorial steps
				// run.
				activity.onPlayerStart();
				activity.setUISpeakerButtonUpdate();
				activity.setUIDisplayAndButton( activity.pttContext );

				// The lock info tutorial is shown only while PlayerService.isShowTutorailLockInfo
				// is true; updateTutorial runs in either case.
				if( PlayerService.isShowTutorailLockInfo == true )
				{
					// 튜토리얼 진행중일 때만 popup 표시
					activity.showLockInfoTutorial();
				}
				activity.updateTutorial();
				break;

			case 1104 :
				Logger.debug( WalkieTalkie.class.getSimpleName(), "MESSAGE_STOP" );
				activity.popupHandler = PTTContextManager.getInstance().getPopupHandler();
				if( activity.popupHandler != null )
				{
					Message messagePopup = Message.obtain( msg );
					// Playback stop is forwarded as 503, the counterpart of the 502 sent on start.
					messagePopup.what = 503;
					activity.popupHandler.sendMessage( messagePopup );
				}

				{
					activity.setUIDisplayAndButton( activity.pttContext );
					// The lock info popup, if one was created, is removed from popupContainer once
					// playback stops.
					if( activity.lockInfoPopup != null )
					{
						activity.popupContainer.removeView( activity.lockInfoPopup );
					}

				}
				break;

			case PlayerService.MSG_PLAYER_SENDMESSAGE :
				Logger.debug( WalkieTalkie.class.getSimpleName(), "handler - MSG_PLAYER_SENDMESSAGE" );
				// The message is passed straight to the popup through PTTContextManager, with no
				// UI work here.
				PTTContextManager.getInstance().sendPoupHanderMessage( msg );
				break;

			case 1124 :
				Logger.debug( wtConst.TAGS, "#### handleMessage - MESSAGE_ON_MODEL2_CHANNEL_JOINED" );
				// On join, the member count and group buttons are refreshed, then the popup
				// receives two copies: one to update its member list and one treated as a received
				// message.
				activity.setUIPeopleCount( activity.pttContext );
				activity.setUIGroupConnectButtonUpdate();
				activity.setUIGroupListButtonUpdate();

				activity.popupHandler = PTTContextManager.getInstance().getPopupHandler();

				if( activity.popupHandler != null )
				{
					Message messagePopup = Message.obtain( msg );
					messagePopup.what = PlayerService.MSG_UPDATE_MEMBERLIST;
					activity.popupHandler.sendMessage( messagePopup );
				}

				if( activity.popupHandler != null )
				{
					Message messagePopup = Message.obtain( msg );
					messagePopup.what = PlayerService.MSG_RESPONSE_RECV_MESSAGE;
					activity.popupHandler.sendMessage( messagePopup );
				}
				break;

			case 1125 :
				Logger.debug( wtConst.TAGS, "#### handleMessage - MESSAGE_ON_MODEL2_CHANNEL_LEAVED" );
				// userId is read from the data bundle. When it equals the current locker ID, the
				// locker has left, and the remaining-time view goes back to the full tot unless
				// tot is -1.
				String leavedID = (String) msg.getData().getCharSequence( "userId" ).toString();

				activity.setUIPeopleCount( activity.pttContext );

				// leave 처리 후 locker가 나가는 event가 들어온경우
				if( leavedID != null && leavedID.equals( activity.pttContext.getLockerID() ) )
				{
					Logger.debug( wtConst.TAGS, "eventHandler MESSAGE_ON_MODEL2_CHANNEL_LEAVED locker leaved" );

					if( activity.pttContext.getChannelInfo() != null && activity.pttContext.getChannelInfo().tot != -1 )
					{
						activity.totalCountView.setText( Integer.toString( activity.pttContext.getChannelInfo().tot ) );
					}
				}

				activity.popupHandler = PTTContextManager.getInstance().getPopupHandler();
				if( activity.popupHandler != null )
				{
					Message messagePopup = Message.obtain( msg );
					messagePopup.what = PlayerService.MSG_UPDATE_MEMBERLIST;
					activity.popupHandler.sendMessage( messagePopup );
				}

				if( activity.popupHandler != null )
				{
					Message messagePopup = Message.obtain( msg );
					messagePopup.what = PlayerService.MSG_RESPONSE_RECV_MESSAGE;
					activity.popupHandler.sendMessage( messagePopup );
				}

				activity.setUIGroupConnectButtonUpdate();
				break;

			case 1127 :
				// 그룹 채널 접속 중일 때만 lock 처리와 같이 갱신
				if( !activity.pttContext.getGroupChannel().isGroupChannelConnected() )
				{
					break;
				}
				// fall through
			case 1122 :
				Logger.debug( wtConst.TAGS, "WalkieTalkie - #### handleMessage - MESSAGE_ON_MODEL2_CHANNEL_LOCKED" );

				activity.setUIPeopleCount( activity.pttContext );

				String chLock;
				Bundle chBundle = msg.getData();
				// The success flag arrives as a CharSequence. Only the text "true" counts as
				// locked, and a missing flag leaves chLock null.
				CharSequence charsequence = chBundle.getCharSequence( "success" );
				if( charsequence != null )
				{
					chLock = chBundle.getCharSequence( "success" ).toString();
				}
				else
				{
					chLock = null;
				}

				// updateLockInfo runs for every lock event, whether or not the lock succeeded.
				activity.updateLockInfo();

				// On a successful lock, the popup's member list is refreshed only when the locker
				// ID differs from this user's serverInfo.userId; the three button updates run for
				// any successful lock.
				if( chLock != null && chLock.equals( "true" ) )
				{
					// 채널 lock상태 인 경우

					if( !(activity.pttContext.getLockerID().equals( activity.pttContext.getServerInfo().userId )) )
					{
						// 다른 사람이 lock 한 경우
						activity.popupHandler = PTTContextManager.getInstance().getPopupHandler();
						if( activity.popupHandler != null )
						{
							Message messagePopup = Message.obtain( msg );
							messagePopup.what = PlayerService.MSG_UPDATE_MEMBERLIST;
							activity.popupHandler.sendMessage( messagePopup );
						}
					}

					activity.setUIGroupConnectButtonUpdate();
					activity.setUIGroupListButtonUpdate();
					activity.setUISpeakerButtonUpdate();
				}
				break;

			case 1128 :
				// 1128 logs its own name and then falls through to the 1123 unlock handling.
				Logger.debug( WalkieTalkie.class.getSimpleName(), "MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED" );
				// fall through
			case 1123 :
				// 채널 unlock
				Logger.debug( WalkieTalkie.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_UNLOCKED" );
				activity.setUIPeopleCount( activity.pttContext );

				msg.getData();

				// After unlock, the remaining-time view goes back to the full tot only when
				// channel info exists and tot is positive; for example, tot 0 leaves the view
				// unchanged.
				if( activity.pttContext.getChannelInfo() != null )
				{
					if( activity.pttContext.getChannelInfo().tot > 0 )
					{
						activity.totalCountView.setText( String.valueOf( activity.pttContext.getChannelInfo().tot ) );
					}
				}

				activity.setUIGroupConnectButtonUpdate();
				activity.setUIGroupListButtonUpdate();
				activity.setUISpeakerButtonUpdate();
				break;
			case 1121 :
				Logger.debug( wtConst.TAGS, "#### handleMessage - MESSAGE_ON_MODEL2_MESSAGE" );

				// msg를 popup에 전달
				activity.popupHandler = PTTContextManager.getInstance().getPopupHandler();
				// The chat message goes to the popup as MSG_RESPONSE_RECV_MESSAGE, and the badge
				// is set whether or not a popup is open.
				if( activity.popupHandler != null )
				{
					Message messagePopup = Message.obtain( msg );
					messagePopup.what = PlayerService.MSG_RESPONSE_RECV_MESSAGE;
					activity.popupHandler.sendMessage( messagePopup );
				}

				activity.setUIBadgeButton( true, false );

				break;

			case PlayerService.MSG_REQUEST_CHANNLE_LOCK :
				// Lock and unlock requests are only logged here.
				Logger.debug( WalkieTalkie.class.getSimpleName(), "MSG_REQUEST_CHANNLE_LOCK" );
				break;

			case PlayerService.MSG_REQUEST_CHANNLE_UNLOCK :
				Logger.debug( WalkieTalkie.class.getSimpleName(), "MSG_REQUEST_CHANNLE_UNLOCK" );
				break;

			case 500 :
				Logger.debug( WalkieTalkie.class.getSimpleName(), "handler - CHAT_MSG_SEND" );
				Bundle data = msg.getData();
				// The outgoing chat bundle is stamped with this user's ID and name, changing msg's
				// own bundle in place, then handed to the player service handler.
				data.putString( "senderId", activity.pttContext.getServerInfo().userId );
				data.putString( "senderName", activity.pttContext.getUserName() );
				activity.pttContext.sendMessagePlayerHandler( PlayerService.MSG_PLAYER_SENDMESSAGE, data );
				break;

			case 11100 :
				Logger.debug( wtConst.TAGS, "#### handleMessage - CALL_HANGUP" );
				// Call hangup and headset plug or unplug only redraw the speaker button from the
				// current audio state.
				activity.setUISpeakerButtonUpdate();
				break;

			case 11101 :
				Logger.debug( wtConst.TAGS, "#### handleMessage - HEADSET_PLUGGED audioManager.isSpeakerphoneOn() - "
						+ activity.audioManager.isSpeakerphoneOn() );

				activity.setUISpeakerButtonUpdate();
				break;

			case 11102 :
				Logger.debug( wtConst.TAGS, "#### handleMessage - HEADSET_UNPLUGGED - PlayerService.isSpeakerOn - "
						+ PlayerService.isSpeakerOn );

				activity.setUISpeakerButtonUpdate();
				break;

			case 110 :
				Logger.debug( WalkieTalkie.class.getSimpleName(), "BT_DEVICE_CONNECT" );

				// Bluetooth device connect and disconnect both rebuild the bluetooth button.
				activity.setUIBluetoothButton();

				break;

			case 105 :
				Logger.debug( WalkieTalkie.class.getSimpleName(), "BT_DEVICE_DISCONNECT" );

				activity.setUIBluetoothButton();

				break;

			case 103 :
			{
				// On ICE_CREAM_SANDWICH and later the headset audio state is read from the data
				// bundle; every path through this case ends after at most a log line.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
				{
					Logger.debug( wtConst.TAGS, "BT_DEVICE_AUDIO_STATE" );
					Bundle btData = msg.getData();
					if( btData.getInt( BluetoothProfile.EXTRA_STATE ) != BluetoothHeadset.STATE_AUDIO_CONNECTED )
					{
						break;
					}
				}
			}
				break;

			case 102 :
				// 1. bt event 발생시 ui 처리
				Logger.debug( WalkieTalkie.class.getSimpleName(), "BT_DEVICE_SCO_STATE PlayerService.isSpeakerOn : "
						+ PlayerService.isSpeakerOn + " audioManager.isSpeakerphoneOn() : "
						+ activity.audioManager.isSpeakerphoneOn() + " PTTAudioManager.getInstance().isBluetoothScoOn() : "
						+ PTTAudioManager.getInstance().isBluetoothScoOn() );

				// With SCO on, bluetooth shows on and the speaker disabled. With SCO off and the
				// speaker on, bluetooth shows normal and the speaker on. With SCO off and the
				// speaker off, bluetooth again shows on and the speaker disabled.
				// setUIBluetoothButton then runs after these choices.
				if( PTTAudioManager.getInstance().isBluetoothScoOn() )
				{
					// 블루투스 on인 경우
					// 1. bt button 활성화
					activity.bluetoothButton.setBackgroundResource( R.drawable.acr2_btn_bt_on );
					// 2. 스피커 버튼 비활성화
					activity.speakerButton.setBackgroundResource( R.drawable.acr2_btn_v_speaker_disabled );
				}
				else
				{
					// 블루투스 off인 경우
					if( PlayerService.isSpeakerOn )
					{
						// 스피커 on인 경우
						// 1. 스피커 button 활성화
						activity.bluetoothButton.setBackgroundResource( R.drawable.acr2_btn_bt_normal );
						activity.speakerButton.setBackgroundResource( R.drawable.acr2_btn_v_speaker_on );
					}
					else
					{
						// 스피커 off인 경우
						activity.bluetoothButton.setBackgroundResource( R.drawable.acr2_btn_bt_on );
						activity.speakerButton.setBackgroundResource( R.drawable.acr2_btn_v_speaker_disabled );
					}
				}

				activity.setUIBluetoothButton();

				break;
			
			case 1200:				
				Logger.debug(wtConst.TAGS, "wtConst.PTT_BADGE_UPDATE PlayerService.pttBadge - " + PlayerService.pttBadge);
				// The badge is cleared, and the channel name in the current language is sent to
				// the player service with MSG_NOTI_NOTICKER.
				activity.setUIBadgeButton(false, true);
				activity.sendMessageToPlayerService(PlayerService.MSG_NOTI_NOTICKER,
						WalkieTalkie.changeChannelNameByCurLang());
				break;
			case 204 :
				Logger.debug( wtConst.TAGS, "wtConst.SETTINGS_LANGUAGE" );
				// A language change redraws each language-dependent label: the help and home
				// buttons, the notification text, the server name and the channel name. A
				// connected group channel's own name replaces the channel name.
				activity.setBtnHelpHome( PlayerService.lang );
				activity.sendMessageToPlayerService(PlayerService.MSG_NOTI_NOTICKER,
						WalkieTalkie.changeChannelNameByCurLang());
				if( activity.serverNameView != null )
				{
					activity.serverNameView.setText( WalkieTalkie.changeServerNameByCurLang() );
				}
				String strChannelName = WalkieTalkie.changeChannelNameByCurLang();
				if( activity.pttContext.getGroupChannel().isGroupChannelConnected() )
				{
					strChannelName = activity.pttContext.getGroupChannel().getGroupChannelName();
				}
				activity.channelNameView.setText( strChannelName );
				activity.changeBtnLanguage();

				break;

			case 13001 :
			case 13002 :
				// 그룹 채널 멤버 입장/퇴장
				if( activity.pttContext.getChannelInfo() != null && activity.pttContext.getChannelInfo().tot > 0 )
				{
					activity.totalCountView.setText( String.valueOf( activity.pttContext.getChannelInfo().tot ) );
				}
				activity.setUIControlInit();
				activity.setUIAllRefresh( activity.pttContext.getServerInfo(), activity.pttContext.getStmConfig(),
						activity.pttContext.getChannelInfo() );
				break;

			// Unlisted codes are ignored.
			default :
				break;
		}
	}
}

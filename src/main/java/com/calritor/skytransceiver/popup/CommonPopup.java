/*
 * Runs one dialog-style activity that builds a different screen for each integer popup type passed
 * in its intent bundle. The screens include server search, login, channel and favorite lists,
 * settings pages, PTT history playback, chat, path and language pickers, and simple confirm
 * dialogs. onCreate reads the type and calls setupPopupView, which inflates the layout and makes
 * this class the click listener; onClick then branches on the view id and often on the static
 * popup_type. Nested settings pages open more instances of this same class with
 * startActivityForResult, and onActivityResult maps request codes back to actions, sometimes
 * passing a result string such as Language or Logout up the chain. Settings are stored in the
 * WalkieTalkie_DATA shared preferences and mirrored in PlayerService static fields.
 */
package com.calritor.skytransceiver.popup;

import com.zalmemex.tblock.poa.core.PoaConst;
import com.calritor.skytransceiver.R;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.adapter.ChatCursorAdapter;
import com.calritor.skytransceiver.adapter.PttCursorAdapter;
import com.calritor.skytransceiver.audio.PTTAudioManager;
import com.calritor.skytransceiver.bluetooth.PTTBluetoothManager;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.core.PTTKeyEvent;
import com.calritor.skytransceiver.core.PTTStaticFunction;
import com.calritor.skytransceiver.db.ChatDBHelper;
import com.calritor.skytransceiver.db.FolderInfo;
import com.calritor.skytransceiver.db.PTTDBHelper;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.FavoriteInfoPacket;
import com.calritor.skytransceiver.packet.ServerInfoPacket;
import com.calritor.skytransceiver.packet.IxnoNor;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.CommonUtil;
import com.calritor.skytransceiver.util.FileLogger;
import com.calritor.skytransceiver.util.MemoryStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Shared popup activity whose layout and behaviour depend on the requested popup type.
 */
public class CommonPopup extends RootPopupActivity implements View.OnClickListener {

  /**
   * Values of channel_type. The history build and refreshPttList query only the current server and
   * channel for CHANNEL_CURRENT, and every folder for any other value.
   */
  public static final int CHANNEL_ALL = 1; // ptt history of all channels
  public static final int CHANNEL_CURRENT = 0; // ptt history of the current channel

  /**
   * Static, so they refer to the pager views of whichever popup instance assigned them most
   * recently.
   */
  public static ViewPager chatPager;
  public static ViewPager pager;

  /**
   * Static, so the ok button of the most recently built notification popup is the one that gets
   * clicked.
   */
  static Button btnNotifyClose; // ok button of the notification popup, clicked by closePopup()

  /**
   * Static, so it holds the type of the CommonPopup in front. A nested popup such as language,
   * path or more settings overwrites it, and finish() sets it to -1; this popup's own type is put
   * back from ownPopupType when it returns to the front. onClick, finish, onBackPressed and
   * onResume all branch on this value.
   */
  public static int popup_type = -1;
  /**
   * Copied from the intent once in onCreate and never changed afterwards; onResume and
   * onActivityResult write it back into popup_type.
   */
  int ownPopupType = -1;
  /**
   * Static, so the history tab choice carries over to later popup instances. The close button of
   * the history popup and onDestroy reset it to CHANNEL_CURRENT.
   */
  public static int channel_type = CHANNEL_CURRENT;
  /**
   * Set to -1 each time the history popup is built. isScrollAtEnd sets it to a first visible row
   * when the list is not scrolled to its end.
   */
  public static int pttHistoryViewPosition = -1;
  /**
   * Only cleared here, in onResume of the history popup.
   */
  public static boolean pttHistoryInShowMapPopup = false;

  // TEXT
  TextView tvHomepage;
  TextView tvNotification;
  TextView tvLoginInfo;
  TextView tvVersion;

  // BUTTON
  Button btnGpsOn;
  Button btnGpsOff;
  Button btnClose;
  Button btnViewModeNormal;
  Button btnViewModeSimple;
  Button btnLanguage;
  Button btnPlayAll;
  Button btnLogout;
  Button btnOk;
  Button btnCancel;
  Button btnSavePath;
  Button btnStorageApply;
  Button btnSilentOn;
  Button btnSilentOff;
  Button btnAutoLoginOn;
  Button btnAutoLoginOff;
  Button btnServerInput;
  Button btnNotifyOn;
  Button btnNotifyOff;
  Button btnAutoForegroundOn;
  Button btnAutoForegroundOff;
  Button btnPttDefinedOn;
  Button btnPttDefinedOff;
  Button btnGroupOn;
  Button btnGroupOff;
  Button btnAllPlayOn;
  Button btnAllPlayOff;
  Button btnMoreSettings;
  Button btnAudioSettings;
  Button btnReadAll;
  Button btnSecurity;
  Button btnEarphoneOn;
  Button btnEarphoneOff;
  Button btnExit;
  Button btnChatSend;
  Button btnChatToggle;
  Button btnSearch;
  Button btnChannelSearch;
  Button btnChannelRefresh;
  Button btnAddFavorite;
  Button btnDeleteInfo;
  Button btnBluetooth;
  Button btnBatteryOn;
  Button btnBatteryOff;
  Button btnMemberToggle;

  // LIST VIEW
  ListView lvChatMembers;
  ListView lvMemberList;

  // LINEAR LAYOUT
  LinearLayout layoutGpsSettings;
  LinearLayout layoutLogin;
  LinearLayout layoutSettings;
  LinearLayout layoutChatInput;
  LinearLayout layoutGroupCallA; // Group Play layout, shown only when group call is enabled
  LinearLayout layoutGroupCallB; // All Play layout, shown only when group call is enabled
  LinearLayout layoutBattery; // battery optimization layout
  LinearLayout layoutPttKey;
  LinearLayout layoutPttButtonDefined;
  LinearLayout layoutSettingsA; // root of the PTT history page built last
  LinearLayout layoutSettingsB; // root of the chat page built last
  View viewPttDivider;

  // RADIO BUTTON
  RadioGroup radioPttTab;
  RadioGroup radioPttMode;
  RadioGroup radioPttButtonType;

  // EXPANDABLE VIEW
  CommonPopupListAdapter listAdapter;
  ExpandableListView expandableServerList;

  // EDIT TEXT
  EditText etMaxStorage;
  EditText etDirectInput;
  EditText etUserId;
  EditText etPassword;
  EditText etServerSearch;
  EditText etChannelSearch;
  EditText etUserIp;
  EditText etChatInput;

  TextView tvChannelTitle;
  TextView tvServerTitle;
  TextView tvPttKey;

  /**
   * Match-parent width and wrap-content height, created for the PTT history page.
   */
  LinearLayout.LayoutParams pttListParams;

  Cursor cursorPttList;
  Cursor cursorChatList;

  HistoryPagerAdapter pttFolderAdapter; // PTT folder ViewPager adapter
  ChatPagerAdapter chatFolderAdapter; // chat folder ViewPager adapter

  LayoutInflater layoutInflater;

  List folderList; // folders of the PTT or chat pager
  byte[] audioBuffer; // content of the played PTT file

  final int ordinalOne = 1;
  final int ordinalTwo = 2;
  final int ordinalThree = 3;
  final int ordinalFour = 4;
  final int ordinalFive = 5;
  final int ordinalSix = 6;
  final int ordinalSeven = 7;
  final int ordinalEight = 8;

  boolean languageChanged = false;

  int unusedCounter = 0;

  /**
   * Bundle from the launching intent. It holds POPUP_TYPE and per-type extras such as SERVER_INFO,
   * POPUP_NOTI_CONTENT, SERVER_NOTI and POPUP_USERIP.
   */
  Bundle popupArgs = null;

  private LinearLayout layoutGpsInfo = null;
  private ImageView ivGpsIndicator = null;
  private ImageView ivGpsStatus = null;
  private RadioGroup radioLocationAccuracy = null;

  TextView tvMemberCount = null;
  TextView tvMemberHeader = null;
  TextView tvHeaderExtra = null; // member names in the chat header

  int debugTapCount = 0; // taps on the version label, toggles debug mode

  List notConnectedChannels = null;
  List favoriteChannels = null;
  /**
   * Holds the list returned by PTTContextManager in setupPopupView. Case 0 and the direct-input
   * result clear it before a new search, and the server list adapter is given this same object.
   */
  List serverInfoList = new ArrayList();

  ServerInfoPacket currentServer = null;
  ChannelInfoPacket currentChannel = null;
  /**
   * Null when no config is current. The channel list, GPS, homepage and update paths each check it
   * before they read provisionInfoPacket.
   */
  IxnoNor stmConfig = null;
  String currentServerId = null;
  String currentServerAddress = null;
  String currentChannelId = null;

  PTTContext pttContext3 = null;
  Handler walkieTalkieHandler = null; // handler of the WalkieTalkie activity

  ChatCursorAdapter chatAdapter = null;
  MembersAdapter memberAdapter = null;

  /**
   * The helpers are obtained per database version. The history and chat popups open readable
   * databases into the fields below, and refreshPttList reopens the PTT one when it has been
   * closed.
   */
  PTTDBHelper pttDbHelper = null;
  ChatDBHelper chatDbHelper = null;
  SQLiteDatabase pttDatabase = null;
  SQLiteDatabase chatDatabase = null;

  String unusedText = "";

  AudioTrack audioTrack = null; // PTT voice player

  int savedListPosition = 0;

  HashMap<Integer, PttCursorAdapter> pttAdapters = new HashMap<Integer, PttCursorAdapter>(); // pager position -> PttCursorAdapter
  HashMap<Integer, ListView> pttListViews = new HashMap<Integer, ListView>(); // pager position -> ListView
  /**
   * Cleared together with pttAdapters on back press and on destroy.
   */
  HashMap<Integer, Object> pttScrollStates = new HashMap<Integer, Object>();
  HashMap<Integer, Object> chatScrollStates = new HashMap<Integer, Object>();

  int playingState = 0;

  /**
   * storagePath is the chosen PTT folder. previousStoragePath is the folder in use before a
   * change, so a declined change can restore it and a confirmed change can delete its files.
   * storageName is the label of the new choice.
   */
  String storagePath = "";
  String previousStoragePath = "";
  String storageName = "";

  int readSize = 0; // bytes read from the played file
  int totalMilliseconds = 0; // remaining play time
  int pausedHeadPosition = 0; // head position in frames at the last pause

  int lastPlayIndex = -1; // pager position of the last play

  String currentFilePath = ""; // file of the played PTT

  StringBuffer logBuffer = null;

  boolean resumePending = false; // refresh the PTT list when playback resumes

  Set serverNotiReadSet = null; // "serverId,notificationIndex" entries already read

  /**
   * Registered with PTTContextManager in onCreate and onResume and unregistered in finish, so
   * context events go to the most recently resumed popup. It also receives message 1000, which is
   * posted with the remaining play time as its delay.
   */
  Handler popupHandler = new PopupMessageHandler(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.info(getClass().getSimpleName(), "onCreate");
    PTTContextManager.getInstance().setPopupHandler(popupHandler);
    // Cached once. The send, read-all and language-result branches post to this handler without a
    // null check.
    walkieTalkieHandler = PTTContextManager.getInstance().getWalkieTalkieHander();

    // dim the activity behind the dialog
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    // Dims whatever lies behind the popup by 65 percent.
    lp.dimAmount = 0.65f;
    getWindow().setAttributes(lp);

    // apply the selected language to the popup
    Locale locale = new Locale(PlayerService.lang);
    // Locale.setDefault plus updateConfiguration on the application resources make getString in
    // this popup return text in PlayerService.lang. The language results for requests 1 and 12
    // repeat these steps after a change.
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    config.locale = locale;
    getApplicationContext().getResources().updateConfiguration(config,
        getBaseContext().getResources().getDisplayMetrics());

    popupArgs = getIntent().getBundleExtra(wtConst.BUNDLE);
    // Every launcher must put a bundle under wtConst.BUNDLE that contains POPUP_TYPE. Without one,
    // popupArgs is null and this line throws.
    popup_type = popupArgs.getInt(wtConst.POPUP_TYPE);
    ownPopupType = popup_type;
    setupPopupView(popup_type);

    btnClose = (Button) this.findViewById(R.id.btn_close);
    btnClose.setOnClickListener(this);
    // The update popup hides its close button, so it can only be left through ok, cancel or back,
    // and it handles each of these itself.
    if (popup_type == 11)
      btnClose.setVisibility(View.GONE);
  }

  /**
   * Inflates the layout for the given popup type and wires its views. It is also called again
   * after a language change to rebuild settings (4) or more login (20) in the new locale. The
   * context, server, config and channel fields are reloaded first on every call, and a missing
   * server or channel leaves the id fields empty rather than null. Types without a case, such as
   * 13, 14 or 18, set no content view.
   */
  void setupPopupView(int _popupType) {
    pttContext3 = PTTContextManager.getInstance().getCurrentPTTContext();
    serverInfoList = PTTContextManager.getInstance().getServerInfoPacketList();
    currentServer = PTTContextManager.getInstance().getServerInfoPacket();
    stmConfig = PTTContextManager.getInstance().getCurrentStmConfig();
    currentChannel = PTTContextManager.getInstance().getChannelConfig();
    currentServerId = (currentServer != null) ? currentServer.serverId : "";
    currentServerAddress = WalkieTalkie.getCurrentServerAddress(currentServer, "");
    currentChannelId = (currentChannel != null) ? currentChannel.chId : "";

    switch (_popupType) {
      case 0: { // server search

        Logger.debug(wtConst.TAGS, "POPUP_SERVER_SEARCH");
        setContentView(R.layout.popup_server_search);

        expandableServerList = (ExpandableListView) this.findViewById(R.id.list_server);
        etServerSearch = (EditText) this.findViewById(R.id.et_server_search);
        btnSearch = (Button) this.findViewById(R.id.btn_search);
        btnServerInput = (Button) this.findViewById(R.id.btn_input);
        tvNotification = (TextView) this.findViewById(R.id.tv_notification);
        btnServerInput.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnSearch.setEnabled(false);
        btnSearch.setTextColor(Color.GRAY);

        // The adapter below is handed this same list object, so it starts empty for the new
        // search.
        serverInfoList.clear();
        pttContext3.startServerFind();

        // Loaded here so showNotification and isServerNotiRead can check and extend the set of
        // notifications already read.
        serverNotiReadSet = PlayerService.loadServerNotiReadMap(this);

        listAdapter = new CommonPopupListAdapter(this, this, 0);
        listAdapter.setServerList(serverInfoList);
        expandableServerList.setAdapter(listAdapter);

        etServerSearch.addTextChangedListener(new ServerSearchWatcher(this));

        break;
      }

      case 1: { // security server login

        Logger.debug(wtConst.TAGS, "POPUP_SECURITY_SERVER_LOGIN");
        setContentView(R.layout.popup_security_login);

        SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", 0);
        // The last login id is prefilled, and the password field takes focus when an id exists.
        // SERVER_INFO from the caller replaces the current server, so btn_ok returns the server
        // this login belongs to.
        String lastId = pref.getString("LAST_SECURITY_ID", "");
        currentServer = (ServerInfoPacket) popupArgs.getParcelable("SERVER_INFO");
        btnOk = (Button) this.findViewById(R.id.btn_ok);
        btnCancel = (Button) this.findViewById(R.id.btn_cancel);
        etUserId = (EditText) this.findViewById(R.id.et_user_id);
        etUserId.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etPassword = (EditText) this.findViewById(R.id.et_password);
        etPassword.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        TextView tvServerName = (TextView) this.findViewById(R.id.tv_server_title);
        tvServerName.setText(WalkieTalkie.changeServerNameByCurLang());
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        etUserId.setText(lastId);
        if (0 != lastId.length())
          etPassword.requestFocus();

        // The password field always starts empty, so ok always starts disabled; the watchers
        // attached below see any later input.
        if ((0 == etUserId.getText().toString().length())
            || (0 == etPassword.getText().toString().length())) {
          btnOk.setEnabled(false);
        }
        etUserId.addTextChangedListener(new UserIdWatcher(this));
        etPassword.addTextChangedListener(new PasswordWatcher(this));

        break;
      }

      case 2: { // channel list

        Logger.debug(wtConst.TAGS, "POPUP_CHANNEL_LIST");
        setContentView(R.layout.popup_channel_list);

        expandableServerList = (ExpandableListView) this.findViewById(R.id.list_channel);
        TextView tvTitle = (TextView) this.findViewById(R.id.tv_server_title);
        tvTitle.setText(WalkieTalkie.changeServerNameByCurLang());
        etChannelSearch = (EditText) this.findViewById(R.id.et_channel_search);
        btnChannelSearch = (Button) this.findViewById(R.id.btn_channel_search);
        btnChannelRefresh = (Button) this.findViewById(R.id.btn_channel_refresh);
        btnChannelSearch.setOnClickListener(this);
        btnChannelRefresh.setOnClickListener(this);
        btnChannelSearch.setEnabled(false);
        btnChannelSearch.setTextColor(Color.GRAY);

        etChannelSearch.addTextChangedListener(new ChannelSearchWatcher(this));

        // Without a current config there are no channels to offer, so an empty list is shown.
        if (stmConfig != null)
          notConnectedChannels = PTTContextManager.getInstance().getNotConnectedChannelList();
        else
          notConnectedChannels = new ArrayList();

        listAdapter = new CommonPopupListAdapter(this, this, 2);
        listAdapter.setChannelList(notConnectedChannels);
        expandableServerList.setAdapter(listAdapter);

        break;
      }

      case 3: { // favorite channels

        Logger.debug(wtConst.TAGS, "POPUP_FAVORITE");
        setContentView(R.layout.popup_favorite);

        favoriteChannels = loadFavoriteChannel(this);

        expandableServerList = (ExpandableListView) this.findViewById(R.id.list_channel);
        btnAddFavorite = (Button) this.findViewById(R.id.btn_add);
        tvChannelTitle = (TextView) this.findViewById(R.id.tv_channel_title);
        tvServerTitle = (TextView) this.findViewById(R.id.tv_server_title);
        btnAddFavorite.setOnClickListener(this);
        listAdapter = new CommonPopupListAdapter(this, this, 3);
        if (favoriteChannels == null)
          favoriteChannels = new ArrayList();
        listAdapter.setFavoriteList(favoriteChannels);
        expandableServerList.setAdapter(listAdapter);
        tvServerTitle.append(WalkieTalkie.changeServerNameByCurLang());
        tvChannelTitle.append("- " + WalkieTalkie.changeChannelNameByCurLang());
        // Favorites are matched by channel URL. The add button is disabled when the current
        // channel's chUrl equals that of a stored favorite, or when no channel is current.
        if (currentChannel != null) {
          boolean isAdd = false;

          for (Iterator iterator = favoriteChannels.iterator(); iterator.hasNext(); ) {
            FavoriteInfoPacket loadFavoriteInfo = (FavoriteInfoPacket) iterator.next();
            if (loadFavoriteInfo.channelPacket.chUrl.equals(currentChannel.chUrl)) {
              isAdd = true;
              break;
            }
          }

          // the current channel is already a favorite
          if (isAdd)
            btnAddFavorite.setEnabled(false);
        } else {
          btnAddFavorite.setEnabled(false);
        }

        break;
      }

      case 4: { // settings

        Logger.debug(wtConst.TAGS, "POPUP_SETTINGS");

        setContentView(R.layout.popup_settings);

        layoutLogin = (LinearLayout) this.findViewById(R.id.layout_login);
        tvLoginInfo = (TextView) this.findViewById(R.id.tv_login_info);
        layoutSettings = (LinearLayout) this.findViewById(R.id.layout_settings);

        // In server mode only the login block is shown. Otherwise the general settings block is
        // shown and the login info text is hidden.
        if (PlayerService.MODE_SERVER == PlayerService.nMode) {
          layoutLogin.setVisibility(View.VISIBLE);
          layoutSettings.setVisibility(View.GONE);

          if ((pttContext3.getServerInfo() != null) && (pttContext3.getServerInfo().userId != null))
            tvLoginInfo.setText(R.string.login_info);
          else
            tvLoginInfo.setText(R.string.login_info);
        } else {
          layoutSettings.setVisibility(View.VISIBLE);
          layoutLogin.setVisibility(View.GONE);
          tvLoginInfo.setVisibility(View.GONE);
        }

        btnViewModeNormal = (Button) this.findViewById(R.id.btn_view_mode_normal);
        btnViewModeSimple = (Button) this.findViewById(R.id.btn_view_mode_simple);
        btnGpsOn = (Button) this.findViewById(R.id.btn_gps_on);
        btnGpsOff = (Button) this.findViewById(R.id.btn_gps_off);
        ivGpsStatus = (ImageView) this.findViewById(R.id.iv_gps_status);
        layoutGpsInfo = (LinearLayout) this.findViewById(R.id.layout_gps_info);
        ivGpsIndicator = (ImageView) this.findViewById(R.id.iv_gps_indicator);
        radioLocationAccuracy = (RadioGroup) this.findViewById(R.id.radio_group_gps_accuracy);
        btnLanguage = (Button) this.findViewById(R.id.btn_language);
        tvHomepage = (TextView) this.findViewById(R.id.tv_homepage);
        btnExit = (Button) this.findViewById(R.id.btn_exit);
        layoutGpsSettings = (LinearLayout) this.findViewById(R.id.layout_gps_settings);
        btnDeleteInfo = (Button) this.findViewById(R.id.btn_delete_info);
        btnSecurity = (Button) this.findViewById(R.id.btn_security);
        btnMoreSettings = (Button) this.findViewById(R.id.btn_more_settings);
        btnBluetooth = (Button) this.findViewById(R.id.btn_bluetooth);
        btnAudioSettings = (Button) this.findViewById(R.id.btn_audio_settings);
        tvVersion = (TextView) this.findViewById(R.id.tv_version);
        btnExit.setOnClickListener(this);
        btnViewModeNormal.setOnClickListener(this);
        btnViewModeSimple.setOnClickListener(this);
        btnGpsOn.setOnClickListener(this);
        btnGpsOff.setOnClickListener(this);
        tvVersion.setOnClickListener(this);
        btnSecurity.setOnClickListener(this);
        btnMoreSettings.setOnClickListener(this);
        btnBluetooth.setOnClickListener(this);
        btnAudioSettings.setOnClickListener(this);

        updateVersionLabel();

        // The delete-info label names what gets deleted in the general and server modes; for any
        // other mode it stays empty.
        String btnInfoText = "";
        if (PlayerService.MODE_GENERAL == PlayerService.nMode)
          btnInfoText = getString(R.string.delete_info_server);
        else if (PlayerService.MODE_SERVER == PlayerService.nMode)
          btnInfoText = getString(R.string.delete_info_login);
        btnDeleteInfo.setText(btnInfoText);
        btnDeleteInfo.setOnClickListener(this);

        // Unknown language codes display as Korean. The codes follow the order ko, en, ja, zh, es
        // that the language popup and request 1 also use.
        String _lang = "";
        if (PlayerService.lang.equals("ko"))
          _lang = getString(R.string.lang_korean);
        else if (PlayerService.lang.equals("en"))
          _lang = getString(R.string.lang_english);
        else if (PlayerService.lang.equals("ja"))
          _lang = getString(R.string.lang_japanese);
        else if (PlayerService.lang.equals("zh"))
          _lang = getString(R.string.lang_chinese);
        else if (PlayerService.lang.equals("es"))
          _lang = getString(R.string.lang_spanish);
        else
          _lang = getString(R.string.lang_korean);
        btnLanguage.setText(_lang);
        btnLanguage.setOnClickListener(this);

        if ((stmConfig != null) && (stmConfig.provisionInfoPacket != null)
            && (stmConfig.provisionInfoPacket.Homepage != null)
            && (stmConfig.provisionInfoPacket.Homepage.length() > 0))
          tvHomepage.setText(Html.fromHtml("<u>" + stmConfig.provisionInfoPacket.Homepage
              + "</u>"));
        else
          tvHomepage.setText(Html.fromHtml("<u>" + getString(R.string.homepage_domain) + "</u>"));
        tvHomepage.setOnClickListener(this);

        // Loading first fills PlayerService.isGpsOn and bLocationHighAccuracy, which the accuracy
        // radio group and updateGpsUi read next.
        loadLocationSettings(this);
        PlayerService.viewMode = loadViewMode(this);
        updateViewModeButtons(PlayerService.viewMode);

        if (PlayerService.bLocationHighAccuracy) {
          radioLocationAccuracy.check(R.id.radio_gps_accuracy_high);
        } else {
          radioLocationAccuracy.check(R.id.radio_gps_accuracy_low);
        }
        // The listener is attached after check(), so the initial selection does not trigger it.
        radioLocationAccuracy.setOnCheckedChangeListener(new LocationAccuracyListener(this));

        updateGpsUi();

        Logger.debug(wtConst.TAGS,
            "MemoryStatus.getTotalInternalMemorySize() = " + MemoryStatus.getTotalInternalMemorySize());
        Logger.debug(wtConst.TAGS,
            "MemoryStatus.getTotalExternalMemorySize() = " + MemoryStatus.getTotalExternalMemorySize());
        Logger.debug(wtConst.TAGS,
            "MemoryStatus.getAvailableInternalMemorySize() = "
                + MemoryStatus.getAvailableInternalMemorySize());
        Logger.debug(wtConst.TAGS,
            "MemoryStatus.getAvailableExternalMemorySize() = "
                + MemoryStatus.getAvailableExternalMemorySize());

        break;
      }

      case 5: { // PTT history

        Logger.debug(wtConst.TAGS, "POPUP_PTT");
        setContentView(R.layout.popup_ptt);

        // Cleared on each build; isScrollAtEnd sets it again from the list state.
        pttHistoryViewPosition = -1;

        pttListParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        btnPlayAll = (Button) this.findViewById(R.id.btn_play_all);
        btnReadAll = (Button) this.findViewById(R.id.btn_read_all);
        pager = (ViewPager) this.findViewById(R.id.ptt_pager);
        radioPttTab = (RadioGroup) this.findViewById(R.id.radio_group_ptt_tab);

        radioPttTab.check(R.id.radio_current_channel);

        // Attached after the radio is checked, so the initial check does not fire the listener.
        radioPttTab.setOnCheckedChangeListener(new ChannelTypeListener(this));
        btnPlayAll.setOnClickListener(this);
        btnReadAll.setOnClickListener(this);

        pttDbHelper = PTTDBHelper.getInstance(this, PlayerService.PTT_DB_VERSION);
        pttDatabase = pttDbHelper.getReadableDatabase();

        // channel_type is static, so a history popup opened while it still holds CHANNEL_ALL
        // queries the folders of every server and channel.
        if (channel_type == CHANNEL_CURRENT) {
          folderList =
              pttDbHelper.selectPttFolders(pttDatabase, currentServerAddress, currentChannelId,
                  currentServerId);
        } else {
          folderList = pttDbHelper.selectPttFolders(pttDatabase, null, null, null);
        }

        pttFolderAdapter = new HistoryPagerAdapter(this, folderList);
        pager.setAdapter(pttFolderAdapter);

        // Opens on the newest, last folder. With no folders the call is skipped.
        if (folderList.size() > 0)
          pager.setCurrentItem(folderList.size() - 1);

        // highlight "read all" when the current channel has unread PTTs
        int badgeCountOnCurChannel =
            pttDbHelper.getBadgeCountOnCurrentChannel(pttDatabase, currentServerAddress,
                currentChannelId, currentServerId);
        if (badgeCountOnCurChannel > 0)
          btnReadAll.setBackgroundResource(R.drawable.btn_read_all_bg_selector);

        break;
      }

      case 6: { // chat

        Logger.debug(wtConst.TAGS, "POPUP_CHAT");

        setContentView(R.layout.popup_chat);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Opening chat clears the chat badge both in memory and in storage.
        PlayerService.chatBadge = 0;
        PlayerService.saveChatBadge(this, PlayerService.chatBadge);

        tvMemberCount = (TextView) this.findViewById(R.id.tv_member_count);
        tvChannelTitle = (TextView) this.findViewById(R.id.tv_channel_title);
        btnChatSend = (Button) this.findViewById(R.id.btn_send);
        etChatInput = (EditText) this.findViewById(R.id.et_chat_input);
        etChatInput.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        btnChatToggle = (Button) this.findViewById(R.id.btn_chat_toggle);
        layoutChatInput = (LinearLayout) this.findViewById(R.id.layout_chat_input);
        chatPager = (ViewPager) this.findViewById(R.id.chat_pager);

        // currentChannelChatViewing selects the toggle image. Below, it also decides whether only
        // the current channel's chats are marked read and listed, or all chats.
        if (PlayerService.currentChannelChatViewing == true) {
          btnChatToggle.setBackgroundResource(R.drawable.btn_chat_current_on);
        } else {
          btnChatToggle.setBackgroundResource(R.drawable.btn_chat_current_off);
        }

        // a chat message is limited to 300 characters
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(300);
        etChatInput.setFilters(FilterArray);

        btnChatToggle.setOnClickListener(this);
        btnChatSend.setOnClickListener(this);
        btnChatSend.setEnabled(false);

        tvChannelTitle.setText(WalkieTalkie.changeChannelNameByCurLang());

        chatDbHelper = ChatDBHelper.getInstance(this, PlayerService.CHAT_DB_VERSION);
        chatDatabase = chatDbHelper.getReadableDatabase();

        if (PlayerService.currentChannelChatViewing == true) {
          chatDbHelper.updateReadChatCurrentChannel(chatDbHelper.getReadableDatabase(),
              currentServerAddress, currentChannelId);
          folderList =
              chatDbHelper.selectChatFolders(chatDatabase, currentServerAddress, currentChannelId);
        } else {
          chatDbHelper.updateReadChat(chatDbHelper.getReadableDatabase());
          folderList = chatDbHelper.selectChatFolders(chatDatabase, null, null);
        }
        chatFolderAdapter = new ChatPagerAdapter(this, folderList);
        chatPager.setAdapter(chatFolderAdapter);

        if (folderList.size() > 0)
          chatPager.setCurrentItem(folderList.size() - 1);

        etChatInput.addTextChangedListener(new InputTextWatcher(this));

        // chat input is only enabled while joined to the channel
        PTTContext pttCtx = PTTContextManager.getInstance().getCurrentPTTContext();
        if ((pttCtx != null)
            && (pttCtx.player != null)
            && (pttCtx.player.getController() != null)
            && pttCtx.player.getController().getState() == PoaConst.CONTROLLER_STATE_STARTED) {
          etChatInput.requestFocus();
        } else {
          Logger.debug(wtConst.TAGS, "edit_chat.setEnabled(false) btn_send.setEnabled(false)");
          etChatInput.setEnabled(false);
          btnChatSend.setEnabled(false);
        }

        break;
      }

      case 7: { // language list

        Logger.debug(wtConst.TAGS, "POPUP_LANGUAGE");
        setContentView(R.layout.popup_language);

        ListView lvLanguage = (ListView) this.findViewById(R.id.list_language);
        // The order here defines the positions returned to request 1: 0 Korean, 1 English, 2
        // Japanese, 3 Chinese, 4 Spanish.
        ArrayList languageList = new ArrayList();
        languageList.add(getString(R.string.lang_korean));
        languageList.add(getString(R.string.lang_english));
        languageList.add(getString(R.string.lang_japanese));
        languageList.add(getString(R.string.lang_chinese));
        languageList.add(getString(R.string.lang_spanish));
        lvLanguage.setAdapter(new CommonPopupAdapter(this, this, languageList));

        break;
      }

      case 8: { // storage path

        Logger.debug(wtConst.TAGS, "POPUP_PATH");

        setContentView(R.layout.popup_path);

        ListView lvPath = (ListView) this.findViewById(R.id.list_path);
        // Each entry is a two-element array of absolute path and display label for
        // FileListAdapter.
        ArrayList arrayListPath = new ArrayList();
        String state = Environment.getExternalStorageState();
        String arrayString2[] = new String[2];
        String arrayString[] = new String[2];
        String mSdPath = ""; // SD card path
        String externelSdPath = ""; // external micro SD card path

        // mSdPath gets a trailing slash when storage is mounted. It is emptied when the resulting
        // path does not exist, so no SD entry is offered.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
          mSdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        } else {
          mSdPath = "unmounted/";
        }

        File file = new File(mSdPath);
        if (file.exists() == false)
          mSdPath = "";

        Logger.debug(wtConst.TAGS, "mSdPath = " + mSdPath);

        // The micro SD result is only logged. The list gets the SD entry, when there is one, and
        // the app files directory.
        externelSdPath = getMicroSDCardDirectory();

        Logger.debug(wtConst.TAGS, "externelSdPath = " + externelSdPath);

        if (0 != mSdPath.length()) {
          arrayString2[0] = mSdPath + wtConst.ROOT_DIRECT_NAME;
          arrayString2[1] = getString(R.string.storage_sd_card);
          arrayListPath.add(arrayString2);
        }

        arrayString[0] = getFilesDir().toString();
        arrayString[1] = getString(R.string.storage_app_files);
        arrayListPath.add(arrayString);

        lvPath.setAdapter(new FileListAdapter(this, this, arrayListPath));
        break;
      }

      case 9: { // direct address input

        Logger.debug(wtConst.TAGS, "POPUP_DIRECT_INPUT_SEARCH");
        setContentView(R.layout.popup_direct_input);

        etDirectInput = (EditText) this.findViewById(R.id.et_direct_input);
        btnOk = (Button) this.findViewById(R.id.btn_ok);
        btnOk.setEnabled(false);

        btnOk.setOnClickListener(this);
        etDirectInput.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        etDirectInput.addTextChangedListener(new DirectInputWatcher(this));
        // Appending after the watcher is attached lets it see the restored last address, which
        // btn_ok stored, as a text change.
        etDirectInput.append(getLastInputString());

        requestFocusDelayed(etDirectInput);

        break;
      }

      case 10: {

        Logger.debug(wtConst.TAGS, "POPUP_WARNNING");
        setContentView(R.layout.popup_warning);

        btnOk = (Button) this.findViewById(R.id.btn_ok);
        btnCancel = (Button) this.findViewById(R.id.btn_cancel);
        // Ok returns RESULT_OK, which the storage-path request 4 treats as a confirmation. Cancel
        // just finishes and leaves the default canceled result.
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        break;
      }

      case 11: {

        Logger.debug(wtConst.TAGS, "POPUP_UPDATE");
        setContentView(R.layout.popup_update);
        btnOk = (Button) this.findViewById(R.id.btn_ok);
        btnCancel = (Button) this.findViewById(R.id.btn_cancel);
        // Ok opens the upgrade page and cancel reports RESULT_CANCELED; with the close button
        // hidden, these are the only buttons.
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        break;
      }

      case 12: { // server notification

        Logger.debug(wtConst.TAGS, "POPUP_NOTIFICATION");
        setContentView(R.layout.popup_notification);

        // btnNotifyClose and btnOk refer to the same view, so the listener is set on it twice.
        // btnNotifyClose is static so that closePopup can click it.
        btnNotifyClose = (Button) this.findViewById(R.id.btn_ok);

        btnOk = (Button) this.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
        btnNotifyClose.setOnClickListener(this);
        // The text comes from POPUP_NOTI_CONTENT, which showNotification sets for server
        // notifications.
        String strNoti = popupArgs.getString("POPUP_NOTI_CONTENT");
        TextView tvNotification = (TextView) this.findViewById(R.id.tv_notification_content);
        // ScrollingMovementMethod lets a long notification scroll inside the text view.
        tvNotification.setMovementMethod(new ScrollingMovementMethod());
        tvNotification.setText(strNoti);

        break;
      }

      case 15: {

        Logger.debug(wtConst.TAGS, "POPUP_LANGUAGE");
        setContentView(R.layout.popup_empty);

        break;
      }

      case 16: { // user call IP

        // Reads the same intent bundle again. POPUP_USERIP may be absent, which leaves the field
        // empty.
        popupArgs = getIntent().getBundleExtra(wtConst.BUNDLE);

        setContentView(R.layout.popup_user_ip);

        etUserIp = (EditText) this.findViewById(R.id.et_user_ip);
        btnOk = (Button) this.findViewById(R.id.btn_user_ip_ok);

        String ip = popupArgs.getString("POPUP_USERIP");
        if (ip == null)
          ip = "";
        etUserIp.setText(ip);
        // TYPE_NULL keeps the keyboard away. A click on the field switches it to text input and
        // shows the keyboard through the et_user_ip branch of onClick.
        etUserIp.setInputType(InputType.TYPE_NULL);
        etUserIp.setSelection(etUserIp.getText().toString().length());
        etUserIp.setOnClickListener(this);
        btnOk.setOnClickListener(this);

        break;
      }

      case 17: { // more settings

        setContentView(R.layout.popup_more_settings);

        Logger.debug(wtConst.TAGS, "POPUP_MORE_SETTINGS");

        btnStorageApply = (Button) this.findViewById(R.id.btn_storage_apply);
        btnSavePath = (Button) this.findViewById(R.id.btn_save_path);
        etMaxStorage = (EditText) this.findViewById(R.id.et_max_storage);

        btnSilentOn = (Button) this.findViewById(R.id.btn_silent_on);
        btnSilentOff = (Button) this.findViewById(R.id.btn_silent_off);

        btnEarphoneOn = (Button) this.findViewById(R.id.btn_earphone_on);
        btnEarphoneOff = (Button) this.findViewById(R.id.btn_earphone_off);

        btnAutoForegroundOn = (Button) this.findViewById(R.id.btn_auto_foreground_on);
        btnAutoForegroundOff = (Button) this.findViewById(R.id.btn_auto_foreground_off);

        btnPttDefinedOn = (Button) this.findViewById(R.id.btn_ptt_defined_on);
        btnPttDefinedOff = (Button) this.findViewById(R.id.btn_ptt_defined_off);

        // Group Mode
        layoutGroupCallA = (LinearLayout) this.findViewById(R.id.layout_group_play);
        btnGroupOn = (Button) this.findViewById(R.id.btn_group_on);
        btnGroupOff = (Button) this.findViewById(R.id.btn_group_off);

        // ALL Play
        layoutGroupCallB = (LinearLayout) this.findViewById(R.id.layout_all_play);
        btnAllPlayOn = (Button) this.findViewById(R.id.btn_all_play_on);
        btnAllPlayOff = (Button) this.findViewById(R.id.btn_all_play_off);

        // The group play and all play rows appear only when the PTT context reports that group
        // call is enabled.
        if (pttContext3.isEnableGroupCall() == true) {
          layoutGroupCallA.setVisibility(View.VISIBLE);
          layoutGroupCallB.setVisibility(View.VISIBLE);
        } else {
          layoutGroupCallA.setVisibility(View.GONE);
          layoutGroupCallB.setVisibility(View.GONE);
        }

        // battery optimization (doze)
        layoutBattery = (LinearLayout) this.findViewById(R.id.layout_battery);
        btnBatteryOn = (Button) this.findViewById(R.id.btn_battery_on);
        btnBatteryOff = (Button) this.findViewById(R.id.btn_battery_off);

        btnNotifyOff = (Button) this.findViewById(R.id.btn_notify_off);
        btnNotifyOn = (Button) this.findViewById(R.id.btn_notify_on);

        // doze exists only from Android 6.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          layoutBattery.setVisibility(View.GONE);
          btnBatteryOff.setVisibility(View.GONE);
          btnBatteryOn.setVisibility(View.GONE);
        }

        btnBatteryOn.setOnClickListener(this);
        btnBatteryOff.setOnClickListener(this);
        btnNotifyOff.setOnClickListener(this);
        btnNotifyOn.setOnClickListener(this);
        btnStorageApply.setOnClickListener(this);
        btnSavePath.setOnClickListener(this);
        btnSilentOn.setOnClickListener(this);
        btnSilentOff.setOnClickListener(this);
        btnEarphoneOn.setOnClickListener(this);
        btnEarphoneOff.setOnClickListener(this);
        btnAutoForegroundOn.setOnClickListener(this);
        btnAutoForegroundOff.setOnClickListener(this);
        btnPttDefinedOn.setOnClickListener(this);
        btnPttDefinedOff.setOnClickListener(this);
        btnGroupOn.setOnClickListener(this);
        btnGroupOff.setOnClickListener(this);
        btnAllPlayOn.setOnClickListener(this);
        btnAllPlayOff.setOnClickListener(this);

        // Shows the stored limit in MB, which is 100 when none was saved.
        etMaxStorage.append(Long.toString(loadMaxStorageSize(this)));

        // loadStoragePath also sets PlayerService.storage_path. previousStoragePath starts equal
        // to storagePath, so only a later pick makes them differ.
        String _path[] = loadStoragePath(this);
        storagePath = _path[0];
        previousStoragePath = storagePath;
        btnSavePath.setText(_path[1]);

        PlayerService.isMute = loadMuteState(this);
        Logger.debug(wtConst.TAGS, "isMute = " + PlayerService.isMute);

        // The notify pair and the earphone pair both show isEarPhonePressHold, and onClick toggles
        // that one flag for all four buttons.
        btnOnOffView(btnSilentOn, btnSilentOff, PlayerService.isNotSilentReconnect);
        btnOnOffView(btnNotifyOn, btnNotifyOff, PlayerService.isEarPhonePressHold);
        btnOnOffView(btnEarphoneOn, btnEarphoneOff, PlayerService.isEarPhonePressHold);

        // Auto Foreground
        if (PlayerService.isAutoForeground) {
          btnAutoForegroundOff.setText("");
          btnAutoForegroundOn.setText(getString(R.string.btn_on));
          btnAutoForegroundOn.setBackgroundResource(R.drawable.btn_on_active);
          btnAutoForegroundOff.setBackgroundResource(R.drawable.btn_off_inactive);
        } else {
          btnAutoForegroundOn.setText("");
          btnAutoForegroundOff.setText(getString(R.string.btn_off));
          btnAutoForegroundOff.setBackgroundResource(R.drawable.btn_off_active);
          btnAutoForegroundOn.setBackgroundResource(R.drawable.btn_on_inactive);
        }

        // PTT Button Defined
        if (PlayerService.isUseDefinedPTTbtn) {
          btnPttDefinedOff.setText("");
          btnPttDefinedOn.setText(getString(R.string.btn_on));
          btnPttDefinedOn.setBackgroundResource(R.drawable.btn_on_active);
          btnPttDefinedOff.setBackgroundResource(R.drawable.btn_off_inactive);
        } else {
          btnPttDefinedOn.setText("");
          btnPttDefinedOff.setText(getString(R.string.btn_off));
          btnPttDefinedOff.setBackgroundResource(R.drawable.btn_off_active);
          btnPttDefinedOn.setBackgroundResource(R.drawable.btn_on_inactive);
        }

        // Group Mode
        btnOnOffView(btnGroupOn, btnGroupOff, PlayerService.isGroupAutoEnable);
        // All play
        btnOnOffView(btnAllPlayOn, btnAllPlayOff, PlayerService.isALLPlay);

        Logger.debug(
            wtConst.TAGS,
            "MemoryStatus.getTotalInternalMemorySize() = "
                + MemoryStatus.getTotalInternalMemorySize());
        Logger.debug(
            wtConst.TAGS,
            "MemoryStatus.getTotalExternalMemorySize() = "
                + MemoryStatus.getTotalExternalMemorySize());
        Logger.debug(
            wtConst.TAGS,
            "MemoryStatus.getAvailableInternalMemorySize() = "
                + MemoryStatus.getAvailableInternalMemorySize());
        Logger.debug(
            wtConst.TAGS,
            "MemoryStatus.getAvailableExternalMemorySize() = "
                + MemoryStatus.getAvailableExternalMemorySize());

        // The keyboard allows a sign and a decimal point, but applyMaxStorageInput accepts only
        // whole non-negative numbers. Any other text shows the invalid-value toast.
        etMaxStorage.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etMaxStorage.setOnEditorActionListener(new PopupEditorActionHandler(this));
        etMaxStorage.addTextChangedListener(new StorageSizeWatcher(this));

        radioPttButtonType = (RadioGroup) this.findViewById(R.id.radio_group_ptt_type);

        // Stored button types 0 to 2 each check a radio button, and any other value leaves none
        // checked. loadPttButtonType has already mapped the auto type to press-and-hold.
        switch (loadPttButtonType(this)) {
          case 0:
            radioPttButtonType.check(R.id.radio_ptt_type_default);
            break;

          case 1:
            radioPttButtonType.check(R.id.radio_ptt_type_single);
            break;

          case 2:
            radioPttButtonType.check(R.id.radio_ptt_type_double);
            break;

          default:
            break;
        }

        radioPttButtonType.setOnCheckedChangeListener(new PttButtonTypeListener(this));

        radioPttMode = (RadioGroup) this.findViewById(R.id.radio_group_ptt_key);
        layoutPttKey = (LinearLayout) this.findViewById(R.id.layout_ptt_key);
        tvPttKey = (TextView) this.findViewById(R.id.tv_ptt_key);

        // -1 means no user key has been captured, so the label stays empty. onKeyDown fills it
        // when a key is pressed in user mode.
        int userKeyValue = PTTKeyEvent.getInstance().getUserPTTButtonKey();
        if (-1 != userKeyValue)
          tvPttKey.setText(String.valueOf(userKeyValue));
        else
          tvPttKey.setText("");

        PTTKeyEvent.PTT_BUTTON_MODE currentMode = PTTKeyEvent.getInstance().getPTTButtonMode();
        if (PTTKeyEvent.PTT_BUTTON_MODE.user == currentMode)
          radioPttMode.check(R.id.radio_btn_ptt);
        else
          radioPttMode.check(R.id.radio_btn_volume);

        // the key input row is only shown for a user defined key
        if (PTTKeyEvent.PTT_BUTTON_MODE.user == currentMode)
          layoutPttKey.setVisibility(View.VISIBLE);
        else
          layoutPttKey.setVisibility(View.GONE);

        layoutPttButtonDefined = (LinearLayout) this.findViewById(R.id.layout_ptt_defined);
        viewPttDivider = this.findViewById(R.id.view_ptt_divider);

        // The defined-key row and its divider follow isUseDefinedPTTbtn. The defined on/off
        // buttons show and hide them again later.
        if (PlayerService.isUseDefinedPTTbtn) {
          layoutPttButtonDefined.setVisibility(View.VISIBLE);
          viewPttDivider.setVisibility(View.VISIBLE);
        } else {
          layoutPttButtonDefined.setVisibility(View.GONE);
          viewPttDivider.setVisibility(View.GONE);
        }

        radioPttMode.setOnCheckedChangeListener(new PttModeChangeListener(this));

        break;
      }

      case 19: {
        Logger.debug(wtConst.TAGS, "POPUP_AUDIO_SETTINGS");
        // Only the layout is set; no listeners are wired for this type here.
        setContentView(R.layout.popup_audio_settings);
        break;
      }

      case 20: { // more login
        setContentView(R.layout.popup_more_login);
        btnAutoLoginOn = (Button) this.findViewById(R.id.btn_auto_login_on);
        btnAutoLoginOff = (Button) this.findViewById(R.id.btn_auto_login_off);
        btnLanguage = (Button) this.findViewById(R.id.btn_language);
        btnLogout = (Button) this.findViewById(R.id.btn_logout);

        String _lang = "";
        if (PlayerService.lang.equals("ko"))
          _lang = getString(R.string.lang_korean);
        else if (PlayerService.lang.equals("en"))
          _lang = getString(R.string.lang_english);
        else if (PlayerService.lang.equals("ja"))
          _lang = getString(R.string.lang_japanese);
        else if (PlayerService.lang.equals("zh"))
          _lang = getString(R.string.lang_chinese);
        else if (PlayerService.lang.equals("es"))
          _lang = getString(R.string.lang_spanish);
        else
          _lang = getString(R.string.lang_korean);
        btnLanguage.setText(_lang);
        btnLanguage.setOnClickListener(this);
        btnAutoLoginOn.setOnClickListener(this);
        btnAutoLoginOff.setOnClickListener(this);
        btnLogout.setText(getString(R.string.logout_label));
        btnLogout.setOnClickListener(this);

        // The auto login pair shows requestIsAutoLogin. The click handler flips the flag and
        // writes both auto-check preference keys.
        if (PlayerService.requestIsAutoLogin) {
          btnAutoLoginOff.setText("");
          btnAutoLoginOn.setText(R.string.btn_on);
          btnAutoLoginOn.setBackgroundResource(R.drawable.btn_on_active);
          btnAutoLoginOff.setBackgroundResource(R.drawable.btn_off_inactive);
        } else {
          btnAutoLoginOn.setText("");
          btnAutoLoginOff.setText(getString(R.string.btn_off));
          btnAutoLoginOn.setBackgroundResource(R.drawable.btn_on_inactive);
          btnAutoLoginOff.setBackgroundResource(R.drawable.btn_off_active);
        }
        break;
      }

      case 21: { // member list

        Logger.debug(wtConst.TAGS, "POPUP_MEMBER_LIST");
        setContentView(R.layout.popup_member_list);

        tvChannelTitle = (TextView) this.findViewById(R.id.tv_channel_title);
        lvMemberList = (ListView) this.findViewById(R.id.list_member);
        tvChannelTitle.setText(WalkieTalkie.changeChannelNameByCurLang());

        // Members come from the current PTT context's player list; MembersAdapter casts each entry
        // to String.
        ArrayList pttMembers = pttContext3.playerInfo.getPlayerList();
        memberAdapter = new MembersAdapter(this, this, pttMembers);
        lvMemberList.setAdapter(memberAdapter);

        break;
      }

      default:
        break;
    }
  }

  /**
   * Mode 1 highlights the simple button and any other value highlights normal. The inactive side
   * is blanked, so only the chosen side has a label.
   */
  private void updateViewModeButtons(int _viewMode) {
    if (1 == _viewMode) {
      btnViewModeSimple.setText(getString(R.string.view_mode_simple));
      btnViewModeNormal.setText("");
      btnViewModeSimple.setBackgroundResource(R.drawable.btn_on_active);
      btnViewModeNormal.setBackgroundResource(R.drawable.btn_off_inactive);
    } else {
      btnViewModeSimple.setText("");
      btnViewModeNormal.setText(getString(R.string.view_mode_normal));
      btnViewModeSimple.setBackgroundResource(R.drawable.btn_on_inactive);
      btnViewModeNormal.setBackgroundResource(R.drawable.btn_off_active);
    }
  }

  /**
   * commit writes synchronously, so the value is stored before the click handler returns.
   */
  public static void saveViewMode(Context ctx, int _value) {
    SharedPreferences pref = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
    SharedPreferences.Editor editor = pref.edit();

    editor.putInt("VIEW_MODE", _value);
    editor.commit();
  }

  /**
   * Also sets PlayerService.viewMode; 0 is used when nothing was saved.
   */
  public static int loadViewMode(Context ctx) {
    PlayerService.viewMode = ctx.getSharedPreferences("WalkieTalkie_DATA", 0).getInt("VIEW_MODE", 0);
    return PlayerService.viewMode;
  }

  /**
   * Defaults are GPS off and high accuracy on.
   */
  public static void loadLocationSettings(Context ctx) {
    SharedPreferences pref = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
    PlayerService.isGpsOn = pref.getBoolean("locationUsing", false);
    PlayerService.bLocationHighAccuracy = pref.getBoolean("locationHighAccuracy", true);
  }

  public static void saveLocationSettings(Context ctx) {
    SharedPreferences pref = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
    SharedPreferences.Editor editor = pref.edit();

    editor.putBoolean("locationUsing", PlayerService.isGpsOn);
    editor.putBoolean("locationHighAccuracy", PlayerService.bLocationHighAccuracy);
    editor.commit();
  }

  /**
   * Saves the flag before telling the service. It sends message 201 when enabling and 200 when
   * disabling, but only when the service instance exists; without the service, only the stored
   * setting changes. The UI is refreshed last from the new flag.
   */
  void setGpsOn(boolean tf) {
    PlayerService.isGpsOn = tf;

    saveLocationSettings(this);

    if (tf) {
      if (PlayerService.instance != null)
        PlayerService.instance.serviceHandler.sendEmptyMessage(201);
    } else {
      if (PlayerService.instance != null)
        PlayerService.instance.serviceHandler.sendEmptyMessage(200);
    }

    updateGpsUi();
  }

  /**
   * A provisioned GPS value of disable hides every GPS control, whatever isGpsOn is. Otherwise the
   * on/off pair mirrors isGpsOn, and the info row and indicator show only while GPS is on.
   */
  private void updateGpsUi() {
    if ((stmConfig != null)
        && (stmConfig.provisionInfoPacket != null)
        && (stmConfig.provisionInfoPacket.GPS.equalsIgnoreCase("disable"))) {
      layoutGpsSettings.setVisibility(View.GONE);
      ivGpsStatus.setVisibility(View.GONE);
      layoutGpsInfo.setVisibility(View.GONE);
      ivGpsIndicator.setVisibility(View.GONE);
    } else {
      if (PlayerService.isGpsOn) {
        btnGpsOff.setText("");
        btnGpsOn.setText(getString(R.string.btn_on));
        btnGpsOn.setBackgroundResource(R.drawable.btn_on_active);
        btnGpsOff.setBackgroundResource(R.drawable.btn_off_inactive);

        layoutGpsInfo.setVisibility(View.VISIBLE);
        ivGpsIndicator.setVisibility(View.VISIBLE);
      } else {
        btnGpsOn.setText("");
        btnGpsOff.setText(getString(R.string.btn_off));
        btnGpsOn.setBackgroundResource(R.drawable.btn_on_inactive);
        btnGpsOff.setBackgroundResource(R.drawable.btn_off_active);

        layoutGpsInfo.setVisibility(View.GONE);
        ivGpsIndicator.setVisibility(View.GONE);
      }
    }
  }

  // true for a mount point that is neither a system partition nor the primary external storage
  private static boolean isValidStoragePath(String _folderName) {
    boolean result = false;

    String[] excludedFolders =
        {"/dev", "/mnt/asec", "/mnt/obb", "/system", "/data", "/cache", "/efs"};

    // Matching is by substring, so a path that contains an excluded prefix anywhere fails. For
    // example /data/media and /mnt/asec/x return false, while /mnt/media_rw/sdcard1 goes on to the
    // comparison with the primary storage path.
    for (int i = 0; i < excludedFolders.length; i++) {
      if (_folderName.contains(excludedFolders[i]))
        return result;
    }

    if (!Environment.getExternalStorageDirectory().getAbsolutePath().equals(_folderName)) {
      result = true;
    }

    return result;
  }

  /**
   * Runs df and returns the first mount point whose size column contains G and which
   * isValidStoragePath accepts, with a slash appended. For a line "/storage/sdcard1 29.7G 1.2G
   * 28.5G 4096" it returns "/storage/sdcard1/". It returns an empty string when no line qualifies,
   * the output ends, the wait runs out or the command fails.
   */
  public static String getMicroSDCardDirectory() {
    String location = "";

    InputStreamReader isr = null;
    BufferedReader in = null;
    try {
      Process proc = Runtime.getRuntime().exec("df");

      isr = new InputStreamReader(proc.getInputStream());
      in = new BufferedReader(isr);
      // The 100 ms limit counts from when the command started, not from the last line read, and
      // the loop polls ready() without sleeping in between.
      long timeOutTarget = System.currentTimeMillis();

      // read "df" output until a volume in gigabytes is found or 100 ms pass without data
      String line;
      while (true) {
        if (in.ready() == false) {
          long gap = System.currentTimeMillis() - timeOutTarget;
          if (gap > 100)
            break;
          continue;
        }

        line = in.readLine();
        if (line == null)
          break;
        // Fields are split on runs of spaces or tabs. Lines with fewer than four fields, such as
        // blank lines, are skipped.
        String[] values = line.split("[ \t]+");
        if (values.length >= 4) {
          if (values[1].toUpperCase().contains("G")) {
            if (isValidStoragePath(values[0])) {
              location = values[0] + "/";
              break;
            }
          }
        }
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (isr != null)
          isr.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      try {
        if (in != null)
          in.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return location;
  }

  /**
   * Reloads the folders for the current channel_type and jumps to the last folder. The database is
   * reopened first when it has been closed. Play-all calls this on resume when resumePending is
   * set.
   */
  final void refreshPttList() {
    Logger.debug(this.getClass().getSimpleName(), "changePTTList");

    if (pttDatabase.isOpen() == false)
      pttDatabase = pttDbHelper.getReadableDatabase();

    if (channel_type == CHANNEL_CURRENT) {
      folderList =
          pttDbHelper.selectPttFolders(pttDatabase, currentServerAddress, currentChannelId,
              currentServerId);
    } else {
      folderList = pttDbHelper.selectPttFolders(pttDatabase, null, null, null);
    }
    pttFolderAdapter.setFolders(folderList);

    if (folderList.size() > 0)
      pager.setCurrentItem(folderList.size() - 1);

    pttFolderAdapter.notifyDataSetChanged();
  }

  /**
   * Reads a Java-serialized ArrayList of FavoriteInfoPacket from the app's private file. A missing
   * or empty file, or any read or cast error, yields an empty list. The case 3 null check covers a
   * stored null object.
   */
  public static List loadFavoriteChannel(Context ctx) {
    ArrayList fav = new ArrayList();
    FileInputStream fin = null;

    try {
      ObjectInputStream ois = null;

      if (ctx.getFileStreamPath("favorite_channel.list").exists()) {
        fin = ctx.openFileInput("favorite_channel.list");

        if (fin.available() > 0) {
          ois = new ObjectInputStream(fin);
          fav = (ArrayList) ois.readObject();
          ois.close();
          fin.close();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (fin != null)
          fin.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return fav;
  }

  /**
   * Overwrites the whole file with the given list; mode 0 is MODE_PRIVATE. Failures are only
   * printed, so afterwards the list in memory and the file can differ.
   */
  public static void saveFavoriteChannel(Context ctx, List tmp) {
    FileOutputStream fos = null;
    ObjectOutputStream oos = null;

    try {
      fos = ctx.openFileOutput("favorite_channel.list", 0);
      oos = new ObjectOutputStream(fos);
      oos.writeObject(tmp);
      oos.close();
      fos.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (oos != null)
          oos.close();
        if (fos != null)
          fos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Delete favorites in the file system and in the given list.
   *
   * @param ctx
   * @param fav
   */
  public static void deleteAllFavorit(Context ctx, List fav) {
    if (fav != null)
      fav.clear();

    if (ctx.getFileStreamPath("favorite_channel.list").exists())
      ctx.deleteFile("favorite_channel.list");
  }

  public static void saveLanguage(Context ctx, String _lang) {
    SharedPreferences pref = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
    SharedPreferences.Editor editor = pref.edit();

    editor.putString("language", _lang);
    editor.commit();
  }

  /**
   * Falls back to the device locale's language code when none is saved, and stores the result in
   * PlayerService.lang. A code other than ko, en, ja, zh or es then shows as Korean on the
   * settings button.
   */
  public static String loadLanguage(Context ctx) {
    SharedPreferences pref = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
    PlayerService.lang = pref.getString("language", Locale.getDefault().getLanguage());
    return PlayerService.lang;
  }

  /**
   * Returns {path, label}. When storage is mounted, the defaults are the root folder under
   * external storage with the SD card label; otherwise they are the root folder under the app
   * files directory with the internal label. Saved values override both defaults, and the path is
   * also copied into PlayerService.storage_path.
   */
  public static String[] loadStoragePath(Context ctx) {
    String[] result = new String[2];
    String _name = "";

    SharedPreferences pref = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);

    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      String defaultPath =
          Environment.getExternalStorageDirectory().toString() + "/" + wtConst.ROOT_DIRECT_NAME;
      PlayerService.storage_path = pref.getString("storagePath", defaultPath);
      _name = ctx.getString(R.string.storage_sd_card);
    } else {
      String defaultPath = ctx.getFilesDir().toString() + "/" + wtConst.ROOT_DIRECT_NAME;
      PlayerService.storage_path = pref.getString("storagePath", defaultPath);
      _name = ctx.getString(R.string.storage_internal);
    }

    result[0] = PlayerService.storage_path;
    result[1] = pref.getString("storageName", _name);

    return result;
  }

  /**
   * The limit is in MB, 100 by default, and is mirrored in PlayerService.maxStorageVal.
   */
  public static long loadMaxStorageSize(Context ctx) {
    PlayerService.maxStorageVal =
        ctx.getSharedPreferences("WalkieTalkie_DATA", 0).getLong("maxStorageSize", 100L);
    return PlayerService.maxStorageVal;
  }

  private void saveMaxStorageSize(long _val) {
    PlayerService.maxStorageVal = _val;
    SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", 0);

    SharedPreferences.Editor editor = pref.edit();

    editor.putLong("maxStorageSize", _val);
    editor.commit();
  }

  /**
   * Defaults to muted. Unlike the other loaders it sets no PlayerService field, so callers assign
   * the result themselves.
   */
  public static boolean loadMuteState(Context ctx) {
    return ctx.getSharedPreferences("WalkieTalkie_DATA", 0).getBoolean("mute", true);
  }

  /**
   * A stored auto type is read back as press-and-hold, so the auto type never reaches the radio
   * group from storage.
   */
  public static int loadPttButtonType(Context ctx) {
    PlayerService.pttButtonType = ctx.getSharedPreferences("WalkieTalkie_DATA", 0).getInt("buttonType", 0);
    if (PlayerService.pttButtonType == PlayerService.PTT_BUTTON_LOCK_TYPE_AUTO)
      PlayerService.pttButtonType = PlayerService.PTT_BUTTON_LOCK_TYPE_PRESS_AND_HOLD;
    return PlayerService.pttButtonType;
  }

  /**
   * Type 0 is stored as 1; other values are stored as given.
   */
  void savePttButtonType(int type) {
    int value = (type == 0) ? 1 : type;
    SharedPreferences.Editor editor = getSharedPreferences("WalkieTalkie_DATA", 0).edit();
    editor.putInt("buttonType", value);
    editor.commit();
  }

  /**
   * Defaults to false; the result is also kept in PlayerService.isNotSilentReconnect.
   */
  public static boolean loadSilentState(Context ctx) {
    PlayerService.isNotSilentReconnect =
        ctx.getSharedPreferences("WalkieTalkie_DATA", 0).getBoolean("not_silent", false);
    return PlayerService.isNotSilentReconnect;
  }

  // shows the keyboard shortly after the view is laid out
  void requestFocusDelayed(EditText et) {
    et.postDelayed(new ShowKeyboardTask(this, et), 100);
  }

  /**
   * Clicks the ok button of the latest notification popup, which goes through onClick's btn_ok
   * branch on that popup. Exceptions from the click are printed and ignored.
   */
  public static void closePopup() {
    if (btnNotifyClose != null) {
      try {
        btnNotifyClose.performClick();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // true when the PTT list of the current page shows its last item; otherwise remembers the scroll position
  final boolean isScrollAtEnd() {
    final int currentPosition = pager.getCurrentItem();
    final PttCursorAdapter pttCursorAdapter = (PttCursorAdapter) pttAdapters.get(currentPosition);

    int listViewCount = 0;
    if (pttCursorAdapter != null) {
      listViewCount = pttCursorAdapter.getCount();
    }

    int listViewFirstPosition = 0;
    int listViewLastPosition = 0;

    // With no adapter, no rows or no list view, the list is treated as at its end and
    // pttHistoryViewPosition keeps its value.
    boolean result = true;

    if (listViewCount > 0) {
      ListView listView = (ListView) pttListViews.get(currentPosition);

      if (listView != null) {
        listViewFirstPosition = listView.getFirstVisiblePosition();
        listViewLastPosition = listView.getLastVisiblePosition();

        // The list is not at its end when the last visible row comes before the last item. In that
        // case (last - first) >= last holds only when first is 0 or less, which stores 0;
        // otherwise the first visible row is stored. With 20 rows and rows 5 to 12 visible, 12 <
        // 19, so the result is false and pttHistoryViewPosition becomes 5.
        if (listViewLastPosition >= 0 && listViewCount - 1 > listViewLastPosition) {
          if ((listViewLastPosition - listViewFirstPosition) >= listViewLastPosition)
            pttHistoryViewPosition = 0;
          else
            pttHistoryViewPosition = listViewFirstPosition;

          result = false;
        } else {
          result = true;
        }
      } else {
        result = true;
      }
    } else {
      result = true;
    }

    Logger.debug(this.getClass().getSimpleName(), "isScrollEndMove pttHistoryViewPosition="
        + pttHistoryViewPosition);
    Logger.debug(this.getClass().getSimpleName(), "isScrollEndMove listViewCount = " + listViewCount);
    Logger.debug(this.getClass().getSimpleName(), "isScrollEndMove listViewFirstPosition = "
        + listViewFirstPosition);
    Logger.debug(this.getClass().getSimpleName(), "isScrollEndMove listViewLastPosition = "
        + listViewLastPosition);
    Logger.debug(this.getClass().getSimpleName(), "isScrollEndMove result = " + result);

    return result;
  }

  /**
   * Hands a server back to the caller in a bundle under wtConst.RESULT with key SERVER_INFO, the
   * same shape the login ok branch uses, and closes the popup.
   */
  void returnServerResult(ServerInfoPacket _saveServer) {
    Bundle result = new Bundle();
    result.putParcelable("SERVER_INFO", _saveServer);

    Intent intent = new Intent();
    intent.putExtra(wtConst.RESULT, result);

    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * toggleSoftInput hides a keyboard that is shown and shows one that is hidden; callers check
   * that their field has focus first.
   */
  void toggleKeyboard(EditText et) {
    InputMethodManager imm =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
  }

  boolean isDomainName(String message) {
    boolean matches;
    try {
      matches = Pattern
          .compile("^((http|ftp|https)://)?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,65}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$")
          .matcher(message).matches();
    } catch (Exception ex) {
      ex.printStackTrace();
      matches = false;
    }
    return matches;
  }

  boolean isIpAddress(String message) {
    boolean matches;
    try {
      matches = Pattern.compile(
          "^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.([0-9]|[1-9][0-9]|1[0-9]"
              + "[0-9]|2[0-4][0-9]|25[0-5])){3}$")
          .matcher(message).matches();
    } catch (final Exception e) {
      e.printStackTrace();
      matches = false;
    }
    return matches;
  }

  /**
   * Leaving the history popup turns the bluetooth speaker off. In every case the popup handler is
   * unregistered and popup_type is cleared before the activity closes; a parent coming back to the
   * front restores both in onResume.
   */
  @Override
  public void finish() {
    Logger.info(getClass().getSimpleName(), "finish");
    if (popup_type == 5) {
      PTTBluetoothManager.getInstance().bluetoothSpeakerOff();
    }
    PTTContextManager.getInstance().setPopupHandler(null);
    popup_type = -1;
    super.finish();
  }

  @Override // OnClickListener
  public void onClick(View v) {
    // Each click is written to the file log with its view id, once at the start and once at the
    // end.
    FileLogger.write("popup", "onClick", "begin", "id=" + v.getId());
    Intent intent;
    Bundle bun;

    switch (v.getId()) {
      case R.id.btn_close: { // btn_close
        if (Logger.isDebugEnabled())
          Logger.debug(wtConst.TAGS, "btn_close");

        // A language changed in a child popup is reported to the caller as the string Language,
        // both here and in onBackPressed.
        if (languageChanged) {
          intent = new Intent();
          intent.putExtra(wtConst.RESULT, "Language");
          setResult(RESULT_OK, intent);
        }

        // Closing the history popup stops the adapter of each page and the shared AudioTrack and
        // drops the pending message 1000. It also resets the tab to the current channel for the
        // next opening.
        if (popup_type == 5) {
          Logger.debug(wtConst.TAGS, "btn_close - pager.getCurrentItem() = " + pager.getCurrentItem());

          List<Integer> tmpKeys = new ArrayList<Integer>(pttAdapters.keySet());
          for (Integer p : tmpKeys) {
            PttCursorAdapter pttCursorAdapter = (PttCursorAdapter) pttAdapters.get(p);
            if (pttCursorAdapter != null) {
              pttCursorAdapter.stopPlaying();
            }
          }

          if (audioTrack != null) {
            popupHandler.removeMessages(1000);
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
          }

          channel_type = CHANNEL_CURRENT;
        }

        finish();
        break;
      }

      case R.id.btn_auto_foreground_on: // auto foreground on
      case R.id.btn_auto_foreground_off: // auto foreground off
        Logger.debug(wtConst.TAGS, "btn_auto_foreground_on off");

        // Both buttons flip the flag rather than setting their own value, so a click on the side
        // that is already active also flips it. The new state is stored under autoForeground.
        if (PlayerService.isAutoForeground) {
          PlayerService.isAutoForeground = false;
          btnAutoForegroundOn.setText("");
          btnAutoForegroundOff.setText(getString(R.string.btn_off));
          btnAutoForegroundOff.setBackgroundResource(R.drawable.btn_off_active);
          btnAutoForegroundOn.setBackgroundResource(R.drawable.btn_on_inactive);
        } else {
          PlayerService.isAutoForeground = true;
          btnAutoForegroundOff.setText("");
          btnAutoForegroundOn.setText(getString(R.string.btn_on));
          btnAutoForegroundOn.setBackgroundResource(R.drawable.btn_on_active);
          btnAutoForegroundOff.setBackgroundResource(R.drawable.btn_off_inactive);
        }

        saveBooleanSetting("autoForeground", PlayerService.isAutoForeground);
        break;

      // Applies the typed size, then hides the keyboard if the field had focus and clears the
      // focus.
      case R.id.btn_storage_apply: // apply max storage size
        applyMaxStorageInput();
        if (etMaxStorage.isFocused())
          toggleKeyboard(etMaxStorage);
        etMaxStorage.clearFocus();
        break;

      // Opens the path picker (type 8) as request 2; the chosen path is handled in
      // onActivityResult.
      case R.id.btn_save_path: // storage path
        if (Logger.isDebugEnabled())
          Logger.debug(wtConst.TAGS, "btn_save_path");

        bun = new Bundle();
        bun.putInt(wtConst.POPUP_TYPE, 8);

        intent = new Intent(this, CommonPopup.class);
        intent.putExtra(wtConst.BUNDLE, bun);
        startActivityForResult(intent, 2);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        break;

      case R.id.btn_silent_on: // silent reconnect on
      case R.id.btn_silent_off: // silent reconnect off
        Logger.debug(wtConst.TAGS, "btn_silent_on or btn_silent_off isNotSilentReconnect - "
            + PlayerService.isNotSilentReconnect);

        // Flips isNotSilentReconnect and stores it under not_silent, the key that loadSilentState
        // reads.
        if (PlayerService.isNotSilentReconnect) {
          PlayerService.isNotSilentReconnect = false;
          btnSilentOn.setText("");
          btnSilentOff.setText(getString(R.string.btn_off));
          btnSilentOff.setBackgroundResource(R.drawable.btn_off_active);
          btnSilentOn.setBackgroundResource(R.drawable.btn_on_inactive);
        } else {
          PlayerService.isNotSilentReconnect = true;
          btnSilentOff.setText("");
          btnSilentOn.setText(getString(R.string.btn_on));
          btnSilentOn.setBackgroundResource(R.drawable.btn_on_active);
          btnSilentOff.setBackgroundResource(R.drawable.btn_off_inactive);
        }

        saveSilentState(PlayerService.isNotSilentReconnect);
        break;

      case R.id.btn_ptt_defined_on: // ptt button defined on
      case R.id.btn_ptt_defined_off: // ptt button defined off
        Logger.debug(wtConst.TAGS, "btn_ptt_button_defined_on off");

        // Turning the defined key off first calls definedRequestUnLock on the service when it is
        // running, then hides the key row. The state is stored under useDefinedPTTbtn.
        if (PlayerService.isUseDefinedPTTbtn) {
          if (PlayerService.instance != null)
            PlayerService.instance.definedRequestUnLock();

          PlayerService.isUseDefinedPTTbtn = false;
          btnPttDefinedOn.setText("");
          btnPttDefinedOff.setText(getString(R.string.btn_off));
          btnPttDefinedOff.setBackgroundResource(R.drawable.btn_off_active);
          btnPttDefinedOn.setBackgroundResource(R.drawable.btn_on_inactive);

          layoutPttButtonDefined.setVisibility(View.GONE);
          viewPttDivider.setVisibility(View.GONE);
        } else {
          PlayerService.isUseDefinedPTTbtn = true;
          btnPttDefinedOff.setText("");
          btnPttDefinedOn.setText(getString(R.string.btn_on));
          btnPttDefinedOn.setBackgroundResource(R.drawable.btn_on_active);
          btnPttDefinedOff.setBackgroundResource(R.drawable.btn_off_inactive);

          layoutPttButtonDefined.setVisibility(View.VISIBLE);
          viewPttDivider.setVisibility(View.VISIBLE);
        }
        saveBooleanSetting("useDefinedPTTbtn", PlayerService.isUseDefinedPTTbtn);
        break;

      case R.id.btn_earphone_on: // earphone on
      case R.id.btn_earphone_off: // earphone off
      case R.id.btn_notify_on: // earphone press hold on
      case R.id.btn_notify_off: // earphone press hold off
        // All four buttons flip one flag, isEarPhonePressHold, and both pairs are redrawn from it.
        // isMediaButtonPress is cleared first on every such click.
        PlayerService.isMediaButtonPress = false;

        if (PlayerService.isEarPhonePressHold)
          PlayerService.isEarPhonePressHold = false;
        else
          PlayerService.isEarPhonePressHold = true;

        btnOnOffView(btnNotifyOn, btnNotifyOff, PlayerService.isEarPhonePressHold);
        btnOnOffView(btnEarphoneOn, btnEarphoneOff, PlayerService.isEarPhonePressHold);

        saveBooleanSetting("EARPHONE_PRESS_HOLD", PlayerService.isEarPhonePressHold);
        break;

      case R.id.btn_group_on: // group play on
      case R.id.btn_group_off: // group play off

        if (PlayerService.isGroupAutoEnable)
          PlayerService.isGroupAutoEnable = false;
        else
          PlayerService.isGroupAutoEnable = true;

        btnOnOffView(btnGroupOn, btnGroupOff, PlayerService.isGroupAutoEnable);
        saveBooleanSetting("GROUP_ENABLE", PlayerService.isGroupAutoEnable);
        break;

      case R.id.btn_all_play_on: // all play on
      case R.id.btn_all_play_off: // all play off

        if (PlayerService.isALLPlay)
          PlayerService.isALLPlay = false;
        else
          PlayerService.isALLPlay = true;

        btnOnOffView(btnAllPlayOn, btnAllPlayOff, PlayerService.isALLPlay);
        saveBooleanSetting("FRONT_PLAY", PlayerService.isALLPlay);

        // Channel mode is the inverse of all play, so turning all play on passes false.
        PTTAudioManager.getInstance().setChannelModeChange(!PlayerService.isALLPlay);
        break;

      case R.id.btn_battery_on: // battery optimization on
      case R.id.btn_battery_off: { // battery optimization off
        // Both battery buttons open the system battery optimization list. When this popup resumes,
        // dozeModeBtnSetting redraws the pair.
        Intent doze = new Intent();
        doze.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        startActivity(doze);
        break;
      }

      case R.id.btn_channel_search: { // channel search
        String _name = etChannelSearch.getEditableText().toString();

        // The typed name filters the not-connected channels. When none match and no connected
        // channel matches either, an alert opens as request 14, and its OK clears the search and
        // reloads the full list.
        if (null != stmConfig) {
          notConnectedChannels = PTTContextManager.getInstance().getSearchedNotConnectedChannelList(_name);
        } else {
          notConnectedChannels = new ArrayList();
        }

        if (notConnectedChannels.size() > 0) {
          listAdapter = new CommonPopupListAdapter(this, this, 2);
          listAdapter.setChannelList(notConnectedChannels);
          expandableServerList.setAdapter(listAdapter);
        } else {
          listAdapter = new CommonPopupListAdapter(this, this, 2);
          listAdapter.setChannelList(notConnectedChannels);
          expandableServerList.setAdapter(listAdapter);

          // nothing found among the connected channels either
          if (PTTContextManager.getInstance().getSearchedConnectedChannelList(_name).size() <= 0) {
            intent = new Intent(this, NoSearchedChannelAlertPopup.class);
            startActivityForResult(intent, 14);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
          }
        }

        break;
      }

      case R.id.btn_channel_refresh: // channel list refresh
        refreshChannelList();
        break;

      case R.id.btn_search: { // server search
        Logger.debug(wtConst.TAGS, "btn_search");

        // The keyboard is hidden and the field and list cleared before the name query starts, so
        // the list fills only with results of this search.
        if (etServerSearch.isFocused())
          toggleKeyboard(etServerSearch);

        String _name = etServerSearch.getEditableText().toString();

        etServerSearch.setText("");
        listAdapter.clearLists();
        listAdapter.notifyDataSetChanged();

        Logger.debug(wtConst.TAGS, "btn_search name - " + _name);
        pttContext3.findServerUsingName(_name);

        break;
      }

      case R.id.btn_member_toggle: // member toggle
        Logger.debug(wtConst.TAGS, "btn_member");

        if (lvChatMembers.getVisibility() == View.VISIBLE) {
          btnMemberToggle.setBackgroundResource(R.drawable.btn_member_toggle);
          tvChannelTitle.setText(getString(R.string.member_list_title));
          tvMemberCount.setText(getString(R.string.talk_player) + " ("
              + pttContext3.playerInfo.getPlayerCount() + "/"
              + pttContext3.playerInfo.getTotalPlayerCount() + ")");
          lvChatMembers.setVisibility(View.GONE);
          layoutChatInput.setVisibility(View.GONE);
        } else {
          btnMemberToggle.setBackgroundResource(R.drawable.btn_member_toggle);
          tvChannelTitle.setText(WalkieTalkie.changeChannelNameByCurLang());
          tvMemberCount.setText(getString(R.string.chat_title));
          lvChatMembers.setVisibility(View.VISIBLE);
          layoutChatInput.setVisibility(View.VISIBLE);
        }
        break;

      case R.id.btn_chat_toggle: { // current channel chat toggle

        // Turning the current-channel filter off marks every chat as read, because chats of all
        // channels become visible. The folder list is then reloaded for the new filter.
        if (PlayerService.currentChannelChatViewing == true) {
          PlayerService.currentChannelChatViewing = false;
          btnChatToggle.setBackgroundResource(R.drawable.btn_chat_current_off);
          chatDbHelper = ChatDBHelper.getInstance(this, PlayerService.CHAT_DB_VERSION);
          chatDbHelper.updateReadChat(chatDbHelper.getReadableDatabase());
        } else {
          PlayerService.currentChannelChatViewing = true;
          btnChatToggle.setBackgroundResource(R.drawable.btn_chat_current_on);
        }

        saveBooleanSetting("CUR_CHANNEL_CHAT_VIEW", PlayerService.currentChannelChatViewing);

        // The folder shown before the toggle is looked up in the new adapter. If it is not there,
        // the pager moves to the last folder.
        FolderInfo currentFolder =
            chatFolderAdapter.getFolderInfo(chatPager.getCurrentItem());

        if (PlayerService.currentChannelChatViewing)
          folderList = chatDbHelper.selectChatFolders(chatDatabase, currentServerAddress, currentChannelId);
        else
          folderList = chatDbHelper.selectChatFolders(chatDatabase, null, null);
        chatFolderAdapter = new ChatPagerAdapter(this, folderList);
        chatPager.setAdapter(chatFolderAdapter);

        // stay on the folder that was shown before the toggle
        if ((folderList.size() > 0) && (currentFolder != null)) {
          int currentFolderPos = chatFolderAdapter.indexOfFolder(currentFolder);
          if (currentFolderPos >= 0)
            chatPager.setCurrentItem(currentFolderPos);
          else
            chatPager.setCurrentItem(folderList.size() - 1);
        }

        chatFolderAdapter.notifyDataSetChanged();

        break;
      }

      case R.id.btn_send: { // send chat

        if (Logger.isDebugEnabled())
          Logger.debug(wtConst.TAGS, "btn_send");

        final String msg = etChatInput.getEditableText().toString();

        // The text goes to the WalkieTalkie handler as message 500 under the key message, and the
        // field is cleared right afterwards.
        Message widgetMessage = Message.obtain();
        widgetMessage.what = 500;
        Bundle params = new Bundle();
        params.putString("message", msg);
        widgetMessage.setData(params);
        walkieTalkieHandler.sendMessage(widgetMessage);

        etChatInput.setText("");
        break;
      }

      case R.id.btn_cancel: // btn_cancel

        if (Logger.isDebugEnabled())
          Logger.debug(wtConst.TAGS, "btn_cancel");

        // The update popup reports an explicit cancel; other popups finish with the default
        // result, which is RESULT_CANCELED.
        if (popup_type == 11) {
          setResult(RESULT_CANCELED, new Intent());
          finish();
        } else {
          finish();
        }

        break;

      case R.id.btn_ok: // btn_ok

        if (Logger.isDebugEnabled())
          Logger.debug(wtConst.TAGS, "btn_ok");

        if (popup_type == 0) {
          // nothing to do for the server search popup
        } else if (popup_type == 1) {
          // CR and LF are removed from the id and surrounding spaces trimmed. The password goes
          // through getEncryptPassword before it leaves the popup, and the target server is
          // returned as SERVER_INFO.
          String tmpId = etUserId.getEditableText().toString();
          String tmpPass = PTTStaticFunction.getEncryptPassword(etPassword.getEditableText().toString());

          bun = new Bundle();
          intent = new Intent();
          bun.putString("POPUP_USERID", tmpId.replace("\r", "").replace("\n", "").trim());
          bun.putString("POPUP_USERPASSWD", tmpPass);
          bun.putParcelable("SERVER_INFO", currentServer);

          intent.putExtra(wtConst.RESULT, bun);
          setResult(RESULT_OK, intent);
          finish();
        } else if (popup_type == 9) {
          String directInput = etDirectInput.getEditableText().toString();

          // Only a non-empty address is remembered, so the next direct input popup opens with it;
          // an empty string is still returned to the caller.
          if (directInput != null && directInput.length() > 0)
            saveLastInputString(directInput);

          intent = new Intent();
          intent.putExtra(wtConst.RESULT, directInput);
          setResult(RESULT_OK, intent);
          finish();
        } else if (popup_type == 10) {
          setResult(RESULT_OK, null);
          finish();
        } else if (popup_type == 11) {

          if (Logger.isDebugEnabled())
            Logger.debug(wtConst.TAGS, "POPUP_UPDATE");

          // A provisioned upgrade address is opened when there is one. Otherwise the store page is
          // tried, and if starting that throws, a web page is opened instead.
          if ((stmConfig != null)
              && (stmConfig.provisionInfoPacket != null)
              && (stmConfig.provisionInfoPacket.upgradeURL.length() > 0)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                .parse(stmConfig.provisionInfoPacket.upgradeURL)));
          } else {
            try {
              startActivity(new Intent(Intent.ACTION_VIEW, Uri
                  .parse("market://details?id=com.example.walkietalkie")));
            } catch (Exception e) {
              e.printStackTrace();
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.walkietalkie.example")));
            }
          }
          finish();
        } else if (popup_type == 12) {
          // Requires WalkieTalkie.instance to be non-null. A server notification was marked read
          // when it was opened; only the channel notification is marked here.
          if (!popupArgs.getBoolean("SERVER_NOTI"))
            WalkieTalkie.instance.readNotification(this);
          finish();
        }

        break;

      case R.id.btn_add: { // add favorite

        if (Logger.isDebugEnabled())
          Logger.debug(wtConst.TAGS, "btn_add");

        // Marks the channel as a favorite, appends it with its server as a FavoriteInfoPacket,
        // scrolls to the new last row and rewrites the file. The button is then disabled, matching
        // what setupPopupView does for a channel already stored.
        currentChannel.isFavorite = true;
        FavoriteInfoPacket currentFavoriteInfo = new FavoriteInfoPacket();
        currentFavoriteInfo.serverPacket = currentServer;
        currentFavoriteInfo.channelPacket = currentChannel;
        favoriteChannels.add(currentFavoriteInfo);
        listAdapter.notifyDataSetChanged();

        expandableServerList.setSelection(favoriteChannels.size() - 1);

        saveFavoriteChannel(WalkieTalkie.instance, favoriteChannels);
        btnAddFavorite.setEnabled(false);

        break;
      }

      case R.id.btn_auto_login_on: // auto login on
      case R.id.btn_auto_login_off: { // auto login off

        // The preferences come from WalkieTalkie.instance, which must exist. The tmp_ key and the
        // plain auto-check key always get the same value.
        SharedPreferences pref = WalkieTalkie.instance.getSharedPreferences("WalkieTalkie_DATA", 0);
        SharedPreferences.Editor editor = pref.edit();

        if (PlayerService.requestIsAutoLogin) {
          PlayerService.requestIsAutoLogin = false;
          btnAutoLoginOn.setText("");
          btnAutoLoginOff.setText(getString(R.string.btn_off));
          btnAutoLoginOn.setBackgroundResource(R.drawable.btn_on_inactive);
          btnAutoLoginOff.setBackgroundResource(R.drawable.btn_off_active);

          editor.putBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", false);
          editor.putBoolean("LOAD_LOGIN_AUTO_CHECK", false);
        } else {
          PlayerService.requestIsAutoLogin = true;
          btnAutoLoginOff.setText("");
          btnAutoLoginOn.setText(R.string.btn_on);
          btnAutoLoginOn.setBackgroundResource(R.drawable.btn_on_active);
          btnAutoLoginOff.setBackgroundResource(R.drawable.btn_off_inactive);

          editor.putBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", true);
          editor.putBoolean("LOAD_LOGIN_AUTO_CHECK", true);
        }
        editor.commit();
        break;
      }

      case R.id.btn_language: // language

        if (Logger.isDebugEnabled())
          Logger.debug(wtConst.TAGS, "btn_language");

        // Opens the language list (type 7) as request 1.
        bun = new Bundle();
        bun.putInt(wtConst.POPUP_TYPE, 7);

        intent = new Intent(this, CommonPopup.class);
        intent.putExtra(wtConst.BUNDLE, bun);
        startActivityForResult(intent, 1);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        break;

      case R.id.btn_logout: // logout
        // ExitPopup in logout mode answers request 13; an OK result returns Logout to this popup's
        // caller.
        bun = new Bundle();
        bun.putString("TWO_BTN_VIEW_MODE", "TWO_BTN_LOGOUT");
        intent = new Intent(this, ExitPopup.class);
        intent.putExtra(wtConst.BUNDLE, bun);
        startActivityForResult(intent, 13);
        break;

      case R.id.btn_read_all: { // read all

        Logger.debug(wtConst.TAGS, "btn_read_all");

        // Nothing happens when the PTT badge is already 0. For all channels every PTT is marked
        // read and the badge becomes 0. For the current channel only its PTTs are marked, and the
        // badge is recounted over all channels. Message 1200 goes to the main handler either way.
        if (PlayerService.pttBadge != 0) {
          final int curIdx = pager.getCurrentItem();
          PttCursorAdapter cursorAdapter = (PttCursorAdapter) pttAdapters.get(curIdx);

          if (cursorAdapter != null)
            cursorAdapter.stopPlaying();

          if (channel_type == CHANNEL_ALL) {
            pttDbHelper.updateReadAllPttOnAllChannel(pttDatabase);
            pttFolderAdapter.notifyDataSetChanged();
            PlayerService.pttBadge = 0;
            Message.obtain(walkieTalkieHandler, 1200).sendToTarget();
          } else {
            pttDbHelper.updateReadAllPttOnCurrentChannel(pttDatabase, currentServerAddress, currentChannelId,
                currentServerId);
            pttFolderAdapter.notifyDataSetChanged();
            PlayerService.pttBadge = pttDbHelper.getBadgeCountOnAllChannel(pttDatabase);
            Message.obtain(walkieTalkieHandler, 1200).sendToTarget();
          }

          btnReadAll.setBackgroundResource(R.drawable.btn_play_bg_selector);
        }
        break;
      }

      case R.id.btn_play_all: { // play all
        int _position = pager.getCurrentItem();

        Logger.debug(wtConst.TAGS, "btn_play_all - isPlaying = " + playingState + " currentIdx - " + _position
            + " lastPlayIdx - " + lastPlayIndex);

        PTTBluetoothManager.getInstance().bluetoothSpeakerOn();

        // lastPlayIndex remembers the page that play-all last acted on. -1 means none, so the
        // first press adopts the current page.
        if (lastPlayIndex == -1)
          lastPlayIndex = _position;

        // another page is playing: stop everything
        if (_position != lastPlayIndex
            && audioTrack != null
            && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {

          Logger.debug(wtConst.TAGS, "btn_play_all - stop");

          if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
          }

          popupHandler.removeMessages(1000);

          btnPlayAll.setBackgroundResource(R.drawable.btn_play_bg_selector);

          List<Integer> keys = new ArrayList<Integer>(pttAdapters.keySet());
          for (Integer p : keys) {
            PttCursorAdapter pttCursorAdapter = (PttCursorAdapter) pttAdapters.get(p);

            if (pttCursorAdapter != null) {
              pttCursorAdapter.stopPlaying();
              pttCursorAdapter.setPlayUri(false, "");
              pttCursorAdapter.notifyDataSetChanged();
            }
          }

          lastPlayIndex = -1;
        } else {
          Logger.debug(wtConst.TAGS, "btn_play_all - play");

          PttCursorAdapter pttCursorAdapter = (PttCursorAdapter) pttAdapters.get(_position);

          if (pttCursorAdapter != null) {
            pttCursorAdapter.stopPlaying();

            if (pttCursorAdapter.getCursor().getCount() != 0) {
              // With no track or a stopped one, the adapter of each page is stopped and cleared.
              // Then cursor position 0 of this page is played, message 1000 is scheduled after the
              // play time, and the list jumps to savedListPosition.
              if (audioTrack == null || audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {

                Logger.debug(wtConst.TAGS, "btn_play_all AudioTrack.PLAYSTATE_STOPPED");

                if (audioTrack != null)
                  Logger.debug(wtConst.TAGS, "btn_play_all audioTrack.getPlayState() = "
                      + audioTrack.getPlayState());

                List<Integer> keys = new ArrayList<Integer>(pttAdapters.keySet());
                for (Integer p : keys) {
                  PttCursorAdapter otherAdapter = (PttCursorAdapter) pttAdapters.get(p);

                  if (otherAdapter != null) {
                    otherAdapter.stopPlaying();
                    otherAdapter.setPlayUri(false, "");
                    otherAdapter.notifyDataSetChanged();
                  }
                }

                btnPlayAll.setBackgroundResource(R.drawable.btn_playing_bg);

                // play time plus a margin before the timeout message
                totalMilliseconds = startPttPlayback(0, _position) + 500;

                Logger.debug(
                    wtConst.TAGS,
                    "btn_play_all isPlaying == MEDIA_STOPPED totalMilsec = "
                        + totalMilliseconds);

                // For a 2000 ms file, message 1000 arrives 2500 ms later unless a pause removes it
                // first.
                popupHandler.sendEmptyMessageDelayed(1000, totalMilliseconds);

                pttCursorAdapter.setPlayUri(true, currentFilePath);
                pttCursorAdapter.notifyDataSetChanged();

                ListView lv = (ListView) pttListViews.get(_position);

                if (lv != null)
                  lv.setSelection(savedListPosition);

              } else if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                Logger.debug(wtConst.TAGS, "btn_play_all AudioTrack.PLAYSTATE_PAUSED");

                btnPlayAll.setBackgroundResource(R.drawable.btn_play_bg_selector);

                popupHandler.removeMessages(1000);

                audioTrack.pause();
                pttCursorAdapter.setPlayUri(false, currentFilePath);
                pttCursorAdapter.notifyDataSetChanged();

                // getPlaybackHeadPosition() counts frames, 8000 per second at this sample rate.
                // Frames played since the last pause are subtracted, so 12000 frames take off
                // 1500 ms. The result is the delay used for message 1000 when playback resumes.
                int headPosition = audioTrack.getPlaybackHeadPosition();
                totalMilliseconds =
                    (int) (totalMilliseconds - (headPosition - pausedHeadPosition) / 8000.0f * 1000.0f);
                pausedHeadPosition = headPosition;

                Logger.debug(wtConst.TAGS, "isPlaying == MEDIA_STARTED totalMilsec = "
                    + totalMilliseconds);

              } else if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                Logger.debug(wtConst.TAGS, "btn_play_all AudioTrack.PLAYSTATE_PAUSED");

                btnPlayAll.setBackgroundResource(R.drawable.btn_playing_bg);

                // Resuming moves the head 44 frames forward before playing. Message 1000 is
                // scheduled again with the remaining time that was computed at the pause.
                audioTrack.setPlaybackHeadPosition(audioTrack.getPlaybackHeadPosition() + 44);
                audioTrack.play();
                pttCursorAdapter.setPlayUri(true, currentFilePath);
                pttCursorAdapter.notifyDataSetChanged();

                Logger.debug(wtConst.TAGS, "isPlaying == MEDIA_PAUSED totalMilsec = " + totalMilliseconds);

                popupHandler.sendEmptyMessageDelayed(1000, totalMilliseconds);

                // apply a list refresh that was delayed during playback
                if (resumePending) {
                  resumePending = false;
                  refreshPttList();
                }
              }
            }
          }
        }

        // Recorded after every branch, including the stop branch that had set it to -1, so the
        // next press compares against this page.
        lastPlayIndex = _position;

        break;
      }

      case R.id.btn_input: // direct address input

        Logger.debug(wtConst.TAGS, "btn_input");

        // Clears the notification text, then opens the address input (type 9) as request 3.
        tvNotification.setText("");

        bun = new Bundle();
        bun.putInt(wtConst.POPUP_TYPE, 9);

        intent = new Intent(this, CommonPopup.class);
        intent.putExtra(wtConst.BUNDLE, bun);
        startActivityForResult(intent, 3);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        break;

      case R.id.et_user_ip: // user IP input
        // Switching from TYPE_NULL to text input lets the keyboard appear for editing.
        etUserIp.setInputType(InputType.TYPE_CLASS_TEXT);
        etUserIp.setCursorVisible(true);
        requestFocusDelayed(etUserIp);
        break;

      case R.id.btn_user_ip_ok: { // user IP ok

        // Returns the edited address under POPUP_USERIP in a bundle stored as wtConst.RESULT.
        String strUserCallIP = etUserIp.getEditableText().toString();
        bun = new Bundle();
        intent = new Intent();
        bun.putString("POPUP_USERIP", strUserCallIP);
        intent.putExtra(wtConst.RESULT, bun);
        setResult(RESULT_OK, intent);
        finish();
        break;
      }

      case R.id.btn_delete_info: // delete info

        // DeleteInfoPopup answers request 7; on OK the view mode is reset and selectMode is
        // returned.
        intent = new Intent(this, DeleteInfoPopup.class);
        startActivityForResult(intent, 7);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        break;

      case R.id.btn_gps_on: // gps on
      case R.id.btn_gps_off: // gps off
        if (Logger.isDebugEnabled())
          Logger.debug(wtConst.TAGS, "btn_gps_on or btn_gps_off isGpsOn = " + PlayerService.isGpsOn);

        // turning gps on needs a confirmation first
        if (!PlayerService.isGpsOn) {
          bun = new Bundle();
          bun.putString("message", getString(R.string.gps_confirm_message));
          WalkieTalkie.startActivityForResult(this, ConfirmPopup.class, bun, 6);
        } else {
          setGpsOn(false);
        }
        break;

      case R.id.tv_homepage: // homepage

        if ((stmConfig != null) && (stmConfig.provisionInfoPacket != null)
            && (stmConfig.provisionInfoPacket.Homepage != null)
            && (stmConfig.provisionInfoPacket.Homepage.length() > 0)) {
          Logger.debug(wtConst.TAGS, "URL : " + stmConfig.provisionInfoPacket.Homepage);
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"
              + stmConfig.provisionInfoPacket.Homepage)));
        } else {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"
              + getString(R.string.homepage_domain))));
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        break;

      case R.id.btn_exit: // exit

        intent = new Intent(this, ExitPopup.class);
        bun = new Bundle();
        bun.putString("TWO_BTN_VIEW_MODE", "TWO_BTN_EXIT");

        // CLEAR_TOP with SINGLE_TOP reuses an ExitPopup already in the task. OK on request 5
        // finishes this popup with RESULT_OK.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(wtConst.BUNDLE, bun);
        startActivityForResult(intent, 5);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        break;

      case R.id.btn_security: // security / login settings
        // Login settings open as type 20 with request 12; that child can return Logout or
        // Language.
        bun = new Bundle();
        bun.putInt(wtConst.POPUP_TYPE, 20);

        intent = new Intent(this, CommonPopup.class);
        intent.putExtra(wtConst.BUNDLE, bun);
        startActivityForResult(intent, 12);
        break;

      case R.id.btn_view_mode_simple: // view mode simple
      case R.id.btn_view_mode_normal: // view mode normal
        // Flips between 0 and 1. Any other stored value stays as it is, and the buttons then show
        // normal.
        if (PlayerService.viewMode == 0)
          PlayerService.viewMode = 1;
        else if (1 == PlayerService.viewMode)
          PlayerService.viewMode = 0;

        updateViewModeButtons(PlayerService.viewMode);
        saveViewMode(this, PlayerService.viewMode);
        break;

      case R.id.btn_more_settings: // more settings
        bun = new Bundle();
        // More settings (type 17) opens as request 9, which onActivityResult handles only by
        // restoring popup_type.
        bun.putInt(wtConst.POPUP_TYPE, 17);

        intent = new Intent(this, CommonPopup.class);
        intent.putExtra(wtConst.BUNDLE, bun);
        startActivityForResult(intent, 9);
        break;

      case R.id.btn_bluetooth: // bluetooth
        // Bluetooth settings open without asking for a result.
        intent = new Intent(this, BluetoothSetting.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        break;

      case R.id.btn_audio_settings: // audio settings
        bun = new Bundle();
        // Audio settings (type 19) open as request 11, which has no case in onActivityResult.
        bun.putInt(wtConst.POPUP_TYPE, 19);

        intent = new Intent(this, CommonPopup.class);
        intent.putExtra(wtConst.BUNDLE, bun);
        startActivityForResult(intent, 11);
        break;

      case R.id.tv_version: // version label, more than 20 taps toggle debug mode

        // The 21st tap toggles debug mode. Turning it on configures the file logger; turning it
        // off writes a final line and shuts the logger down. The log level and the saved debug
        // flag follow, the version label gains or loses DEBUG, and counting starts again.
        debugTapCount++;
        Logger.debug(wtConst.TAGS, "text_version debugModeCounting=" + debugTapCount);
        if (20 < debugTapCount) {
          if (false == PlayerService.appIsDebugMode) {
            PlayerService.appIsDebugMode = true;
            FileLogger.configure(this);
            FileLogger.write("debug mode on");
            Toast toast = Toast.makeText(this, "debug mode on", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
          } else {
            FileLogger.write("debug mode off");
            FileLogger.destory();
            PlayerService.appIsDebugMode = false;
            Toast toast = Toast.makeText(this, "debug mode off", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
          }

          PlayerService.setLogLevel(this, true);
          WalkieTalkie.saveAppDebugMode(PlayerService.appIsDebugMode);

          updateVersionLabel();

          debugTapCount = 0;
        }

        break;

      default:
        break;
    }

    FileLogger.write("popup", "onClick", "end", "id=" + v.getId());
  }

  private void updateVersionLabel() {
    // tvVersion is assigned only in the settings popup; in any other popup this does nothing.
    if (tvVersion != null) {
      if (PlayerService.appIsDebugMode)
        tvVersion.setText(getString(R.string.app_version) + " DEBUG");
      else
        tvVersion.setText(getString(R.string.app_version));
    }
  }

  private void refreshChannelList() {
    // Clears the search text and rebuilds the adapter with the full not-connected list, or with an
    // empty list when there is no config.
    etChannelSearch.setText("");

    if (stmConfig != null)
      notConnectedChannels = PTTContextManager.getInstance().getNotConnectedChannelList();
    else
      notConnectedChannels = new ArrayList();

    listAdapter = new CommonPopupListAdapter(this, this, 2);
    listAdapter.setChannelList(notConnectedChannels);
    expandableServerList.setAdapter(listAdapter);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    popup_type = ownPopupType; // a child popup has reset it
    Logger.debug(wtConst.TAGS, "requestCode = " + requestCode + " resultCode = " + resultCode + " data = "
        + data);

    switch (requestCode) {
      case 1: // language selected
        if (resultCode == RESULT_OK) {
          // Positions follow the list built in case 7, and a missing extra reads as 0, Korean. A
          // value outside 0 to 4 keeps the language and leaves the button text empty.
          final int position = data.getIntExtra(wtConst.RESULT, 0);
          Logger.debug(wtConst.TAGS, "onActivityResult - position = " + position);

          String btnText = "";

          if (position == 0) {
            PlayerService.lang = "ko";
            btnText = getString(R.string.lang_korean);
          } else if (position == 1) {
            PlayerService.lang = "en";
            btnText = getString(R.string.lang_english);
          } else if (position == 2) {
            PlayerService.lang = "ja";
            btnText = getString(R.string.lang_japanese);
          } else if (position == 3) {
            PlayerService.lang = "zh";
            btnText = getString(R.string.lang_chinese);
          } else if (position == 4) {
            PlayerService.lang = "es";
            btnText = getString(R.string.lang_spanish);
          }

          saveLanguage(this, PlayerService.lang);
          // Message 204 is sent to the main handler before this popup reloads its resources.
          walkieTalkieHandler.sendEmptyMessage(204);

          final Locale locale = new Locale(PlayerService.lang);
          Locale.setDefault(locale);
          final Configuration config = new Configuration();
          config.locale = locale;
          getApplicationContext().getResources().updateConfiguration(config,
              getBaseContext().getResources().getDisplayMetrics());

          btnLanguage.setText(btnText);

          languageChanged = true;

          // rebuild the view in the new language
          if (PlayerService.MODE_SERVER == PlayerService.nMode) {
            this.setupPopupView(20);
          } else {
            this.setupPopupView(4);
          }

          // setContentView replaced every view, so the close button has to be found and wired
          // again.
          btnClose = (Button) this.findViewById(R.id.btn_close);
          btnClose.setOnClickListener(this);
        }
        break;

      case 2: // storage path selected
        if (resultCode == RESULT_OK) {
          // The picker returns the path under RESULT plus path and the label under RESULT plus
          // name. An unchanged path does nothing.
          String newPath = data.getStringExtra(wtConst.RESULT + "path");
          storageName = data.getStringExtra(wtConst.RESULT + "name");

          Logger.debug(wtConst.TAGS, "newPath = " + newPath);
          Logger.debug(wtConst.TAGS, "path = " + storagePath);

          // A different path is staged in storagePath while the old one is kept. The warning popup
          // (type 10) then asks on request 4 before anything is deleted.
          if (!newPath.equals(storagePath)) {
            previousStoragePath = storagePath;
            storagePath = newPath;

            // ask before the old files are deleted
            Bundle bun = new Bundle();
            bun.putInt(wtConst.POPUP_TYPE, 10);

            Intent intent = new Intent(this, CommonPopup.class);
            intent.putExtra(wtConst.BUNDLE, bun);
            startActivityForResult(intent, 4);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
          }
        }
        break;

      case 3: // direct address input
        if (resultCode == RESULT_OK) {
          // Earlier results are cleared before a new lookup. IP is tried first, then domain. A
          // string that matches neither shows a format error toast and starts no search.
          serverInfoList.clear();
          listAdapter.notifyDataSetChanged();

          String directMsg = data.getStringExtra(wtConst.RESULT);

          Logger.debug(wtConst.TAGS, "onActivityResult - directMsg = " + directMsg);

          boolean tmpDomainSetted = isDomainName(directMsg);
          boolean tmpIPSetted = isIpAddress(directMsg);

          Logger.debug(wtConst.TAGS, "isDomain = " + tmpDomainSetted);
          Logger.debug(wtConst.TAGS, "isIPAddress = " + tmpIPSetted);

          if (tmpIPSetted) {
            PTTContext ptt = PTTContextManager.getInstance().getCurrentPTTContext();
            ptt.getPTTInfo().setIPAddress(directMsg);
            ptt.findServerUsingIP(1);
          } else if (tmpDomainSetted) {
            PTTContext ptt = PTTContextManager.getInstance().getCurrentPTTContext();
            ptt.getPTTInfo().setDomain(directMsg);
            ptt.findServerUsingDomain(1);
          } else {
            // address format error
            Toast toast =
                Toast.makeText(this, getString(R.string.address_format_error), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
          }
        }
        break;

      case 4: // storage path change confirmed
        if (resultCode == RESULT_OK) {
          // On confirmation, the PTT database is deleted, files under the previous path are
          // removed, and the new path and name are saved. When declined, storagePath falls back
          // and the button keeps the old label.
          PlayerService.deletePttDB(this);

          boolean isDeleted = CommonUtil.deletePttFiles(this, previousStoragePath);

          Logger.debug(wtConst.TAGS, "onActivityResult - previous_path = " + previousStoragePath);
          Logger.debug(wtConst.TAGS, "onActivityResult - isDeleted = " + isDeleted);
          Logger.debug(wtConst.TAGS, "onActivityResult - path = " + storagePath);
          btnSavePath.setText(storageName);

          saveStoragePath(new String[]{storagePath, storageName});
        } else {
          storagePath = previousStoragePath;
        }
        break;

      case 5: // exit
        if (resultCode == RESULT_OK) {
          setResult(RESULT_OK);
          finish();
        }
        break;

      case 6: // gps confirmed
        if (resultCode == RESULT_OK)
          setGpsOn(true);
        break;

      case 7: // delete info
        if (resultCode == RESULT_OK) {
          Logger.debug(this.getClass().getSimpleName(), "REQUEST_DELETEINFO");
          // Deleting info resets the view mode to 0 in memory and reports selectMode to the
          // caller.
          PlayerService.viewMode = 0;

          Intent intent = new Intent();
          intent.putExtra(wtConst.RESULT, "selectMode");
          setResult(RESULT_OK, intent);
          finish();
        }
        break;

      case 8:
        Logger.debug(this.getClass().getSimpleName(), "minVer. err OK");
        break;

      case 12: // more login
        if (resultCode == RESULT_OK) {
          Logger.debug(this.getClass().getSimpleName(), "REQUEST_MORE_LOGIN data=" + data);

          if (data != null) {
            String toResult = data.getStringExtra(wtConst.RESULT);
            Logger.debug(this.getClass().getSimpleName(), "REQUEST_MORE_LOGIN flag=" + toResult);

            // Logout is passed up to this popup's caller unchanged. Language rebuilds this
            // settings page in the new locale, which the child has already saved.
            if ("Logout".equals(toResult)) {
              Intent intent = new Intent();
              intent.putExtra(wtConst.RESULT, "Logout");
              setResult(RESULT_OK, intent);
              finish();
            } else if ("Language".equals(toResult)) {
              final Locale locale = new Locale(PlayerService.lang);
              Locale.setDefault(locale);
              final Configuration config = new Configuration();
              config.locale = locale;
              getApplicationContext().getResources().updateConfiguration(config,
                  getBaseContext().getResources().getDisplayMetrics());
              this.setupPopupView(4);

              btnClose = (Button) this.findViewById(R.id.btn_close);
              btnClose.setOnClickListener(this);
            }
          }
        }
        break;

      case 13: // logout
        if (resultCode == RESULT_OK) {
          Logger.debug(this.getClass().getSimpleName(), "REQUEST_SETTING_LOGOUT");

          Intent intent = new Intent();
          intent.putExtra(wtConst.RESULT, "Logout");
          setResult(RESULT_OK, intent);
          finish();
        }
        break;

      case 14: // no searched channel
        if (resultCode == RESULT_OK)
          refreshChannelList();
        break;

      default:
        break;
    }
  }

  /**
   * Keeps the last direct address under lastInputString. getLastInputString returns it, or an
   * empty string when none was saved.
   */
  private void saveLastInputString(String _temp) {
    SharedPreferences pref;

    pref = this.getSharedPreferences("WalkieTalkie_DATA", 0);

    SharedPreferences.Editor editor = pref.edit();
    editor.putString("lastInputString", _temp);
    editor.commit();
  }

  private String getLastInputString() {
    SharedPreferences pref;
    String _temp = "";

    pref = this.getSharedPreferences("WalkieTalkie_DATA", 0);

    _temp = pref.getString("lastInputString", "");

    return _temp;
  }

  // validates the entered maximum storage size in MB and saves it
  final void applyMaxStorageInput() {
    String newSize = etMaxStorage.getEditableText().toString();
    // -1 marks text that is empty or not a whole number in long range, such as 12.5 or a lone
    // minus sign, and leads to the invalid-value toast.
    long maxSize = -1;

    if (newSize != null && newSize.length() > 0) {
      try {
        maxSize = Long.parseLong(newSize);
      } catch (Exception e) {
      }
    }

    if (0 <= maxSize) {
      // The size in MB is converted to bytes, so 50 becomes 52,428,800. The byte count must be
      // strictly below the free external memory.
      long availSDCardSize = maxSize * 1024 * 1024;

      // at least 10 MB and less than the available external memory
      if (10 > maxSize) {
        Toast t = Toast.makeText(this, getString(R.string.storage_min_size), Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
      } else {
        if (availSDCardSize >= MemoryStatus.getAvailableExternalMemorySize()) {
          Toast t = Toast.makeText(this, getString(R.string.storage_exceeds_free), Toast.LENGTH_SHORT);
          t.setGravity(Gravity.CENTER, 0, 0);
          t.show();
        } else {
          saveMaxStorageSize(maxSize);
        }
      }
    } else {
      Toast t = Toast.makeText(this, getString(R.string.storage_invalid_value), Toast.LENGTH_SHORT);
      t.setGravity(Gravity.CENTER, 0, 0);
      t.show();
    }
  }

  // Silent Reconnect setting
  private void saveSilentState(boolean on) {
    SharedPreferences pref = this.getSharedPreferences("WalkieTalkie_DATA", 0);

    SharedPreferences.Editor editor = pref.edit();
    editor.putBoolean("not_silent", on);
    editor.commit();
  }

  /**
   * Shared on/off look: the active side shows its label and active background, and the other side
   * is blank and inactive.
   */
  public void btnOnOffView(Button onBtn, Button offBtn, boolean _val) {
    if (_val) {
      onBtn.setText(getString(R.string.btn_on));
      offBtn.setText("");
      onBtn.setBackgroundResource(R.drawable.btn_on_active);
      offBtn.setBackgroundResource(R.drawable.btn_off_inactive);
    } else {
      onBtn.setText("");
      offBtn.setText(getString(R.string.btn_off));
      onBtn.setBackgroundResource(R.drawable.btn_on_inactive);
      offBtn.setBackgroundResource(R.drawable.btn_off_active);
    }
  }

  // shows whether the app is excluded from battery optimization
  public void dozeModeBtnSetting() {
    // On Android 6.0 and later, the battery pair shows whether the package is exempt from battery
    // optimization. On earlier versions case 17 hides the pair and this method skips it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
      boolean isDozeWhiteList = power.isIgnoringBatteryOptimizations(this.getPackageName());
      btnOnOffView(btnBatteryOn, btnBatteryOff, isDozeWhiteList);
    }
  }

  @Override
  public void onBackPressed() {
    // For any popup other than update, back reports a language change the way close does, stops
    // the adapter of each page and the AudioTrack, and clears the adapter and scroll maps. The
    // update popup reports an explicit cancel instead.
    if (popup_type != 11) {
      if (languageChanged) {
        Intent intent = new Intent();
        intent.putExtra(wtConst.RESULT, "Language");
        setResult(RESULT_OK, intent);
      }

      List<Integer> tmpKeys = new ArrayList<Integer>(pttAdapters.keySet());
      for (Integer p : tmpKeys) {
        PttCursorAdapter pttCursorAdapter = (PttCursorAdapter) pttAdapters.get(p);
        if (pttCursorAdapter != null) {
          pttCursorAdapter.stopPlaying();
        }
      }

      pttAdapters.clear();
      pttScrollStates.clear();

      if (audioTrack != null) {
        popupHandler.removeMessages(1000);
        audioTrack.stop();
        audioTrack.flush();
        audioTrack.release();
        audioTrack = null;
      }
    } else {
      setResult(RESULT_CANCELED, new Intent());
      finish();
    }

    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {

    // Playback is stopped and released here as well, so the track is freed even when the popup
    // goes away without close or back. channel_type and the debug tap count are reset for the next
    // popup.
    super.onDestroy();
    Logger.info(getClass().getSimpleName(), "onDestroy popup_type=" + popup_type);
    if (popup_type == 5) {
      PTTBluetoothManager.getInstance().bluetoothSpeakerOff();
    }
    List<Integer> tmpKeys = new ArrayList<Integer>(pttAdapters.keySet());
    for (Integer p : tmpKeys) {
      PttCursorAdapter pttCursorAdapter = (PttCursorAdapter) pttAdapters.get(p);
      if (pttCursorAdapter != null) {
        pttCursorAdapter.stopPlaying();
      }
    }

    pttAdapters.clear();
    pttScrollStates.clear();

    if (audioTrack != null) {
      popupHandler.removeMessages(1000);
      audioTrack.stop();
      audioTrack.flush();
      audioTrack.release();
      audioTrack = null;
    }
    channel_type = CHANNEL_CURRENT;
    debugTapCount = 0;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The finish of a nested popup cleared popup_type and unregistered the handler, so both are
    // restored whenever this popup comes back to the front.
    popup_type = ownPopupType;
    Logger.info(getClass().getSimpleName(), "onResume popup_type=" + popup_type);
    PTTContextManager.getInstance().setPopupHandler(popupHandler);

    // Chat regains focus with the keyboard and refreshes its pages. History records its scroll
    // position and refreshes. More settings redraws the battery pair, which the system screen may
    // have changed.
    if (popup_type == 6) {
      requestFocusDelayed(etChatInput);
      chatFolderAdapter.notifyDataSetChanged();
    } else if (popup_type == 5) {
      // remembers the scroll position of the PTT list
      isScrollAtEnd();

      if (pttHistoryInShowMapPopup == true) {
        pttHistoryInShowMapPopup = false;
      }

      pttFolderAdapter.notifyDataSetChanged();
    } else if (popup_type == 17) {
      dozeModeBtnSetting();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    Logger.info(getClass().getSimpleName(), "onStart");
  }

  // Called from Phone Receiver when Telephony is ringing
  public void stopPttPlayerWhilePhone() {
    // Stops playback the same way back press does, but keeps the scroll states.
    List<Integer> tmpKeys = new ArrayList<Integer>(pttAdapters.keySet());
    for (Integer p : tmpKeys) {
      PttCursorAdapter pttCursorAdapter = (PttCursorAdapter) pttAdapters.get(p);
      if (pttCursorAdapter != null) {
        pttCursorAdapter.stopPlaying();
      }
    }

    pttAdapters.clear();

    if (audioTrack != null) {
      popupHandler.removeMessages(1000);
      audioTrack.stop();
      audioTrack.flush();
      audioTrack.release();
      audioTrack = null;
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back, and popups without the PTT key radio group, which is found only in more settings, take
    // the normal path. A key up is consumed only while user key mode and the defined key option
    // are both on, matching onKeyDown.
    if (KeyEvent.KEYCODE_BACK == keyCode)
      return super.onKeyUp(keyCode, event);

    if (null == radioPttMode || null == tvPttKey)
      return super.onKeyUp(keyCode, event);

    boolean isUserPttKey = false;

    if (R.id.radio_btn_ptt == radioPttMode.getCheckedRadioButtonId()) {
      isUserPttKey = true;
    } else {
      isUserPttKey = false;
    }

    if (isUserPttKey && PlayerService.isUseDefinedPTTbtn)
      return true;

    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Logger.debug(this.getClass().getSimpleName(), "onKeyDown keyCode=" + keyCode);

    // In user mode with the defined key option on, any key except back is captured: its code is
    // shown and stored as the user PTT key, and the event is consumed. Pressing volume up, for
    // example, stores 24.
    if (KeyEvent.KEYCODE_BACK == keyCode)
      return super.onKeyDown(keyCode, event);

    if (null == radioPttMode || null == tvPttKey)
      return super.onKeyDown(keyCode, event);

    boolean isUserPttKey = false;

    if (R.id.radio_btn_ptt == radioPttMode.getCheckedRadioButtonId()) {
      isUserPttKey = true;
    } else {
      isUserPttKey = false;
    }

    // a pressed key becomes the user defined PTT key
    if (isUserPttKey && PlayerService.isUseDefinedPTTbtn) {
      Logger.debug(this.getClass().getSimpleName(), "onKeyDown keyCode=" + keyCode
          + ", isUserPttKey=" + isUserPttKey);
      tvPttKey.setText(String.valueOf(keyCode));
      PTTKeyEvent.getInstance().setUserPTTButtonKey(keyCode);
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  // plays the PTT file at the given cursor position of a pager page, returns the play time in ms
  int startPttPlayback(int currentIdx, int pagerIdx) {
    int totalMilsec = 0;

    Logger.debug(wtConst.TAGS, "startPlayer - " + currentIdx + " lastPlayIdx - " + lastPlayIndex);

    PttCursorAdapter pCursorAdapter = null;
    Cursor tmpCursor = null;

    // Plays the file named in column 7 of the page's cursor row. The file is read whole into
    // audioBuffer, and a static AudioTrack for 8 kHz mono 16-bit voice-call output is built with
    // the size of the data after the 44-byte header; playback starts at once. The method returns 0
    // when the page has no adapter, the file is missing or the read fails.
    pCursorAdapter = (PttCursorAdapter) pttAdapters.get(pagerIdx);

    if (pCursorAdapter != null) {
      tmpCursor = pCursorAdapter.getCursor();

      if (tmpCursor.getCount() >= currentIdx) {
        Logger.debug(wtConst.TAGS, "startPlayer - cursor.getCount() - " + tmpCursor.getCount());

        tmpCursor.moveToPosition(currentIdx);

        currentFilePath = tmpCursor.getString(7);

        Logger.debug(wtConst.TAGS, "startPlayer - filePath - " + currentFilePath);

        File file = new File(currentFilePath);

        if (file.exists()) {
          FileInputStream fileInputStream = null;
          boolean readOk = false;
          try {
            fileInputStream = new FileInputStream(file);

            int fileSize = fileInputStream.available();
            Logger.debug(wtConst.TAGS, "fileSize = " + fileSize);

            // For a local file stream, available() gives the remaining size. readSize records what
            // the single read actually returned and bounds the data written below.
            audioBuffer = new byte[fileSize];
            readSize = fileInputStream.read(audioBuffer, 0, fileSize);
            Logger.debug(wtConst.TAGS, "read size = " + readSize);
            readOk = true;
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            if (fileInputStream != null) {
              try {
                fileInputStream.close();
              } catch (Exception e2) {
                e2.printStackTrace();
                readOk = false;
              }
            }
          }

          if (!readOk)
            return totalMilsec;

          // the first 44 bytes are the wave header
          if (audioTrack != null)
            audioTrack.release();
          // Any earlier track has just been released, so only this static track holds audio data.
          // Its buffer size is the data length after the header.
          audioTrack =
              new AudioTrack(android.media.AudioManager.STREAM_VOICE_CALL,
                  8000,
                  android.media.AudioFormat.CHANNEL_OUT_MONO,
                  android.media.AudioFormat.ENCODING_PCM_16BIT,
                  readSize - 44, AudioTrack.MODE_STATIC);
          // Reset so the pause arithmetic in play-all counts from the start of this file.
          pausedHeadPosition = 0;

          int dataSize =
              audioTrack.write(audioBuffer, 44, readSize - 44);

          Logger.debug(wtConst.TAGS, "startPlayer dataSize = " + dataSize);

          audioTrack.play();

          // Play time is data bytes divided by bytes per second: channel count 1 times 8000
          // samples times getAudioFormat, which is 2 for ENCODING_PCM_16BIT, giving 16000 bytes a
          // second. 32000 bytes therefore give 2.0 s, or 2000 ms.
          float val =
              (float) dataSize
                  / (audioTrack.getChannelCount() * audioTrack.getSampleRate() * audioTrack
                  .getAudioFormat());

          Logger.debug(wtConst.TAGS, "val = " + val);

          totalMilsec = (int) (val * 1000);

          Logger.debug(wtConst.TAGS, "startPlayer - playtime = " + totalMilsec);
        }
      }
    }

    return totalMilsec;
  }

  /**
   * Generic reader for flags written by saveBooleanSetting, such as GROUP_ENABLE or FRONT_PLAY.
   */
  public static boolean loadBoolean(Context c, String key, boolean defValue) {
    SharedPreferences sf = c.getSharedPreferences("WalkieTalkie_DATA", 0);
    return sf.getBoolean(key, defValue);
  }

  private void saveBooleanSetting(String key, boolean _value) {
    SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", 0);
    SharedPreferences.Editor editor = pref.edit();
    editor.putBoolean(key, _value);
    editor.commit();
  }

  /**
   * Saves the PTT storage path and its display name.
   */
  private void saveStoragePath(String[] path_str) {
    // PlayerService.storage_path changes at once. The stored name is what loadStoragePath later
    // returns as the label.
    PlayerService.storage_path = path_str[0];

    SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", 0);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("storagePath", path_str[0]);
    editor.putString("storageName", path_str[1]);

    editor.commit();
  }

  /**
   * Entries are strings of the form serverId,index. Each is split on commas and must give exactly
   * two parts, so srv1,3 matches server srv1 with index 3. Returns false for a missing or empty
   * set and on any exception.
   */
  boolean isServerNotiRead(String srvId, int notiIdx) {
    try {
      if (serverNotiReadSet != null && serverNotiReadSet.size() > 0) {
        String idx = String.valueOf(notiIdx);
        for (Iterator iterator = serverNotiReadSet.iterator(); iterator.hasNext(); ) {
          String findKey = (String) iterator.next();
          String[] arrFindKey = findKey.split(",");
          if (arrFindKey != null && 2 == arrFindKey.length) {
            if (arrFindKey[0].equals(srvId) && arrFindKey[1].equals(idx)) {
              return true;
            }
          }
        }
      }
    } catch (Exception e) {
      Logger.error(getClass().getSimpleName(), "findServerNotiReadIndex Exception", e);
    }
    return false;
  }

  /**
   * Adds and saves only new pairs, so opening a notification again leaves the stored set
   * unchanged.
   */
  private void addServerNotiRead(String srvId, int notiIdx) {
    try {
      if (false == isServerNotiRead(srvId, notiIdx)) {
        serverNotiReadSet.add(srvId + "," + notiIdx);
        PlayerService.saveServerNotiReadMap(this, serverNotiReadSet);
      }
    } catch (Exception e) {
      Logger.error(getClass().getSimpleName(), "readServerNoti Exception", e);
    }
  }

  /**
   * Does nothing when the server has no notification text. Otherwise the notification is recorded
   * as read and the list refreshed before the notification popup (type 12) opens; SERVER_NOTI
   * keeps that popup's ok from marking a channel notification.
   */
  void showNotification(ServerInfoPacket current) {
    Logger.debug(wtConst.TAGS, "showNotification ");

    if ((null != current) && (null != current.notification) && (0 < current.notification.length())) {
      String strNoti = "";

      addServerNotiRead(current.serverId, current.notificationIndex);
      listAdapter.notifyDataSetChanged();

      tvNotification.setText("");
      // prefer the localized notification when it matches the current language
      if (null != current.notificationLocal && 0 < current.notificationLocal.length() && PlayerService.lang.equals(current.notificationLocalLang))
        strNoti = current.notificationLocal;
      else
        strNoti = current.notification;

      Bundle bun = new Bundle();
      bun.putInt(wtConst.POPUP_TYPE, 12);
      bun.putString("POPUP_NOTI_CONTENT", strNoti);
      bun.putBoolean("SERVER_NOTI", true); // already marked read above

      Intent intent = new Intent(this, CommonPopup.class);
      intent.putExtra(wtConst.BUNDLE, bun);
      startActivity(intent);
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
  }

/**
 * Lists the channel's member names, one item_member row per entry, and reuses rows the ListView
 * hands back; getItemId returns 0 for every row.
 */
static class MembersAdapter extends BaseAdapter
{
    Context context;

    ArrayList items;

    private LayoutInflater inflater;
    TextView itemTextView;

    public MembersAdapter(CommonPopup popup, Context _context, ArrayList _items)
    {
        this.context = _context;

        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = _items;
    }

    public int getCount()
    {
        return this.items.size();
    }

    public Object getItem(int position)
    {
        return this.items.get(position);
    }

    public long getItemId(int position)
    {
        return 0L;
    }

    /**
     * Entries must be Strings; any other type throws ClassCastException at the cast.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = this.inflater.inflate(R.layout.item_member, parent, false);

        this.itemTextView = ((TextView)convertView.findViewById(R.id.tv_value));
        this.itemTextView.setText((String)getItem(position));

        return convertView;
    }
}
}

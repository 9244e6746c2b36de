/*
 * Drives the main push-to-talk screen: it inflates the layout, wires button, touch and key
 * handlers, and redraws views such as channel name, lock button, badges, speaker and volume
 * controls from the current PTTContext. Static helpers read and write SharedPreferences in named
 * files and copy the values into static fields of PlayerService, which the rest of the screen then
 * reads. User actions mostly open popup activities through startActivityForResult, and
 * onActivityResult switches on the request code to change server, channel, mode or login state
 * through PTTContext and PTTContextManager. onCreate must run first: it publishes the static
 * instance, creates the context manager, audio and key singletons, starts and binds PlayerService,
 * builds the UI, and only then chooses between a launcher login and the stored application mode.
 * Hardware PTT keys become lock, unlock or toggle requests according to
 * PlayerService.pttButtonType.
 */
package com.calritor.skytransceiver.activity;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.audio.PTTAudioManager;
import com.calritor.skytransceiver.audio.PTTBeepManager;
import com.calritor.skytransceiver.bluetooth.PTTBTHeadsetManager;
import com.calritor.skytransceiver.bluetooth.PTTBluetoothManager;
import com.calritor.skytransceiver.br.MediaButtonReceiver;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.core.PTTHttpClient;
import com.calritor.skytransceiver.core.PTTKeyEvent;
import com.calritor.skytransceiver.db.ChatDBHelper;
import com.calritor.skytransceiver.db.PTTDBHelper;
import com.calritor.skytransceiver.map.MapActivity;
import com.calritor.skytransceiver.packet.AuthPacket;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.FavoriteInfoPacket;
import com.calritor.skytransceiver.packet.ProvisionInfoPacket;
import com.calritor.skytransceiver.packet.ServerInfoPacket;
import com.calritor.skytransceiver.packet.IxnoNor;
import com.calritor.skytransceiver.popup.BluetoothSetting;
import com.calritor.skytransceiver.popup.ChannelMembersPopup;
import com.calritor.skytransceiver.popup.CommonPopup;
import com.calritor.skytransceiver.popup.ExitPopup;
import com.calritor.skytransceiver.popup.TutorialLockInfoPopup;
import com.calritor.skytransceiver.popup.TutorialServerInfoPopup;
import com.calritor.skytransceiver.popup.TwoButtonEditPopup;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.CommonUtil;
import com.calritor.skytransceiver.util.FileLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Purpose  : UI control
 */
public class WalkieTalkie extends RootActivity implements View.OnClickListener {

    // define
    public static final String SHARED_PREF_NAME = "WalkieTalkie_DATA";
    /**
     * Preference file used only by the tutorial load and save methods, holding the lock-info and
     * server-info "need to show" flags apart from the main WalkieTalkie_DATA file.
     */
    public static final String SHARED_PREF_NAME_TUTORIAL = "WalkieTalkie_Tutorial_DATA";
    public static final String SHARED_PREF_NAME_INIT = "WalkieTalkie_Init_DATA";
    // Intent request codes
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * onActivityResult dispatches on these values, so each must stay distinct; the numbers need
     * not be in order (4 sits between 1 and 2). Results for codes with no case in the switch, such
     * as REQUEST_ENABLE_BT and REQUEST_PAIR_DEVICE, fall to the default branch and do nothing.
     */
    public static final int REQUEST_PAIR_DEVICE = 4;
    public static final int REQUEST_INPUT_CHANNEL_NUMBER = 2;
    public static final int REQUEST_ENTER_PASSWD = 3;
    public static final int REQUEST_CHANNEL_LIST = 5;
    public static final int REQUEST_FAVORITE = 6;
    public static final int REQUEST_SERVER_SEARCH = 7;
    public static final int REQUEST_SETTINGS = 8;
    public static final int REQUEST_CHAT = 9;
    public static final int REQUEST_PTT = 10;
    public static final int REQUEST_SECURITY_LOGIN = 11;
    public static final int REQUEST_SELECT_MODE = 12;
    public static final int REQUEST_LOGIN = 13;
    public static final int REQUEST_LOGOUT = 14;
    public static final int REQUEST_LAUNCHER = 15;
    public static final int REQUEST_USER_SEARCH = 16;
    public static final int REQUEST_SERVICE_AGREEMENT = 17;
    public static final int REQUEST_MEMBER_LIST = 18;
    public static final int REQUEST_UPDATE_EXIT = 19;

    /**
     * Same bit values as the platform Intent flags of these names: 0x20 is 32 and 0x10 is 16.
     */
    public static final int FLAG_INCLUDE_STOPPED_PACKAGES = 0x00000020; // 32
    public static final int FLAG_EXCLUDE_STOPPED_PACKAGES = 0x00000010; // 16

    // 현재 이 액티비티의 인스턴스
    public static WalkieTalkie instance;
    /**
     * Static, so it is shared by every instance. onKeyDown sets it once the system reports a
     * repeat (repeat count 1 or more) and onKeyUp clears it; while set, further repeats of a held
     * PTT key send no new lock request.
     */
    public static boolean isKeyPressing = false;

    PlayerInitInfo playerInitInfo = null;
    // 전역으로 공통 사용하는 PRG Dialog
    ProgressDialog progressDialog = null;
    /**
     * Raw list of FavoriteInfoPacket objects, filled by loadInitData and reloaded when the
     * favorite popup is cancelled; updateFavoriteButton compares its channel URLs with the current
     * channel.
     */
    private List favoriteList = null;
    /**
     * Kept in a field so the same touch listener instance stays attached to lockButton for the
     * life of the activity.
     */
    View.OnTouchListener lockTouchListener = null;
    /**
     * Holds the result of bindService, so doBindService binds at most once and doUnbindService
     * unbinds only after a successful bind.
     */
    boolean serviceBound = false;
    /**
     * Intent passed to startService in onCreate, so PlayerService is started as well as bound.
     */
    Intent serviceIntent;
    Handler unusedHandler = null;
    /**
     * Root view produced by initLayout and handed to setContentView in onCreate.
     */
    View rootView = null;
    /**
     * The context that the screen shows and acts on. onCreate takes it from PTTContextManager, the
     * dual-channel button replaces it with the next context, and the static setCurrentPTTContext
     * can swap it from outside; most UI methods use it directly, so it must be set before they
     * run.
     */
    PTTContext pttContext = null;
    /**
     * Launcher login data copied from an intent by launcherStart; kept in fields so the
     * REQUEST_LAUNCHER result can retry the same login after the user confirms the popup.
     */
    String launcherUserId = "";
    String launcherUserPwd = "";
    String launcherServerAddress;
    String launcherAppName;
    String launcherLoginOtp;
    int launcherPort;
    final String ipRegex = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    /**
     * Tutorial overlays added to popupContainer; the references are kept so onPause and the show
     * and hide methods can remove the same view objects later.
     */
    TutorialLockInfoPopup lockInfoPopup;
    TutorialServerInfoPopup serverInfoPopup;
    /**
     * Set true by any RESULT_OK result, and by onCreate when stored data is already at format
     * version 2; set false by a cancelled result. onResume shows the server tutorial only while it
     * is false.
     */
    private boolean activityResultReceived;
    /**
     * Most recent key code seen by onKeyDown or onKeyUp, -1 before any key; the lock methods pass
     * it to PTTContext with each request.
     */
    private int lastKeyCode;
    /**
     * Set in onCreate when the masked screenLayout size equals SCREENLAYOUT_SIZE_SMALL.
     */
    boolean isSmallScreen;
    /**
     * Built in the constructor around this activity and passed to both bindService and
     * unbindService, which must receive the same object.
     */
    private ServiceConnection serviceConnection;
    /**
     * TimerHandler bound to this activity, created in the constructor.
     */
    Handler playerHandler;
    /**
     * EventHandler bound to this activity; onCreate registers it with PTTContextManager, and
     * several exit paths here send it message 99999 after stopping all players.
     */
    public Handler handler;
    Handler popupHandler;

    /**
     * System AudioManager obtained in onCreate; the speaker button, onResume, onPause and
     * onDestroy read it, so none of them may run before onCreate.
     */
    AudioManager audioManager;
    /**
     * These view fields are assigned in initLayout from the inflated layout and stay null until
     * then; setUIControlInit, setUIAllRefresh and the key handlers all assume they are set.
     */
    FrameLayout popupContainer;
    LinearLayout speakerLayout;
    FrameLayout channelInfoPanel;
    ImageView contextViewA;
    ImageView contextViewB;
    ImageView leftStatusIcon;
    ImageView rightStatusIcon;
    ImageView logoView;
    ImageView gpsIconView;
    ImageView statusIconView;
    ImageView recordIconView;
    ImageView modeIconView;
    EditText userNameEdit;
    TextView serverNameView;
    LinearLayout leftButtonLayout;
    LinearLayout rightButtonLayout;
    LinearLayout channelListLayout;
    LinearLayout bottomButtonLayout;
    Button userSaveButton;
    Button prevChannelButton;
    Button nextChannelButton;
    Button goToChannelButton;
    Button speakerButton;
    Button bluetoothButton;
    Button serverSearchButton;
    Button groupByeButton;
    Button disconnectButton;
    Button favoriteButton;
    Button settingButton;
    Button pttButton;
    Button chatButton;
    Button memberListButton;
    Button dualChannelButton;
    Button oneToOneButton;
    ImageButton lockButton;
    TextView channelNameView;
    TextView channelNumberView;
    TextView peopleCountView;
    TextView lockerNameView;
    TextView lockerLocationView;
    TextView totalCountView;
    TextView chatBadgeView;
    TextView pttBadgeView;
    ImageView privateIconView;
    ImageView totalIconView;
    ImageView encryptIconView;
    ImageView signalIconView;
    SeekBar volumeSeekBar;

    /**
     * Fields are initialised here rather than at declaration; serviceConnection and both handlers
     * receive this activity, so they exist before onCreate needs them.
     */
    public WalkieTalkie() {
        lockInfoPopup = null;
        serverInfoPopup = null;
        activityResultReceived = false;
        lastKeyCode = -1;
        isSmallScreen = false;
        serviceConnection = new WalkieServiceConnection(this);
        launcherServerAddress = "";
        launcherAppName = "";
        launcherLoginOtp = "";
        launcherPort = -1;
        playerHandler = new TimerHandler(this);
        handler = new EventHandler(this);
    }

    /**
     * Fetches the image at url synchronously and decodes it into a Drawable, returning null on a
     * malformed URL or an I/O error. saveLogoPath calls it on the calling thread and uses a null
     * result to fall back to the built-in logo.
     */
    private Drawable loadDrawable(Context context, String url, String fileName) {
        Drawable drawable = null;

        try {
            // On SDK levels above 9 the thread policy is replaced with permitAll, which lifts
            // StrictMode's check against network access on the calling thread; the synchronous
            // read below would otherwise be reported.
            if (Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            URL thumb_u = new URL(url);

            // getContent opens the connection and yields the response stream; the finally below
            // closes it whether decoding succeeds or throws.
            InputStream in = (InputStream) thumb_u.getContent();
            try {
                drawable = Drawable.createFromStream(in, "src");
            }
            finally {
                in.close();
            }
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Stores nMode in PlayerService.nMode and the APPLICATION_MODE preference, then acts on it.
     * Mode 0 turns Bluetooth off, clears stored data and opens mode selection. Mode 1 opens the
     * server-search popup when no server URL is known, else requests channel info for all
     * contexts. Mode 2 opens login unless an auto-login was requested or a player has started, in
     * which case channel info is requested if a server URL exists. Any other value is stored but
     * starts nothing.
     */
    private void applyApplicationMode(int nMode) {
        Logger.info(this.getClass().getSimpleName(), "applicationMode nMode=" + nMode);
        PlayerService.nMode = nMode;

        SharedPreferences sharedPref = getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("APPLICATION_MODE", PlayerService.nMode);
        // commit writes synchronously, so the new mode is on disk before any activity started
        // below can read it.
        editor.commit();

        switch (nMode) {
        case 0: {
            // Bluetooth 연결 해제
            PTTBluetoothManager pttBTManager = PTTBluetoothManager.getInstance();
            // Bluetooth is released before clearAllData wipes stored data, and mode selection
            // opens only after both, so the selection screen starts from a clean state.
            pttBTManager.requestBluetoothOff(true);
            PlayerService.clearAllData(this, true);

            startSelectModeActivity();
            break;
        }
        case 1: {

            // Any missing link (context, server info or URL) or an empty URL counts as no server;
            // for example a server_url of "" opens CommonPopup type 0, and its choice returns as
            // REQUEST_SERVER_SEARCH.
            if (pttContext == null || pttContext.getServerInfo() == null || pttContext.getServerInfo().server_url == null || pttContext.getServerInfo().server_url.length() <= 0) {

                Bundle bundle = new Bundle();
                bundle.putInt(wtConst.POPUP_TYPE, 0);
                startActivityForResult(this, CommonPopup.class, bundle, REQUEST_SERVER_SEARCH);
            }
            else {
                PTTContextManager pttContextManager = PTTContextManager.getInstance();
                pttContextManager.firstRequestChannelInfoAll();
            }
            break;
        }
        case 2: {
            // Login is shown only when no auto-login request is pending and no player has started;
            // otherwise the existing session is kept and only channel info is refreshed.
            if (PlayerService.requestIsAutoLogin == false && PTTContextManager.getInstance().isPlayerStarted() == false) {
                startLoginActivity(true);
            }
            else {
                if (pttContext != null && pttContext.getServerInfo() != null && pttContext.getServerInfo().server_url != null && pttContext.getServerInfo().server_url.length() > 0) {
                    PTTContextManager pttContextManager = PTTContextManager.getInstance();
                    pttContextManager.firstRequestChannelInfoAll();
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Writes the bitmap now shown in the logo view as defaultLogo.png under
     * PlayerService.DIR_UUID, creating the directory when needed. saveLogoPath calls it right
     * after showing a downloaded logo and later reloads this same file while the stored logo hash
     * still matches.
     */
    private void saveLogoToFile(Context context) {
        FileOutputStream out = null;

        ImageView logo = (ImageView) findViewById(R.id.tv_server_aircodeimg);
        Drawable drawable = logo.getDrawable();
        Bitmap bitmap = null;

        if (drawable != null) {
            // The cast requires a BitmapDrawable; with no drawable, bitmap stays null, compress
            // below throws, and the catch prints the exception, so no file content is written.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }

        File saveDir = new File(PlayerService.DIR_UUID);

        if (!saveDir.isDirectory()) {
            saveDir.mkdirs();
        }

        // A single fixed file name, so each new logo overwrites the previous one.
        File imageFile = new File(PlayerService.DIR_UUID + "/" + "defaultLogo.png");

        try {
            // Opening the stream creates or truncates the file. PNG is lossless, so the quality
            // argument 50 is ignored by the encoder.
            out = new FileOutputStream(imageFile);

            // JPEG 으로 할 경우 깨짐...
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {

            // The stream is closed in finally even when compress fails, and a failure to close is
            // only printed.
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Chooses what the logo view shows for an IxnoNor config. With no config, no provision packet
     * or an empty LogoImg, the built-in logo is shown. Otherwise the LogoImg URL is hashed with
     * Util.hashStr and compared with LOGO_PATH: a different hash downloads, shows and saves the
     * image and stores the hash and view size; an equal hash reloads defaultLogo.png with the
     * saved size, downloading again only when that file is missing.
     */
    private void saveLogoPath(IxnoNor stmConfig) {
        Logger.debug(WalkieTalkie.class.getSimpleName(), "downloadLogoImage stmConfig=" + stmConfig);

        if (stmConfig == null || stmConfig.provisionInfoPacket == null) {
            logoView.setImageResource(R.drawable.logo);
            return;
        }

        // LogoImg must be non-null here, because equals is called on it; an empty value means no
        // custom logo.
        if (stmConfig.provisionInfoPacket.LogoImg.equals("") == true) {
            logoView.setImageResource(R.drawable.logo);
            return;
        }

        // 변경 여부 판단
        String fileLogoPath = "";
        // The hash of the URL, not the image, is what gets stored, so a new image behind an
        // unchanged URL is not fetched again.
        try {
            fileLogoPath = Util.hashStr(stmConfig.provisionInfoPacket.LogoImg);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // onActivityResult removes LOGO_PATH after a server search, which forces the next call
        // here to download the new server's logo.
        SharedPreferences sharedPref = getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);

        // A stored hash that differs from the current one means the logo URL changed since the
        // last save, so the image is fetched again.
        if (sharedPref.getString("LOGO_PATH", "").equals(fileLogoPath) == false) { // 다운로드해서 이미지 적용
            Drawable thumb_d = loadDrawable(this, stmConfig.provisionInfoPacket.LogoImg, "image.jpg");

            if (thumb_d != null) {
                logoView.setImageResource(R.drawable.logo);
                // The view's current width and height are copied into its layout params before the
                // downloaded drawable is set, pinning the logo to its present on-screen size; the
                // same two numbers are stored as LOGO_WIDTH and LOGO_HEIGHT.
                ViewGroup.LayoutParams params = logoView.getLayoutParams();
                params.width = logoView.getWidth();
                params.height = logoView.getHeight();
                logoView.setLayoutParams(params);
                logoView.setImageDrawable(thumb_d);
                // saveLogoToFile reads the drawable just set on this view, so it must run after
                // setImageDrawable, and the downloaded drawable must be a BitmapDrawable for the
                // save to succeed.
                saveLogoToFile(this);

                // The hash and size are written together in one commit, so the cached branch below
                // later finds a matching hash and the size it was drawn with.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("LOGO_PATH", fileLogoPath);
                editor.putInt("LOGO_WIDTH", logoView.getWidth());
                editor.putInt("LOGO_HEIGHT", logoView.getHeight());
                editor.commit();
            }
            else {
                logoView.setImageResource(R.drawable.logo);
            }
        }
        else {
            // Cached branch: the hash matches, so the image saved earlier is used without any
            // network access.
            File imageFile = new File(PlayerService.DIR_UUID + "/" + "defaultLogo.png");
            boolean exists = imageFile.exists();

            // 파일 존재 여부 판단
            if (exists == true) {
                String imageUrl = imageFile.getAbsolutePath();
                Bitmap bitmap = BitmapFactory.decodeFile(imageUrl);

                ViewGroup.LayoutParams params = logoView.getLayoutParams();

                // Same view as logoView, looked up again by its id after setContentView.
                ImageView logo = (ImageView) findViewById(R.id.tv_server_aircodeimg);
                // A saved size of 0 (never stored, or stored before the view was laid out) means
                // no pinned size: the bitmap is shown with the existing params and the current
                // view size is stored for the next call. A non-zero size is applied before the
                // bitmap.
                params.width = sharedPref.getInt("LOGO_WIDTH", 0);
                params.height = sharedPref.getInt("LOGO_HEIGHT", 0);

                if (params.width == 0 || params.height == 0) {
                    logo.setImageBitmap(bitmap);

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("LOGO_WIDTH", logo.getWidth());
                    editor.putInt("LOGO_HEIGHT", logo.getHeight());
                    editor.commit();
                }
                else {
                    logo.setLayoutParams(params);
                    logo.setImageBitmap(bitmap);
                }
            }
            else {
                // 기존 logo image 파일이 없는 경우 다운로드 후 표시
                Drawable thumb_d = loadDrawable(this, stmConfig.provisionInfoPacket.LogoImg, "image.jpg");
                // The built-in logo is set first, so a failed download returns with it left in
                // place and with LOGO_PATH unchanged.
                logoView.setImageResource(R.drawable.logo);
                if (thumb_d == null) {
                    return;
                }
                ViewGroup.LayoutParams params = logoView.getLayoutParams();
                params.width = logoView.getWidth();
                params.height = logoView.getHeight();
                logoView.setLayoutParams(params);
                logoView.setImageDrawable(thumb_d);
                saveLogoToFile(this);

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("LOGO_PATH", fileLogoPath);
                editor.putInt("LOGO_WIDTH", logoView.getWidth());
                editor.putInt("LOGO_HEIGHT", logoView.getHeight());
                editor.commit();
            }
        }
    }

    //사용자 설정값에 따른 언어 설정
    private void setLocale(String lang) {
        // Replaces the JVM default locale and the application resources' configuration with lang,
        // so later getString and setText(resId) calls use it. Text already on screen changes only
        // when set again, which is why onCreate calls changeBtnLanguage after this.
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Replaces any lock tutorial overlay with a new one, placed so its bottom edge sits at the top
     * of serverSearchButton on screen. The popup is measured unconstrained to learn its natural
     * height; for example a button top at y=900 and a measured height of 300 give a top margin of
     * 600. The close listener is an ActionClickListener bound to this activity.
     */
    final void showLockInfoTutorial() {

        if (lockInfoPopup != null) {
            popupContainer.removeView(lockInfoPopup);
        }

        lockInfoPopup = new TutorialLockInfoPopup(this);
        popupContainer.addView(lockInfoPopup);
        // UNSPECIFIED in both directions lets the popup report its full desired size, which is
        // needed before the margin can be computed.
        lockInfoPopup.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(lockInfoPopup.getLayoutParams());
        int[] location = new int[2];
        serverSearchButton.getLocationOnScreen(location);
        // The margin uses screen coordinates from getLocationOnScreen, so the placement assumes
        // popupContainer starts at the top of the screen.
        mlp.setMargins(0, (location[1] - lockInfoPopup.getMeasuredHeight()), 0, 0);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(mlp);
        flp.gravity = Gravity.TOP;
        lockInfoPopup.setLayoutParams(flp);
        // Gravity TOP makes the top margin an offset from the container's top edge.
        lockInfoPopup.setOnCloseClickListener(new ActionClickListener(this));
    }

    /**
     * Opens the update popup when PlayerService reports that minAppVersion requires an upgrade and
     * the upgrade field is "must" or "select"; any other value shows nothing. provisionInfoPacket
     * must be non-null, which applyStmConfig checks before calling.
     */
    private void applicationUpgrade(IxnoNor stmConfig) {
        Logger.debug(WalkieTalkie.class.getSimpleName(), "applicationUpgrade stmConfig=" + stmConfig);

        // The popup's result returns as REQUEST_UPDATE_EXIT, handled on the cancelled path of
        // onActivityResult.
        if (PlayerService.isNeedUpgrade(this, stmConfig.provisionInfoPacket.minAppVersion) == true) {
            if (stmConfig.provisionInfoPacket.upgrade.equals("must") == true || stmConfig.provisionInfoPacket.upgrade.equals("select") == true) {
                updatePopupCreate();
            }
        }
    }

    /**
     * Returns at once when the flag is already false, so the seen state is written once; otherwise
     * it persists the flag as false and removes the overlay. updateLockInfo is the public entry to
     * this method.
     */
    final void hideLockInfoTutorial() {

        if (PlayerService.isShowTutorailLockInfo == false) {
            return;
        }

        saveShowTutorialLockInfo(false);

        popupContainer.removeView(lockInfoPopup);
    }

    /**
     * Looks up the text for PlayerService.lang in the current channel's localized map and falls
     * back to the default field when the key is missing or its value is empty; with no channel
     * config it returns "". For example, with lang "fr" and no "fr" entry, description is
     * returned.
     */
    static public String changeChannelDescriptionByCurLang() {
        String desc = "";
        ChannelInfoPacket info = PTTContextManager.getInstance().getChannelConfig();

        if (info != null) {
            desc = info.descriptionLocal.get(PlayerService.lang);

            if (desc == null || desc.length() == 0) {
                desc = info.description;
            }
        }

        return desc;
    }

    /**
     * Same lookup for the channel name on the channel config held by PTTContextManager; with no
     * config the result is "".
     */
    static public String changeChannelNameByCurLang() {
        String name = "";
        ChannelInfoPacket info = PTTContextManager.getInstance().getChannelConfig();

        if (info != null) {
            name = info.chNameLocal.get(PlayerService.lang);

            if (name == null || name.length() == 0) {
                name = info.chName;
            }
        }
        return name;
    }

    /**
     * Same lookup on the given packet; when the result is still null or empty (no packet, or both
     * names empty), currentChName is returned instead.
     */
    static public String changeChannelNameByCurLang(ChannelInfoPacket info, String currentChName) {
        String name = "";

        if (info != null) {
            name = info.chNameLocal.get(PlayerService.lang);

            if (name == null || name.length() == 0) {
                name = info.chName;
            }
        }

        // Checks both null and empty, since the localized map and chName can each yield either.
        if (name != null && name.isEmpty() == false) return name;
        else return currentChName;
    }

    /**
     * Same lookup for the channel notification; used where the current channel config comes from
     * PTTContextManager.
     */
    static public String changeNotificationByCurLang() {
        String notification = "";
        ChannelInfoPacket info = PTTContextManager.getInstance().getChannelConfig();

        if (info != null) {
            notification = info.notificationLocal.get(PlayerService.lang);

            if (notification == null || notification.length() == 0) {
                notification = info.notification;
            }
        }

        return notification;
    }

    /**
     * Same lookup for the server description, taken from the server info packet held by
     * PTTContextManager.
     */
    static public String changeServerDescriptionByCurLang() {
        String serverDesc = "";
        ServerInfoPacket info = PTTContextManager.getInstance().getServerInfoPacket();

        if (info != null) {
            serverDesc = info.serverDescriptionLocal.get(PlayerService.lang);

            if (serverDesc == null || serverDesc.length() == 0) {
                serverDesc = info.server_description;
            }
        }

        return serverDesc;
    }

    /**
     * Returns the fixed default server name whatever the language or the connected server.
     */
    static public String changeServerNameByCurLang() {
        return wtConst.DEFAULT_SERVER_NAME; // i18n 적용 안함.
    }

    /**
     * Returns the same fixed default name as the no-argument form for any packet or current name.
     */
    static public String changeServerNameByCurLang(ServerInfoPacket info, String currentServerName) {
        return wtConst.DEFAULT_SERVER_NAME; // i18n 적용 안함.
    }

    /**
     * Defers building the server tutorial by 100 ms through the container's message queue; the
     * runnable holds this activity.
     */
    private void showServerInfoTutorial() {
        popupContainer.postDelayed(new TutorialPopupRunnable(this), 100L);
    }

    /**
     * EXIT_TYPE travels to the login screen in the bundle; its result returns as REQUEST_LOGIN,
     * where the returned bundle's EXIT_TYPE decides between stopping everything and going back to
     * mode selection.
     */
    private void startLoginActivity(boolean exitType) {
        // 기본 로그인창으로 이동
        final Bundle bundle = new Bundle();
        bundle.putBoolean("EXIT_TYPE", exitType);
        startActivityForResult(this, login.class, bundle, REQUEST_LOGIN);
    }

    /**
     * Returns at once when the flag is already false; otherwise it persists the flag as false and
     * removes the server tutorial overlay. updateTutorial is the public entry to this method.
     */
    final void hideServerInfoTutorial() {

        if (PlayerService.isShowTutorailServerInfo == false) {
            return;
        }

        saveShowTutorialServerInfo(false);

        popupContainer.removeView(serverInfoPopup);
    }

    /**
     * Marks the current channel as a favorite when any saved favorite has the same chUrl, and
     * picks the button background from whether a match was found in this pass. isFavorite is only
     * set to true here. The button is enabled on every call, whatever the result.
     */
    private void updateFavoriteButton() {
        boolean isFavoriteChannel = false;

        // 즐겨찾기 리스트에 매칭되는 채널이 있는지 확인해서 즐겨찾기 버튼 백그라운드 설정
        if (pttContext != null && pttContext.getChannelInfo() != null && favoriteList != null) {
            // Needs the context, its channel and a loaded list; with any of them missing the plain
            // background is used. The loop stops at the first match.
            Iterator iter = favoriteList.iterator();
            while (iter.hasNext()) {
                FavoriteInfoPacket infoPacket = (FavoriteInfoPacket) iter.next();

                if (pttContext.getChannelInfo().chUrl.equals(infoPacket.channelPacket.chUrl) == true) {
                    pttContext.getChannelInfo().isFavorite = true;
                    isFavoriteChannel = true;
                    break;
                }
            }
        }

        if (isFavoriteChannel == true) {

            if (pttContext.getChannelInfo() != null && pttContext.getChannelInfo().isFavorite == true) {
                favoriteButton.setBackgroundResource(R.drawable.com_btn_favorite_select_selector);
            }
            else {
                favoriteButton.setBackgroundResource(R.drawable.com_btn_favorite_selector);
            }
        }
        else {
            favoriteButton.setBackgroundResource(R.drawable.com_btn_favorite_selector);
        }

        favoriteButton.setEnabled(true);
    }

    /**
     * Opens mode selection with no bundle; the choice returns as REQUEST_SELECT_MODE.
     */
    private void startSelectModeActivity() {
        Bundle bundle = null;
        startActivityForResult(this, selectMode.class, bundle, REQUEST_SELECT_MODE);
    }

    /**
     * Resolves the address of the server held by PTTContextManager, returning "" when there is
     * none or its URL does not parse.
     */
    public static String getCurrentServerAddress() {
        ServerInfoPacket serverInfo = PTTContextManager.getInstance().getServerInfoPacket();
        return getCurrentServerAddress(serverInfo, "");
    }

    public static String getCurrentServerAddress(ServerInfoPacket serverInfo, String defaultServer) {

        String currentServer = "";

        if (serverInfo != null) {
            try {
                URI temp = new URI(serverInfo.server_url);
                currentServer = temp.getHost() + ":" + temp.getPort();
            }
            catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        // currentServer cannot be null after concatenation, so in practice this falls back only
        // when no address was built.
        if (currentServer == null || currentServer.isEmpty() == true) {
            currentServer = defaultServer;
        }

        Logger.debug(wtConst.TAGS, "getCurrentServerAddress : " + currentServer);
        return currentServer;
    }

    /**
     * Same parsing for a raw URL string, with the same "host:port" format and the same fallback to
     * defaultServer on a parse failure.
     */
    public static String getCurrentServerAddress(String server_url, String defaultServer) {

        String currentServer = "";

        try {
            URI temp = new URI(server_url);
            currentServer = temp.getHost() + ":" + temp.getPort();
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (currentServer == null || currentServer.isEmpty() == true) {
            currentServer = defaultServer;
        }

        Logger.debug(wtConst.TAGS, "getCurrentServerAddress : " + currentServer);
        return currentServer;
    }

    /**
     * Runs only while the service instance exists: it first clears the group session and member
     * IDs when a group channel is connected, then asks PlayerService to log out. pttContext must
     * be non-null when the service exists.
     */
    final void logoutProcess() {
        Logger.debug(this.getClass().getSimpleName(), "logoutProcess");

        if (PlayerService.instance != null) {

            // Group data is cleared before the logout request, so member information from the
            // group is dropped right away.
            if (pttContext.getGroupChannel().isGroupChannelConnected()) {
                pttContext.getGroupChannel().clearGroupSessionID();
                //당장 그룹채널 멤버 정보를 지움.
                pttContext.getGroupChannel().clearGroupChannelUserID();
            }

            PlayerService.instance.serviceLogout(true);
        }
    }

    /**
     * View mode 1 shows the full control set, both context indicators and the dual-channel button.
     * Any other mode hides the side, bottom, favorite and context views and shows either the
     * dual-channel button (context "1_1") or the go-to-channel button. disconnectButton,
     * userNameEdit and userSaveButton are visible in every mode.
     */
    private void updateViewModeVisibility() {
        Logger.debug(this.getClass().getSimpleName(), "setUIViewMode PlayerService.viewMode=" + PlayerService.viewMode);

        if (1 == PlayerService.viewMode) {
            modeIconView.setVisibility(View.VISIBLE);
            disconnectButton.setVisibility(View.VISIBLE);
            userNameEdit.setVisibility(View.VISIBLE);
            serverNameView.setVisibility(View.VISIBLE);
            userSaveButton.setVisibility(View.VISIBLE);
            favoriteButton.setVisibility(View.VISIBLE);
            leftButtonLayout.setVisibility(View.VISIBLE);
            rightButtonLayout.setVisibility(View.VISIBLE); // 블루투스, 스피커, 볼륨
            bottomButtonLayout.setVisibility(View.VISIBLE);
            dualChannelButton.setVisibility(View.VISIBLE);
            goToChannelButton.setVisibility(View.GONE);

            contextViewA.setVisibility(View.VISIBLE);
            contextViewB.setVisibility(View.VISIBLE);
            leftStatusIcon.setVisibility(View.VISIBLE);
            rightStatusIcon.setVisibility(View.VISIBLE);

        }
        else {
            modeIconView.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.VISIBLE);
            userNameEdit.setVisibility(View.VISIBLE);
            serverNameView.setVisibility(View.GONE);
            userSaveButton.setVisibility(View.VISIBLE);
            favoriteButton.setVisibility(View.GONE);
            leftButtonLayout.setVisibility(View.GONE);
            rightButtonLayout.setVisibility(View.GONE);
            bottomButtonLayout.setVisibility(View.GONE);

            // In a non-1 view mode context "1_1" shows the dual-channel button; every other
            // context shows the go-to-channel button instead.
            if ("1_1".equals(pttContext.ctxId)) {
                goToChannelButton.setVisibility(View.GONE);
                dualChannelButton.setVisibility(View.VISIBLE);
            }
            else {
                goToChannelButton.setVisibility(View.VISIBLE);
                dualChannelButton.setVisibility(View.GONE);
            }

            contextViewA.setVisibility(View.GONE);
            contextViewB.setVisibility(View.GONE);
            leftStatusIcon.setVisibility(View.GONE);
            rightStatusIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Reads DEBUG_MODE into PlayerService.appIsDebugMode, defaulting to false when the key is
     * missing; if reading throws (for example a non-boolean value under that key raises
     * ClassCastException) the flag is forced to false as well.
     */
    public static void loadAppDebugModeLevel(Context context) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);
            PlayerService.appIsDebugMode = sharedPref.getBoolean("DEBUG_MODE", false);
        }
        catch (Exception e) {
            Logger.error(WalkieTalkie.class.getSimpleName(), "loadAppDebugModeLevel Exception", e);
            PlayerService.appIsDebugMode = false;
        }
    }

    /**
     * Returns 0 when the version was never saved; onCreate treats any value below 2 as old data to
     * clear.
     */
    public static int loadDataFormatVersion(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPref.getInt("DATA_FORMAT_VERSION", 0);
    }

    /**
     * Loads the force-exit flag into PlayerService and returns it; it defaults to false, and
     * onCreate writes false on every start.
     */
    public static boolean loadForceExit(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        PlayerService.isForceExit = sharedPref.getBoolean("isForceExit", false);
        return PlayerService.isForceExit;
    }

    /**
     * Defaults apply on a fresh install: APPLICATION_MODE 2, which applyApplicationMode handles by
     * opening login, and VIEW_MODE 0, which updateViewModeVisibility treats as the reduced layout.
     */
    public static void loadSharedPreference(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        PlayerService.nMode = sharedPref.getInt("APPLICATION_MODE", 2);
        PlayerService.viewMode = sharedPref.getInt("VIEW_MODE", 0);

        Logger.debug(wtConst.TAGS, "============= loadSharedPreference ===============");
        Logger.debug(wtConst.TAGS, "PlayerService.nMode = " + PlayerService.nMode);
        Logger.debug(wtConst.TAGS, "PlayerService.viewMode = " + PlayerService.viewMode);
        Logger.debug(wtConst.TAGS, "==================================================");
    }

    /**
     * Defaults to true, so the lock tutorial is shown until saveShowTutorialLockInfo(false)
     * records it as seen.
     */
    public static boolean loadShowTutorialLockInfo(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME_TUTORIAL, Context.MODE_PRIVATE);
        PlayerService.isShowTutorailLockInfo = sharedPref.getBoolean("isNeedToShowTutorialLockInfo", true);

        return PlayerService.isShowTutorailLockInfo;
    }

    /**
     * Defaults to true, so the server tutorial is shown until saveShowTutorialServerInfo(false)
     * records it as seen.
     */
    public static boolean loadShowTutorialServerInfo(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME_TUTORIAL, Context.MODE_PRIVATE);
        PlayerService.isShowTutorailServerInfo = sharedPref.getBoolean("isNeedToShowTutorialServerInfo", true);

        return PlayerService.isShowTutorailServerInfo;
    }

    /**
     * Static so other classes can open the channel list; does nothing while no activity instance
     * exists. The selected index returns as REQUEST_CHANNEL_LIST.
     */
    public static void popupChannelList() {
        if (WalkieTalkie.instance != null) {
            final Bundle bundle = new Bundle();
            bundle.putInt(wtConst.POPUP_TYPE, 2);
            startActivityForResult(WalkieTalkie.instance, CommonPopup.class, bundle, REQUEST_CHANNEL_LIST);
        }
    }

    /**
     * Opens the password popup for a private channel; the text returns as REQUEST_ENTER_PASSWD and
     * is set as the channel password before the channel starts.
     */
    public static void popupPrivateChannel() {
        if (WalkieTalkie.instance != null) {
            final Bundle bundle = new Bundle();
            bundle.putString(wtConst.POPUP_TYPE, wtConst.POPUP_TYPE_PASSWD);
            startActivityForResult(WalkieTalkie.instance, TwoButtonEditPopup.class, bundle, REQUEST_ENTER_PASSWD);
        }
    }

    /**
     * Passes the server packet as a Parcelable; the popup returns it with user ID and password as
     * REQUEST_SECURITY_LOGIN.
     */
    public static void popupPrivateServer(ServerInfoPacket serverInfo) {
        if (WalkieTalkie.instance != null) {
            final Bundle bundle = new Bundle();
            bundle.putInt(wtConst.POPUP_TYPE, 1);
            bundle.putParcelable("SERVER_INFO", serverInfo);
            startActivityForResult(WalkieTalkie.instance, CommonPopup.class, bundle, REQUEST_SECURITY_LOGIN);
        }
    }

    /**
     * Ignored when no instance exists, in which case neither the static flag nor the preference
     * changes.
     */
    public static void saveAppDebugMode(boolean isDebugMode) {

        if (WalkieTalkie.instance != null) {
            PlayerService.appIsDebugMode = isDebugMode;

            SharedPreferences sharedPref = instance.getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("DEBUG_MODE", PlayerService.appIsDebugMode);
            editor.commit();
        }
    }

    /**
     * Writes 2, the version onCreate compares against, so the old-data cleanup runs once.
     */
    public static void saveDataForamtVersion(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("DATA_FORMAT_VERSION", 2);
        editor.commit();
    }

    /**
     * Ignored when no activity instance exists; otherwise only the field changes, and the views
     * are not redrawn here.
     */
    public static void setCurrentPTTContext(PTTContext context) {
        if (WalkieTalkie.instance == null) {
            return;
        }

        instance.pttContext = context;
    }

    /**
     * Starts clazz with the bundle nested under wtConst.BUNDLE and a fade transition. CLEAR_TOP
     * finishes activities above an existing instance of clazz in the task and brings that instance
     * forward.
     */
    public static void startActivity(Activity activity, Class clazz, Bundle bundle) {
        Intent intent = new Intent(activity, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(wtConst.BUNDLE, bundle);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Synchronized on the class, so calls from different threads are serialized. Adding SINGLE_TOP
     * to CLEAR_TOP reuses an instance already at the top instead of recreating it.
     */
    public static synchronized void startActivityForResult(Activity activity, Class clazz, Bundle bundle, int requestId) {
        Logger.debug(WalkieTalkie.class.getSimpleName(), "onServiceConnected activity : " + activity + ", requestId : " + requestId);

        Intent intent = new Intent(activity, clazz);
        intent.putExtra(wtConst.BUNDLE, bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        activity.startActivityForResult(intent, requestId);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Toggle-mode path used by onKeyUp: it forwards to PTTContext with the last key code, and
     * unlike LockPress it checks neither the lock button's enabled state nor an active phone call.
     */
    public void LockOrUnlockPress(int nType) {
        Logger.debug(this.getClass().getSimpleName(), "LockOrUnlockPress lockType=" + nType);

        if (pttContext != null) {
            pttContext.sendChannelLockOrUnlock(nType, lastKeyCode);
        }
    }

    /**
     * Sends a lock request only when the lock button is enabled, no phone call is active and a
     * context exists; onKeyDown passes 2 as nType, and the last key code goes along.
     */
    public void LockPress(int nType) {
        Logger.debug(this.getClass().getSimpleName(), "LockPress lockType=" + nType + ", btn_lock.isEnabled() : " + lockButton.isEnabled() + ", calling=" + PlayerService.isCalling);

        if (lockButton.isEnabled() && PlayerService.isCalling == false && pttContext != null) {
            pttContext.sendChannelLock(nType, lastKeyCode);
        }
    }

    /**
     * Unlike LockPress, unlock does not check PlayerService.isCalling, so a lock taken before a
     * call can still be released during it.
     */
    public void UnLockPress(int nType) {
        Logger.debug(this.getClass().getSimpleName(), "UnLockPress lockType=" + nType + ", btn_lock.isEnabled() : " + lockButton.isEnabled());

        if (lockButton.isEnabled() && pttContext != null) {
            pttContext.sendChannelUnLock(nType, lastKeyCode);
        }
    }

    /**
     * Opens CommonPopup type 12 with the channel notification when the current channel is not yet
     * read. The text for PlayerService.lang is preferred, the default notification is the
     * fallback, and when both are missing or empty nothing opens. pttContext must be non-null.
     */
    void showChannelNotification() {
        Logger.debug(wtConst.TAGS, "showNotification ");

        Bundle bundle = null;
        String noti_content = "";

        // readNotification sets isRead, after which this check stops the popup from reappearing.
        if (pttContext.getChannelInfo() != null && pttContext.getChannelInfo().isRead == false) {
            bundle = new Bundle();
            bundle.putInt(wtConst.POPUP_TYPE, 12);

            String langCode = PlayerService.lang;
            Logger.debug(wtConst.TAGS, "showNotification langCode - " + langCode);
            Map<String, String> localizedNotiTest = pttContext.getChannelInfo().notificationLocal;
            noti_content = localizedNotiTest.get(langCode);
            Logger.debug(wtConst.TAGS, "showNotification map - " + localizedNotiTest);
            Logger.debug(wtConst.TAGS, "showNotification noti_content - " + noti_content);
            // The localized map must be non-null here, since get is called on it directly.
            if (noti_content == null || noti_content.equals("")) {
                noti_content = pttContext.getChannelInfo().notification;

                // Fallback branch: the popup opens only when the default notification has text.
                if (noti_content != null && noti_content.length() > 0) {
                    Logger.debug(wtConst.TAGS, "showNotification noti_content - " + noti_content);
                    bundle.putString("POPUP_NOTI_CONTENT", noti_content);

                    Intent intent = new Intent(this, CommonPopup.class);
                    intent.putExtra(wtConst.BUNDLE, bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
            else {
                // This branch also copies the bundle entries as top-level extras, while the
                // fallback branch nests the bundle only under wtConst.BUNDLE.
                bundle.putString("POPUP_NOTI_CONTENT", noti_content);

                Intent intent = new Intent(this, CommonPopup.class);
                intent.putExtras(bundle);
                intent.putExtra(wtConst.BUNDLE, bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * Updates the static flag first so readers of PlayerService see the change immediately, then
     * persists it.
     */
    void saveForceExit(boolean isForceExit) {
        PlayerService.isForceExit = isForceExit;

        SharedPreferences sharedPref = getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isForceExit", isForceExit);
        editor.commit();
    }

    /**
     * The static flag is what hideLockInfoTutorial and onResume read, so it is set before the
     * preference is written.
     */
    void saveShowTutorialLockInfo(boolean isShowTutorailLockInfo) {
        PlayerService.isShowTutorailLockInfo = isShowTutorailLockInfo;

        SharedPreferences sharedPref = getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME_TUTORIAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isNeedToShowTutorialLockInfo", isShowTutorailLockInfo);
        editor.commit();
    }

    /**
     * Same pattern as the lock flag: static field first, then the tutorial preference file.
     */
    void saveShowTutorialServerInfo(boolean isShowTutorailServerInfo) {
        PlayerService.isShowTutorailServerInfo = isShowTutorailServerInfo;

        SharedPreferences sharedPref = getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME_TUTORIAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isNeedToShowTutorialServerInfo", isShowTutorailServerInfo);
        editor.commit();
    }

    /**
     * Forwards state as the what code of a message to the popup handler registered in
     * PTTContextManager; the state is dropped when no popup handler is registered.
     */
    public void callStateChanged(int state) {
        // Popup 으로 State 전달
        Handler popupHandler = PTTContextManager.getInstance().getPopupHandler();

        if (popupHandler == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = state;
        popupHandler.sendMessage(msg);
    }

    /**
     * Re-reads each label from resources after setLocale has changed the configuration.
     */
    public void changeBtnLanguage() {

        pttButton.setText(R.string.S220);
        chatButton.setText(R.string.S221);
        goToChannelButton.setText(R.string.input_channel_num);
        bluetoothButton.setText(R.string.popup_bluetooth);
        speakerButton.setText(R.string.appui_speaker);
        disconnectButton.setText(R.string.appui_connect);
        serverSearchButton.setText(R.string.appui_server_search);
        groupByeButton.setText(R.string.appui_group_bye);
        favoriteButton.setText(R.string.appui_favorite);
        settingButton.setText(R.string.appui_setting);
        memberListButton.setText(R.string.talk_player);

        // In server mode userSaveButton shows the S288 text in white, matching the logout style
        // that setUIAllRefresh applies in the same mode; other modes show the save label.
        if (PlayerService.MODE_SERVER == PlayerService.nMode) {
            userSaveButton.setText(R.string.S288);
            userSaveButton.setTextColor(Color.WHITE);
        }
        else {
            userSaveButton.setText(R.string.appui_save);
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. serviceBound keeps bindService's
     * return, so a failed bind leaves it false and a later call tries again.
     */
    public void doBindService() {
        if (Logger.isInfoEnabled())
            Logger.info(wtConst.TAGS, "doBindService mIsBound=" + serviceBound);

        try {

            if (serviceBound == false) {
                // onCreate calls startService before this bind, so the service is also started and
                // keeps running after onDestroy unbinds.
                serviceBound = bindService(new Intent(this, PlayerService.class), serviceConnection, BIND_AUTO_CREATE);
            }
        }
        catch (Exception ex) {
            Logger.error(this.getClass().getSimpleName(), "doBindService Exception", ex);
        }
    }

    /**
     * Unbinds only after a successful bind; an exception from unbindService is logged and
     * serviceBound then stays true.
     */
    public void doUnbindService() {
        if (Logger.isInfoEnabled())
            Logger.info(wtConst.TAGS, "doUnbindService mIsBound=" + serviceBound);

        try {

            if (serviceBound == true) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch (Exception ex) {
            Logger.error(this.getClass().getSimpleName(), "doUnbindService Exception", ex);
        }
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, which may be an IPv6
     * address; null when none exists or enumeration fails.
     */
    public String getLocalIpAddress() {
        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Disables the connect button and clears the server name before optionally reopening login
     * with EXIT_TYPE true.
     */
    public void goLogout(boolean goLoginActivity) {
        Logger.debug(this.getClass().getSimpleName(), "goLogout goLoginActivity=" + goLoginActivity);
        disconnectButton.setEnabled(false);

        if (serverNameView != null) {
            serverNameView.setText("");
        }

        if (goLoginActivity) {
            startLoginActivity(true);
        }
    }

    /**
     * The field is nulled only after dismiss succeeds; if dismiss throws, the exception is logged
     * and the old dialog stays referenced.
     */
    public void hideProgress() {

        if (progressDialog != null) {

            try {
                progressDialog.dismiss();
                progressDialog = null;
            }
            catch (Exception ex) {
                Logger.error(this.getClass().getSimpleName(), "hideProgress Exception", ex);
            }
        }
    }

    /**
     * Inflates the main layout without a parent and fills every view field from it; the local
     * rootView shadows the field, and onCreate stores the returned view there.
     */
    public View initLayout() {
        // Inflating with a null parent means the root's own layout params are not applied until
        // setContentView attaches it.
        View rootView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.walkietalkie, null, false);

        speakerLayout = (LinearLayout) rootView.findViewById(R.id.ll_speaker);
        channelInfoPanel = (FrameLayout) rootView.findViewById(R.id.flChannelInfoPanel);
        // 채널이름
        channelNameView = (TextView) rootView.findViewById(R.id.tv_channelName);
        peopleCountView = (TextView) rootView.findViewById(R.id.tv_channelman);
        channelNumberView = (TextView) rootView.findViewById(R.id.tv_channelnum);
        privateIconView = (ImageView) rootView.findViewById(R.id.btn_serverconfig_lock);
        // 채널 권한 lock/unlock
        lockButton = (ImageButton) rootView.findViewById(R.id.btn_lock);
        userNameEdit = (EditText) rootView.findViewById(R.id.et_username);
        userSaveButton = (Button) rootView.findViewById(R.id.btn_save);
        prevChannelButton = (Button) rootView.findViewById(R.id.btn_changeChannel_left);
        nextChannelButton = (Button) rootView.findViewById(R.id.btn_changeChannel_right);
        goToChannelButton = (Button) rootView.findViewById(R.id.btn_go_to_channel);
        dualChannelButton = (Button) rootView.findViewById(R.id.btn_dual_change_channel);
        oneToOneButton = (Button) rootView.findViewById(R.id.btn_dual_one_to_one);
        // 채널 권한을 현재 가지고 있는 사람의 이름
        lockerNameView = (TextView) rootView.findViewById(R.id.tv_lockerid);
        // 채널 권한을 현재 가지고 있는 사람의 위치
        lockerLocationView = (TextView) rootView.findViewById(R.id.tv_lockerlocation);
        speakerButton = (Button) rootView.findViewById(R.id.btn_speaker);
        bluetoothButton = (Button) rootView.findViewById(R.id.btn_bluetooth);
        totalCountView = (TextView) rootView.findViewById(R.id.tv_totalNum);
        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.sb_audioController);
        encryptIconView = (ImageView) rootView.findViewById(R.id.iv_security_lock);
        totalIconView = (ImageView) rootView.findViewById(R.id.iv_context_tota);
        recordIconView = (ImageView) rootView.findViewById(R.id.iv_recordvoice);
        gpsIconView = (ImageView) rootView.findViewById(R.id.iv_gps);
        signalIconView = (ImageView) rootView.findViewById(R.id.iv_signal);
        statusIconView = (ImageView) rootView.findViewById(R.id.iv_status);
        contextViewA = (ImageView) rootView.findViewById(R.id.iv_contextA);
        contextViewB = (ImageView) rootView.findViewById(R.id.iv_contextB);
        modeIconView = (ImageView) rootView.findViewById(R.id.iv_application_mode);
        channelListLayout = (LinearLayout) rootView.findViewById(R.id.rl_selectChannel);
        serverSearchButton = (Button) rootView.findViewById(R.id.btn_specific);
        groupByeButton = (Button) rootView.findViewById(R.id.btn_one_to_many);
        disconnectButton = (Button) rootView.findViewById(R.id.btn_disconnect);
        favoriteButton = (Button) rootView.findViewById(R.id.btn_favorite);
        settingButton = (Button) rootView.findViewById(R.id.btn_setting);
        pttButton = (Button) rootView.findViewById(R.id.btn_ptt);
        chatButton = (Button) rootView.findViewById(R.id.btn_chat);
        memberListButton = (Button) rootView.findViewById(R.id.btn_members_list);
        serverNameView = (TextView) rootView.findViewById(R.id.tv_server_url);
        chatBadgeView = (TextView) rootView.findViewById(R.id.tv_chatNum);
        pttBadgeView = (TextView) rootView.findViewById(R.id.tv_call_que);
        logoView = (ImageView) rootView.findViewById(R.id.tv_server_aircodeimg);
        popupContainer = (FrameLayout) rootView.findViewById(R.id.popupContainer);
        leftButtonLayout = (LinearLayout) rootView.findViewById(R.id.ll_context_select_contorl);
        rightButtonLayout = (LinearLayout) rootView.findViewById(R.id.ll_audio_control);
        bottomButtonLayout = (LinearLayout) rootView.findViewById(R.id.ll_bottom_buttons);
        leftStatusIcon = (ImageView) rootView.findViewById(R.id.iv_select_contextA);
        rightStatusIcon = (ImageView) rootView.findViewById(R.id.iv_select_contextB);

        return rootView;
    }

    /**
     * The lock button is driven by a touch listener, stored in lockTouchListener; it is not among
     * the views that setUIControlInit registers with onClick.
     */
    public void initListener() {
        lockerLocationView.setOnClickListener(new LockerLocationClickListener(this));
        volumeSeekBar.setOnSeekBarChangeListener(new WalkieTalkieVolumeListener(this));

        // The touch listener and the text watcher hold this activity, so they act on the same
        // fields as the click handlers.
        lockTouchListener = new WalkieTalkieTouchListener(this);
        lockButton.setOnTouchListener(lockTouchListener);

        userNameEdit.addTextChangedListener(new UserNameTextWatcher(this));
        userNameEdit.setOnTouchListener(new EditNameTouchListener(this));
    }

    /**
     * Handles a login request carried by another app's intent and returns whether it was accepted.
     * Mode NONE logs in at once; GENERAL asks the user with an ExitPopup; SERVER compares the
     * launcher's address and user with the connected server and either shows a mismatch popup or
     * logs in again. Unless UserId is missing or an exception occurs, the mode is then forced to
     * MODE_SERVER and persisted, also when only a popup was shown.
     */
    public boolean launcherStart(Intent intent, boolean onCreated) {
        boolean requestResult = true;

        Logger.debug(this.getClass().getSimpleName(), "launcherStart intent=" + intent + ", onCreated=" + onCreated);

        try {

            try {
                launcherUserId = intent.getStringExtra("UserId");
                launcherUserPwd = intent.getStringExtra("UserHashPwd");
                launcherServerAddress = intent.getStringExtra("ServerAddress");
                // Port defaults to wtConst.GW_HTTP_PORT when the extra is absent; it is later
                // passed to requestServerLogin as a string, such as "80" for 80.
                launcherPort = intent.getIntExtra("AirPTTGWPort", wtConst.GW_HTTP_PORT);
                launcherAppName = intent.getStringExtra("LauncherAppName");
                launcherLoginOtp = intent.getStringExtra("LauncherLoginOTP");

                Logger.debug(this.getClass().getSimpleName(), "launcherStart strLauncherID=" + launcherUserId);
                // Secret values are logged as "****" when present, and as their null or empty
                // value otherwise.
                Logger.debug(this.getClass().getSimpleName(), "launcherStart strLauncherPW=" + (launcherUserPwd != null && launcherUserPwd.length() > 0 ? "****" : launcherUserPwd));
                Logger.debug(this.getClass().getSimpleName(), "launcherStart strLauncherIP=" + launcherServerAddress);
                Logger.debug(this.getClass().getSimpleName(), "launcherStart nLauncherPort=" + launcherPort);
                Logger.debug(this.getClass().getSimpleName(), "launcherStart strLauncherAppName=" + launcherAppName);
                Logger.debug(this.getClass().getSimpleName(), "launcherStart strLauncherOTP=" + (launcherLoginOtp != null && launcherLoginOtp.length() > 0 ? "****" : launcherLoginOtp));
                Logger.debug(this.getClass().getSimpleName(), "launcherStart PlayerService.nMode=" + PlayerService.nMode);

                // A missing or empty UserId returns false before the mode is touched; the callers
                // then open the login screen.
                if (launcherUserId == null || launcherUserId.length() <= 0) {
                    requestResult = false;
                    return requestResult;
                }

                // A null OTP extra is stored as "", so the field in PlayerService is never null
                // after this.
                PlayerService.strLauncherOTP = (launcherLoginOtp != null) ? launcherLoginOtp : "";

                // The launcher values are passed with an empty domain and fixed save and
                // auto-login flags of true.
                if (PlayerService.nMode == PlayerService.MODE_NONE) {
                    requestResult = requestServerLogin(launcherUserId, launcherUserPwd, launcherServerAddress, "", String.valueOf(launcherPort), true, true, true);
                }
                else if (PlayerService.nMode == PlayerService.MODE_GENERAL) {
                    // The popup's OK result returns as REQUEST_LAUNCHER, which clears data and
                    // retries the login with the saved launcher fields.
                    Bundle bundle = new Bundle();
                    bundle.putString("TWO_BTN_VIEW_MODE", "TWO_BTN_LAUNCHER_LOGIN_FOR_STANDARD");
                    bundle.putString("LauncherAppName", launcherAppName);
                    startActivityForResult(this, ExitPopup.class, bundle, REQUEST_LAUNCHER);
                }
                else if (PlayerService.nMode == PlayerService.MODE_SERVER) {
                    // pttContext must be non-null here; a null server packet skips the comparisons
                    // and logs in directly.
                    ServerInfoPacket serverInfoPacket = pttContext.getServerInfo();

                    Logger.debug(this.getClass().getSimpleName(), "launcherStart serverInfo=" + serverInfoPacket);

                    if (serverInfoPacket != null) {
                        Logger.debug(this.getClass().getSimpleName(), "launcherStart strLauncherIP=" + launcherServerAddress + ", serverInfo.userIP=" + serverInfoPacket.userIP + ", serverInfo.userDomain=" + serverInfoPacket.userDomain);
                        Logger.debug(this.getClass().getSimpleName(), "launcherStart strLauncherID=" + launcherUserId + ", serverInfo.userId=" + serverInfoPacket.userId);

                        // The comparison base is userIP, or userDomain when userIP is null or
                        // empty.
                        final String baseServer = (serverInfoPacket.userIP == null || serverInfoPacket.userIP.isEmpty()) ? serverInfoPacket.userDomain : serverInfoPacket.userIP;

                        // launcherServerAddress must be non-null here; a null extra makes equals
                        // throw, which ends in the outer catch with a false result.
                        if (launcherServerAddress.equals(baseServer) == false) {
                            // 접속한 서버의 주소가 달라 런쳐 요청에 대응 불가
                            Bundle bundle = new Bundle();
                            bundle.putString("TWO_BTN_VIEW_MODE", "TWO_BTN_LAUNCHER_LOGIN_NOT_EQUAL_IP");
                            bundle.putString("LauncherAppName", launcherAppName);
                            startActivityForResult(this, ExitPopup.class, bundle, REQUEST_LAUNCHER);
                        }
                        else if (launcherUserId.equals(serverInfoPacket.userId) == false) {
                            // 접속한 계정의 ID 가 달라 런쳐 요청에 대응 불가
                            Bundle bundle = new Bundle();
                            bundle.putString("TWO_BTN_VIEW_MODE", "TWO_BTN_LAUNCHER_LOGIN_NOT_EQUAL_ID");
                            bundle.putString("LauncherAppName", launcherAppName);
                            startActivityForResult(this, ExitPopup.class, bundle, REQUEST_LAUNCHER);
                        }
                        else {
                            Logger.debug(this.getClass().getSimpleName(), "launcherStart curPttContext.playerIsStarted=" + pttContext.playerIsStarted);

                            // With matching address and user, a running player is left untouched
                            // and the result stays true; a stopped one logs in only if it was
                            // connected last time.
                            if (pttContext.playerIsStarted == false) {

                                if (pttContext.getPTTInfo() != null && pttContext.getPTTInfo().lastConnectedStatus == true) {
                                    requestResult = requestServerLogin(launcherUserId, launcherUserPwd, launcherServerAddress, "", String.valueOf(launcherPort), true, true, true);
                                }
                            }
                        }
                    }
                    else {
                        // No server packet on the context, so the launcher login proceeds without
                        // comparison.
                        requestResult = requestServerLogin(launcherUserId, launcherUserPwd, launcherServerAddress, "", String.valueOf(launcherPort), true, true, true);
                    }
                }
                else requestResult = false;
            }
            catch (Exception ex) {
                // Rethrowing skips the mode update below; the outer catch logs the exception and
                // the method returns false.
                requestResult = false;
                throw ex;
            }

            // Reached after each branch that neither returned early nor threw, including the popup
            // branches, so later starts use server mode.
            PlayerService.nMode = PlayerService.MODE_SERVER;

            SharedPreferences sharedPref = getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("APPLICATION_MODE", PlayerService.nMode);
            editor.commit();
        }
        catch (Exception ex) {
            Logger.error(this.getClass().getSimpleName(), "launcherStart Exception", ex);
        }
        finally {
            Logger.debug(this.getClass().getSimpleName(), "launcherStart result=" + requestResult);
        }

        return requestResult;
    }

    /**
     * Loads the saved favorites that updateFavoriteButton compares against; onCreate calls it
     * before the UI is built.
     */
    public void loadInitData() {
        Logger.debug(this.getClass().getSimpleName(), "loadInitData");
        // 즐겨찾기 리스트 load
        favoriteList = CommonPopup.loadFavoriteChannel(this);
    }

    /**
     * Dispatches popup results by request code. RESULT_OK sets activityResultReceived and applies
     * the returned choice; RESULT_CANCELED clears it and refreshes parts of the UI. On RESULT_OK
     * every branch except REQUEST_SETTINGS and REQUEST_LOGOUT reads extras from data directly, so
     * those popups must return an Intent with OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(this.getClass().getSimpleName(), "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);

        if (resultCode == Activity.RESULT_OK) {

            activityResultReceived = true;

            switch (requestCode) {

            // Looks the typed number up in the current context's channel list.
            case REQUEST_INPUT_CHANNEL_NUMBER: {
                final String result = data.getStringExtra(wtConst.RESULT);
                // An unknown number shows a centered toast and leaves the current channel
                // unchanged.
                ChannelInfoPacket channelInfoPacket = pttContext.findChannelFromChNo(result);

                if (channelInfoPacket != null) {
                    pttContext.setChannelInfo(channelInfoPacket);
                    pttContext.startChannel();
                }
                else {
                    Toast toast = Toast.makeText(WalkieTalkie.this, getString(R.string.S225), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                break;
            }
            case REQUEST_ENTER_PASSWD: {
                final String result = data.getStringExtra(wtConst.RESULT);
                // Surrounding spaces are trimmed before the password is set; the channel restarts
                // with it right away.
                pttContext.setChannelPassword(result.trim());
                pttContext.startChannel();
                break;
            }
            case REQUEST_CHANNEL_LIST: {
                // -1 is both the extra's default and the value meaning no selection; any other
                // index selects that channel and starts it.
                final int selectedIndex = data.getIntExtra(wtConst.RESULT, -1);

                if (Logger.isDebugEnabled()) {
                    Logger.debug(wtConst.TAGS, "REQUEST_CHANNEL_LIST RESULT = " + selectedIndex);
                }

                if (selectedIndex != -1) {
                    pttContext.setChannelInfoPacket(selectedIndex);
                    pttContext.startChannel();
                }

                break;
            }
            // Three cases: same server and same channel restarts it only if the player is stopped;
            // same server with another channel switches to it, from the loaded list if present,
            // else by requesting channel info; another server is allowed only in context "A",
            // where all players stop and every context is cleared first, and other contexts just
            // get a toast.
            case REQUEST_FAVORITE: {
                // The favorite arrives as a Parcelable inside the RESULT bundle and carries both
                // its server and channel packets.
                final Bundle bundle = data.getBundleExtra(wtConst.RESULT);
                FavoriteInfoPacket favoriteInfoPacket = bundle.getParcelable("FAVORITE_INFO");
                final ServerInfoPacket tempServerInfo = favoriteInfoPacket.serverPacket;
                final ChannelInfoPacket tempChannelInfo = favoriteInfoPacket.channelPacket;

                // The same server is recognised by equal server_url; the current server's URL must
                // be non-null.
                Logger.debug(this.getClass().getSimpleName(), "onActivityResult - curPttContext.serverInfoPacket=" + pttContext.getServerInfo());
                Logger.debug(this.getClass().getSimpleName(), "onActivityResult - curPttContext.stmConfig=" + pttContext.getStmConfig());
                Logger.debug(this.getClass().getSimpleName(), "onActivityResult - curPttContext.channelInfoPacket=" + pttContext.getChannelInfo());

                // 서버 url이 동일한 경우에
                if (pttContext.getServerInfo() != null && pttContext.getServerInfo().server_url.equals(tempServerInfo.server_url)) {
                    // 동일서버의 동일 채널인 경우이면
                    if (pttContext.getChannelInfo() != null && tempChannelInfo.chId.equals(pttContext.getChannelInfo().chId)) {
                        // 해당 채널이 접속되어 있는지 확인
                        if (pttContext.playerIsStarted == false) {
                            // 서버채널 리스트에서 해당 채널 정보를 재로딩
                            ChannelInfoPacket channelInfoPacket = pttContext.findChannelFromChUrl(tempChannelInfo.chUrl);

                            // Reloading from the server list uses the current packet for that URL
                            // rather than the saved copy in the favorite.
                            if (channelInfoPacket != null) {
                                pttContext.setChannelInfo(channelInfoPacket);
                                pttContext.startChannel();
                            }
                            else {
                                // Channel not in the loaded list: the favorite's server is set,
                                // the channel cleared, and the list fetched again.
                                pttContext.setServerInfo(tempServerInfo);
                                pttContext.setChannelInfo(null);
                                pttContext.requestChannelInfo();
                            }
                        }
                    }
                    else {
                        // 서버채널 리스트에서 해당 채널 정보를 재로딩
                        ChannelInfoPacket channelInfoPacket = pttContext.findChannelFromChUrl(tempChannelInfo.chUrl);

                        if (channelInfoPacket != null) {
                            pttContext.setChannelInfo(channelInfoPacket);
                            pttContext.startChannel();
                        }
                        else {
                            // 서버채널 리스트에 없는 채널 접속
                            setUIAllRefresh(tempServerInfo, null, tempChannelInfo);
                            // The screen is redrawn with the favorite's data first, then the
                            // context is pointed at the favorite's server with no channel until
                            // the new list arrives.
                            pttContext.setServerInfo(tempServerInfo);
                            pttContext.setChannelInfo(null);
                            pttContext.requestChannelInfo();
                        }
                    }
                }
                else {
                    // Switching servers through a favorite is allowed only from context "A"; in
                    // context "A" the favorite's channel is set directly before channel info is
                    // requested.
                    if ("A".equals(pttContext.ctxId)) {
                        // 현재 동작중인 모든 서비스를 중지, 서버 정보를 초기화, 채널 정보를 초기화
                        PTTContextManager.getInstance().requestPlayerStopAll();

                        // Server, config and channel are cleared in every context, so no context
                        // keeps data from the old server.
                        PTTContextManager.getInstance().setServerInfoAll(null);
                        PTTContextManager.getInstance().setStmConfigInfoAll(null);
                        PTTContextManager.getInstance().setChannelInfoAll(null);
                        setUIAllRefresh(tempServerInfo, null, tempChannelInfo);

                        pttContext.setServerInfo(tempServerInfo);
                        pttContext.setChannelInfo(tempChannelInfo);
                        pttContext.requestChannelInfo();
                    }
                    else {
                        showToast(R.string.S395);
                    }
                }

                break;
            }
            // Removing LOGO_PATH makes saveLogoPath download the new server's logo. Reselecting
            // the current server, unless its authType is AUTH_TYPE_9, stops only this context and
            // clears its channel and config; any other server stops all players and clears every
            // context. Channel info is requested in both cases.
            case REQUEST_SERVER_SEARCH: {
                Logger.debug(this.getClass().getSimpleName(), "onActivityResult REQUEST_SERVER_SEARCH");
                // 기존 로고 경로 삭제
                SharedPreferences sharedPref = getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove("LOGO_PATH");
                editor.commit();
                final Bundle bundle = data.getBundleExtra(wtConst.RESULT);
                final ServerInfoPacket serverInfoPacket = bundle.getParcelable("SERVER_INFO");

                // serverInfoPacket must be non-null and the current server_url must be non-null
                // for these comparisons.
                if (pttContext.getServerInfo() != null && pttContext.getServerInfo().server_url.equals(serverInfoPacket.server_url) && wtConst.AUTH_TYPE_9.equals(serverInfoPacket.authType) == false) {
                    pttContext.requestPlayerStop();

                    pttContext.setServerInfo(serverInfoPacket);
                    pttContext.setChannelInfo(null);
                    pttContext.setStmConfig(null);
                }
                else {
                    // 이전에 접속하지 않았던 서버인 경우, 모든 상태를 초기화
                    PTTContextManager.getInstance().requestPlayerStopAll();

                    // Clearing every context mirrors the favorite path for a new server, so no
                    // context points at the previous server.
                    PTTContextManager.getInstance().setServerInfoAll(null);
                    PTTContextManager.getInstance().setStmConfigInfoAll(null);
                    PTTContextManager.getInstance().setChannelInfoAll(null);

                    pttContext.setServerInfo(serverInfoPacket);
                }

                // Focus is taken off the name field so the keyboard does not stay up after the
                // popup closes.
                userNameEdit.clearFocus();

                if (serverNameView != null) {
                    serverNameView.setText(changeServerNameByCurLang());
                }

                pttContext.requestChannelInfo();
                break;
            }
            // A null data on OK means the settings popup closed without a result: the temporary
            // password is cleared, the user IDs too when tmp_LOAD_LOGIN_SAVE_CHECK is false,
            // connection states are saved, all players stop and message 99999 is sent. A result
            // string of "selectMode" or "Logout" is handled below.
            case REQUEST_SETTINGS: {
                Logger.debug(this.getClass().getSimpleName(), "REQUEST_SETTINGS data=" + data);

                if (data == null) {
                    SharedPreferences sharedPref = getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    if (sharedPref.getBoolean("tmp_LOAD_LOGIN_SAVE_CHECK", true) == false) {
                        editor.putString("userId", "");
                        editor.putString("tmp_userId", "");
                    }

                    editor.putString("tmp_userPasswd", "");
                    editor.commit();

                    // Connection states are saved before the players stop, so the saved state
                    // reflects the connections as they were before stopping.
                    PTTContextManager.getInstance().saveLastConnectedStatusAll();

                    PTTContextManager.getInstance().requestPlayerStopAll();

                    handler.sendEmptyMessage(99999);
                }
                else {
                    Logger.debug(this.getClass().getSimpleName(), "REQUEST_SETTINGS data=" + data);
                    final String result = data.getStringExtra(wtConst.RESULT);

                    // "selectMode" applies mode 0 (Bluetooth off, data cleared, mode selection)
                    // and rebuilds the controls; "Logout" runs the logout sequence; any other
                    // string does nothing.
                    if ("selectMode".equals(result)) {
                        applyApplicationMode(0);

                        setUIControlInit();
                    }
                    else if ("Logout".equals(result)) {
                        logoutProcess();
                    }
                }
                break;
            }
            // The returned user ID and password are copied into the server packet before it is set
            // and channel info is requested; the user ID is kept as LAST_SECURITY_ID.
            case REQUEST_SECURITY_LOGIN: {
                final Bundle bundle = data.getBundleExtra(wtConst.RESULT);
                final ServerInfoPacket serverInfoPacket = bundle.getParcelable("SERVER_INFO");
                serverInfoPacket.userId = bundle.getString("POPUP_USERID");
                serverInfoPacket.userPwd = bundle.getString("POPUP_USERPASSWD");

                pttContext.setServerInfo(serverInfoPacket);
                pttContext.requestChannelInfo();

                SharedPreferences sharedPref = getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("LAST_SECURITY_ID", serverInfoPacket.userId);
                editor.commit();
                break;
            }
            // Only an agreement saves the consent and starts with mode 1; a returned false leaves
            // the screen as it is.
            case REQUEST_SERVICE_AGREEMENT: {
                final boolean serviceAgreement = data.getBooleanExtra("isServiceAgreement", false);

                if (serviceAgreement) {
                    PlayerService.saveServiceAgreement(this, serviceAgreement);

                    startWalkieTalkie(1);
                }
                break;
            }
            // Without a button press the user left mode selection, so all players stop and message
            // 99999 is sent. General mode without a prior service agreement goes to the agreement
            // screen first; every other choice starts directly.
            case REQUEST_SELECT_MODE: {
                final boolean isClickBtn = data.getBooleanExtra("isClickBtn", false);

                if (isClickBtn) {
                    final int nMode = data.getIntExtra(wtConst.RESULT, 2);
                    Logger.debug(this.getClass().getSimpleName(), "REQUEST_SELECT_MODE nMode=" + nMode);

                    // The agreement result arrives as REQUEST_SERVICE_AGREEMENT; a cancel there
                    // reopens mode selection.
                    if (PlayerService.MODE_GENERAL == nMode && PlayerService.isServiceAgreement == false) {
                        startActivityForResult(this, ServiceAgreement.class, null, REQUEST_SERVICE_AGREEMENT);
                    }
                    else {
                        startWalkieTalkie(nMode);
                    }
                }
                else {
                    PTTContextManager.getInstance().requestPlayerStopAll();

                    handler.sendEmptyMessage(99999);
                }
                break;
            }
            // The returned bundle decides: a login button press tries the login, otherwise
            // EXIT_TYPE true (also the default) stops everything and EXIT_TYPE false returns to
            // mode selection.
            case REQUEST_LOGIN: {
                Logger.debug(this.getClass().getSimpleName(), "RESULT_OK REQUEST_LOGIN");
                final Bundle bundle = data.getBundleExtra(wtConst.RESULT);

                if (bundle.getBoolean("REQUEST_LOGIN_BUTTON", false) == true) {
                    // requestServerLogin returns false when neither an IP nor a domain was given,
                    // and login reopens then.
                    if (requestServerLogin(bundle.getString("POPUP_USERID"), bundle.getString("POPUP_USERPASSWD"), bundle.getString("POPUP_USERIP"), bundle.getString("POPUP_USERDOMAIN"), bundle.getString("AirPTTGWPort"), bundle.getBoolean("POPUP_SAVEID", true), bundle.getBoolean("POPUP_SAVEPW", false), bundle.getBoolean("POPUP_AUTOLOGIN", false)) == false) {
                        startLoginActivity(true);
                    }
                }
                else if (bundle.getBoolean("EXIT_TYPE", true) == true) {
                    PTTContextManager.getInstance().requestPlayerStopAll();

                    handler.sendEmptyMessage(99999);
                }
                else {
                    // Same path as "selectMode" in settings: mode 0, then a control rebuild.
                    applyApplicationMode(0);
                    setUIControlInit();
                }
                break;
            }
            case REQUEST_LOGOUT: {
                Logger.debug(this.getClass().getSimpleName(), "RESULT_OK REQUEST_LOGOUT");
                logoutProcess();
                break;
            }
            // Reached after the user confirms a launcher popup: stored data is cleared, then the
            // credentials kept by launcherStart are used; a failed request reopens login.
            case REQUEST_LAUNCHER: {
                Logger.debug(this.getClass().getSimpleName(), "RESULT_OK REQUEST_LAUNCHER");

                PlayerService.clearAllData(this, true);

                if (requestServerLogin(launcherUserId, launcherUserPwd, launcherServerAddress, "", String.valueOf(launcherPort), true, true, true) == false) {
                    startLoginActivity(true);
                }
                break;
            }
            default:
                break;
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancellation clears the flag, so the next onResume may show the server tutorial
            // again.
            activityResultReceived = false;

            switch (requestCode) {
            // After settings are cancelled, the GPS icon is enabled only when GPS is on and the
            // channel accepts location updates, then the display and buttons are redrawn; any
            // exception is printed and ignored.
            case REQUEST_SETTINGS: {
                try {
                    if (PlayerService.isGpsOn == true) {
                        if (pttContext.isLocationUpdatedChannel() == true) {
                            Logger.debug(this.getClass().getSimpleName(), "setting - GPS ON");
                            gpsIconView.setImageResource(R.drawable.com_ic_gps);
                        }
                        else {
                            Logger.debug(this.getClass().getSimpleName(), "setting - GPS OFF");
                            gpsIconView.setImageResource(R.drawable.com_ic_gps_disable);
                        }
                    }
                    else {
                        Logger.debug(this.getClass().getSimpleName(), "setting - GPS OFF");
                        gpsIconView.setImageResource(R.drawable.com_ic_gps_disable);
                    }

                    setUIDisplayAndButton(pttContext);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case REQUEST_FAVORITE: {
                // The favorite popup may have added or removed entries, so the list is reloaded
                // before the button is redrawn.
                favoriteList = CommonPopup.loadFavoriteChannel(this);
                updateFavoriteButton();
                break;
            }
            case REQUEST_CHAT: {
                // Closing chat refreshes only the chat badge; closing the PTT list below refreshes
                // only the PTT badge.
                setUIBadgeButton(true, false);
                break;
            }
            case REQUEST_PTT: {
                setUIBadgeButton(false, true);
                break;
            }
            case REQUEST_UPDATE_EXIT: {
                // Applies only when the current config requires an upgrade: data present on cancel
                // saves the connection state, stops everything and sends 99999; no data reopens
                // the update popup, so closing it without data brings it back.
                if (PlayerService.instance.isMustAppUpgrade(PTTContextManager.getInstance().getCurrentStmConfig())) {

                    if (data != null) {
                        pttContext.saveLastConnectedStatus(true);

                        PTTContextManager.getInstance().requestPlayerStopAll();

                        handler.sendEmptyMessage(99999);
                    }
                    else { // 취소 시에는
                        updatePopupCreate();
                    }
                }
                break;
            }
            case REQUEST_SERVICE_AGREEMENT: {
                // Declining the agreement returns to mode selection.
                startSelectModeActivity();
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Moves the whole task to the background instead of finishing, so the activity, its service
     * binding and the players stay alive.
     */
    @Override
    public void onBackPressed() {
        if (Logger.isInfoEnabled()) Logger.info(this.getClass().getSimpleName(), "onBackPressed");

        moveTaskToBack(true);
    }

    /**
     * Routes clicks from the views that setUIControlInit registers, by view id; FileLogger records
     * begin and end around each click.
     */
    @Override
    public void onClick(View v) {
        FileLogger.write("onclick", "begin", "id=" + v.getId());

        switch (v.getId()) {

        // A connected wired headset makes the click a no-op. Otherwise the speaker flips: turning
        // it on ends Bluetooth SCO when a headset is connected and no call is active, turning it
        // off restarts SCO under the same condition. The new state is saved, applied, sent to all
        // players, beeps are re-initialised and the button is redrawn.
        case R.id.btn_speaker:
            Logger.debug(wtConst.TAGS, "btn_speaker - audioManager.isSpeakerphoneOn()=" + audioManager.isSpeakerphoneOn() +
                         ", audioManager.isWiredHeadsetOn() = " + audioManager.isWiredHeadsetOn() +
                         " audioManager.isBluetoothScoOn() : " + audioManager.isBluetoothScoOn());

            // 유선 헤드셋이 연결 된 경우 스피커 설정 그자체를 변경하지 않는다.
            if (audioManager.isWiredHeadsetOn() == true) {
                break;
            }

            // The speaker state saved in PTTAudioManager is written before the audio route
            // changes, in both directions.
            Logger.debug(wtConst.TAGS, "audioManager.getMode() = " + audioManager.getMode() + " PlayerService.lastspeakerState = " + PlayerService.isSpeakerOn);

            if (audioManager.isSpeakerphoneOn() == false) {
                PTTAudioManager.getInstance().saveSpeakerState(true);

                if (PTTAudioManager.getInstance().isCalling() == false) {

                    // 블루투스 헤드셋이 연결되어 있고, 통화중이 아닌 경우 통신 종료 요청
                    if (PTTBTHeadsetManager.getInstance().isHeadsetConnected(this) == true) {
                        PTTBTHeadsetManager.getInstance().stopBluetoothSCO(audioManager);
                    }
                }

                // The route is switched whether or not a call is active; only the SCO step depends
                // on the call state.
                PTTAudioManager.getInstance().setSpeakerphoneOn(true);

                // 스피커 설정 통보
                PTTContextManager.getInstance().setPlayerSpeakerPhoneAll(true);
            }
            else {
                PTTAudioManager.getInstance().saveSpeakerState(false);

                if (PTTAudioManager.getInstance().isCalling() == false) {

                    // 전화통화 중이 아니면, 블루투스 헤드셋과 연결
                    if (PTTBTHeadsetManager.getInstance().isHeadsetConnected(this) == true) {
                        PTTBTHeadsetManager.getInstance().startBluetoothSCO(PTTAudioManager.getInstance().getAudioManager(), this);
                    }
                }

                PTTAudioManager.getInstance().setSpeakerphoneOn(false);

                // 스피커 설정 통보
                PTTContextManager.getInstance().setPlayerSpeakerPhoneAll(false);
            }

            // Beeps are set up again after the route change, so they play on the new output.
            PTTBeepManager.getInstance().initBeep();

            setUISpeakerButtonUpdate();

            break;
        // Opens the Bluetooth settings screen, reusing an instance already on top when there is
        // one.
        case R.id.btn_bluetooth:
            Logger.debug(wtConst.TAGS, "btn_bluetooth audioManager.isBluetoothScoOn() - " + audioManager.isBluetoothScoOn());

            // 블루투스 설정 화면으로 이동
            final Intent intent = new Intent(WalkieTalkie.this, BluetoothSetting.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            break;
        // In server mode the button opens an ExitPopup to confirm logout, whose OK arrives as
        // REQUEST_LOGOUT. In other modes, unless the name comes from the profile, the typed name
        // is cleaned, applied to all contexts and sent to the player info.
        case R.id.btn_save:

            if (PlayerService.MODE_SERVER == PlayerService.nMode) {
                // 로그아웃
                Bundle bundle = new Bundle();
                bundle.putString("TWO_BTN_VIEW_MODE", "TWO_BTN_LOGOUT");
                startActivityForResult(this, ExitPopup.class, bundle, REQUEST_LOGOUT);
            }
            else {
                if (pttContext.isProfileUserName() == false) {
                    Log.d(wtConst.TAGS, "btn_save");
                    userNameEdit.clearFocus();
                    speakerLayout.requestFocus();

                    // Commas and asterisks are removed and the result trimmed; for example " a,b*c
                    // " becomes "abc", and the field shows the cleaned text.
                    String userName = userNameEdit.getEditableText().toString().replaceAll(",", "").replaceAll("[*]", "").trim();
                    Logger.debug(wtConst.TAGS, "userName : " + userName);
                    userNameEdit.setText(userName);

                    PTTContextManager.getInstance().setUserNameAll(userName);

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // The keyboard is hidden after the name is applied; focus moves to the speaker
                    // layout first so the edit field loses it.
                    imm.hideSoftInputFromWindow(userNameEdit.getWindowToken(), 0);

                    updateMyInfo();
                }
            }
            break;
        // Switching to the next context is refused in any of the six listed lock states, channel
        // or group. Otherwise PTTContextManager supplies the next context, PlayerService is told,
        // and the controls and display are rebuilt for it.
        case R.id.btn_dual_change_channel: {
            Logger.debug(this.getClass().getSimpleName(), "btn_dual_change_channel");
            int lock = pttContext.getCurrentLockStatus();

            // lock 상태에서는 컨텍스트를 변경하지 않는다
            if (lock == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME ||
                lock == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING ||
                lock == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKING ||
                lock == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED_BY_ME ||
                lock == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING ||
                lock == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKING) {
                Logger.debug(this.getClass().getSimpleName(), "lock status=" + lock);
            }
            else {

                // The new context replaces the field here, so the rebuild below and every later
                // action use it.
                pttContext = PTTContextManager.getInstance().nextPTTContext();

                PlayerService.setCurrentPTTContext(pttContext);

                setUIControlInit();

                setUIAllRefresh(pttContext.getServerInfo(), pttContext.getStmConfig(), pttContext.getChannelInfo());
            }

            break;
        }
        // The button is disabled at once, so repeated taps are ignored until setUIDisplayAndButton
        // enables it again. A started player has its retry handler stopped before the stop
        // request; a stopped one cancels any pending retry and starts the channel.
        case R.id.btn_disconnect:
            Logger.debug(wtConst.TAGS, "btn_disconnect");

            if (disconnectButton.isEnabled()) {
                disconnectButton.setEnabled(false);

                Logger.debug(wtConst.TAGS, "btn_disconnect curPttContext.playerIsStarted=" + pttContext.playerIsStarted + ", isRetry=" + pttContext.isRetry());

                // Retries are stopped first, so a pending retry cannot reconnect right after the
                // stop.
                if (pttContext.playerIsStarted == true) {
                    // 접속 재시도를 먼저 중지한 후 접속 해제
                    pttContext.retryHandlerStop();

                    pttContext.requestPlayerStop();
                }
                else {

                    if (pttContext.isRetry()) {
                        pttContext.retryHandlerStop();
                        pttContext.startChannel();
                    }
                    else {
                        pttContext.startChannel();
                    }
                }
            }
            break;
        case R.id.btn_one_to_many: {
            FileLogger.write("BYE_GROUP_CHANNEL", "click bye groupConnect : " + pttContext.getGroupChannel().isGroupChannelConnected());

            // bye is sent only while a group channel is connected; otherwise the click does
            // nothing.
            if (pttContext.getGroupChannel().isGroupChannelConnected()) {
                pttContext.getGroupChannel().bye();
            }
            break;
        }
        // With group calling enabled, member info is cleared and a fresh player-info request is
        // sent before the member popup opens; otherwise CommonPopup type 21 opens and returns as
        // REQUEST_MEMBER_LIST.
        case R.id.btn_members_list: {
            Logger.debug(wtConst.TAGS, "btn_users_list");

            if (pttContext.isEnableGroupCall()) {
                pttContext.getMemberInfoList().clearMemberInfo();
                pttContext.player.sendPlayerInfo2(pttContext);

                Bundle bundle = new Bundle();
                startActivity(this, ChannelMembersPopup.class, bundle);
            }
            else {
                final Bundle bundle = new Bundle();
                bundle.putInt(wtConst.POPUP_TYPE, 21);
                startActivityForResult(this, CommonPopup.class, bundle, REQUEST_MEMBER_LIST);
            }
            break;
        }

        // Opens server search as CommonPopup type 0; the choice returns as REQUEST_SERVER_SEARCH.
        case R.id.btn_specific:
            Logger.debug(wtConst.TAGS, "btn_server_search");
            final Bundle bundle = new Bundle();
            bundle.putInt(wtConst.POPUP_TYPE, 0);

            startActivityForResult(this, CommonPopup.class, bundle, REQUEST_SERVER_SEARCH);
            break;
        // -1 steps back and 1 steps forward in the channel list; the channel restarts only when
        // setNextChannelInfoPacket returns true.
        case R.id.btn_changeChannel_left: {
            if (pttContext.setNextChannelInfoPacket(-1)) pttContext.startChannel();
            break;
        }
        case R.id.btn_changeChannel_right: {
            if (pttContext.setNextChannelInfoPacket(1)) pttContext.startChannel();
            break;
        }
        // Tapping the channel area opens the channel list popup.
        case R.id.rl_selectChannel:
            popupChannelList();
            break;
        // Opens favorites as CommonPopup type 3; a selection returns as REQUEST_FAVORITE, and a
        // cancel reloads the list.
        case R.id.btn_favorite:
            Logger.debug(wtConst.TAGS, "btn_favorite");

            final Bundle bundle2 = new Bundle();
            bundle2.putInt(wtConst.POPUP_TYPE, 3);

            startActivityForResult(this, CommonPopup.class, bundle2, REQUEST_FAVORITE);
            break;
        case R.id.btn_setting: {
            Logger.debug(wtConst.TAGS, "btn_setting");

            // Settings open only when a context exists and it uses the profile user name;
            // otherwise the click does nothing.
            if (pttContext != null && pttContext.isProfileUserName()) {
                final Bundle bundle1 = new Bundle();
                bundle1.putInt(wtConst.POPUP_TYPE, 4);

                startActivityForResult(this, CommonPopup.class, bundle1, REQUEST_SETTINGS);
            }
            break;
        }
        // Opens CommonPopup type 5; its cancel refreshes the PTT badge.
        case R.id.btn_ptt:
            Logger.debug(wtConst.TAGS, "btn_ptt");

            final Bundle bundle3 = new Bundle();
            bundle3.putInt(wtConst.POPUP_TYPE, 5);

            startActivityForResult(this, CommonPopup.class, bundle3, REQUEST_PTT);
            break;
        case R.id.btn_chat: {
            Logger.debug(wtConst.TAGS, "btn_chat");

            // The current channel's localized name goes to PlayerService with MSG_NOTI_NOTICKER
            // before the chat popup (type 6) opens.
            sendMessageToPlayerService(PlayerService.MSG_NOTI_NOTICKER, changeChannelNameByCurLang());

            final Bundle bundle4 = new Bundle();
            bundle4.putInt(wtConst.POPUP_TYPE, 6);

            startActivityForResult(this, CommonPopup.class, bundle4, REQUEST_CHAT);
            break;
        }
        // Opens the number entry popup; the typed number returns as REQUEST_INPUT_CHANNEL_NUMBER.
        case R.id.btn_go_to_channel: {
            Logger.debug(this.getClass().getSimpleName(), "btn_go_to_channel");

            final Bundle bundle0 = new Bundle();
            bundle0.putString(wtConst.POPUP_TYPE, wtConst.POPUP_TYPE_CHANNEL_NUM);
            startActivityForResult(this, TwoButtonEditPopup.class, bundle0, REQUEST_INPUT_CHANNEL_NUMBER);

            break;
        }
        // Only logs; the lock button acts through its touch listener set in initListener.
        case R.id.btn_lock: {
            Log.d(wtConst.TAGS, "btn_lock onClick");
            break;
        }

        default:
            break;
        }

        FileLogger.write("onclick", "end", "id=" + v.getId());
    }

    /**
     * The order of steps matters. instance is published first so static helpers can reach this
     * activity; the layout is inflated before labels are set; logging is configured once before
     * and once after the stored debug level is loaded; PTTContextManager is created before
     * pttContext is read; the service is started and bound before the UI is filled; and the login
     * path runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so static helpers called during creation find this activity.
        instance = this;

        // Logging is set up with false here and again with true after the debug level is loaded
        // below.
        PlayerService.setLogLevel(this, false);

        if (Logger.isInfoEnabled()) Logger.info(this.getClass().getSimpleName(), "onCreate");

        // Views are inflated before changeBtnLanguage and setContentView, which both use them.
        rootView = initLayout();

        Configuration config = getResources().getConfiguration();
        // screenLayout is read through reflection; if that fails, size keeps 1, which after
        // masking equals SCREENLAYOUT_SIZE_SMALL (1), so the screen counts as small. For example a
        // value of 0x12 masks to 2 and does not.
        int size = 1;
        try {
            size = config.getClass().getDeclaredField("screenLayout").getInt(config);
        }
        catch (Exception e) {
            // 읽지 못하면 기본값 유지
        }
        if ((size & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            isSmallScreen = true;
        }

        // 단말 번호 가져오기
        PlayerService.setPhoneNumber(WalkieTalkie.this);
        // Device data is loaded into PlayerService before the service is started below.
        PlayerService.loadCarrierName(WalkieTalkie.this);
        PlayerService.loadNetworkType(WalkieTalkie.this);
        // Both tutorial flags are loaded before onResume reads them.
        loadShowTutorialLockInfo(this);
        loadShowTutorialServerInfo(this);

        // The stored language is loaded and applied before the labels are set and the view is
        // shown, so the first frame uses it.
        CommonPopup.loadLanguage(this);
        setLocale(PlayerService.lang);
        changeBtnLanguage();

        // Content is set only after the labels are localized.
        setContentView(rootView);

        // 데이터 변경 버전 확인
        if (loadDataFormatVersion(this) < 2) {
            //저장된 옛날 데이터를 삭제한다.
            PlayerService.clearAllData(WalkieTalkie.this, true);
            // 현재버전을 저장해서 다음부터는 이렇게 루틴을 타지 않게 한다.
            saveDataForamtVersion(WalkieTalkie.this);
        }
        else {
            // Data already at version 2 marks a result as received, which keeps the server
            // tutorial from showing on the first onResume; with old data the flag stays false and
            // it may show.
            activityResultReceived = true;
        }

        // The stored debug level is loaded before the second setLogLevel call, which uses it.
        loadAppDebugModeLevel(this);

        PlayerService.setLogLevel(this, true);

        FileLogger.configure(this);

        FileLogger.write("WalkieTalkie", "onCreate", "begin");

        // Loads the stored application and view modes before any UI code reads them.
        loadSharedPreference(this);

        // Loads the saved login request into PlayerService's request fields, including
        // requestIsAutoLogin, which applyApplicationMode reads in mode 2.
        PlayerService.loadRequestLoginInfo(this);

        PlayerService.loadServiceAgreement(this);

        // Clears any force-exit flag left by a previous run.
        saveForceExit(false);

        // The handler is registered before the manager is created.
        PTTContextManager.getInstance().setWalkieTalkieHander(handler);

        // pttContext is read only after create, from the manager's current context.
        PTTContextManager.getInstance().create(this);
        pttContext = PTTContextManager.getInstance().getCurrentPTTContext();

        // The audio and key singletons are created before the speaker state and key handling below
        // use them.
        PTTAudioManager.getInstance().create(this);

        PTTKeyEvent.getInstance().create(this);

        // Audio Manager instance
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // On devices whose manufacturer string matches the one checked here, audio runs in
        // communication mode while the screen is resumed; onPause and onDestroy set normal mode
        // back.
        if (Build.MANUFACTURER.equalsIgnoreCase("bluebird")) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        // 서비스 시작, 바인드
        loadInitData();
        serviceIntent = new Intent(this, PlayerService.class);
        // Starting the service before binding keeps it running after onDestroy unbinds, since a
        // started service lives until it is stopped.
        startService(serviceIntent);

        // serviceBound guards against binding twice.
        doBindService();

        initListener();

        //설정 초기 데이터 로드
        PlayerService.isAutoForeground = CommonPopup.loadBoolean(this, "autoForeground", false);
        // Settings read into PlayerService with their defaults: autoForeground and
        // useDefinedPTTbtn false, GROUP_ENABLE, FRONT_PLAY and CUR_CHANNEL_CHAT_VIEW true.
        PlayerService.isUseDefinedPTTbtn = CommonPopup.loadBoolean(this, "useDefinedPTTbtn", false);
        PlayerService.isGroupAutoEnable = CommonPopup.loadBoolean(this, "GROUP_ENABLE", true);
        PlayerService.isALLPlay = CommonPopup.loadBoolean(this, "FRONT_PLAY", true);
        PlayerService.currentChannelChatViewing = CommonPopup.loadBoolean(this, "CUR_CHANNEL_CHAT_VIEW", true);

        // A connected wired headset forces the speaker off and saves that state; without one the
        // saved speaker state is restored.
        if (audioManager.isWiredHeadsetOn() == true) {
            // 유선 헤드셋이 연결된 상태이면 스피커를 끈다.
            PTTAudioManager.getInstance().saveSpeakerState(false);
            audioManager.setSpeakerphoneOn(false);
        }
        else {
            boolean speakerState = PTTAudioManager.getInstance().loadSpeakerState();
            PTTAudioManager.getInstance().setSpeakerphoneOn(speakerState);
        }

        // Controls are built and filled before the login path runs, so popups opened there sit
        // over a ready screen.
        setUIControlInit();
        setUIAllRefresh(pttContext.getServerInfo(), pttContext.getStmConfig(), pttContext.getChannelInfo());

        // 접속 방식 결정
        final String strLauncherUserId = getIntent().getStringExtra("UserId");
        if (strLauncherUserId == null || strLauncherUserId.length() <= 0) {
            // 실행 모드 설정
            applyApplicationMode(PlayerService.nMode);
        }
        else {
            // The launcher path runs only when the starting intent carries a non-empty UserId;
            // otherwise applyApplicationMode runs with the stored mode. A false result from
            // launcherStart opens login.
            if (launcherStart(getIntent(), true) == false) {
                startLoginActivity(true);
            }
        }

        try {
            // The Bluetooth manager gets the application context rather than the activity; a
            // failure is logged and creation goes on.
            PTTBluetoothManager pttBluetoothManager = PTTBluetoothManager.getInstance();
            pttBluetoothManager.setApplicationContext(getApplicationContext());
        }
        catch (Exception ex) {
            Logger.error(this.getClass().getSimpleName(), "PTTBluetoothManager Create Exception", ex);
        }

        FileLogger.write("WalkieTalkie", "onCreate", "end");
    }

    /**
     * Saves every context's connection state, restores normal audio mode on the matching devices,
     * unbinds the service and clears instance before the base class tears down, so static helpers
     * stop targeting this activity.
     */
    @Override
    protected void onDestroy() {
        if (Logger.isInfoEnabled()) Logger.info(this.getClass().getSimpleName(), "onDestroy");

        FileLogger.write("WalkieTalkie", "onDestroy", "begin");

        // Saved before unbinding, while the context manager still holds the live states.
        PTTContextManager.getInstance().saveLastConnectedStatusAll();

        if (Build.MANUFACTURER.equalsIgnoreCase("bluebird")) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        // The service was also started in onCreate, so unbinding here does not stop it.
        doUnbindService();

        instance = null;

        super.onDestroy();

        FileLogger.write("WalkieTalkie", "onDestroy", "end");
    }

    /**
     * Media play, pause and headset-hook keys return false, so they are not consumed here. In auto
     * and press-and-hold modes a mapped PTT key sends one lock request per press, and volume keys
     * change the stream when the seek bar is enabled; toggle mode consumes PTT downs and acts on
     * the release. Volume keys are consumed even with the seek bar disabled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug(this.getClass().getSimpleName(), "onKeyDown keyCode=" + keyCode + ", event.getAction()= " + event.getAction() + " repeating count : " + event.getRepeatCount());

        // Repeat count 1 or more means the key is held. For example the first down (count 0) sends
        // a lock, and the first repeat (count 1) sets the flag before the check below, so no
        // second lock is sent.
        if (isKeyPressing == false && event.getRepeatCount() >= 1) {
            isKeyPressing = true;
        }

        // Recorded before any early return, so the lock methods see the current key.
        lastKeyCode = keyCode;

        // These keys are left unhandled in both onKeyDown and onKeyUp.
        if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY == keyCode || KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode) {
            Logger.debug(this.getClass().getSimpleName(), "onKeyDown KeyEvent.KEYCODE_HEADSETHOOK return false");
            return false;
        }

        // getPTTKey returns -1 for keys not mapped as PTT; mapped keys and volume keys are
        // consumed, others fall through to the default handling.
        if (PlayerService.pttButtonType == PlayerService.PTT_BUTTON_LOCK_TYPE_AUTO || PlayerService.pttButtonType == PlayerService.PTT_BUTTON_LOCK_TYPE_PRESS_AND_HOLD) {
            int findPTTKeyCode = PTTKeyEvent.getInstance().getPTTKey(keyCode);

            Logger.debug(wtConst.TAGS, "onKeyDown findPTTKeyCode=" + findPTTKeyCode);

            if (-1 != findPTTKeyCode) {

                // A PTT mapping that resolves to HEADSETHOOK is not handled here and reaches the
                // default handling at the end.
                if (KeyEvent.KEYCODE_HEADSETHOOK != findPTTKeyCode) {

                    // Only the first down event of a press sends the lock request.
                    if (isKeyPressing == false) {
                        LockPress(2);
                    }

                    return true;
                }
            }
            else {

                // The volume change is applied, saved and the ringer mode updated before the seek
                // bar is redrawn from the saved value.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (volumeSeekBar != null && volumeSeekBar.isEnabled() == true) {
                        PTTAudioManager.getInstance().adjustStreamVolume(AudioManager.ADJUST_RAISE);
                        PTTAudioManager.getInstance().saveCurrentAudioVolume();
                        PTTAudioManager.getInstance().setRingerModeChanged();

                        setUISeekkBarUpdate();
                    }

                    // Consumed even when nothing changed, so the system volume panel does not
                    // react to the key.
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if (volumeSeekBar != null && volumeSeekBar.isEnabled() == true) {
                        PTTAudioManager.getInstance().adjustStreamVolume(AudioManager.ADJUST_LOWER);
                        PTTAudioManager.getInstance().saveCurrentAudioVolume();
                        PTTAudioManager.getInstance().setRingerModeChanged();

                        setUISeekkBarUpdate();
                    }

                    return true;
                }
            }
        }
        else if (PlayerService.pttButtonType == PlayerService.PTT_BUTTON_LOCK_TYPE_TOGGLE) {
            int findPTTKeyCode = PTTKeyEvent.getInstance().getPTTKey(keyCode);

            Logger.debug(wtConst.TAGS, "onKeyDown findPTTKeyCode=" + findPTTKeyCode);

            // Returning true keeps PTT downs from reaching the default handling.
            if (-1 != findPTTKeyCode) {
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (volumeSeekBar != null && volumeSeekBar.isEnabled() == true) {
                    PTTAudioManager.getInstance().adjustStreamVolume(AudioManager.ADJUST_RAISE);
                    PTTAudioManager.getInstance().saveCurrentAudioVolume();
                    PTTAudioManager.getInstance().setRingerModeChanged();

                    setUISeekkBarUpdate();
                }

                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (volumeSeekBar != null && volumeSeekBar.isEnabled() == true) {
                    PTTAudioManager.getInstance().adjustStreamVolume(AudioManager.ADJUST_LOWER);
                    PTTAudioManager.getInstance().saveCurrentAudioVolume();
                    PTTAudioManager.getInstance().setRingerModeChanged();

                    setUISeekkBarUpdate();
                }
                return true;
            }
        }

        // Keys not handled above, including any key when pttButtonType matches none of the three
        // modes, get the default behaviour.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This and the next two overrides only log and delegate to the base class.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Logger.debug(wtConst.TAGS, "onKeyLongPress keyCode = " + keyCode + " event = " + event.getAction());
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        Logger.debug(wtConst.TAGS, "onKeyMultiple keyCode = " + keyCode + " event = " + event.getAction());
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        Logger.debug(wtConst.TAGS, "onKeyShortcut keyCode = " + keyCode + " event = " + event.getAction());
        return super.onKeyShortcut(keyCode, event);
    }

    /**
     * Clears the held-key flag and records the key on every release. A cancelled event goes
     * straight to the default handling. A mapped PTT key releases the lock in auto and
     * press-and-hold modes and toggles it in toggle mode.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logger.debug(this.getClass().getSimpleName(), "onKeyUp keyCode = " + keyCode + " event = " + event.getAction());
        // Cleared first, so the next press sends its lock request again.
        isKeyPressing = false;
        lastKeyCode = keyCode;

        // A cancelled key release skips the PTT handling below.
        if (event.isCanceled()) {
            return super.onKeyUp(keyCode, event);
        }

        // Media keys are left unhandled here, as in onKeyDown.
        if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY == keyCode || KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode) {
            Logger.debug(this.getClass().getSimpleName(), "onKeyUp KeyEvent.KEYCODE_HEADSETHOOK return false");
            return false;
        }

        if (PlayerService.pttButtonType == PlayerService.PTT_BUTTON_LOCK_TYPE_AUTO || PlayerService.pttButtonType == PlayerService.PTT_BUTTON_LOCK_TYPE_PRESS_AND_HOLD) {
            int findPTTKeyCode = PTTKeyEvent.getInstance().getPTTKey(keyCode);
            Logger.debug(wtConst.TAGS, "onKeyUp findPTTKeyCode=" + findPTTKeyCode);

            // In auto and press-and-hold modes the release always sends unlock with source 2.
            if (-1 != findPTTKeyCode) {
                UnLockPress(2);
                return true;
            }
        }
        else if (PlayerService.pttButtonType == PlayerService.PTT_BUTTON_LOCK_TYPE_TOGGLE) {
            int findPTTKeyCode = PTTKeyEvent.getInstance().getPTTKey(keyCode);
            Logger.debug(wtConst.TAGS, "onKeyUp findPTTKeyCode=" + findPTTKeyCode);

            // In toggle mode the release is the only point where the lock state changes.
            if (-1 != findPTTKeyCode) {
                LockOrUnlockPress(2);
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Handles an intent delivered to the running activity. A non-empty launcher UserId retries
     * launcherStart and opens login on failure; otherwise mode NONE reopens mode selection, and
     * server mode without server info reopens login. Other modes do nothing here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (Logger.isInfoEnabled()) Logger.info(this.getClass().getSimpleName(), "onNewIntent");

        // Several lifecycle callbacks restore instance when it is null, so the static helpers keep
        // a target while this activity is alive.
        if (instance == null) {
            instance = this;
        }

        String strLauncherUserId = intent.getStringExtra("UserId");

        if (strLauncherUserId != null && strLauncherUserId.length() > 0) {
            // 접속 방식 결정
            if (launcherStart(intent, false) == false) {
                startLoginActivity(true);
            }
        }
        else {
            // Mode NONE still needs a choice, so mode selection opens again.
            if (PlayerService.nMode == PlayerService.MODE_NONE) {
                startSelectModeActivity();
            }
            else if (PlayerService.MODE_SERVER == PlayerService.nMode) {

                // Server mode with no server packet on the current context means no login has
                // completed.
                if (pttContext.getServerInfo() == null) {
                    startLoginActivity(true);
                }
            }
        }
    }

    /**
     * Restores normal audio mode on the matching devices and removes both tutorial overlays, which
     * onResume can add again.
     */
    @Override
    protected void onPause() {
        if (Logger.isInfoEnabled()) Logger.info(this.getClass().getSimpleName(), "onPause");

        if (instance == null) {
            instance = this;
        }

        FileLogger.write("WalkieTalkie", "onPause", "begin");

        // Undoes the communication mode set in onCreate and onResume for the same devices.
        if (Build.MANUFACTURER.equalsIgnoreCase("bluebird")) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        // Each overlay is removed only when it was created; the field keeps the reference.
        if (serverInfoPopup != null) {
            popupContainer.removeView(serverInfoPopup);
        }

        if (lockInfoPopup != null) {
            popupContainer.removeView(lockInfoPopup);
        }

        super.onPause();

        FileLogger.write("WalkieTalkie", "onPause", "end");
    }

    /**
     * Logs settings, sets communication mode on the matching devices, re-registers the media
     * button receiver, refreshes Bluetooth, speaker and ringer state, shows tutorials, and removes
     * pending message 18 from the service handler.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Logger.isInfoEnabled())
            Logger.info(this.getClass().getSimpleName(), "onResume PlayerService.isShowTutorailServerInfo : " + PlayerService.isShowTutorailServerInfo + " isActivityResult : " + activityResultReceived);

        if (instance == null) {
            instance = this;
        }

        FileLogger.write("WalkieTalkie", "onResume", "begin");

        // 단말기 권한등 등록된 설정파일 로깅
        if (PlayerService.instance != null) {
            // Writes the app's settings to the file log on every resume while the service exists.
            PlayerService.instance.fileLogWriteAppSettingInfo();
        }

        if (Build.MANUFACTURER.equalsIgnoreCase("bluebird")) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        // Start detecting button presses on the headset
        try {
            // Unregistering first leaves at most one registration after repeated resumes; a
            // failure in either step is logged.
            MediaButtonReceiver.getInstance().unregisterMediaButtonEvent(this);
            MediaButtonReceiver.getInstance().registerMediaButtonEvent(this);
        }
        catch (Exception ex) {
            Logger.error(this.getClass().getSimpleName(), "MediaButtonEventReceiver Exception", ex);
        }

        // Bluetooth and speaker views are redrawn, since their state may have changed while the
        // screen was hidden.
        setUIBluetoothButton();

        setUISpeakerButtonUpdate();

        // Ringer changes made outside the app are picked up here.
        if (PlayerService.instance != null) {
            PlayerService.instance.updateChangeRingerMode();
        }

        // The server tutorial shows when the view mode is not 2, the flag is still set and no
        // result has been received; the lock tutorial below needs the current player to be
        // started.
        if (2 != PlayerService.viewMode && PlayerService.isShowTutorailServerInfo == true && activityResultReceived == false) {
            showServerInfoTutorial();
        }

        PTTContext currentPTTContext = PTTContextManager.getInstance().getCurrentPTTContext();

        // Reads the current context from the manager rather than the field.
        if (currentPTTContext != null && currentPTTContext.playerIsStarted == true) {
            if (PlayerService.isShowTutorailLockInfo == true) {
                showLockInfoTutorial();
            }
        }

        // Clears any queued message 18 in the service handler while the screen is visible.
        if (PlayerService.instance != null && PlayerService.instance.serviceHandler != null) {
            PlayerService.instance.serviceHandler.removeMessages(18);
        }

        FileLogger.write("WalkieTalkie", "onResume", "end");
    }

    /**
     * Restores instance if it was cleared; nothing else happens here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Logger.isInfoEnabled()) Logger.info(this.getClass().getSimpleName(), "onStart");

        if (instance == null) {
            instance = this;
        }
    }

    /**
     * When the context's lock type is 0, leaving the screen sends an unlock with source 0; other
     * lock types keep the lock. pttContext must be non-null.
     */
    @Override
    protected void onStop() {

        super.onStop();
        if (Logger.isInfoEnabled()) Logger.info(this.getClass().getSimpleName(), "onStop");

        Logger.debug(this.getClass().getSimpleName(), "onStop curPttContext.getLockType()=" + pttContext.getLockType() +
                     ", curPttContext.getLastLockKeyCode()=" + pttContext.getLastLockKeyCode() +
                     ", PlayerService.pttButtonType=" + PlayerService.pttButtonType);

        // UnLockPress still checks that the lock button is enabled before sending.
        if (pttContext.getLockType() == 0) {
            UnLockPress(0);
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Persists isRead in the main preference file and marks the current channel read, which stops
     * showChannelNotification for that channel.
     */
    public void readNotification(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isRead", true);
        editor.commit();

        // The channel flag is set only when a channel exists; the preference is written in every
        // case.
        if (pttContext.getChannelInfo() != null) {
            pttContext.getChannelInfo().isRead = true;
        }
    }

    /**
     * Restores the normal lock button image; the selector resource supplies the pressed state.
     */
    public void requestLockReadyUI() {
        lockButton.setImageResource(R.drawable.com_btn_lock_selector);
    }

    /**
     * Copies the arguments into PlayerService's request fields, saves the user ID, IP and port,
     * then starts server discovery on the current context. A non-empty IP takes precedence: if
     * CommonUtil recognises an IP address it is stored as the full IP, else the same URL is stored
     * as a domain. The domain is used only when the IP is empty. Returns false when both are
     * empty, and no request is made.
     */
    public boolean requestServerLogin(String userId, String userPasswdHashed, String userIp, String userDomain,
                                      String userPort, boolean saveId, boolean savePw, boolean isRequestLogin) {
        Logger.debug(this.getClass().getSimpleName(), "requestServerLogin");

        boolean result = false;

        // The request fields are set before discovery starts, so later steps can read them from
        // PlayerService.
        PlayerService.isRequestLogin = true;
        PlayerService.requestUserId = userId;
        PlayerService.requestUserPwdHashed = userPasswdHashed;
        PlayerService.requestUserIp = userIp;
        PlayerService.requestUserDomain = userDomain;
        PlayerService.requestUserPort = userPort;
        PlayerService.requestUserIdSaved = saveId;
        PlayerService.requestUserPwSaved = savePw;
        PlayerService.requestIsAutoLogin = isRequestLogin;

        // The password argument is always "" and the three flags are fixed at true, false, false,
        // whatever the caller passed.
        PlayerService.saveRequestLoginInfo(this, PlayerService.requestUserId, "", PlayerService.requestUserIp, PlayerService.requestUserPort, true, false, false);

        // Defaults to true, so an empty IP counts as IP form; that branch is skipped anyway when
        // the IP is empty.
        boolean temIp = true;

        if (PlayerService.requestUserIp.equals("") == false) {
            temIp = CommonUtil.isIPAddress(PlayerService.requestUserIp);
        }

        // requestUserIp and requestUserDomain must be non-null here, since equals is called on
        // them; the launcher path passes "" for the domain.
        String domain = PlayerService.requestUserDomain.equals("") ? "" : PTTHttpClient.getURL(PlayerService.requestUserDomain, PlayerService.requestUserPort);

        String ip = PlayerService.requestUserIp.equals("") ? "" : PTTHttpClient.getURL(PlayerService.requestUserIp, PlayerService.requestUserPort);

        // A non-empty IP wins even when a domain was also given.
        if (ip.equals("") == false) {
            result = true;

            // Both branches pass the URL built from the IP field; only how it is stored and
            // searched differs.
            if (temIp == true) { // IP형태이면,
                pttContext.getPTTInfo().setFullIp(ip);
                pttContext.findServerUsingIP(5);
            }
            else { // 도메인 형태이면,
                pttContext.getPTTInfo().setFullDoamin(ip);
                pttContext.findServerUsingDomain(5);
            }
        }
        else if (domain.equals("") == false) {

            // Domain-only path, taken when no IP was given.
            result = true;

            pttContext.getPTTInfo().setFullDoamin(domain);
            pttContext.findServerUsingDomain(5);
        }

        return result;
    }

    /**
     * Sends message with obj to the service's handler; any failure, including a missing service
     * instance or handler, is caught and printed, and the message is not sent.
     */
    public void sendMessageToPlayerService(int message, Object obj) {
        try {
            final Message msg = Message.obtain(null, message);
            msg.obj = obj;
            // PlayerService.instance and its serviceHandler must both exist for delivery.
            PlayerService.instance.serviceHandler.sendMessage(msg);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the screen for pttContext: favorite button, prev and next buttons from the given
     * config and channel, both badges, Bluetooth, display, and the lock area of every context.
     * Then server mode turns userSaveButton into logout and shows the group-bye button, while
     * other modes show save and server search.
     */
    public void setUIAllRefresh(ServerInfoPacket serverInfoPacket, IxnoNor stmConfig, ChannelInfoPacket channelInfoPacket) {
        Logger.debug(WalkieTalkie.class.getSimpleName(), "setUIAllRefresh curPttContext=" + pttContext);
        Logger.debug(WalkieTalkie.class.getSimpleName(), "setUIAllRefresh serverInfoPacket=" + serverInfoPacket);
        Logger.debug(WalkieTalkie.class.getSimpleName(), "setUIAllRefresh stmConfig=" + stmConfig);
        Logger.debug(WalkieTalkie.class.getSimpleName(), "setUIAllRefresh channelInfoPacket=" + channelInfoPacket);
        Logger.debug(WalkieTalkie.class.getSimpleName(), "setUIAllRefresh getPTTInfo=" + pttContext.getPTTInfo());

        // The favorite button is redrawn first, from the current channel of pttContext.
        updateFavoriteButton();

        setUIPrevOrNextButton(stmConfig, channelInfoPacket);

        setUIBadgeButton(true, true);

        setUIBluetoothButton();

        setUIDisplayAndButton(pttContext);

        // Each context in the manager is drawn with type 1104 and its own locker data; the
        // selected context updates lockButton, any other updates contextViewB.
        for (PTTContext eachPTTContext : (Collection<PTTContext>) PTTContextManager.getInstance().getPTTContextList()) {
            Logger.debug(WalkieTalkie.class.getSimpleName(), "setUIAllRefresh isEnableGroupCall=" + eachPTTContext.isEnableGroupCall());
            setUILockChannel(eachPTTContext, 1104,
                             eachPTTContext.getLockerID(), eachPTTContext.getLockerName(),
                             eachPTTContext.getLockerLocation());
        }

        // Server mode uses userSaveButton for logout, so it is enabled and styled for that here.
        if (PlayerService.MODE_SERVER == PlayerService.nMode) {
            userSaveButton.setBackgroundResource(R.drawable.com_btn_logout_selector);
            userSaveButton.setText(R.string.S288);
            userSaveButton.setTextColor(Color.WHITE);
            userSaveButton.setEnabled(true);

            groupByeButton.setVisibility(View.VISIBLE);
            serverSearchButton.setVisibility(View.GONE);
        }
        else {
            userSaveButton.setBackgroundResource(R.drawable.com_btn_user_save_selector);
            userSaveButton.setText(R.string.appui_save);

            groupByeButton.setVisibility(View.GONE);
            serverSearchButton.setVisibility(View.VISIBLE);

            // Outside server mode the group-bye button is hidden and also disabled.
            groupByeButton.setEnabled(false);

            // Server search is enabled only in context "A", matching the favorite path that allows
            // a server change only there.
            if ("A".equals(pttContext.ctxId)) {
                serverSearchButton.setEnabled(true);
            }
            else {
                serverSearchButton.setEnabled(false);
            }

            // A profile-supplied name cannot be edited and saved, so save is disabled then.
            if (pttContext.isProfileUserName() == true) {
                userSaveButton.setEnabled(false);
            }
            else {
                userSaveButton.setEnabled(true);
            }
        }
    }

    /**
     * Refreshes the chat badge, the PTT badge, or both. Counts are read from the chat and PTT
     * databases only when the context has server and channel info; otherwise the last
     * PlayerService value is shown. Counts of 100 or more show as "99+", for example 250; zero
     * hides the badge.
     */
    public void setUIBadgeButton(boolean isUpdateChat, boolean isUpdatePtt) {

        Logger.debug(this.getClass().getSimpleName(), "setUIBadgeButton PlayerService.chatBadge=" + PlayerService.chatBadge + ", PlayerService.pttBadge=" + PlayerService.pttBadge);
        Logger.debug(this.getClass().getSimpleName(), "setUIBadgeButton curPttContext.getServerInfo=" + pttContext.getServerInfo() + ", curPttContext.getChannelInfo=" + pttContext.getChannelInfo());

        if (isUpdateChat == true) {

            // Sums badge counts over all channels, not only the current one.
            if (pttContext.getServerInfo() != null && pttContext.getChannelInfo() != null) {
                ChatDBHelper chatDBHelper = ChatDBHelper.getInstance(this, PlayerService.CHAT_DB_VERSION);
                PlayerService.chatBadge = chatDBHelper.getBadgeCountOnAllChannel(chatDBHelper.getReadableDatabase()); // 배지 업데이트
            }

            String chat_num_text = "";
            int inputNum = PlayerService.chatBadge;

            // The cap is applied for display only; PlayerService.chatBadge keeps the real count.
            if (inputNum >= 100) {
                chat_num_text = "+";
                inputNum = 99;
            }

            // Visibility uses INVISIBLE rather than GONE, so the badge keeps its space in the
            // layout.
            if (PlayerService.chatBadge == 0) {
                chatBadgeView.setText("");
                chatBadgeView.setVisibility(View.INVISIBLE);
            }
            else {
                chatBadgeView.setText(Integer.toString(inputNum) + chat_num_text);
                chatBadgeView.setVisibility(View.VISIBLE);
            }
        }

        if (isUpdatePtt == true) {

            // Same rule as the chat badge, using the PTT database and PlayerService.pttBadge.
            if (pttContext.getServerInfo() != null && pttContext.getChannelInfo() != null) {
                PTTDBHelper pttDBHelper = PTTDBHelper.getInstance(this, PlayerService.PTT_DB_VERSION);
                PlayerService.pttBadge = pttDBHelper.getBadgeCountOnAllChannel(pttDBHelper.getReadableDatabase());
            }

            int tempBadgeCount = 99;
            int inputNum = PlayerService.pttBadge;
            String ptt_num_text = "";

            // 99 plus "+" is the display cap for any count of 100 or more.
            if (inputNum >= 100) {
                ptt_num_text = "+";
                inputNum = tempBadgeCount;
            }

            if (PlayerService.pttBadge == 0) {
                pttBadgeView.setText("");
                pttBadgeView.setVisibility(View.INVISIBLE);
            }
            else {
                pttBadgeView.setText(Integer.toString(inputNum) + ptt_num_text);
                pttBadgeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The button stays enabled whether or not Bluetooth is connected; only the background changes,
     * so the settings screen can always be opened.
     */
    public void setUIBluetoothButton() {
        if (PTTBluetoothManager.getInstance().isConnectedBluetooth() == true) {
            bluetoothButton.setBackgroundResource(R.drawable.com_btn_blutooth_selector);
            bluetoothButton.setEnabled(true);
        }
        else {
            bluetoothButton.setBackgroundResource(R.drawable.com_btn_blutooth_disable);
            bluetoothButton.setEnabled(true);
        }
    }

    /**
     * Applies fixed settings, redraws the group, volume and speaker controls, picks the two
     * context icons for pttContext.ctxId, updates visibility and registers this activity as the
     * click listener. Icon pairs: "A" and any unknown id use bg2 and bg4, "B" uses bg2 and bg3,
     * "1_1" uses bg4 and bg3.
     */
    public void setUIControlInit() {
        Logger.debug(this.getClass().getSimpleName(), "setUIControlInit - curPttContext=" + pttContext);

        //user id 50자 제한
        InputFilter[] FilterArray = new InputFilter[1];
        // Names longer than 50 characters are cut at input.
        FilterArray[0] = new InputFilter.LengthFilter(50);
        userNameEdit.setFilters(FilterArray);

        // The font is loaded from assets on each call and applied only to the channel number.
        Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/ds_digib.ttf");
        channelNumberView.setTypeface(myTypeface);

        // Group buttons depend on the current lock status, so they are refreshed on every rebuild.
        setUIGroupListButtonUpdate();

        setUIGroupConnectButtonUpdate();

        setUISeekkBarUpdate();

        setUISpeakerButtonUpdate();

        contextViewA.setEnabled(false);
        contextViewB.setEnabled(false);

        // Defaults equal the "A" pair, so an unrecognised ctxId draws like "A".
        int backgroundA = R.drawable.com_icon_ctx_bg2;
        int backgroundB = R.drawable.com_icon_ctx_bg4;

        if ("A".equals(pttContext.ctxId)) {
            backgroundA = R.drawable.com_icon_ctx_bg2;
            backgroundB = R.drawable.com_icon_ctx_bg4;
        }
        else if ("B".equals(pttContext.ctxId)) {
            backgroundA = R.drawable.com_icon_ctx_bg2;
            backgroundB = R.drawable.com_icon_ctx_bg3;
        }
        else if ("1_1".equals(pttContext.ctxId)) {
            backgroundA = R.drawable.com_icon_ctx_bg4;
            backgroundB = R.drawable.com_icon_ctx_bg3;
        }

        contextViewA.setBackgroundResource(backgroundA);
        contextViewB.setBackgroundResource(backgroundB);

        // Visibility is updated before listeners are attached; the listeners do not depend on it.
        updateViewModeVisibility();

        // Registering here rather than once means the same listener is set again on each rebuild,
        // which replaces the previous one.
        userSaveButton.setOnClickListener(this);
        prevChannelButton.setOnClickListener(this);
        nextChannelButton.setOnClickListener(this);
        goToChannelButton.setOnClickListener(this);
        dualChannelButton.setOnClickListener(this);
        oneToOneButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
        channelListLayout.setOnClickListener(this);
        serverSearchButton.setOnClickListener(this);
        groupByeButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        pttButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        memberListButton.setOnClickListener(this);
    }

    /**
     * Fills names, numbers and status icons. Channel data comes from context, while the user name
     * and the ctxId checks for backgrounds use the field pttContext; callers pass pttContext. The
     * channel number is chNo when set, else chId, and a connected group channel's name replaces
     * the channel name.
     */
    public void setUIDisplayAndButton(PTTContext context) {
        boolean isEnableGroupCall = context.isEnableGroupCall();

        Logger.debug(WalkieTalkie.class.getSimpleName(), "setUIDisplayAndButton isEnableGroupCall=" + isEnableGroupCall);

        // The server name is always the fixed default, since changeServerNameByCurLang ignores its
        // arguments.
        String userId = pttContext.getUserName();
        String serverName = changeServerNameByCurLang(context.getServerInfo(), "");
        String channel_name = PlayerService.getChannelNameString(this, context);

        String channel_num = "";
        String sip_text = "";
        int z_order = R.drawable.com_sub_contextbutton_on_select;
        int b_z_order = R.drawable.com_btn_allow_disable_a;
        int top_padding = 0;
        int bottom_padding = 0;

        // The people count is set before the other fields and is "" when the context has no player
        // info.
        setUIPeopleCount(context);

        if (context.getChannelInfo() != null) {

            // tot of 0 or less leaves the total text empty, which hides the member icon further
            // down.
            if (context.getChannelInfo().tot > 0) {
                sip_text = Integer.toString(context.getChannelInfo().tot);
            }

            // An empty chNo falls back to chId, so some identifier is shown whenever a channel
            // exists.
            if (context.getChannelInfo().chNo != null && context.getChannelInfo().chNo.length() > 0) {
                channel_num = context.getChannelInfo().chNo;
            }
            else {
                channel_num = context.getChannelInfo().chId;
            }
        }

        // While connected to a group channel, its name takes the place of the channel name.
        if (context.getGroupChannel().isGroupChannelConnected()) {
            channel_name = context.getGroupChannel().getGroupChannelName();
        }

        userNameEdit.setText(userId);
        serverNameView.setText(serverName);

        channelNameView.setText(channel_name);

        channelNumberView.setText(channel_num);

        totalCountView.setText(sip_text);

        // Only "A" and "B" change these defaults; "1_1" keeps the initial backgrounds. View mode 1
        // uses the sub-context background, other modes the state selector.
        if ("A".equals(pttContext.ctxId)) {
            z_order = 1 == PlayerService.viewMode ? R.drawable.com_sub_contextbutton_on_select : R.drawable.com_context_state_on_selector;

            b_z_order = isEnableGroupCall == true ? R.drawable.com_btn_allow_enable_a : R.drawable.com_btn_allow_disable_a;
        }
        else if ("B".equals(pttContext.ctxId)) {
            z_order = 1 == PlayerService.viewMode ? R.drawable.com_sub_contextbutton_con_select : R.drawable.com_context_state_con_selector;
            b_z_order = isEnableGroupCall == true ? R.drawable.com_btn_allow_enable_b : R.drawable.com_btn_allow_disable_b;
        }

        // View mode 1 uses no padding; any other mode adds 8 dp above and below, converted to
        // pixels.
        top_padding = 1 == PlayerService.viewMode ? 0 : CommonUtil.getDpToPixel(this, 8);
        bottom_padding = 1 == PlayerService.viewMode ? 0 : CommonUtil.getDpToPixel(this, 8);

        channelInfoPanel.setPadding(0, top_padding, 0, bottom_padding);
        channelInfoPanel.setBackgroundResource(z_order);

        // These icons get fixed images each time; their visibility is set from the channel flags
        // below.
        statusIconView.setImageResource(R.drawable.com_ic_square_blue);
        signalIconView.setImageResource(R.drawable.com_ic_connected);

        privateIconView.setImageResource(R.drawable.com_ic_private);
        recordIconView.setImageResource(R.drawable.com_ic_recodable);
        totalIconView.setImageResource(R.drawable.com_ic_member);
        dualChannelButton.setBackgroundResource(b_z_order);

        // Without channel info the four icons keep their previous visibility.
        if (context.getChannelInfo() != null) {

            if (context.getChannelInfo().isEncrypted == true) {
                encryptIconView.setVisibility(View.VISIBLE);
            }
            else {
                encryptIconView.setVisibility(View.INVISIBLE);
            }

            if (context.getChannelInfo().isPrivate == true) {
                privateIconView.setVisibility(View.VISIBLE);
            }
            else {
                privateIconView.setVisibility(View.INVISIBLE);
            }

            if (context.getChannelInfo().isRecordable == true) {
                recordIconView.setVisibility(View.VISIBLE);
            }
            else {
                recordIconView.setVisibility(View.INVISIBLE);
            }

            // The member icon follows the total text, so a channel with tot 0 hides it.
            if (!sip_text.isEmpty()) {
                totalIconView.setVisibility(View.VISIBLE);
            }
            else {
                totalIconView.setVisibility(View.INVISIBLE);
            }
        }

        // The GPS icon shows only when LocationUpdate is non-empty and parses as true, and GPS is
        // not "disable" in any letter case. Boolean.valueOf accepts only "true" ignoring case, so
        // "yes" hides it. The image reflects whether GPS is on.
        if (context.getStmConfig() != null && context.getStmConfig().provisionInfoPacket != null && context.getStmConfig().provisionInfoPacket.LocationUpdate.length() > 0) {

            if (PlayerService.isGpsOn == true) {
                gpsIconView.setImageResource(R.drawable.com_ic_gps);
            }
            else {
                gpsIconView.setImageResource(R.drawable.com_ic_gps_disable);
            }

            // LocationUpdate must be non-null for the length check above.
            if ("disable".equalsIgnoreCase(context.getStmConfig().provisionInfoPacket.GPS) == false && Boolean.valueOf(context.getStmConfig().provisionInfoPacket.LocationUpdate) == true) {
                gpsIconView.setVisibility(View.VISIBLE);
            }
            else {
                gpsIconView.setVisibility(View.INVISIBLE);
            }
        }
        else {
            gpsIconView.setVisibility(View.INVISIBLE);
        }

        // The button is enabled in both states; its background alone shows whether the player has
        // started.
        if (context.playerIsStarted == true) {
            disconnectButton.setEnabled(true);
            disconnectButton.setBackgroundResource(R.drawable.com_btn_disconnect_selector);
        }
        else {
            disconnectButton.setEnabled(true);
            disconnectButton.setBackgroundResource(R.drawable.com_btn_connect_selector);
        }

        // Context "1_1" hides the channel list, shows a disabled one-to-one button and disables
        // connect; other contexts show the channel list.
        if ("1_1".equals(context.ctxId)) {
            channelListLayout.setVisibility(View.GONE);
            oneToOneButton.setVisibility(View.VISIBLE);
            disconnectButton.setEnabled(false);
            oneToOneButton.setEnabled(false);
        }
        else {
            channelListLayout.setVisibility(View.VISIBLE);
            oneToOneButton.setVisibility(View.GONE);
        }

        updateViewModeVisibility();
    }

    /**
     * Group bye is enabled only while a group channel is connected and the lock status is
     * group-unlocked; nothing changes when the context or its group channel is missing.
     */
    public void setUIGroupConnectButtonUpdate() {
        if (pttContext != null && pttContext.getGroupChannel() != null) {
            final int lockType = pttContext.getCurrentLockStatus();

            // Any other lock status disables bye, so bye is blocked while someone in the group
            // holds or requests the lock.
            if (pttContext.getGroupChannel().isGroupChannelConnected() && lockType == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED) {
                groupByeButton.setEnabled(true);
            }
            else {
                groupByeButton.setEnabled(false);
            }
        }
    }

    /**
     * The member list is disabled while this device is locking or holds the lock, channel or
     * group; other states enable it. pttContext must be non-null.
     */
    public void setUIGroupListButtonUpdate() {
        final int lockType = pttContext.getCurrentLockStatus();

        if (lockType == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING
            || lockType == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED_BY_ME
            || lockType == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING
            || lockType == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME) {
            memberListButton.setEnabled(false);
        }
        else {
            memberListButton.setEnabled(true);
        }
    }

    /**
     * Works out whether a context is receiving: with its player started, nType 1127 (group
     * connected) or 1122 (not connected) forces it, otherwise a controller showing the matching
     * locked or locked-by-me state does. The selected context drives lockButton and the locker
     * texts; any other context drives contextViewB.
     */
    public void setUILockChannel(PTTContext eachPTTContext, int nType, String lockId, String lockName, String lockLocation) {
        boolean isRecieving = false;
        int layout_bg = R.drawable.com_sub_contextbox1_off_selector;
        final int lockType = eachPTTContext.getCurrentLockStatus();

        // A stopped player is never receiving, whatever nType says.
        if (eachPTTContext.playerIsStarted) {
            if (eachPTTContext.getGroupChannel().isGroupChannelConnected()) {

                // In a group channel only the group lock states count, and without a group only
                // the channel lock states count.
                if (nType == 1127 || (eachPTTContext.player != null &&
                                      eachPTTContext.player.getController() != null &&
                                      ((lockType == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED) || (lockType == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED_BY_ME)))) {
                    isRecieving = true;
                }
            }
            else {

                if (nType == 1122 ||
                    (eachPTTContext.player != null &&
                     eachPTTContext.player.getController() != null &&
                     ((lockType == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED) || (lockType == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME)))) {
                    isRecieving = true;
                }
            }
        }

        // 현재 선택된 컨텍스트
        if (eachPTTContext.ctxId.equals(pttContext.ctxId)) {

            // True only for ctxId "B", which uses the box2 background; every other context keeps
            // box1.
            if (!"A".equals(pttContext.ctxId) && "B".equals(pttContext.ctxId)) {
                layout_bg = R.drawable.com_sub_contextbox2_off_selector;
            }

            // A stopped player shows the not-in-use image and disables the button.
            if (eachPTTContext.playerIsStarted == true) {

                if (isRecieving == true) {

                    // lock 권한이 나에게 할당되었다면 애니메이션을 시작한다
                    if (lockId.equals(eachPTTContext.getServerInfo().userId) == true) {
                        // lockId equal to this user's ID means this device holds the lock, so the
                        // button animates; lockId and the server info must be non-null.
                        lockButton.setImageResource(R.drawable.com_btn_lock_anim);

                        AnimationDrawable frameAnimation = (AnimationDrawable) lockButton.getDrawable();
                        frameAnimation.start();
                    }
                    else {
                        // Someone else holds the lock: the button is disabled and the holder's
                        // name and location are shown.
                        lockerNameView.setEnabled(true);
                        lockButton.setEnabled(false);
                        lockButton.setImageResource(R.drawable.com_btn_allow_disable);
                        lockerNameView.setText(lockName);
                        // Location is "lat|lon" and shows only when non-empty; each part is parsed
                        // and truncated to an int, so "37.56|126.97" shows an underlined "37N
                        // 126E". The value must contain a "|", since index 1 of the split is read.
                        if (lockLocation != null && (lockLocation.equals("") == false || lockLocation.length() != 0)) {
                            // "위도|경도" 형식
                            String lat_str = lockLocation.split("\\|")[0];
                            String lon_str = lockLocation.split("\\|")[1];

                            String bullet = "<u>" + (int) Double.parseDouble(lat_str) + "N " + (int) Double.parseDouble(lon_str) + "E</u>";
                            lockerLocationView.setText(Html.fromHtml(bullet));
                        }
                        else {
                            lockerLocationView.setText("");
                        }

                        // When call functions are supported and locked, the button stays disabled
                        // too.
                        if (pttContext.isCallFunctionSupproted() && pttContext.isCallFunctionLocked()) {
                            lockButton.setEnabled(false);
                        }
                    }
                }
                else {
                    // Not receiving: the idle background chosen above is shown as the button image
                    // and the button is enabled.
                    lockButton.setImageResource(layout_bg);
                    lockerNameView.setText("");
                    lockerLocationView.setText("");
                    lockButton.setEnabled(true);
                }
            }
            else {
                lockButton.setImageResource(R.drawable.com_btn_lock_not_use);
                lockButton.setEnabled(false);
                lockerNameView.setText("");
                lockerLocationView.setText("");
            }
        }
        // 다른 컨텍스트
        else {
            // Any context other than the selected one is drawn in contextViewB.
            Logger.debug(WalkieTalkie.class.getSimpleName(), "setUILockChannel pttContext.ctxId=" + eachPTTContext.ctxId + ", curPttContext.ctxId=" + pttContext.ctxId);

            int receivingBackground;
            int idleBackground;
            // "A" uses its own receiving animation and bg3; every other id uses the "B" animation
            // and bg4.
            if ("A".equals(eachPTTContext.ctxId)) {
                receivingBackground = R.drawable.com_ctx_a_receiving_anim;
                idleBackground = R.drawable.com_icon_ctx_bg3;
            }
            else {
                receivingBackground = R.drawable.com_ctx_b_receiving_anim;
                idleBackground = R.drawable.com_icon_ctx_bg4;
            }

            // A running player is enabled; it animates while receiving and shows the idle
            // background otherwise.
            if (eachPTTContext.playerIsStarted == true) {
                if (isRecieving == true) {
                    contextViewB.setBackgroundResource(receivingBackground);

                    // The background must be an AnimationDrawable for this cast; the animation is
                    // started after it is set.
                    AnimationDrawable frameAnimation2 = (AnimationDrawable) contextViewB.getBackground();
                    frameAnimation2.start();
                    contextViewB.setEnabled(true);
                }
                else {
                    contextViewB.setBackgroundResource(idleBackground);
                    contextViewB.setEnabled(true);
                }
            }
            else {
                contextViewB.setBackgroundResource(idleBackground);
                contextViewB.setEnabled(false);
            }
        }
    }

    /**
     * The parameter shadows the field, so the count comes from the context passed in; a null
     * context or null player info shows "".
     */
    public void setUIPeopleCount(PTTContext pttContext) {
        String cntStr = "";

        if (pttContext != null && pttContext.playerInfo != null) {
            cntStr = pttContext.playerInfo.getDisplayPlayerCountString();
        }

        peopleCountView.setText(cntStr);
    }

    /**
     * Enables prev and next from the channel's position in the config's list. Both are disabled
     * with no config, no channel, or fewer than two channels. The first position disables prev,
     * the last disables next; for example index 4 of 5 channels enables prev only.
     */
    public void setUIPrevOrNextButton(IxnoNor stmConfig, ChannelInfoPacket channelInfoPacket) {
        // channelInfoList must be non-null when the config exists.
        if (stmConfig == null || channelInfoPacket == null || stmConfig.channelInfoList.size() == 0 || 1 == stmConfig.channelInfoList.size()) {
            prevChannelButton.setEnabled(false);
            nextChannelButton.setEnabled(false);
            return;
        }

        // The index is looked up by URL in the current context, not in the config passed in.
        int index = pttContext.findChannelIndexFromChUrl(channelInfoPacket.chUrl);

        // A result of 0 or below, including -1 if that is returned for an unknown URL, is treated
        // as the first channel.
        if (index <= 0) {
            prevChannelButton.setEnabled(false);
            nextChannelButton.setEnabled(true);
        }
        else if (index >= stmConfig.channelInfoList.size() - 1) {
            prevChannelButton.setEnabled(true);
            nextChannelButton.setEnabled(false);
        }
        else {
            prevChannelButton.setEnabled(true);
            nextChannelButton.setEnabled(true);
        }
    }

    /**
     * Sets the seek bar from PTTAudioManager's maximum and saved volume, scaled by 10. The bar is
     * enabled only in normal ringer mode, with a different drawable in each case.
     */
    public void setUISeekkBarUpdate() {
        Logger.debug(this.getClass().getSimpleName(), "setUISeekkBarUpdate");

        int audioMaxVolume = PTTAudioManager.getInstance().getStreamMaxVolume();
        int audioVolume = PTTAudioManager.getInstance().loadAudioVolume();

        Logger.debug(this.getClass().getSimpleName(), "setUISeekkBarUpdate audioMaxVolume=" + audioMaxVolume + ", audioVolume=" + audioVolume);

        // Scaling by 10 gives finer steps: a maximum of 15 and a saved volume of 7 give max 150
        // and progress 70.
        volumeSeekBar.setMax(audioMaxVolume * 10);
        volumeSeekBar.setProgress(audioVolume * 10);

        Resources res = getResources();
        // The old drawable's bounds are captured before the swap and applied to the new one
        // afterwards, so the new progress drawable keeps the same size and position.
        Rect bounds = volumeSeekBar.getProgressDrawable().getBounds();

        // Outside normal ringer mode the bar is disabled, and the key handlers then leave the
        // volume alone.
        if (PTTAudioManager.getInstance().isRingerModeNormal()) {
            volumeSeekBar.setEnabled(true);
            volumeSeekBar.setProgressDrawable(res.getDrawable(R.drawable.com_audio_seekbar_selector));
        }
        else {
            volumeSeekBar.setEnabled(false);
            volumeSeekBar.setProgressDrawable(res.getDrawable(R.drawable.com_audio_seekbar_disable));
        }

        // Must follow setProgressDrawable, since the bounds belong to the drawable now set.
        volumeSeekBar.getProgressDrawable().setBounds(bounds);
    }

    /**
     * Reads the actual speakerphone state from AudioManager, not the saved preference, so the
     * button matches the real route.
     */
    public void setUISpeakerButtonUpdate() {
        Logger.debug(this.getClass().getSimpleName(), "setUISpeakerButtonUpdate PTTAudioManager.getInstance().isBluetoothScoOn() : " + PTTAudioManager.getInstance().isBluetoothScoOn() +
                     " audioManager.isSpeakerphoneOn()=" + audioManager.isSpeakerphoneOn() +
                     ", PlayerService.isSpeakerOn=" + PlayerService.isSpeakerOn);

        // The speaker layout background switches together with the button.
        if (audioManager.isSpeakerphoneOn() == true) {
            speakerButton.setBackgroundResource(R.drawable.com_btn_speaker_on_selector);
            speakerLayout.setBackgroundResource(R.drawable.com_main_item_s2);
        }
        else {
            speakerButton.setBackgroundResource(R.drawable.com_btn_speaker_off_selector);
            speakerLayout.setBackgroundResource(R.drawable.com_main_item_s1);
        }
    }

    /**
     * isGooglePlayServicesAvailable returns 0 (ConnectionResult.SUCCESS) when the services are
     * usable; any other code shows a toast instead of the map. The locker's name and location go
     * to MapActivity in the bundle.
     */
    public void showGoogleMapActivity(String name, String location) {
        // Google Play Service를 사용할 수 없는 경우
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(WalkieTalkie.this) != 0) {
            showToast(R.string.S408);
        }
        else {
            final Bundle bundle = new Bundle();
            bundle.putString("POPUP_LOCKER_NAME", name);
            bundle.putString("POPUP_LOCKER_LOCATION", location);

            Intent intent = new Intent(this, MapActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(wtConst.BUNDLE, bundle);
            startActivity(intent);
        }
    }

    /**
     * Shows the progress dialog using this activity as its context.
     */
    public void showProgress() {
        showProgress(this);
    }

    /**
     * Any previous dialog is dismissed first, so one dialog at most is tracked. The back key may
     * cancel it and a DialogCancelListener reacts to that, while touching outside does not cancel;
     * failures are logged.
     */
    public void showProgress(Context context) {
        try {
            hideProgress();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting...");
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogCancelListener(this));
            progressDialog.show();
        }
        catch (Exception ex) {
            Logger.error(this.getClass().getSimpleName(), "showProgress contex : " + context, ex);
        }
    }

    /**
     * All toast helpers center the toast on screen; the int forms resolve the string resource
     * first.
     */
    public void showToast(int msgId) {
        showToast(msgId, Toast.LENGTH_SHORT);
    }

    public void showToast(int msgId, int duration) {
        final String str = getString(msgId);
        showToast(str, duration);
    }

    /**
     * Uses LENGTH_SHORT; the overload below takes the duration from the caller.
     */
    public void showToast(String msg) {
        Toast toast = Toast.makeText(WalkieTalkie.this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showToast(String msg, int duration) {
        Toast toast = Toast.makeText(WalkieTalkie.this, msg, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Persists nMode, then: MODE_NONE stops all players and sends message 99999; MODE_GENERAL
     * applies the mode and rebuilds the screen; MODE_SERVER opens login with EXIT_TYPE false and
     * rebuilds. Any other value is only saved.
     */
    public void startWalkieTalkie(int nMode) {
        Logger.debug(this.getClass().getSimpleName(), "startWalkieTalkie nMode=" + nMode);
        PlayerService.nMode = nMode;

        SharedPreferences sharedPref = getSharedPreferences(WalkieTalkie.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("APPLICATION_MODE", PlayerService.nMode);
        editor.commit();

        // The same stop-all and message 99999 sequence as the exit paths in onActivityResult.
        if (nMode == PlayerService.MODE_NONE) {
            PTTContextManager.getInstance().requestPlayerStopAll();

            handler.sendEmptyMessage(99999);
        }
        else if (PlayerService.MODE_GENERAL == nMode) {

            // applyApplicationMode stores the mode again before acting on it.
            applyApplicationMode(nMode);
            setUIControlInit();
            setUIAllRefresh(pttContext.getServerInfo(), pttContext.getStmConfig(), pttContext.getChannelInfo());
        }
        else if (PlayerService.MODE_SERVER == nMode) {

            // 기본 로그인창으로 이동
            startLoginActivity(false);
            // The screen is rebuilt right after login opens, so it is ready when login returns.
            setUIControlInit();
            setUIAllRefresh(pttContext.getServerInfo(), pttContext.getStmConfig(), pttContext.getChannelInfo());
        }
    }

    /**
     * With server info, stores this user's ID and name in the player info and shows a confirmation
     * toast; without it nothing happens.
     */
    public void updateMyInfo() {
        if (pttContext.getServerInfo() != null) {
            pttContext.playerInfo.putPlayerInifo(pttContext.getServerInfo().userId, pttContext.getUserName());

            Toast toast = Toast.makeText(WalkieTalkie.this, getString(R.string.S393), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Opens CommonPopup type 11; its close returns as REQUEST_UPDATE_EXIT on the cancelled path.
     */
    public void updatePopupCreate() {
        final Bundle bundle = new Bundle();
        bundle.putInt(wtConst.POPUP_TYPE, 11);

        startActivityForResult(this, CommonPopup.class, bundle, REQUEST_UPDATE_EXIT);
    }

    /**
     * Updates the logo for any config, including null, then checks for an upgrade only when a
     * provision packet exists.
     */
    public void applyStmConfig(IxnoNor stmConfig) {
        saveLogoPath(stmConfig);

        if (stmConfig != null && stmConfig.provisionInfoPacket != null) {
            applicationUpgrade(stmConfig);
        }
    }

    /**
     * Uses the current channel of pttContext to decide which of prev and next to enable.
     */
    public void updateChannelList(IxnoNor stmConfig) {
        setUIPrevOrNextButton(stmConfig, pttContext.getChannelInfo());
    }

    /**
     * Public entry that hides the server tutorial and records it as seen.
     */
    public void updateTutorial() {
        hideServerInfoTutorial();
    }

    /**
     * Public entry that hides the lock tutorial and records it as seen.
     */
    public void updateLockInfo() {
        hideLockInfoTutorial();
    }

    /**
     * Removes the progress dialog and shows the channel's notification if it is unread.
     */
    public void onPlayerStart() {
        hideProgress();
        showChannelNotification();
    }

    /**
     * Removes the progress dialog, then clears the server name, disables connect and reopens
     * login.
     */
    public void onResponseFail() {
        hideProgress();
        goLogout(true);
    }

    /**
     * Changes only the locale; labels already on screen keep their text until set again.
     */
    public void setBtnHelpHome(String lang) {
        setLocale(lang);
    }

    /**
     * Unregisters media buttons, destroys the context, beep and audio singletons, finishes
     * activities through RootActivityManager (this one too when finishWalkieTalkie is true), and
     * closes the file logger last.
     */
    public void release(boolean finishWalkieTalkie) {
        Logger.debug(this.getClass().getSimpleName(), "release finishWalkieTalkie=" + finishWalkieTalkie);

        try {
            MediaButtonReceiver.getInstance().unregisterMediaButtonEvent(this);
        }
        catch (Exception ex) {
            Logger.error(this.getClass().getSimpleName(), "MediaButtonEventReceiver Exception", ex);
        }

        PTTContextManager.getInstance().destroy();
        PTTBeepManager.getInstance().destroy();
        PTTAudioManager.getInstance().destroy();

        // Runs after the singletons are destroyed, so finishing activities do not use them
        // afterwards.
        RootActivityManager.activityAllFinish(finishWalkieTalkie);

        // Closed last, after the other release steps.
        FileLogger.destory();
    }

    /**
     * Plain holder of public fields. The public ones start null except chPassword, which starts
     * empty rather than null.
     */
    public static class PlayerInitInfo {
        public Context context = null;
        public ServerInfoPacket curServer = null;
        public ChannelInfoPacket curChannel = null;
        public ProvisionInfoPacket provision = null;
        public AuthPacket authPacket = null;
        public String chPassword = "";
        String RequestLoginIp;
        String RequestLoginDomain;
        String RequestLoginPort;
        String ProvisionVersion = "0";
        String PlantVersion = "0";
        String retryCount;
        String regularTime;
        String TibrServer;
        String TibrName;
        String TibrService;
        String LogoImgVersion = "0000000000";
        String Logo;
    }
}

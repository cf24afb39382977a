/*
 * Runs a floating overlay menu from a background service and turns key broadcasts, icon taps and
 * slider moves into audio settings. onCreate builds the menu through MenuViewFactory, whose logo,
 * left and right view callbacks inflate the layouts and assign the view fields that the other
 * methods use. Local broadcasts reach handleIntent, which sets menuMode (0 logo, 1 effect, 2 voice
 * changing, 3 background music, 4 mix, 5 volume) and calls the panel, move and confirm methods.
 * The left and right panels mirror each other and keep separate wheel indexes, and
 * confirmSelection picks one side by the logo's hint location. Choices are stored in ConfigStore
 * and reach other parts by local broadcasts or AudioEngine control calls.
 */
package ai.fenrinia.myzenia.service;

import app.file.LogUtil;
import app.file.DecimalUtil;
import app.file.ConfigStore;

import ai.fenrinia.myzenia.MyApp;
import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.BackGroundBeans;
import ai.fenrinia.myzenia.beans.ChangingBeans;
import ai.fenrinia.myzenia.beans.EffectBeans;
import ai.fenrinia.myzenia.ui.activity.MainActivity;
import ai.fenrinia.myzenia.view.MyWheelAdapter;

import sdk.audio.usb.util.AudioEngine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.jaygoo.widget.OnRangeChangedListener;
import com.google.gson.reflect.TypeToken;
import com.jaygoo.widget.RangeSeekBar;
import com.jaygoo.widget.VerticalRangeSeekBar;
import com.wx.wheelview.widget.WheelView;
import com.yw.game.floatmenu.customfloat.BaseFloatDailog;

import java.util.ArrayList;
import java.util.List;

/**
 * 浮窗生命周期服务
 */

public class FloatService extends Service {
    /**
     * Which volume row moveLeft and moveRight change and showVolumeSection highlights: 1 is the
     * music-stream row (single3), 2 huatong (single2), 3 background (single4) and 4 zhibo
     * (single1). It is static, so it keeps its value for as long as the process lives, across
     * service instances.
     */
    static public int volumeSelector =1;
    /**
     * Position in effectBeansList that moveLeft and moveRight step, using the same wrap rule as
     * effectWheelIndex. It is set to -1 each time a move or confirm reloads the effect list while
     * the menu is collapsed.
     */
    static public int effectIndex=-1;
    public LocalBroadcastManager broadcastManager;
    public BaseFloatDailog floatMenu;
    public Context context;
    public Resources resources;
    public AudioManager audioManager;
    public ActionReceiver actionReceiver;
    public VolumeReceiver volumeReceiver;
    /**
     * Counts how many times in a row the same voice-changing entry has been confirmed. With
     * CLOSE_VOICE_CHANGING_VIEW_AFATER_DOUBLE_CONFIRM set, a count above 0 after a confirm closes
     * the menu, and handleIntent resets it on any key that arrives outside mode 2.
     */
    public int changeCount =0;
    /**
     * True after a confirm of any voice-changing entry except index 0. loadMixValue clears it, and
     * refreshMenuIcons shows the sfx playing icon from it.
     */
    public boolean voiceChangingOn =false;
    /**
     * Set by confirming an ordinary background track. It is cleared by confirming the empty entry
     * or by the hide_floating_bgm broadcast, and it drives the BGM playing icon together with
     * externalMusicOn.
     */
    public boolean bgmOn =false;
    /**
     * Mirrors whether mixValue is above 0.0001, as set by saveMixValue and loadMixValue.
     */
    public boolean mixOn =false;
    /**
     * Toggled by confirming the start or stop external-music entries. It decides which of the two
     * labels updateExternalMusicBean and updateBackgroundItem write into the hideable BGM entry.
     */
    public boolean externalMusicOn =false;
    /**
     * Each Handler takes the looper of the thread that builds the service, so the posted runnables
     * run on that thread. Keeping one handler per runnable lets each removeCallbacks cancel only
     * its own pending post.
     */
    public Handler menuHandler = new Handler();
    public Handler volumeHandler = new Handler();
    public Handler volumeHandler2 = new Handler();
    public Handler volumeHandler3 = new Handler();
    public Handler fadeHandler = new Handler();
    /**
     * Closes through the service's own close broadcast, which handleIntent receives as case 0.
     * Going that way also resets menuMode to MENU_LOGO instead of only collapsing the view.
     */
    public Runnable closeMenuRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent("ai.fenrinia.myzenia.action_close_text_floating_menu");
            broadcastManager.sendBroadcast(intent);
        }
    };
    /**
     * Runs 200 ms after the last zhibo slider change and broadcasts the most recent single1Result
     * as a float. The slider listener assigns single1Result before it posts this runnable, so the
     * string is set by the time it is parsed.
     */
    public Runnable zhiboVolumeRunnable = new Runnable() {
        @Override
        public void run() {
           Intent intent = new Intent("ai.fenrinia.myzenia.action_volume_zhibo");
            intent.putExtra("single1result",Float.parseFloat(single1Result));
           broadcastManager.sendBroadcast(intent);
        }
    };
    /**
     * The huatong counterpart of zhiboVolumeRunnable. It sends the latest single2Result under the
     * extra key single2result.
     */
    public Runnable huatongVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent("ai.fenrinia.myzenia.action_volume_huatong");
            intent.putExtra("single2result",Float.parseFloat(single2Result));
            broadcastManager.sendBroadcast(intent);
        }
    };
    /**
     * Unlike the other three volume runnables, this one sets the music stream volume directly
     * through AudioManager instead of sending a broadcast.
     */
    public Runnable sfxVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Converts the 0..1 fraction to the nearest stream step. With a maximum of 15, "0.73"
            // gives 10.95, which becomes 11.
            int streamVolume = Math.round(Float.parseFloat(single3Result) * streamMaxVolume);

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    };
    /**
     * Posted on fadeHandler 200 ms after the last background slider change. It broadcasts the
     * latest single4Result.
     */
    public Runnable bgmVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent("ai.fenrinia.myzenia.action_volume_bgm");
            intent.putExtra("single4result",Float.parseFloat(single4Result));
            broadcastManager.sendBroadcast(intent);
        }
    };
    /**
     * Right-side icon row, assigned in getRightView. The left-side set below mirrors it, and
     * refreshMenuIcons gives both sets the same images.
     */
    public ImageView rightLogoIcon;
    public ImageView rightVemojiIcon;
    public ImageView rightBgmIcon;
    public ImageView rightSfxIcon;
    public ImageView rightMixIcon;
    public ImageView rightVolumeIcon;
    public ImageView rightSettingIcon;
    public ImageView leftLogoIcon;
    public ImageView leftVemojiIcon;
    public ImageView leftBgmIcon;
    public ImageView leftSfxIcon;
    public ImageView leftMixIcon;
    public ImageView leftVolumeIcon;
    public ImageView leftSettingIcon;
    /**
     * Left wheel selection in effect mode. When the logo sits on the LEFT side, confirmSelection
     * uses it directly as the index into effectBeansList.
     */
    public int effectWheelIndex =0;
    /**
     * Panel shown when the menu is collapsed to its logo; setMenuVisible swaps it with
     * circleMenuFrame and expandedPanel.
     */
    public LinearLayout logoPanel;
    /**
     * Current panel: 0 logo only, 1 effect wheel, 2 voice-changing wheel, 3 background-music
     * wheel, 4 mix slider, 5 volume sliders. Only 0 and 1 have named constants; the other values
     * are written as literals throughout.
     */
    public int menuMode = 0;
    /**
     * The only view in the logo layout that gets the library's touch listener. onLogoViewClick
     * checks its visibility to decide whether to collapse.
     */
    public FrameLayout circleMenuFrame;
    public LinearLayout expandedPanel;
    /**
     * Indicators on the logo view; refreshMenuIcons shows each one only while its matching on flag
     * is set.
     */
    public  ImageView playingSfxIcon;
    public ImageView playingBgmIcon;
    public ImageView playingMixIcon;
    public WheelView leftLoopView;
    public LinearLayout leftLoopPanel;
    public LinearLayout leftVolumePanel;
    /**
     * Last position reported by the left wheel's selection listener. The right wheel's listener is
     * empty, so only the left wheel updates it.
     */
    public int floatIndex;
    /**
     * Four slider rows per side: single1 zhibo, single2 huatong, single3 music stream, single4
     * background. Each row has a 0..1 bar, a value text holding the whole percent, a label and a
     * row layout that showVolumeSection highlights.
     */
    public VerticalRangeSeekBar leftSingle1Seek;
    public TextView leftSingle1ValueText;
    public TextView leftSingle1Label;
    public LinearLayout leftSingle1Row;
    public VerticalRangeSeekBar leftSingle2Seek;
    public TextView leftSingle2ValueText;
    public TextView leftSingle2Label;
    public LinearLayout leftSingle2Row;
    public VerticalRangeSeekBar leftSingle3Seek;
    public TextView leftSingle3ValueText;
    public TextView leftSingle3Label;
    public LinearLayout leftSingle3Row;
    public VerticalRangeSeekBar leftSingle4Seek;
    public TextView leftSingle4ValueText;
    public TextView leftSingle4Label;
    public LinearLayout leftSingle4Row;
    public VerticalRangeSeekBar leftMixSeek;
    public TextView leftMixValueLabel;
    /**
     * Right-side panels. The loaders and the show methods set their visibility together with their
     * left-side twins so that only one of loop, volume or mix shows on each side.
     */
    public LinearLayout rightVolumePanel;
    public LinearLayout rightLoopPanel;
    public LinearLayout rightMixPanel;
    public TextView rightMixValueText;
    public ImageView rightTypeIcon;
    public TextView rightSingle1Label;
    public TextView rightSingle1ValueText;
    public VerticalRangeSeekBar rightSingle1Seek;
    public LinearLayout rightSingle1Row;
    public TextView rightSingle2Label;
    public TextView rightSingle2ValueText;
    public VerticalRangeSeekBar rightSingle2Seek;
    public LinearLayout rightSingle2Row;
    public TextView rightSingle3Label;
    public TextView rightSingle3ValueText;
    public VerticalRangeSeekBar rightSingle3Seek;
    public LinearLayout rightSingle3Row;
    public TextView rightSingle4Label;
    public TextView rightSingle4ValueText;
    public VerticalRangeSeekBar rightSingle4Seek;
    public VerticalRangeSeekBar rightMixSeek;
    public WheelView rightLoopView;
    public LinearLayout rightSingle4Row;
    public ImageView logoIcon;
    public ImageView logoVemojiIcon;
    public ImageView logoBgmIcon;
    public ImageView logoSfxIcon;
    public ImageView logoMixIcon;
    public ImageView logoVolumeIcon;
    public ImageView logoSettingIcon;
    public ImageView leftTypeIcon;
    /**
     * Set false by the hide broadcast, and while it is false handleIntent ignores every key
     * action. onStartCommand and the show broadcast set it back to true.
     */
    public boolean menuShowing =true;
    /**
     * The effect and logo-only values of menuMode.
     */
    private static  final int MENU_EFFECT =1;
    private static  final int MENU_LOGO =0;
    /**
     * Parsed from the JSON lists in ConfigStore. The wheel names are built from them in the same
     * order, so a wheel index doubles as a list index when confirmSelection looks up the bean.
     */
    public List<ChangingBeans> changingBeansList=new ArrayList<>();
    public List<BackGroundBeans> backGroundBeansList=new ArrayList<>();
    public List<EffectBeans> effectBeansList=new ArrayList<>();
    /**
     * lastChangingIndex holds the previously confirmed voice index. showChangingPanel sets it to
     * -1 on entry, so the first confirm in a fresh panel never counts as a repeat.
     */
    public  int lastChangingIndex=0;
    public  int changingIndex=0;
    /**
     * Left wheel positions for the voice, BGM and mix modes. setupLoopWheel reloads them from the
     * saved VOICE_CHANGING_TYPE, BGM_TYPE and MIX_TYPE values.
     */
    public  int changingWheelIndex=0;
    public  int bgmWheelIndex=0;
    public  int mixWheelIndex=0;
    /**
     * Two-decimal strings from the four volume sliders, such as "0.73". The volume runnables parse
     * them when they fire.
     */
    public String single1Result;
    public String single2Result;
    public String single3Result;
    public String single4Result;
    public LinearLayout leftMixPanel;
    public String mixResult;
    /**
     * Float copies of the slider values that moveLeft and moveRight step by 0.05 before setting
     * them on both sides' bars.
     */
    public float zhiboVolume;
    public float huatongVolume;
    public float sfxVolumeLevel;
    public float bgmVolume;
    public float mixValue;
    /**
     * One style object shared by both wheels. A colour set for one mode, or by the right wheel's
     * click listener, is in this object for both wheels.
     */
    public WheelView.WheelViewStyle wheelStyle=new  WheelView.WheelViewStyle();
    /**
     * Item texts for the left wheel, refilled by each loader before setupLoopWheel runs.
     */
    public ArrayList<String> wheelNames=new ArrayList<>();
    /**
     * Item texts for the right wheel. The loaders fill it with the same names as wheelNames.
     */
    public ArrayList<String> rightWheelNames=new ArrayList<>();
    /**
     * Right wheel positions, stepped in step with their left-side twins in moveLeft and moveRight.
     */
    public int rightEffectWheelIndex =0;
    public  int rightChangingWheelIndex=0;
    public  int rightBgmWheelIndex=0;
    public  int rightMixWheelIndex=0;
    /**
     * onCreate
     */
    @Override
    public void onCreate() {
        // setMenuVisible and refreshMenuIcons below use view fields assigned in the
        // MenuViewFactory callbacks, which is why the menu is created before them.
        super.onCreate();
        Log.e("FloatService","onCreate-->");
        context=this;
        resources =getResources();
        // Used for the music-stream volume reads and writes in syncSfxVolume, sfxVolumeRunnable
        // and both panel builders.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        actionReceiver = new ActionReceiver();
        // The system volume receiver is registered before the menu exists. Its onReceive reads
        // rightSingle3ValueText, which is assigned in getRightView.
        registerVolumeReceiver();
        createFloatMenu();
        // Starts expanded: the circle frame and expanded panel are shown and the logo-only panel
        // is hidden.
        setMenuVisible(true);
        // Announces on the local bus that the floating menu is showing.
        Intent intent = new Intent("ai.fenrinia.myzenia.action_floating_menu_showing");
        broadcastManager.sendBroadcast(intent);
        // Key actions and menu-control actions share this one filter. handleIntent separates them
        // by action string.
        IntentFilter actionFilter= new IntentFilter();
        actionFilter.addAction("ai.fenrinia.myzenia.action_key_changing");
        actionFilter.addAction("ai.fenrinia.myzenia.action_key_bgm");
        actionFilter.addAction("ai.fenrinia.myzenia.action_key_round_up");
        actionFilter.addAction("ai.fenrinia.myzenia.action_key_round_confirm");
        actionFilter.addAction("ai.fenrinia.myzenia.action_key_round_down");
        actionFilter.addAction("ai.fenrinia.myzenia.action_key_volume");
        actionFilter.addAction("ai.fenrinia.myzenia.action_key_mix");
        actionFilter.addAction("ai.fenrinia.myzenia.action_hide_floatring_menu");
        actionFilter.addAction("ai.fenrinia.myzenia.action_show_floatring_menu");
        // LocalService sends hide_floating_bgm when a single-play BGM ends, and music_complete when
        // it moves on to the next or same track. The hide_floating_mix and hide_floating_st actions
        // are received, but handleIntent returns for them without any change.
        actionFilter.addAction("ai.fenrinia.myzenia.action_hide_floating_bgm");
        actionFilter.addAction("ai.fenrinia.myzenia.action_hide_floating_mix");
        actionFilter.addAction("ai.fenrinia.myzenia.action_hide_floating_st");
        actionFilter.addAction("ai.fenrinia.myzenia.action_music_complete");
        actionFilter.addAction("ai.fenrinia.myzenia.action_close_text_floating_menu");
        broadcastManager.registerReceiver(actionReceiver,actionFilter);

        // Pushes the saved mix level to AudioEngine and switches off the soundtouch, reverb and
        // aEffect paths before the icons are drawn from the resulting flags.
        loadMixValue();
        refreshMenuIcons();
        Log.e("FloatService","onCreate-->end");
    }

    @Override
    public void onDestroy() {
        // The local receiver is removed through the LocalBroadcastManager and the system one
        // through the context, each from the object it was registered with.
        super.onDestroy();
        Log.e("FloatService","onDestroy>--");
        releaseMenu();
        broadcastManager.unregisterReceiver(actionReceiver);
        context.unregisterReceiver(volumeReceiver);
    }

    /**
     * @param intent 接收数据
     * @param flags 标志位图
     * @param startId 任务id
     * @return START_NOT_STICKY
     */
    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command marks the menu as showing. START_NOT_STICKY means the system does not
        // recreate the service after killing it unless start requests are still pending.
        Log.e("FloatService","onStartCommand()-->");
        menuShowing =true;
        return Service.START_NOT_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs by being started.
        return null;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Dismisses the menu and drops the reference. Calling it again is harmless because of the null
     * check.
     */
    public void releaseMenu() {
        if (floatMenu != null) {
            floatMenu.dismiss();
            floatMenu = null;
        }
    }
    public final void createFloatMenu() {
        // Any previous floatMenu is dismissed and dropped before a new one is built, as in
        // releaseMenu, so repeated calls leave a single menu.
        if (floatMenu != null) {
            floatMenu.dismiss();
            floatMenu = null;
        }
        // The menu is built on the application instance rather than on the service.
        floatMenu = new MenuViewFactory(MyApp.getInstance());
        floatMenu.show();
        refreshMenuIcons();
    }

    /**
     * 事件接收
     */
    public class ActionReceiver extends BroadcastReceiver {
        /**
         * An inner class, so handleIntent can reach the service fields. Every registered action is
         * logged and then handed to handleIntent.
         */
        @Override
        public void onReceive(Context context,Intent intent){
            LogUtil.log("FloatService",intent.getAction());
            handleIntent(intent);
        }
    };

    /**
     * 事件处理
     * @param intent 接收数据
     */
    public final void handleIntent(Intent intent) {
        // The first switch maps menu-control actions to intentKey 0..6. Key actions map to -1 and
        // pass through to the key handling further down.
        String action = intent.getAction();
        int intentKey =-1;
        switch (action) {
            case "ai.fenrinia.myzenia.action_close_text_floating_menu":
                intentKey=0;
                break;
            case "ai.fenrinia.myzenia.action_hide_floatring_menu":
                intentKey=1;
                break;
            case "ai.fenrinia.myzenia.action_show_floatring_menu":
                intentKey=2;
                break;
            case "ai.fenrinia.myzenia.action_hide_floating_bgm":
                intentKey=3;
                break;
            case "ai.fenrinia.myzenia.action_hide_floating_mix":
                intentKey=4;
                break;
            case "ai.fenrinia.myzenia.action_hide_floating_st":
                intentKey=5;
                break;
            case "ai.fenrinia.myzenia.action_music_complete":
                intentKey=6;
                break;
            default:
                intentKey=-1;
                break;

        }
        // Close, the hide_floating_* actions and music_complete return at once and do not restart
        // the close timer. Hide falls through, then stops at the menuShowing check below.
        // Show falls through and goes on to the key handling.
        switch (intentKey){
            // Collapses the menu and returns without touching menuShowing or the close timer.
            case 0:
                floatMenu.closeMenu();
                menuMode =MENU_LOGO;
                return;
            case 1:
                // Falls through to the menuShowing check below and stops there, so a hide is never
                // handled as a key.
                floatMenu.hide();
                menuShowing =false;
                break;
            case 2:
                // After unhiding, whichever list is open is reloaded so the wheels reflect changes
                // saved elsewhere. loadEffectListAlt keeps the panels as they are and does not
                // reopen the menu.
                floatMenu.unhide();
                // MyApp.floatMenuStale is consumed once. The first show after it is set reloads the
                // voice list and mix state; later shows skip that.
                if(MyApp.floatMenuStale) {
                    loadChangingList();
                    loadMixValue();
                    refreshMenuIcons();
                    MyApp.floatMenuStale =false;
                }
                menuShowing=true;
                if (1==menuMode){
                    loadEffectListAlt();
                }else if(2==menuMode) {
                    loadChangingList();
                }else if(3==menuMode) {
                    loadBackgroundList();
                }

                break;
            case 3:
                // Clears only the BGM playing state and redraws the icons; the wheel and menu mode
                // stay as they are.
                bgmOn =false;
                refreshMenuIcons();
                return;
            case 4:
            case 5:
                return;
            case 6:
                // LocalService has saved the new track as BGM_TYPE; an open BGM wheel moves to it.
                if(3==menuMode)loadBackgroundList();
                return;
        }
        // Drops keys while hidden, after the hide broadcast has been handled above.
        if (!menuShowing)return;
        // Only runs when the double-confirm option is set. A key that arrives while the mode is
        // not voice changing restarts the repeat count, so a double confirm needs two voice
        // confirms with no mode switch in between.
        if (resources.getBoolean(R.bool.CLOSE_VOICE_CHANGING_VIEW_AFATER_DOUBLE_CONFIRM)&&this.menuMode !=2)changeCount=0;
        // Each accepted key cancels the pending close and posts a new one, so the menu closes 10 s
        // after the last key rather than the first.
        boolean closeMenuInTenS = resources.getBoolean(R.bool.CLOSE_MENU_IN_10_SECONDS);
        if(closeMenuInTenS){
            menuHandler.removeCallbacks(closeMenuRunnable);
            menuHandler.postDelayed(closeMenuRunnable, 10000);
        }
        // round_up calls moveLeft and round_down calls moveRight. So up steps wheels backwards and
        // raises mix or volume by 0.05, and down does the reverse.
        switch (action) {
            case "ai.fenrinia.myzenia.action_key_changing":
                showChangingPanel();
                break;
            case "ai.fenrinia.myzenia.action_key_bgm":
                showBgmPanel();
                break;
            case "ai.fenrinia.myzenia.action_key_round_up":
                moveLeft();
                break;
            case "ai.fenrinia.myzenia.action_key_round_confirm":
                confirmSelection();
                break;
            case "ai.fenrinia.myzenia.action_key_round_down":
                moveRight();
                break;
            case "ai.fenrinia.myzenia.action_key_volume":
                showVolumePanel();
                break;
            case "ai.fenrinia.myzenia.action_key_mix":
                showMixPanel();
                break;
            default:
                break;

        }
        // When isExpanded() is false after the key, the mode falls back to MENU_LOGO, so no type
        // icon stays selected.
        if(!floatMenu.isExpanded()){
            menuMode =MENU_LOGO;
        }
        // Redraws the icons last so they show the mode that the key produced.
        refreshMenuIcons();
    }
    /* 更新应用图标状态
    */
    public final void refreshMenuIcons(){
        // The sfx, bgm and mix icons each get a playing or normal image in all three spots (logo,
        // left, right), and the matching indicator on the logo view is shown or hidden with it.
        if(this.voiceChangingOn){
            playingSfxIcon.setVisibility(View.VISIBLE);
            logoSfxIcon.setImageResource(R.mipmap.btn_sfx_playing_normal);
            leftSfxIcon.setImageResource(R.mipmap.btn_sfx_playing_normal);
            rightSfxIcon.setImageResource(R.mipmap.btn_sfx_playing_normal);
        }else{
            playingSfxIcon.setVisibility(View.GONE);
            logoSfxIcon.setImageResource(R.mipmap.btn_sfx_normal);
            leftSfxIcon.setImageResource(R.mipmap.btn_sfx_normal);
            rightSfxIcon.setImageResource(R.mipmap.btn_sfx_normal);
        }
        // External music counts as playing for the BGM icon, just as a confirmed background track
        // does.
        if(this.bgmOn||this.externalMusicOn){
            playingBgmIcon.setVisibility(View.VISIBLE);
            logoBgmIcon.setImageResource(R.mipmap.btn_bgm_playing_normal);
            leftBgmIcon.setImageResource(R.mipmap.btn_bgm_playing_normal);
            rightBgmIcon.setImageResource(R.mipmap.btn_bgm_playing_normal);
        }else{
            playingBgmIcon.setVisibility(View.GONE);
            logoBgmIcon.setImageResource(R.mipmap.btn_bgm_normal);
            leftBgmIcon.setImageResource(R.mipmap.btn_bgm_normal);
            rightBgmIcon.setImageResource(R.mipmap.btn_bgm_normal);
        }
        if(this.mixOn){
            playingMixIcon.setVisibility(View.VISIBLE);
            logoMixIcon.setImageResource(R.mipmap.btn_mix_playing_normal);
            leftMixIcon.setImageResource(R.mipmap.btn_mix_playing_normal);
            rightMixIcon.setImageResource(R.mipmap.btn_mix_playing_normal);
        }else{
            playingMixIcon.setVisibility(View.GONE);
            logoMixIcon.setImageResource(R.mipmap.btn_mix_normal);
            leftMixIcon.setImageResource(R.mipmap.btn_mix_normal);
            rightMixIcon.setImageResource(R.mipmap.btn_mix_normal);
        }
        // The effect and volume icons have no playing state, so they are reset to normal here
        // before the switch can mark one group as selected.
        leftVemojiIcon.setImageResource(R.mipmap.btn_vemoji_normal);
        rightVemojiIcon.setImageResource(R.mipmap.btn_vemoji_normal);
        leftVolumeIcon.setImageResource(R.mipmap.btn_vol_normal);
        rightVolumeIcon.setImageResource(R.mipmap.btn_vol_normal);
        // Marks the current mode: both type icons change and the mode's own left and right icon
        // gets its select image. For example, menuMode 3 with bgmOn true leaves the logo BGM icon
        // playing while both side BGM icons show select; mode 0 changes nothing.
        switch (menuMode){
            case 1:
                leftTypeIcon.setImageResource(R.mipmap.img_icon_voicemoji);
                rightTypeIcon.setImageResource(R.mipmap.img_icon_voicemoji);
                leftVemojiIcon.setImageResource(R.mipmap.btn_vemoji_select);
                rightVemojiIcon.setImageResource(R.mipmap.btn_vemoji_select);
                break;
            case 2:
                leftTypeIcon.setImageResource(R.mipmap.img_icon_sfx);
                rightTypeIcon.setImageResource(R.mipmap.img_icon_sfx);
                leftSfxIcon.setImageResource(R.mipmap.btn_sfx_select);
                rightSfxIcon.setImageResource(R.mipmap.btn_sfx_select);
                break;
            case 3:
                leftTypeIcon.setImageResource(R.mipmap.img_icon_bgm);
                rightTypeIcon.setImageResource(R.mipmap.img_icon_bgm);
                leftBgmIcon.setImageResource(R.mipmap.btn_bgm_select);
                rightBgmIcon.setImageResource(R.mipmap.btn_bgm_select);
                break;
            case 4:
                leftTypeIcon.setImageResource(R.mipmap.img_icon_mix);
                rightTypeIcon.setImageResource(R.mipmap.img_icon_mix);
                leftMixIcon.setImageResource(R.mipmap.btn_mix_select);
                rightMixIcon.setImageResource(R.mipmap.btn_mix_select);
                break;
            case 5:
                leftTypeIcon.setImageResource(R.mipmap.img_icon_vol);
                rightTypeIcon.setImageResource(R.mipmap.img_icon_vol);
                leftVolumeIcon.setImageResource(R.mipmap.btn_vol_select);
                rightVolumeIcon.setImageResource(R.mipmap.btn_vol_select);
                break;
            default:break;
        }
    }

    /**
     * 注册媒体音量变化监听
     */
    public final void registerVolumeReceiver(){
        IntentFilter filter = new IntentFilter();
        //添加动作,仅监听音量减少,音量增加的状态变化
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        // Registered on the service context, not the local manager, since a LocalBroadcastManager
        // delivers only broadcasts sent through it.
        volumeReceiver = new VolumeReceiver();
        context.registerReceiver(volumeReceiver, filter);
    }

    /**
     * 媒体音量变化监听
     */
    public class VolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent){
            // The displayed percent is compared with the stream level, and the bars are synced
            // only when they differ by more than 6 points. A change made by sfxVolumeRunnable
            // lands within rounding of the bar, so it does not trigger a resync.
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                // 当前的媒体音量
                int currVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // 最大媒体音量
                int maxValume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The right panel's single3 value text is the reference. The setters write it as a
                // whole percent, and Integer.valueOf below needs that plain integer text.
                String curVolumeText = rightSingle3ValueText.getText().toString();
                if (curVolumeText != null && curVolumeText.length() > 1) {
                    curVolumeText = curVolumeText.substring(0, curVolumeText.length());
                }
                int currentVolume2 = Integer.valueOf(curVolumeText);
                // Integer arithmetic truncates the result. With a maximum of 15 and a current
                // level of 9, 900/15 gives 60; if the text reads "73", the gap of 13 is above 6
                // and syncSfxVolume runs.
                int  currentPercent =  100 *currVolume/maxValume;
                if (Math.abs(currentVolume2-currentPercent)>6) {
                    syncSfxVolume();
                }
            }

        }

    }

    /**
     * 同步媒体音量
     */
    public final void syncSfxVolume() {

        // The stream level becomes a 0..1 fraction that is formatted to two decimals and written
        // to both sides' single3 bars and texts. For example, 9 of 15 gives 0.6, stored as "0.60",
        // and the texts read 60, as the int cast truncates.
        sfxVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) *1.0f);
        single3Result= DecimalUtil.formatTwoDecimals(sfxVolumeLevel);
        rightSingle3Seek.setProgress(Float.parseFloat(single3Result));
        rightSingle3ValueText.setText(""+ (int)(Float.parseFloat(single3Result)*100));
        leftSingle3Seek.setProgress(Float.parseFloat(single3Result));
        leftSingle3ValueText.setText(""+ (int)(Float.parseFloat(single3Result)*100));
    }
    /**
     * Supplies the three layouts that BaseFloatDailog shows, and reacts to the library's drag,
     * shrink and click callbacks with view transforms and menu changes.
     */
    public class MenuViewFactory extends BaseFloatDailog {
        public MenuViewFactory(Context context) {
            super(context);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getRightView(LayoutInflater layoutInflater, View.OnTouchListener onTouchListener) {
            // Inflated with no parent. Every right-side view field is assigned in this method, so
            // the methods that touch them depend on it having run.
            View layoutRight = layoutInflater.inflate(R.layout.layout_menu_right,null);
            rightTypeIcon=layoutRight.findViewById(R.id.iv_right_floating_head);
            rightLogoIcon =layoutRight.findViewById(R.id.iv_right_btn_logo_normal);
            // A tap on the side logo collapses an expanded side panel and then keeps the circle
            // menu shown.
            rightLogoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(floatMenu.isExpanded()) floatMenu.closeMenu();
                    setMenuVisible(true);
                }
            });
            // Opens the effect wheel. loadEffectList sets menuMode to effect and reopens the menu
            // itself.
            rightVemojiIcon =layoutRight.findViewById(R.id.iv_right_vemoji_normal);
            rightVemojiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadEffectList();
                }
            });
            rightBgmIcon =layoutRight.findViewById(R.id.iv_right_bgm_normal);
            rightBgmIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBgmPanel();
                }
            });
            rightSfxIcon =layoutRight.findViewById(R.id.iv_right_sfx_normal);
            rightSfxIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChangingPanel();
                }
            });
            rightMixIcon =layoutRight.findViewById(R.id.iv_right_mix_normal);
            rightMixIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMixPanel();
                }
            });
            rightVolumeIcon =layoutRight.findViewById(R.id.iv_right_vol_normal);
            rightVolumeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVolumePanel();
                }
            });
            rightSettingIcon =layoutRight.findViewById(R.id.iv_right_setting_normal);
            rightSettingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                    // RESET_TASK_IF_NEEDED with the launcher category brings up the app's task as
                    // a launcher tap would.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setClass(FloatService.this,MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                }
            });
            rightLoopView=layoutRight.findViewById(R.id.right_loopView);
            rightLoopPanel=layoutRight.findViewById(R.id.ll_right_loopView);
            rightVolumePanel=layoutRight.findViewById(R.id.ll_right_volume);
            rightSingle1Seek=layoutRight.findViewById(R.id.right_sb_single1);

            // Pattern shared by every volume bar listener: keep the rounded value, save it to
            // ConfigStore, show it as a percent on this side, then send it after a 200 ms quiet
            // period.
            rightSingle1Seek.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    // Events flagged as coming from the user return here, so only events with
                    // isFromUser false are kept, saved and sent.
                    if (isFromUser)return;
                    // The two-decimal string is the value that counts: the float field and the
                    // saved float are both parsed from it, so all three agree.
                    single1Result= DecimalUtil.formatTwoDecimals(leftValue);
                    zhiboVolume=Float.parseFloat(single1Result);
                    ConfigStore.putFloat(context,"config_zhibovulume",Float.parseFloat(single1Result));
                    // Shows the percent truncated to an int, so "0.73" is shown as 73.
                    rightSingle1ValueText.setText(""+ (int)(Float.parseFloat(single1Result)*100));
                    // Cancelling before posting means a burst of changes within 200 ms sends one
                    // broadcast, carrying the last value.
                    volumeHandler.removeCallbacks(zhiboVolumeRunnable);
                    volumeHandler.postDelayed(zhiboVolumeRunnable, 200);
                }

                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }

                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }
            });
            rightSingle1Label=layoutRight.findViewById(R.id.right_tv_single1);
            rightSingle1ValueText=layoutRight.findViewById(R.id.right_tv_single1_value);
            rightSingle1Row=layoutRight.findViewById(R.id.ll_right_sb_single1);
            //----------------------------------------------------------------------------------------------------
            rightSingle2Seek=layoutRight.findViewById(R.id.right_sb_single2);
            // The huatong bar, saved under config_huatongvulume and sent through
            // huatongVolumeRunnable on volumeHandler2.
            rightSingle2Seek.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    if (isFromUser)return;
                    single2Result= DecimalUtil.formatTwoDecimals(leftValue);
                    huatongVolume=Float.parseFloat(single2Result);
                    ConfigStore.putFloat(context,"config_huatongvulume",Float.parseFloat(single2Result));
                    rightSingle2ValueText.setText(""+ (int)(Float.parseFloat(single2Result)*100));
                    volumeHandler2.removeCallbacks(huatongVolumeRunnable);
                    volumeHandler2.postDelayed(huatongVolumeRunnable, 200);
                }

                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }

                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }

            });
            rightSingle2Label=layoutRight.findViewById(R.id.right_tv_single2);
            rightSingle2ValueText=layoutRight.findViewById(R.id.right_tv_single2_value);
            rightSingle2Row=layoutRight.findViewById(R.id.ll_right_sb_single2);
            //----------------------------------------------------------------------------------------------------
            rightSingle3Seek=layoutRight.findViewById(R.id.right_sb_single3);
            // The music-stream bar. It saves under config_jiantingvulume, yet at start-up this bar
            // is filled from AudioManager, not from that key.
            rightSingle3Seek.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    if (isFromUser)return;
                    single3Result= DecimalUtil.formatTwoDecimals(leftValue);
                    sfxVolumeLevel=Float.parseFloat(single3Result);
                    ConfigStore.putFloat(context,"config_jiantingvulume",Float.parseFloat(single3Result));
                    rightSingle3ValueText.setText(""+(int)(Float.parseFloat(single3Result)*100));
                    volumeHandler3.removeCallbacks(sfxVolumeRunnable);
                    volumeHandler3.postDelayed(sfxVolumeRunnable,200);

                }
                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }
                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }
            });
            rightSingle3Label=layoutRight.findViewById(R.id.right_tv_single3);
            rightSingle3ValueText=layoutRight.findViewById(R.id.right_tv_single3_value);
            rightSingle3Row=layoutRight.findViewById(R.id.ll_right_sb_single3);
            //----------------------------------------------------------------------------------------------------
            rightSingle4Seek=layoutRight.findViewById(R.id.right_sb_single4);
            // The background bar, saved under config_backgroundvulume and sent through
            // bgmVolumeRunnable on fadeHandler.
            rightSingle4Seek.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    if (isFromUser)return;
                    single4Result= DecimalUtil.formatTwoDecimals(leftValue);
                    bgmVolume=Float.parseFloat(single4Result);
                    ConfigStore.putFloat(context,"config_backgroundvulume",Float.parseFloat(single4Result));
                    rightSingle4ValueText.setText(""+ (int)(Float.parseFloat(single4Result)*100));
                    fadeHandler.removeCallbacks(bgmVolumeRunnable);
                    fadeHandler.postDelayed(bgmVolumeRunnable, 200);
                }
                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }
                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }
            });
            rightSingle4Label=layoutRight.findViewById(R.id.right_tv_single4);
            rightSingle4ValueText=layoutRight.findViewById(R.id.right_tv_single4_value);
            rightSingle4Row=layoutRight.findViewById(R.id.ll_right_sb_single4);
            //----------------------------------------------------------------------------------------------------
            rightMixPanel=layoutRight.findViewById(R.id.ll_right_mix);
            rightMixValueText=layoutRight.findViewById(R.id.right_tv_mix_value);
            rightMixSeek=layoutRight.findViewById(R.id.right_sb_mix);
            // Unlike the volume bars, this only keeps, saves and shows the value. The engine gets
            // mix changes through saveMixValue and loadMixValue.
            rightMixSeek.setOnRangeChangedListener(new OnRangeChangedListener() {
                // Events flagged as coming from the user return here, the same as on the volume
                // bars.
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    if (isFromUser)return;
                    mixResult= DecimalUtil.formatTwoDecimals(leftValue);
                    mixValue=Float.parseFloat(mixResult);
                    ConfigStore.putFloat(context,"config_mixvalue",Float.parseFloat(mixResult));
                    rightMixValueText.setText(""+(int)(Float.parseFloat(mixResult)*100));


                }
                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }
                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }
            });

            // Initial fill: each value is read, its percent text is set, then its bar is set. The
            // defaults are 0 for mix, 0.75 for zhibo, 0.85 for huatong and 0.75 for background.
            mixValue=ConfigStore.getFloat(context, "config_mixvalue",0.0f);



            LogUtil.debug("FloatService", "mix value 1=" + mixValue);
            String valueResult = DecimalUtil.formatTwoDecimals(mixValue);
            rightMixValueText.setText(""+(int)(Float.parseFloat(valueResult)*100));
            LogUtil.debug("FloatService", "mix value 2=" + mixValue);
            rightMixSeek.setProgress(mixValue);

            zhiboVolume=ConfigStore.getFloat(context, "config_zhibovulume",0.75f);
            LogUtil.debug("FloatService", "zhibovulume1=" + zhiboVolume);
            String resultMyValume = DecimalUtil.formatTwoDecimals(zhiboVolume);
            rightSingle1ValueText.setText(""+(int)(Float.parseFloat(resultMyValume)*100));

            LogUtil.debug("FloatService", "zhibovulume2=" + zhiboVolume);

            rightSingle1Seek.setProgress(zhiboVolume);

            huatongVolume=ConfigStore.getFloat(context,"config_huatongvulume",0.85f);

            String resultHuatong = DecimalUtil.formatTwoDecimals(huatongVolume);
            rightSingle2ValueText.setText(""+(int)(Float.parseFloat(resultHuatong)*100));
            LogUtil.debug("FloatService", "huatongvulume=" + huatongVolume);
            rightSingle2Seek.setProgress(huatongVolume);

            // The music bar starts from the live stream level rather than a saved value. With 9 of
            // 15 it starts at 0.60.
            int currVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // 最大媒体音量
            int maxValume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            sfxVolumeLevel = currVolume/(maxValume *1.0f);
            single3Result= DecimalUtil.formatTwoDecimals(sfxVolumeLevel);
            LogUtil.debug("FloatService", "init single3result=" + single3Result);
            rightSingle3Seek.setProgress(Float.parseFloat(single3Result));
            rightSingle3ValueText.setText(""+ (int)(Float.parseFloat(single3Result)*100));
            bgmVolume=ConfigStore.getFloat(context, "config_backgroundvulume",0.75f);

            String resultBgm = DecimalUtil.formatTwoDecimals(bgmVolume);
            rightSingle4ValueText.setText(""+ (int) (Float.parseFloat( resultBgm)*100));
            LogUtil.debug("FloatService", "backgroundvulume=" + bgmVolume);
            rightSingle4Seek.setProgress(bgmVolume);
            // This view holds the right-side panels; getLeftView builds the same set for the left
            // side.
            return layoutRight;
        }

        @Override
        public View getLeftView(LayoutInflater layoutInflater, View.OnTouchListener onTouchListener) {
            // Mirror of getRightView for the left layout, with the same listeners and initial
            // values. Each listener updates only its own side's text, while moveLeft and moveRight
            // set the bars on both sides.
            View layoutLeft = layoutInflater.inflate(R.layout.layout_menu_left,null);
            leftTypeIcon=layoutLeft.findViewById(R.id.iv_left_floating_head);
            leftLogoIcon =layoutLeft.findViewById(R.id.iv_left_btn_logo_normal);
            leftLogoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(floatMenu.isExpanded()) floatMenu.closeMenu();
                    setMenuVisible(true);
                }
            });
            leftVemojiIcon =layoutLeft.findViewById(R.id.iv_left_vemoji_normal);
            leftVemojiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadEffectList();
                }
            });
            leftBgmIcon =layoutLeft.findViewById(R.id.iv_left_bgm_normal);
            leftBgmIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBgmPanel();
                }
            });
            leftSfxIcon =layoutLeft.findViewById(R.id.iv_left_sfx_normal);
            leftSfxIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChangingPanel();
                }
            });
            leftMixIcon =layoutLeft.findViewById(R.id.iv_left_mix_normal);
            leftMixIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMixPanel();
                }
            });
            leftVolumeIcon =layoutLeft.findViewById(R.id.iv_left_vol_normal);
            leftVolumeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVolumePanel();
                }
            });
            leftSettingIcon =layoutLeft.findViewById(R.id.iv_left_setting_normal);
            leftSettingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setClass(FloatService.this,MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                }
            });
            leftLoopPanel=layoutLeft.findViewById(R.id.ll_left_loopView);
            leftLoopView=layoutLeft.findViewById(R.id.left_loopView);
            leftVolumePanel =layoutLeft.findViewById(R.id.ll_left_volume);
            leftSingle1Seek=layoutLeft.findViewById(R.id.left_sb_single1);
            // Same zhibo handling as the right bar. It shares volumeHandler and
            // zhiboVolumeRunnable, so changes on either side cancel each other's pending send.
            leftSingle1Seek.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    if (isFromUser)return;
                    single1Result= DecimalUtil.formatTwoDecimals(leftValue);
                    zhiboVolume=Float.parseFloat(single1Result);
                    ConfigStore.putFloat(context,"config_zhibovulume",Float.parseFloat(single1Result));
                    leftSingle1ValueText.setText(""+ (int)(Float.parseFloat(single1Result)*100));
                    volumeHandler.removeCallbacks(zhiboVolumeRunnable);
                    volumeHandler.postDelayed(zhiboVolumeRunnable, 200);
                }

                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }

                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }

            });
            leftSingle1Label=layoutLeft.findViewById(R.id.left_tv_single1);
            leftSingle1ValueText=layoutLeft.findViewById(R.id.left_tv_single1_value);
            leftSingle1Row=layoutLeft.findViewById(R.id.ll_left_sb_single1);

            leftSingle2Seek=layoutLeft.findViewById(R.id.left_sb_single2);

            // Shares volumeHandler2 and huatongVolumeRunnable with the right huatong bar.
            leftSingle2Seek.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    if (isFromUser)return;
                    single2Result= DecimalUtil.formatTwoDecimals(leftValue);
                    huatongVolume=Float.parseFloat(single2Result);
                    ConfigStore.putFloat(context,"config_huatongvulume",Float.parseFloat(single2Result));
                    leftSingle2ValueText.setText(""+ (int)(Float.parseFloat(single2Result)*100));
                    volumeHandler2.removeCallbacks(huatongVolumeRunnable);
                    volumeHandler2.postDelayed(huatongVolumeRunnable, 200);
                }

                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }

                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }

            });
            leftSingle2Label=layoutLeft.findViewById(R.id.left_tv_single2);
            leftSingle2ValueText=layoutLeft.findViewById(R.id.left_tv_single2_value);
            leftSingle2Row=layoutLeft.findViewById(R.id.ll_left_sb_single2);
            //----------------------------------------------------------------------------------------------------
            leftSingle3Seek=layoutLeft.findViewById(R.id.left_sb_single3);
            // Shares volumeHandler3 and sfxVolumeRunnable with the right music bar.
            leftSingle3Seek.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    if (isFromUser)return;
                    single3Result= DecimalUtil.formatTwoDecimals(leftValue);
                    sfxVolumeLevel=Float.parseFloat(single3Result);
                    ConfigStore.putFloat(context,"config_jiantingvulume",Float.parseFloat(single3Result));
                    leftSingle3ValueText.setText(""+(int)(Float.parseFloat(single3Result)*100));
                    volumeHandler3.removeCallbacks(sfxVolumeRunnable);
                    volumeHandler3.postDelayed(sfxVolumeRunnable,200);
                }
                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }
                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }
            });
            leftSingle3Label=layoutLeft.findViewById(R.id.left_tv_single3);
            leftSingle3ValueText=layoutLeft.findViewById(R.id.left_tv_single3_value);
            leftSingle3Row=layoutLeft.findViewById(R.id.ll_left_sb_single3);
            //----------------------------------------------------------------------------------------------------
            leftSingle4Seek=layoutLeft.findViewById(R.id.left_sb_single4);
            // Shares fadeHandler and bgmVolumeRunnable with the right background bar.
            leftSingle4Seek.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    if (isFromUser)return;
                    single4Result= DecimalUtil.formatTwoDecimals(leftValue);
                    bgmVolume=Float.parseFloat(single4Result);
                    ConfigStore.putFloat(context,"config_backgroundvulume",Float.parseFloat(single4Result));
                    leftSingle4ValueText.setText(""+ (int)(Float.parseFloat(single4Result)*100));
                    fadeHandler.removeCallbacks(bgmVolumeRunnable);
                    fadeHandler.postDelayed(bgmVolumeRunnable, 200);
                }
                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }
                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }
            });
            leftSingle4Label=layoutLeft.findViewById(R.id.left_tv_single4);
            leftSingle4ValueText=layoutLeft.findViewById(R.id.left_tv_single4_value);
            leftSingle4Row=layoutLeft.findViewById(R.id.ll_left_sb_single4);
            //----------------------------------------------------------------------------------------------------
            leftMixPanel=layoutLeft.findViewById(R.id.ll_left_mix);
            leftMixValueLabel=layoutLeft.findViewById(R.id.left_tv_mix_value);
            leftMixSeek=layoutLeft.findViewById(R.id.left_sb_mix);
            // Like the right mix bar, it only keeps, saves and shows the value; nothing is sent to
            // the engine here.
            leftMixSeek.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    if (isFromUser)return;
                    mixResult= DecimalUtil.formatTwoDecimals(leftValue);
                    mixValue=Float.parseFloat(mixResult);
                    ConfigStore.putFloat(context,"config_mixvalue",Float.parseFloat(mixResult));
                    leftMixValueLabel.setText(""+(int)(Float.parseFloat(mixResult)*100));
                }
                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }
                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                }
            });
            // The mix and volume fields are read again here with the same keys and defaults as in
            // getRightView, so either builder leaves them set.
            mixValue=ConfigStore.getFloat(context, "config_mixvalue",0.0f);


            LogUtil.debug("FloatService", "mix value 1=" + mixValue);
            String valueResult = DecimalUtil.formatTwoDecimals(mixValue);
            leftMixValueLabel.setText(""+(int)(Float.parseFloat(valueResult)*100));
            LogUtil.debug("FloatService", "mix value 2=" + mixValue);
            leftMixSeek.setProgress(mixValue);

            zhiboVolume=ConfigStore.getFloat(context, "config_zhibovulume",0.75f);
            LogUtil.debug("FloatService", "zhibovulume1=" + zhiboVolume);
            String resultMyValume = DecimalUtil.formatTwoDecimals(zhiboVolume);
            leftSingle1ValueText.setText(""+(int)(Float.parseFloat(resultMyValume)*100));
            LogUtil.debug("FloatService", "zhibovulume2=" + zhiboVolume);
            leftSingle1Seek.setProgress(zhiboVolume);

            huatongVolume=ConfigStore.getFloat(context, "config_huatongvulume",0.85f);

            String resultHuatong = DecimalUtil.formatTwoDecimals(huatongVolume);
            leftSingle2ValueText.setText(""+(int)(Float.parseFloat(resultHuatong)*100));
            LogUtil.debug("FloatService", "huatongvulume=" + huatongVolume);
            leftSingle2Seek.setProgress(huatongVolume);

            // As on the right side, the music bar starts from the live stream level.
            int currVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // 最大媒体音量
            int maxValume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            sfxVolumeLevel = currVolume/(maxValume *1.0f);
            single3Result= DecimalUtil.formatTwoDecimals(sfxVolumeLevel);
            LogUtil.debug("FloatService", "init single3result=" + single3Result);
            leftSingle3Seek.setProgress(Float.parseFloat(single3Result));
            leftSingle3ValueText.setText(""+ (int)(Float.parseFloat(single3Result)*100));
            bgmVolume=ConfigStore.getFloat(context,"config_backgroundvulume",0.75f);

            String resultBgm = DecimalUtil.formatTwoDecimals(bgmVolume);
            leftSingle4ValueText.setText(""+ (int) (Float.parseFloat( resultBgm)*100));
            LogUtil.debug("FloatService", "backgroundvulume=" + bgmVolume);
            leftSingle4Seek.setProgress(bgmVolume);
            return layoutLeft;
        }

        @Override
        public View getLogoView(LayoutInflater layoutInflater, View.OnTouchListener onTouchListener) {
            // Holds the circle menu, the logo-only panel and the three playing indicators that
            // refreshMenuIcons toggles.
            View layoutLogo = layoutInflater.inflate(R.layout.layout_menu_logo,null);
            circleMenuFrame=layoutLogo.findViewById(R.id.fl_circle_menu);
            // Of the three layouts, only the circle frame here is handed the library's touch
            // listener.
            circleMenuFrame.setOnTouchListener(onTouchListener);
            expandedPanel=layoutLogo.findViewById(R.id.ll_circle_menu);
            playingBgmIcon=layoutLogo.findViewById(R.id.img_playing_bgm);
            playingMixIcon =layoutLogo.findViewById(R.id.img_playing_mix);
            playingSfxIcon =layoutLogo.findViewById(R.id.img_playing_sfx);
            logoPanel=layoutLogo.findViewById(R.id.ll_tangle_menu);
            logoIcon=layoutLogo.findViewById(R.id.iv_btn_logo_normal);
            // Tapping the logo icon only expands to the circle menu; it does not close a side
            // panel as the side logos do.
            logoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuVisible(true);
                }
            });
            logoVemojiIcon=layoutLogo.findViewById(R.id.iv_btn_vemoji_normal);
            logoVemojiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadEffectList();
                }
            });
            logoBgmIcon=layoutLogo.findViewById(R.id.iv_btn_bgm_normal);
            logoBgmIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBgmPanel();
                }
            });
            logoSfxIcon=layoutLogo.findViewById(R.id.iv_btn_sfx_normal);
            logoSfxIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChangingPanel();
                }
            });
            logoMixIcon=layoutLogo.findViewById(R.id.iv_btn_mix_normal);
            logoMixIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMixPanel();
                }
            });
            logoVolumeIcon=layoutLogo.findViewById(R.id.iv_btn_vol_normal);
            logoVolumeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVolumePanel();
                }
            });
            logoSettingIcon=layoutLogo.findViewById(R.id.btn_setting_normal);
            logoSettingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setClass(FloatService.this,MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                }
            });

            return layoutLogo;
        }

        /**
         * No work is needed when a side opens; the panels are set up by the show and load methods
         * before openMenu.
         */
        @Override
        public void leftViewOpened(View paramView) {

        }
        @Override
        public void rightViewOpened(View paramView) {

        }
        @Override
        public void leftOrRightViewClosed(View paramView) {
        }
        /**
         * Only the horizontal offset is cleared when shrinking; the scale and rotation are left as
         * they are.
         */
        @Override
        public void shrinkLeftLogoView(View paramView) {
            paramView.setTranslationX(0.0f);
        }
        @Override
        public void shrinkRightLogoView(View paramView) {
            paramView.setTranslationX(0.0f);
        }



        /**
         * Dismisses only when the dialog is an application dialog and its context is an Activity.
         */
        @Override
        public void onDestoryed() {

            if (isApplictionDialog()) {
                if (getContext() instanceof Activity) {
                    dismiss();
                }
            }
        }

        @Override
        public void dragingLogoViewOffset(View paramView, boolean isDragging, boolean isResetPosition, float offset) {
            // While dragging with a positive offset, the background is removed and the view grows
            // by the offset; 0.2 gives a scale of 1.2. Any other call restores the background, the
            // size and the offset.
            if (isDragging && offset > 0.0f) {
                paramView.setBackgroundDrawable(null);
                float size =1.0f+offset;
                paramView.setScaleX(size);
                paramView.setScaleY(size);
            } else {
                paramView.setBackgroundResource(R.drawable.yw_game_menu_black_bg);
                paramView.setTranslationX(0.0f);
                paramView.setScaleX(1.0f);
                paramView.setScaleY(1.0f);
            }
            // Rotation is the amount times 360 degrees, so 0.25 gives 90. When isResetPosition is
            // set, it is applied only on API 21 and later.
            if (isResetPosition) {
                if (Build.VERSION.SDK_INT >= 21) {
                    paramView.setRotation(offset * 360.0f);
                }
            } else {
                paramView.setRotation(offset * 360.0f);
            }
        }

        /**
         * Collapses to the logo-only panel only when the circle frame is showing; a tap while
         * collapsed leaves it as it is.
         */
        @Override
        public void onLogoViewClick() {
            LogUtil.debug("FloatService", "onLogoViewClick()");
            if (circleMenuFrame.getVisibility() == View.VISIBLE) {
                setMenuVisible(false);
            }
        }

        /**
         * Clears any running animation, then restores the view's position and size. paramInt is
         * not read.
         */
        @Override
        public void resetLogoViewSize(int paramInt, View paramView) {
            paramView.clearAnimation();
            paramView.setTranslationX(0.0f);
            paramView.setScaleX(1.0f);
            paramView.setScaleY(1.0f);
        }

    }
    /**
     * The three views are switched together, so the logo panel is visible exactly when the circle
     * frame and expanded panel are hidden.
     */
    public final void setMenuVisible(boolean visible) {
        if (visible==true) {
            logoPanel.setVisibility(View.GONE);
            circleMenuFrame.setVisibility(View.VISIBLE);
            expandedPanel.setVisibility(View.VISIBLE);
        } else {
            logoPanel.setVisibility(View.VISIBLE);
            circleMenuFrame.setVisibility(View.GONE);
            expandedPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the left wheel from wheelNames, giving it a new adapter and listeners on each call.
     * The starting position is chosen by menuMode, so callers set the mode and fill wheelNames
     * first.
     */
    public final void setupLoopWheel(){

        leftLoopView.setWheelAdapter(new MyWheelAdapter(context)); // 文本数据源
        leftLoopView.setWheelData(wheelNames);  // 数据集合
        leftLoopView.setLoop(true);//设置是否循环
        leftLoopView.setWheelSize(5);

        leftLoopView.setSkin(WheelView.Skin.Common);

        // Records the left wheel position in floatIndex.
        leftLoopView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object o) {
                floatIndex=position;
            }
        });
        // Voice, BGM and mix positions come from the saved confirm index, so the wheel reopens on
        // the last confirmed entry. Only the voice index is checked against the list size; one
        // past the end falls back to 0.
        if(2==menuMode){
            changingWheelIndex = ConfigStore.getInt(context, "VOICE_CHANGING_TYPE", 0);
            if (changingWheelIndex > wheelNames.size() -1) changingWheelIndex = 0;
           leftLoopView.setSelection(changingWheelIndex);
        }else if(3==menuMode){
            bgmWheelIndex = ConfigStore.getInt(context, "BGM_TYPE", 0);
            leftLoopView.setSelection(bgmWheelIndex);
        }else if(4==menuMode){
            mixWheelIndex = ConfigStore.getInt(context, "MIX_TYPE", 0);
            leftLoopView.setSelection(mixWheelIndex);
        }else{
            // Effect and logo modes use the in-memory effectWheelIndex, which is not saved.
            leftLoopView.setSelection(effectWheelIndex);
        }

        leftLoopView.setClickToPosition(true);
        leftLoopView.setWheelClickable(true);

        // A tap shows a short toast with the position and item text.
        leftLoopView.setOnWheelItemClickListener(new WheelView.OnWheelItemClickListener() {
            @Override
            public void onItemClick(int position, Object o) {
                Toast.makeText(context, position + "," + o.toString(), Toast.LENGTH_SHORT).show();
            }
        });

        // These settings go into the shared style, so the right wheel set-up gets the same values.
        wheelStyle.backgroundColor = Color.TRANSPARENT;

        wheelStyle.holoBorderColor = Color.TRANSPARENT;


        wheelStyle.textColor = Color.WHITE;

        wheelStyle.textSize = getApplicationContext().getResources().getInteger(R.integer.around_text_size);
        // The selected colour depends on the mode. Effect and logo modes use the BGM colour here,
        // while moveLeft and moveRight in effect mode switch it to the changing colour.
        if(2==menuMode ){
            setChangingTextColor();
        }else if(3==menuMode ){
            setBgmTextColor();
        }else if(4==menuMode ){
            wheelStyle.selectedTextColor = Color.parseColor(context.getResources().getString(R.string.MIX_TEXT_COLOR));
        }else{
            setBgmTextColor();
        }

        wheelStyle.selectedTextSize = getApplicationContext().getResources().getInteger(R.integer.middle_text_size);
        leftLoopView.setStyle(wheelStyle);
    }
    /**
     * Mirror of setupLoopWheel for the right wheel, using rightWheelNames and the right-side
     * indexes.
     */
    public final void setupRightLoopWheel() {
        rightLoopView.setWheelAdapter(new MyWheelAdapter(context)); // 文本数据源
        rightLoopView.setWheelData(rightWheelNames);  // 数据集合
        rightLoopView.setLoop(true);//设置是否循环
        rightLoopView.setWheelSize(5);

        rightLoopView.setSkin(WheelView.Skin.Common);
        if(2==menuMode){
            rightChangingWheelIndex = ConfigStore.getInt(context, "VOICE_CHANGING_TYPE", 0);
            if (rightChangingWheelIndex > rightWheelNames.size() -1) rightChangingWheelIndex = 0;
            rightLoopView.setSelection(rightChangingWheelIndex);
        }else if(3==menuMode){
            rightBgmWheelIndex = ConfigStore.getInt(context, "BGM_TYPE", 0);
            rightLoopView.setSelection(rightBgmWheelIndex);
        }else if(4==menuMode){
            rightMixWheelIndex = ConfigStore.getInt(context, "MIX_TYPE", 0);
            rightLoopView.setSelection(rightMixWheelIndex);
        }else{
            rightLoopView.setSelection(rightEffectWheelIndex);
        }
        rightLoopView.setClickToPosition(true);
        // The right selection listener does nothing, so floatIndex follows only the left wheel.
        rightLoopView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object o) {
            }
        });
        rightLoopView.setWheelClickable(true);
        rightLoopView.setOnWheelItemClickListener(new WheelView.OnWheelItemClickListener() {
            @Override
            public void onItemClick(int position, Object o) {
                Toast.makeText(context, position + "," + o.toString(), Toast.LENGTH_SHORT).show();
                // The green colour goes into the shared wheelStyle. The next set-up or confirm
                // colour call overwrites it.
                wheelStyle.selectedTextColor = Color.GREEN;
            }
        });

        wheelStyle.backgroundColor = Color.TRANSPARENT;

        wheelStyle.holoBorderColor = Color.TRANSPARENT;


        wheelStyle.textColor = Color.WHITE;

        wheelStyle.textSize = getApplicationContext().getResources().getInteger(R.integer.around_text_size);
        if(2==menuMode ){
            setChangingTextColor();
        }else if(3==menuMode ){
            setBgmTextColor();
        }else if(4==menuMode ){
            wheelStyle.selectedTextColor = Color.parseColor(context.getResources().getString(R.string.MIX_TEXT_COLOR));
        }else{
            setBgmTextColor();
        }
        wheelStyle.selectedTextSize = getApplicationContext().getResources().getInteger(R.integer.middle_text_size);
        rightLoopView.setStyle(wheelStyle);
    }
    public final void moveLeft() {
        // Modes 0 and 1 both step the effect wheel and switch to effect mode. When isExpanded()
        // is false, the list is reloaded first and effectIndex starts at -1, so the first step
        // back lands on the last entry. With 4 entries that is 3.
        if(1==menuMode || 0 ==menuMode ) {
            // Stepping back from the first effect entry wraps to the last; with 4 names, 0 becomes
            // 3.
            menuMode =MENU_EFFECT;
            if(!floatMenu.isExpanded()){
                loadEffectList();
                effectIndex=-1;
            }
            effectIndex--;
            if (effectIndex < 0) effectIndex = effectBeansList.size() - 1;
            effectWheelIndex--;
            if (effectWheelIndex < 0) effectWheelIndex = wheelNames.size() - 1;
            leftLoopView.setSelection(effectWheelIndex);

            rightEffectWheelIndex--;
            if (rightEffectWheelIndex < 0) rightEffectWheelIndex = rightWheelNames.size() - 1;
            rightLoopView.setSelection(rightEffectWheelIndex);
            setChangingTextColorAlt();
        }else if(2==menuMode ){
            // Both voice indexes step back and wrap on their own list sizes; with 6 names, 0
            // becomes 5.
            changingWheelIndex--;
            if(changingWheelIndex<0)changingWheelIndex=wheelNames.size() -1;

            leftLoopView.setSelection(changingWheelIndex);

            rightChangingWheelIndex--;
            if(rightChangingWheelIndex<0)rightChangingWheelIndex=rightWheelNames.size() -1;
            rightLoopView.setSelection(rightChangingWheelIndex);
            setChangingTextColor();
        }else if(3==menuMode ){
            // The BGM colour is set before the wheels are moved, unlike the voice branch.
            bgmWheelIndex--;
            if(bgmWheelIndex<0)bgmWheelIndex=wheelNames.size() -1;

            rightBgmWheelIndex--;
            if(rightBgmWheelIndex<0)rightBgmWheelIndex=rightWheelNames.size() -1;
            setBgmTextColor();
            leftLoopView.setSelection(bgmWheelIndex);
            rightLoopView.setSelection(rightBgmWheelIndex);
        }else if(4==menuMode ){
            // Raises the mix by 0.05 and caps it at 1, so 0.97 becomes 1.0. saveMixValue sends the
            // new level to AudioEngine at once, with no delay.
            mixValue =mixValue +0.05f;
            if (mixValue >= 1.0f) mixValue = 1.0f;
            rightMixSeek.setProgress(mixValue);
            leftMixSeek.setProgress(mixValue);
            saveMixValue();
        }else if(5==menuMode ){
            // Raises the selected row by 0.05, capped at 1, and sets both sides' bars. This method
            // itself does not save or send the value; for example 0.75 becomes about 0.8.
            if(1==volumeSelector){
                sfxVolumeLevel = sfxVolumeLevel+0.05f;
                if (sfxVolumeLevel >= 1.0f) sfxVolumeLevel = 1.0f;
                leftSingle3Seek.setProgress(sfxVolumeLevel);
                rightSingle3Seek.setProgress(sfxVolumeLevel);
            }else if(2==volumeSelector){
                huatongVolume = huatongVolume+0.05f;
                if (huatongVolume >= 1.0f) huatongVolume = 1.0f;
                leftSingle2Seek.setProgress(huatongVolume);
                rightSingle2Seek.setProgress(huatongVolume);
            }else if(3==volumeSelector){
                bgmVolume = bgmVolume+0.05f;
                if (bgmVolume >= 1.0f) bgmVolume = 1.0f;
                leftSingle4Seek.setProgress(bgmVolume);
                rightSingle4Seek.setProgress(bgmVolume);
            }else if(4==volumeSelector){
                zhiboVolume = zhiboVolume+0.05f;
                if (zhiboVolume >= 1.0f) zhiboVolume = 1.0f;
                leftSingle1Seek.setProgress(zhiboVolume);
                rightSingle1Seek.setProgress(zhiboVolume);
            }
        }

    }
    /**
     * Sets the selected colour for voice-changing mode.
     */
    public final void setChangingTextColor(){
        wheelStyle.selectedTextColor = Color.parseColor(context.getResources().getString(R.string.CHANGING_TEXT_COLOR));
    }
    /**
     * Uses the same colour resource as setChangingTextColor; moveLeft and moveRight call this one
     * in effect mode.
     */
    public final void setChangingTextColorAlt(){
        wheelStyle.selectedTextColor = Color.parseColor(context.getResources().getString(R.string.CHANGING_TEXT_COLOR));
    }

    /**
     * Sets the selected colour for BGM mode, which setupLoopWheel also uses for effect and logo
     * modes.
     */
    public final void setBgmTextColor(){
        wheelStyle.selectedTextColor = Color.parseColor(context.getResources().getString(R.string.BGM_TEXT_COLOR));
    }
    /**
     * Marks a confirmed entry with the intermediate colour. The refresh calls make both wheels
     * redraw their current item without waiting for a move.
     */
    public final void  setBgmConfirmColor(){
        wheelStyle.selectedTextColor = Color.parseColor(context.getResources().getString(R.string.INTERMEDIAET_COLOR));
        rightLoopView.refreshCurrentPosition(false);
        leftLoopView.refreshCurrentPosition(false);
    }
    /**
     * Same body as setBgmConfirmColor, called for voice confirms.
     */
    public final void  setChangingConfirmColor(){
        wheelStyle.selectedTextColor = Color.parseColor(context.getResources().getString(R.string.INTERMEDIAET_COLOR));
        rightLoopView.refreshCurrentPosition(false);
        leftLoopView.refreshCurrentPosition(false);
    }
    /**
     * Same body as setBgmConfirmColor, called for effect confirms and for the collapsed-confirm
     * path.
     */
    public final void  setEffectConfirmColor(){
        wheelStyle.selectedTextColor = Color.parseColor(context.getResources().getString(R.string.INTERMEDIAET_COLOR));
        rightLoopView.refreshCurrentPosition(false);
        leftLoopView.refreshCurrentPosition(false);
    }
    public final void moveRight() {
        // Unlike moveLeft, this branch parses effectlist again on every step before advancing.
        // Stepping past the end wraps to 0; with 4 entries, 3 becomes 0.
        if(1==menuMode || 0 ==menuMode) {
            menuMode =MENU_EFFECT;
            if(!floatMenu.isExpanded()) {
                loadEffectList();
                effectIndex=-1;
            }
            String json = ConfigStore.getString(getApplicationContext(), "effectlist", "");
            List<EffectBeans> beans = null;
            if (!TextUtils.isEmpty(json)){
                beans = new Gson().fromJson(json, new TypeToken<List<EffectBeans>>(){}.getType());
            }
            else {
                beans = new ArrayList<>();
            }
            LogUtil.debug("FloatService", "-->temps=" + beans.size());
            effectBeansList.clear();
            effectBeansList.addAll(beans);
            effectIndex++;
           if (effectIndex > effectBeansList.size()-1) effectIndex = 0;
            effectWheelIndex++;
            if (effectWheelIndex > wheelNames.size() -1) effectWheelIndex = 0;
            leftLoopView.setSelection(effectWheelIndex);

            rightEffectWheelIndex++;
            if (rightEffectWheelIndex > rightWheelNames.size() -1) rightEffectWheelIndex = 0;
            rightLoopView.setSelection(rightEffectWheelIndex);
            setChangingTextColorAlt();
        }else if(2==menuMode ) {
            // Both voice indexes step forward and wrap to 0 past their own list ends.
            changingWheelIndex++;
            if (changingWheelIndex > wheelNames.size() - 1) changingWheelIndex = 0;
            leftLoopView.setSelection(changingWheelIndex);

            rightChangingWheelIndex++;
            if (rightChangingWheelIndex > rightWheelNames.size() - 1) rightChangingWheelIndex = 0;
            rightLoopView.setSelection(rightChangingWheelIndex);
            setChangingTextColor();
        } else if( 3==menuMode) {
            // Both BGM indexes step forward and wrap to 0 past their own list ends.
            bgmWheelIndex++;
            if (bgmWheelIndex > wheelNames.size() - 1) bgmWheelIndex = 0;

            rightBgmWheelIndex++;
            if (rightBgmWheelIndex > rightWheelNames.size() - 1) rightBgmWheelIndex = 0;
            setBgmTextColor();
            leftLoopView.setSelection(bgmWheelIndex);
            rightLoopView.setSelection(rightBgmWheelIndex);
        }else if(4==menuMode ){
            // Lowers the mix by 0.05. Anything at or below 0.0001 snaps to 0, which clears float
            // residue such as 0.05 − 0.05 so the mix reads as off.
            mixValue =mixValue -0.05f;
            if (mixValue <= 0.0001f) {
                mixValue = 0.0f;
            }
            leftMixSeek.setProgress(mixValue);
            rightMixSeek.setProgress(mixValue);
            saveMixValue();
        }else if(5==menuMode ){
            // Lowers the selected row by 0.05, floored at 0, and sets both sides' bars; 0.03
            // becomes 0.
            if(1==volumeSelector){
                sfxVolumeLevel = sfxVolumeLevel-0.05f;
                if (sfxVolumeLevel <= 0.0f) sfxVolumeLevel = 0.0f;
                leftSingle3Seek.setProgress(sfxVolumeLevel);
                rightSingle3Seek.setProgress(sfxVolumeLevel);
            }else if(2==volumeSelector){
                huatongVolume = huatongVolume-0.05f;
                if (huatongVolume <= 0.0f) huatongVolume = 0.0f;
                leftSingle2Seek.setProgress(huatongVolume);
                rightSingle2Seek.setProgress(huatongVolume);
            }else if(3==volumeSelector){
                bgmVolume = bgmVolume-0.05f;
                if (bgmVolume <= 0.0f) bgmVolume = 0.0f;
                leftSingle4Seek.setProgress(bgmVolume);
                rightSingle4Seek.setProgress(bgmVolume);
            }else if(4==volumeSelector){
                zhiboVolume = zhiboVolume-0.05f;
                if (zhiboVolume <= 0.0f) zhiboVolume = 0.0f;
                leftSingle1Seek.setProgress(zhiboVolume);
                rightSingle1Seek.setProgress(zhiboVolume);
            }
        }
    }
    /**
     * Saves the level, then switches the reverb copy path to match it.
     */
    public final void saveMixValue() {
        ConfigStore.putFloat(context,"config_mixvalue", mixValue);

        // 0.0001 is the off threshold, matching moveRight and loadMixValue. Above it, the path is
        // turned on and the level is sent as text with command "404"; for 0.35 that text is
        // "0.35".
        if (mixValue > 0.0001f) {
            mixOn =true;
            AudioEngine.getInstance().control(1, "reverb_copy_on", "");
            AudioEngine.getInstance().control(1, "404", "" + mixValue);
        } else {
            mixOn =false;
            AudioEngine.getInstance().control(1, "reverb_copy_off", "");
        }
    }
    /**
     * Applies the highlighted entry of the current mode. menuMode is read once at the start; the
     * closing rules at the end read the field again.
     */
    public final void confirmSelection(){
        int mode = this.menuMode;
        // Modes 2 to 5 are handled here. Modes 0 and 1 go to the effect branches further down.
        if (1 != mode && mode != 0) {
            if (2 == mode) {
                // A logo on the LEFT side makes the left wheel's index the one used; any other value
                // makes it the right wheel's index. The two branches are otherwise the same.
                if (floatMenu.mHintLocation == BaseFloatDailog.LEFT) {
                    // The index is saved first, so setupLoopWheel reopens the wheel on this entry.
                    ConfigStore.putInt(context, "VOICE_CHANGING_TYPE", changingWheelIndex);
                    // Index 0 is the entry that turns voice changing off; any other index turns it
                    // on.
                    ChangingBeans beans = changingBeansList.get(changingWheelIndex);
                    if (changingWheelIndex == 0) {
                        voiceChangingOn = false;
                    } else {
                        voiceChangingOn = true;
                    }
                    changingIndex = changingWheelIndex;
                    // 连续确认同一项时计数
                    if (changingIndex == lastChangingIndex) {
                        // Example with a fresh panel, where lastChangingIndex is -1: confirming 3
                        // leaves the count at 0, and confirming 3 again makes it 1.
                        changeCount++;
                    } else {
                        changeCount = 0;
                    }
                    lastChangingIndex = changingIndex;
                    setChangingConfirmColor();
                    // The chosen bean travels in the broadcast so the receiver gets the whole
                    // entry, not just an index.
                    Intent intent = new Intent("ai.fenrinia.myzenia.action_changing_open");
                    intent.putExtra("changingBeans", beans);
                    broadcastManager.sendBroadcast(intent);
                } else {
                    ConfigStore.putInt(context, "VOICE_CHANGING_TYPE", rightChangingWheelIndex);
                    ChangingBeans beans = changingBeansList.get(rightChangingWheelIndex);
                    if (rightChangingWheelIndex == 0) {
                        voiceChangingOn = false;
                    } else {
                        voiceChangingOn = true;
                    }
                    changingIndex = rightChangingWheelIndex;
                    if (changingIndex == lastChangingIndex) {
                        changeCount++;
                    } else {
                        changeCount = 0;
                    }
                    lastChangingIndex = changingIndex;
                    setChangingConfirmColor();
                    Intent intent = new Intent("ai.fenrinia.myzenia.action_changing_open");
                    intent.putExtra("changingBeans", beans);
                    broadcastManager.sendBroadcast(intent);
                }
                resources.getBoolean(R.bool.CLOSE_LOOPVIEW_AFATER_CONFIRM);
            } else if (3 == mode) {
                if (floatMenu.mHintLocation == BaseFloatDailog.LEFT) {
                    // The entry is matched by its file name against three resource strings: the
                    // empty entry closes BGM, the start or stop entries toggle external music, and
                    // any other name opens that track.
                    ConfigStore.putInt(context, "BGM_TYPE", bgmWheelIndex);
                    BackGroundBeans beans = backGroundBeansList.get(bgmWheelIndex);
                    setBgmConfirmColor();
                    if (beans.getFileName().equals(getResources().getString(R.string.EMPTY_RAW_FILE_NAME_DISAPAY_NAME))) {
                        bgmOn = false;
                        Intent intent = new Intent("ai.fenrinia.myzenia.action_bg_close");
                        intent.putExtra("backGroundBeans", beans);
                        broadcastManager.sendBroadcast(intent);
                    } else if (beans.getFileName().equals(getResources().getString(R.string.START_EXTERNAL_MUSIC))) {
                        externalMusicOn = true;
                        Intent intent = new Intent("ai.fenrinia.myzenia.action_enable_external_music");
                        broadcastManager.sendBroadcast(intent);
                        // Runs after the flag change, so the entry is relabelled with the opposite
                        // action. Confirming START sets externalMusicOn true, and the entry then
                        // reads STOP.
                        updateExternalMusicBean(beans);
                    } else if (beans.getFileName().equals(getResources().getString(R.string.STOP_EXTERNAL_MUSIC))) {
                        externalMusicOn = false;
                        Intent intent = new Intent("ai.fenrinia.myzenia.action_disable_external_music");
                        broadcastManager.sendBroadcast(intent);
                        updateExternalMusicBean(beans);
                    } else {
                        bgmOn = true;
                        Intent intent = new Intent("ai.fenrinia.myzenia.action_bg_open");
                        intent.putExtra("backGroundBeans", beans);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    ConfigStore.putInt(context, "BGM_TYPE", rightBgmWheelIndex);
                    BackGroundBeans beans = backGroundBeansList.get(rightBgmWheelIndex);
                    setBgmConfirmColor();
                    if (beans.getFileName().equals(getResources().getString(R.string.EMPTY_RAW_FILE_NAME_DISAPAY_NAME))) {
                        bgmOn = false;
                        Intent intent = new Intent("ai.fenrinia.myzenia.action_bg_close");
                        intent.putExtra("backGroundBeans", beans);
                        broadcastManager.sendBroadcast(intent);
                    } else if (beans.getFileName().equals(getResources().getString(R.string.START_EXTERNAL_MUSIC))) {
                        externalMusicOn = true;
                        Intent intent = new Intent("ai.fenrinia.myzenia.action_enable_external_music");
                        broadcastManager.sendBroadcast(intent);
                        updateExternalMusicBean(beans);
                    } else if (beans.getFileName().equals(getResources().getString(R.string.STOP_EXTERNAL_MUSIC))) {
                        externalMusicOn = false;
                        Intent intent = new Intent("ai.fenrinia.myzenia.action_disable_external_music");
                        broadcastManager.sendBroadcast(intent);
                        updateExternalMusicBean(beans);
                    } else {
                        bgmOn = true;
                        Intent intent = new Intent("ai.fenrinia.myzenia.action_bg_open");
                        intent.putExtra("backGroundBeans", beans);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
                resources.getBoolean(R.bool.CLOSE_LOOPVIEW_AFATER_CONFIRM);
            } else if (4 == mode) {
                // moveLeft and moveRight already save on each step. This saves again only when the
                // mix view is not set to close on confirm.
                if (!resources.getBoolean(R.bool.CLOSE_MIX_VIEW_AFATER_CONFIRM)) {
                    saveMixValue();
                    resources.getBoolean(R.bool.CLOSE_LOOPVIEW_AFATER_CONFIRM);
                }
            } else if (5 == mode && floatMenu.isExpanded()) {
                // In volume mode a confirm only calls openMenu, and only when the menu is
                // expanded.
                floatMenu.openMenu();
            }
        } else if (!floatMenu.isExpanded()) {
            // While collapsed, confirming in effect or logo mode opens the effect wheel instead of
            // applying an entry.
            loadEffectList();
            effectIndex = -1;
            setEffectConfirmColor();
        } else {
            // The empty-list check keeps the lookup from running when effectlist holds no entries.
            if (floatMenu.mHintLocation == BaseFloatDailog.LEFT) {
                if (effectBeansList.size() > 0) {
                    EffectBeans beans = effectBeansList.get(effectWheelIndex);
                    Intent intent = new Intent("ai.fenrinia.myzenia.action_effect_open");
                    intent.putExtra("effectBeans", beans);
                    broadcastManager.sendBroadcast(intent);
                }
            } else if (effectBeansList.size() > 0) {
                EffectBeans beans = effectBeansList.get(rightEffectWheelIndex);
                Intent intent = new Intent("ai.fenrinia.myzenia.action_effect_open");
                intent.putExtra("effectBeans", beans);
                broadcastManager.sendBroadcast(intent);
            }
            setEffectConfirmColor();
        }
        // The rules are checked in order and the first match wins. CLOSE_LOOPVIEW closes every
        // mode except effect; otherwise the mix option closes mode 4; otherwise voice mode closes
        // on the second confirm in a row of the same entry.
        if (resources.getBoolean(R.bool.CLOSE_LOOPVIEW_AFATER_CONFIRM) && this.menuMode != 1) {
            floatMenu.closeMenu();
            this.menuMode = MENU_LOGO;
        } else if (resources.getBoolean(R.bool.CLOSE_MIX_VIEW_AFATER_CONFIRM) && this.menuMode == 4) {
            floatMenu.closeMenu();
            this.menuMode = MENU_LOGO;
        } else if (resources.getBoolean(R.bool.CLOSE_VOICE_CHANGING_VIEW_AFATER_DOUBLE_CONFIRM)
                && this.menuMode == 2 && changeCount > 0) {
            // The count is reset on closing, so reopening needs a new double confirm.
            floatMenu.closeMenu();
            this.menuMode = MENU_LOGO;
            changeCount = 0;
        }
    }

    public final void loadChangingList() {


        // An empty or missing string gives an empty list, leaving the wheels empty.
        String json = ConfigStore.getString(getApplicationContext(), "changinglist", "");
        List<ChangingBeans> beans = null;
        if (!TextUtils.isEmpty(json)){
            beans = new Gson().fromJson(json, new TypeToken<List<ChangingBeans>>(){}.getType());
        }
        else {
            beans = new ArrayList<>();
        }
        changingBeansList.clear();
        changingBeansList.addAll(beans);
        // The shared MyApp.names list is replaced with the voice names, then copied into both
        // wheels' data.
        MyApp.names.clear();
        for (int i = 0; i < changingBeansList.size(); i++) {
            MyApp.names.add(changingBeansList.get(i).getName());
        }
        wheelNames.clear();
        wheelNames.addAll(MyApp.names);
        // Both wheels are built before their panels are shown. This method does not open the menu;
        // showChangingPanel and handleIntent take care of that.
        setupLoopWheel();
        leftLoopView.setVisibility(View.VISIBLE);
        leftLoopPanel.setVisibility(View.VISIBLE);
        leftVolumePanel.setVisibility(View.GONE);
        leftMixPanel.setVisibility(View.GONE);
        rightWheelNames.clear();
        rightWheelNames.addAll(MyApp.names);
        setupRightLoopWheel();
        rightLoopView.setVisibility(View.VISIBLE);
        rightLoopPanel.setVisibility(View.VISIBLE);
        rightVolumePanel.setVisibility(View.GONE);
        rightMixPanel.setVisibility(View.GONE);
    }
    /**
     * Builds the effect wheel from each entry's file name and then opens the menu. It sets
     * menuMode itself, so callers need not set it first.
     */
    public void loadEffectList() {

        String json = ConfigStore.getString(getApplicationContext(), "effectlist", "");
        List<EffectBeans> beans = null;
        if (!TextUtils.isEmpty(json)){
            beans = new Gson().fromJson(json, new TypeToken<List<EffectBeans>>(){}.getType());
        }
        else {
            beans = new ArrayList<>();
        }
        effectBeansList.clear();
        effectBeansList.addAll(beans);
        ArrayList<String> names = new ArrayList<>();
        names.clear();
        for (int i = 0; i < effectBeansList.size(); i++) {
            names.add(effectBeansList.get(i).getFileName());
        }
        wheelNames.clear();
        wheelNames.addAll(names);
        // Collapses first only when coming from another mode, so the openMenu at the end reopens
        // with the effect panels.
        if(1!=menuMode)floatMenu.closeMenu();
        // Set before setupLoopWheel, which reads menuMode to pick the index and colour.
        menuMode =MENU_EFFECT;
        setupLoopWheel();
        leftLoopView.setVisibility(View.VISIBLE);
        leftLoopPanel.setVisibility(View.VISIBLE);
        leftVolumePanel.setVisibility(View.GONE);
        leftMixPanel.setVisibility(View.GONE);
        rightWheelNames.clear();
        rightWheelNames.addAll(names);
        setupRightLoopWheel();
        rightLoopView.setVisibility(View.VISIBLE);
        rightLoopPanel.setVisibility(View.VISIBLE);
        rightVolumePanel.setVisibility(View.GONE);
        rightMixPanel.setVisibility(View.GONE);
        floatMenu.openMenu();
    }
    /**
     * Refreshes the effect data and both wheels without changing panel visibility or calling
     * floatMenu.openMenu(). Used when the menu is shown again in effect mode.
     */
    public final void loadEffectListAlt() {

        String json = ConfigStore.getString(getApplicationContext(), "effectlist", "");
        List<EffectBeans> beans = null;
        if (!TextUtils.isEmpty(json)){
            beans = new Gson().fromJson(json, new TypeToken<List<EffectBeans>>(){}.getType());
        }
        else {
            beans = new ArrayList<>();
        }
        effectBeansList.clear();
        effectBeansList.addAll(beans);
        ArrayList<String> names = new ArrayList<>();
        names.clear();
        for (int i = 0; i < effectBeansList.size(); i++) {
            names.add(effectBeansList.get(i).getFileName());
        }
        wheelNames.clear();
        wheelNames.addAll(names);
        setupLoopWheel();
        rightWheelNames.clear();
        rightWheelNames.addAll(names);
        setupRightLoopWheel();
        // The mode is set after the wheel set-up, which reads menuMode; in handleIntent, its
        // caller here, menuMode is already 1.
        menuMode =MENU_EFFECT;
    }
    /**
     * Loads the BGM list, copies its entries into MyApp.backgroundBeans and shows the loop panels
     * on both sides. It does not open the menu.
     */
    public final void loadBackgroundList() {

        String json = ConfigStore.getString(getApplicationContext(), "backgroundlist", "");
        List<BackGroundBeans> beans = null;
        if (!TextUtils.isEmpty(json)){
            beans = new Gson().fromJson(json, new TypeToken<List<BackGroundBeans>>(){}.getType());
        }
        else {
            beans = new ArrayList<>();
        }
        backGroundBeansList.clear();
        backGroundBeansList.addAll(beans);
        ArrayList<String> names = new ArrayList<>();
        names.clear();
        MyApp.backgroundBeans.clear();
        for (int i = 0; i < backGroundBeansList.size(); i++) {
            names.add(backGroundBeansList.get(i).getFileName());
            MyApp.backgroundBeans.add(backGroundBeansList.get(i));
        }
        wheelNames.clear();
        wheelNames.addAll(names);
        leftLoopView.setVisibility(View.VISIBLE);
        leftLoopPanel.setVisibility(View.VISIBLE);
        leftVolumePanel.setVisibility(View.GONE);
        leftMixPanel.setVisibility(View.GONE);

        rightWheelNames.clear();
        rightWheelNames.addAll(names);
        rightLoopView.setVisibility(View.VISIBLE);
        rightLoopPanel.setVisibility(View.VISIBLE);
        rightVolumePanel.setVisibility(View.GONE);
        rightMixPanel.setVisibility(View.GONE);




        // BGM_HIDE_ITEM_NUM is a one-based position: when above 0, that entry is relabelled as
        // start or stop external music. With 2, index 1 is changed, and the list needs at least
        // that many entries.
        int num = getResources().getInteger(R.integer.BGM_HIDE_ITEM_NUM);
        if (num>0){
            updateBackgroundItem(num);
        }
        // The wheels are built after the relabel so they show the current external-music label.
        setupLoopWheel();
        setupRightLoopWheel();
    }

    /**
     * Clears every row, then highlights one on both sides. p uses the volumeSelector numbering: 1
     * single3, 2 single2, 3 single4, 4 single1. Any other value leaves nothing highlighted.
     */
    public final void showVolumeSection( int p) {
        resetTextColors();
        switch (p) {
            case 1:
                rightSingle3ValueText.setTextColor(context.getResources().getColor(R.color.volume_text));
                leftSingle3ValueText.setTextColor(context.getResources().getColor(R.color.volume_text));
                rightSingle3Row.setBackground(getDrawable(R.drawable.shape_floating_volume_select));
                leftSingle3Row.setBackground(getDrawable(R.drawable.shape_floating_volume_select));
                break;
            case 2:
                rightSingle2ValueText.setTextColor(context.getResources().getColor(R.color.volume_text));
                leftSingle2ValueText.setTextColor(context.getResources().getColor(R.color.volume_text));
                rightSingle2Row.setBackground(getDrawable(R.drawable.shape_floating_volume_select));
                leftSingle2Row.setBackground(getDrawable(R.drawable.shape_floating_volume_select));
                break;
            case 3:
                rightSingle4ValueText.setTextColor(context.getResources().getColor(R.color.volume_text));
                leftSingle4ValueText.setTextColor(context.getResources().getColor(R.color.volume_text));
                rightSingle4Row.setBackground(getDrawable(R.drawable.shape_floating_volume_select));
                leftSingle4Row.setBackground(getDrawable(R.drawable.shape_floating_volume_select));
                break;
            case 4:
                rightSingle1ValueText.setTextColor(context.getResources().getColor(R.color.volume_text));
                leftSingle1ValueText.setTextColor(context.getResources().getColor(R.color.volume_text));
                rightSingle1Row.setBackground(getDrawable(R.drawable.shape_floating_volume_select));
                leftSingle1Row.setBackground(getDrawable(R.drawable.shape_floating_volume_select));
                break;
        }
    }

    /**
     * Puts all eight value texts back to white and clears every row background on both sides.
     */
    public final void resetTextColors() {
        rightSingle1ValueText.setTextColor(context.getResources().getColor(R.color.colorWhite));
        rightSingle2ValueText.setTextColor(context.getResources().getColor(R.color.colorWhite));
        rightSingle3ValueText.setTextColor(context.getResources().getColor(R.color.colorWhite));
        rightSingle4ValueText.setTextColor(context.getResources().getColor(R.color.colorWhite));

        rightSingle1Row.setBackgroundColor(Color.TRANSPARENT);
        rightSingle2Row.setBackgroundColor(Color.TRANSPARENT);
        rightSingle3Row.setBackgroundColor(Color.TRANSPARENT);
        rightSingle4Row.setBackgroundColor(Color.TRANSPARENT);

        leftSingle1ValueText.setTextColor(context.getResources().getColor(R.color.colorWhite));
        leftSingle2ValueText.setTextColor(context.getResources().getColor(R.color.colorWhite));
        leftSingle3ValueText.setTextColor(context.getResources().getColor(R.color.colorWhite));
        leftSingle4ValueText.setTextColor(context.getResources().getColor(R.color.colorWhite));

        leftSingle1Row.setBackgroundColor(Color.TRANSPARENT);
        leftSingle2Row.setBackgroundColor(Color.TRANSPARENT);
        leftSingle3Row.setBackgroundColor(Color.TRANSPARENT);
        leftSingle4Row.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Same engine switching as saveMixValue, but reading the saved level instead of writing it. It
     * runs at start-up and on the first show after MyApp.floatMenuStale is set.
     */
    public final void loadMixValue() {
        mixValue = ConfigStore.getFloat(context, "config_mixvalue", 0.0F);
        if (mixValue > 0.0001f) {
            mixOn =true;
            AudioEngine.getInstance().control(1, "reverb_copy_on", "");
            AudioEngine.getInstance().control(1, "404", "" + mixValue);
        } else {
            mixOn =false;
            AudioEngine.getInstance().control(1, "reverb_copy_off", "");
        }


        // The soundtouch, reverb and aEffect paths are switched off on every load, and
        // voiceChangingOn is cleared to match.
        AudioEngine.getInstance().control(1, "soundtouch_off", "");
        AudioEngine.getInstance().control(1, "reverb_off", "");
        AudioEngine.getInstance().control(1, "aEffect_off", "");

        voiceChangingOn =false;
    }

    /**
     * Writes the label into the bean, the bean list and both name lists at position num-1. The
     * wheel views are updated at their current BGM index, which is the entry that was just
     * confirmed.
     */
    public void updateExternalMusicBean(BackGroundBeans beans) {
        int num = getResources().getInteger(R.integer.BGM_HIDE_ITEM_NUM);
        if ( num>0){
            if (externalMusicOn ==false){
                beans.setFileName(getResources().getString(R.string.START_EXTERNAL_MUSIC));
                backGroundBeansList.set(num-1,beans);
                rightWheelNames.set(num-1, getResources().getString(R.string.START_EXTERNAL_MUSIC));
                rightLoopView.setItemAt(rightBgmWheelIndex,getResources().getString(R.string.START_EXTERNAL_MUSIC));
                wheelNames.set(num-1,getResources().getString(R.string.START_EXTERNAL_MUSIC));
                leftLoopView.setItemAt(bgmWheelIndex,getResources().getString(R.string.START_EXTERNAL_MUSIC));
            }
            else {
                beans.setFileName(getResources().getString(R.string.STOP_EXTERNAL_MUSIC));
                backGroundBeansList.set(num-1,beans);
                rightWheelNames.set(num-1, getResources().getString(R.string.STOP_EXTERNAL_MUSIC));
                rightLoopView.setItemAt(rightBgmWheelIndex,getResources().getString(R.string.STOP_EXTERNAL_MUSIC));
                wheelNames.set(num-1,getResources().getString(R.string.STOP_EXTERNAL_MUSIC));
                leftLoopView.setItemAt(bgmWheelIndex,getResources().getString(R.string.STOP_EXTERNAL_MUSIC));
            }
        }
    }

    /**
     * Does the same relabel as updateExternalMusicBean but leaves the wheel views alone, since
     * loadBackgroundList builds them right after. num-1 must be a valid index into all three
     * lists.
     */
    public void updateBackgroundItem(int num) {
        BackGroundBeans beans;
        if (externalMusicOn ==false){
            beans= backGroundBeansList.get(num-1);
            beans.setFileName(getResources().getString(R.string.START_EXTERNAL_MUSIC));
            backGroundBeansList.set(num-1,beans);
            rightWheelNames.set(num-1, getResources().getString(R.string.START_EXTERNAL_MUSIC));
            wheelNames.set(num-1,getResources().getString(R.string.START_EXTERNAL_MUSIC));
        }
        else {
            beans= backGroundBeansList.get(num-1);
            beans.setFileName(getResources().getString(R.string.STOP_EXTERNAL_MUSIC));
            backGroundBeansList.set(num-1,beans);
            rightWheelNames.set(num-1, getResources().getString(R.string.STOP_EXTERNAL_MUSIC));
            wheelNames.set(num-1,getResources().getString(R.string.STOP_EXTERNAL_MUSIC));
        }
    }

    /**
     * Hides the loop and mix panels and shows the volume panels on both sides before the menu is
     * opened or the row changes.
     */
    public final void showVolumePanel(){
        leftLoopView.setVisibility(View.GONE);
        leftMixPanel.setVisibility(View.GONE);
        leftLoopPanel.setVisibility(View.GONE);
        leftVolumePanel.setVisibility(View.VISIBLE);
        rightLoopView.setVisibility(View.GONE);
        rightMixPanel.setVisibility(View.GONE);
        rightLoopPanel.setVisibility(View.GONE);
        rightVolumePanel.setVisibility(View.VISIBLE);
        // floatMenu.closeMenu() is called only when arriving from another mode.
        if(5!=menuMode) {
            floatMenu.closeMenu();
        }
        // When isExpanded() is false, the row stays and the bars sync to the music stream. When
        // it is true, the next row is selected, so 4 wraps to 1.
        if(floatMenu.isExpanded()) {
            volumeSelector++;
            if(volumeSelector>4)volumeSelector=1;
        }else{
            floatMenu.openMenu();
            syncSfxVolume();//刷新Volumes
        }
        // The mode is set last, so the check above still sees the mode that was active before this
        // key.
        showVolumeSection(volumeSelector);
        menuMode =5;
    }
    /**
     * Opens the voice-changing wheel. The mode is set before loadChangingList so setupLoopWheel
     * picks the saved voice index and the voice colour.
     */
    public final void showChangingPanel(){
        // A panel opened anew starts a new double-confirm sequence.
        if(2!=menuMode)lastChangingIndex=-1;
        if(2!=menuMode)floatMenu.closeMenu();
        floatMenu.openMenu();
        menuMode =2;
        loadChangingList();
        LogUtil.debug("FloatService","isExpanded="+ floatMenu.isExpanded());
    }
    /**
     * Opens the BGM wheel. menuMode is set to 3 before loadBackgroundList so the wheels start on
     * the saved BGM_TYPE.
     */
    public final void showBgmPanel(){
        if(3!=menuMode)floatMenu.closeMenu();
        floatMenu.openMenu();
        menuMode =3;

        loadBackgroundList();
    }

    /**
     * Shows only the mix panels. The bars already hold mixValue from start-up and from each move,
     * so nothing is reloaded here.
     */
    public final void showMixPanel() {
        leftLoopView.setVisibility(View.GONE);
        leftLoopPanel.setVisibility(View.GONE);
        leftVolumePanel.setVisibility(View.GONE);
        leftMixPanel.setVisibility(View.VISIBLE);
        rightLoopView.setVisibility(View.GONE);
        rightLoopPanel.setVisibility(View.GONE);
        rightVolumePanel.setVisibility(View.GONE);
        rightMixPanel.setVisibility(View.VISIBLE);
        // Collapses first only when coming from another mode, so pressing mix again just keeps the
        // panel open.
        if(4!=menuMode)floatMenu.closeMenu();
        floatMenu.openMenu();
        menuMode =4;
        Log.e("FloatService","isExpanded="+ floatMenu.isExpanded());
    }
}

/*
 * Inflates every layout listed in LAYOUTS into a throwaway FrameLayout, using a Robolectric
 * activity's inflater. For each one it checks that every listed id resolves to a view and, where a
 * class follows "=", that the view is an instance of that class. Layout and id names become
 * resource ints by reflection on the generated R.layout and R.id classes, and simple class names
 * become Class objects by trying each prefix in PACKAGES in turn. Every mismatch goes into one
 * list that is compared with the empty string, so one run reports all broken layouts at once. A
 * last check covers a child lookup by position, which the id table cannot express.
 */
package ai.fenrinia.myzenia.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ai.fenrinia.myzenia.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every layout the code names inflates, and holds each id the code looks up in it, of the class the code casts it to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /** layout:id[=class the code casts to],... — taken from R.layout / findViewById / helper.getView in the code. */
    private static final String[] LAYOUTS = {
            "activity_about:iv_back=ImageView,ll_update=LinearLayout,ll_use_instructions=LinearLayout,ll_about_us=LinearLayout,ll_user_suggest=LinearLayout,privacy_user_agreement=TextView,tv_app_version=TextView,iv_logo=ImageView",
            "activity_custom_changing_full:recycler_autotunelist=RecyclerView,recycler_drclist=RecyclerView,iv_back=ImageView,wavesfv=WaveSurfaceView,waveview=WaveformView,iv_ear_disable=ImageView,iv_record_start=ImageView,iv_record_stop=ImageView,iv_play=ImageView,fl_changing_full=FrameLayout,fl_changing_record=FrameLayout,ll_recording=LinearLayout,ll_custom_effect=LinearLayout,tv_earback=TextView,iv_earback=ImageView,ll_earback=LinearLayout,tv_recording_time=TextView,ll_voicechange=LinearLayout,iv_voicechange=ImageView,tv_voicechange=TextView,ll_mix=LinearLayout,iv_mix=ImageView,tv_mix=TextView,ll_voicechange_content=LinearLayout,ll_mix_content=LinearLayout,ll_drc=LinearLayout,ll_drc_content=LinearLayout,iv_drc=ImageView,tv_drc=TextView,sb_roomsize=RangeSeekBar,sb_dry=RangeSeekBar,sb_wet=RangeSeekBar,sb_damp=RangeSeekBar,sb_width=RangeSeekBar,tv_roomsize=TextView,tv_dry=TextView,tv_wet=TextView,tv_damp=TextView,tv_width=TextView,iv_roomsize_add=LinearLayout,iv_roomsize_sub=LinearLayout,iv_damp_add=LinearLayout,iv_damp_sub=LinearLayout,iv_dry_add=LinearLayout,iv_dry_sub=LinearLayout,iv_wet_add=LinearLayout,iv_wet_sub=LinearLayout,iv_width_add=LinearLayout,iv_width_sub=LinearLayout,tv_pitch=TextView,tv_rate=TextView,iv_pitch_add=LinearLayout,iv_pitch_sub=LinearLayout,iv_rate_add=LinearLayout,iv_rate_sub=LinearLayout,sb_pitch=RangeSeekBar,sb_rate=RangeSeekBar,sb_60Hz=VerticalRangeSeekBar,sb_230Hz=VerticalRangeSeekBar,sb_910Hz=VerticalRangeSeekBar,sb_3600Hz=VerticalRangeSeekBar,sb_14000Hz=VerticalRangeSeekBar,tv_60Hz=TextView,tv_230Hz=TextView,tv_910Hz=TextView,tv_3600Hz=TextView,tv_14000Hz=TextView,ll_autotune=LinearLayout,ll_autotune_mode=LinearLayout,iv_autotune=ImageView,tv_autotune=TextView,rg_autotune=RadioGroup,rb_autotune_a=RadioButton,rb_autotune_A=RadioButton,rb_autotune_b=RadioButton,rb_autotune_B=RadioButton,rb_autotune_C=RadioButton,rb_autotune_d=RadioButton,rb_autotune_D=RadioButton,rb_autotune_e=RadioButton,rb_autotune_E=RadioButton,rb_autotune_F=RadioButton,rb_autotune_g=RadioButton,rb_autotune_G=RadioButton,rb_autotune_X=RadioButton,rb_autotune_0=RadioButton,rb_autotune_F1=RadioButton,ll_save=LinearLayout",
            "activity_guide:fl_guide_start=FrameLayout,btn_start=ImageView,viewPager=ViewPager",
            "activity_guide_setting:tv_battery1=TextView,tv_title=TextView,tv_ignore=TextView,iv_huaweifaq01=ImageView,iv_huaweifaq02=ImageView,iv_huaweifaq03=ImageView,ll_huawei=LinearLayout,ll_oppo=LinearLayout,ll_content=LinearLayout,tv_setting=Button",
            "activity_guide_tips:btn_start=Button",
            "activity_init_data:",
            "activity_main:img_connection_state=ImageView,view_nc,sw_nc=Button,view_earback,sw_earback=Button,view_dodge,sw_dodge=Button,ll_importbgm=LinearLayout,ll_voicechange=LinearLayout,ll_importeffect=LinearLayout,ll_product_about=LinearLayout,ll_setting=LinearLayout,tv_text1=TextView,tv_text2=TextView,tv_text3=TextView,tv_text4=TextView",
            "activity_offen_issue:iv_back=ImageView,rl_battery=RelativeLayout,ll_baterry=LinearLayout,iv_battery=ImageView,iv_battery_right=ImageView,rl_huawei=RelativeLayout,ll_huawei=LinearLayout,iv_huawei=ImageView,iv_huawei_right=ImageView,iv_huaweifaq01=ImageView,iv_huaweifaq02=ImageView,iv_huaweifaq03=ImageView,rl_oppo=RelativeLayout,tv_oppo_title=TextView,ll_oppo=LinearLayout,iv_oppo=ImageView,iv_oppo_right=ImageView",
            "activity_permissions:action_button=Button",
            "activity_privacy:privacy_disagree=TextView,privacy_agree=TextView,privacy_content_step2=TextView,ll_privacy_step1_agree=LinearLayout,fl_privacy_step2=FrameLayout,fl_privacy_step1=FrameLayout,privacy_step1_content=TextView,tv_privacy_step1_disagree=TextView",
            "activity_product_guide:iv_back=ImageView,viewPager=ViewPager",
            "activity_record_effect:iv_back=ImageView,wavesfv=WaveSurfaceView,waveview=WaveformView,fl_record=FrameLayout,iv_record=ImageView,fl_play=FrameLayout,fl_delete=FrameLayout,tv_time=TextView,et_filename=EditText,ll_save=LinearLayout",
            "activity_setting:iv_back=ImageView,ll_update=LinearLayout,ll_user_suggest=LinearLayout,tv_app_version=TextView,iv_logo=ImageView",
            "activity_splash:",
            "activity_use_instructions:iv_back=ImageView,iv_device_disconnect=ImageView,iv_device_connect=ImageView,rl_one=RelativeLayout,rl_two=RelativeLayout,rl_three=RelativeLayout,rl_four=RelativeLayout,iv_one_up=ImageView,iv_one_down=ImageView,iv_two_up=ImageView,iv_two_down=ImageView,iv_three_up=ImageView,iv_three_down=ImageView,iv_four_up=ImageView,iv_four_down=ImageView,tv_one=LinearLayout,tv_two=TextView,tv_three=TextView,tv_four=TextView,tv_one1=TextView,tv_two2=TextView,tv_three3=TextView,tv_four4=TextView",
            "activity_user_suggest:iv_back=ImageView,et_suggest=EditText,et_email=EditText,tv_count=TextView,tv_commit=TextView",
            "activity_voice_back_ground_music:iv_back=ImageView,audioView=AudioView,tv_play_time=TextView,tv_total_time=TextView,tv_play_mode=TextView,ll_play_mode_change=LinearLayout,ll_play_mode_list_loop=LinearLayout,iv_play_mode_list_loop=ImageView,ll_play_mode_single_loop=LinearLayout,iv_play_mode_single_loop=ImageView,ll_play_mode_list=LinearLayout,iv_play_mode_list=ImageView,ll_add_bgm=LinearLayout,recycler_alllist=RecyclerView,recycler_selectlist=RecyclerView",
            "activity_voice_changing_full:iv_back=ImageView,wavesfv=WaveSurfaceView,waveview=WaveformView,tv_play_time=TextView,tv_total_time=TextView,ll_add_record=LinearLayout,ll_stop_record=LinearLayout,fl_changing_full=FrameLayout,fl_changing_record=FrameLayout,tv_recording_time=TextView,ll_custom_changing=LinearLayout,recycler_alllist=RecyclerView,recycler_selectlist=RecyclerView",
            "activity_voice_sound_effect_full:wavesfv=WaveSurfaceView,waveview=WaveformView,iv_back=ImageView,tv_play_time=TextView,tv_total_time=TextView,fl_changing_full=FrameLayout,fl_changing_record=FrameLayout,ll_stop_record=LinearLayout,tv_recording_time=TextView,ll_add_record=LinearLayout,ll_add_bgm=LinearLayout,recycler_alllist=RecyclerView,recycler_selectlist=RecyclerView",
            "dialog_changing_edit:et_filename=EditText,btn_cancel=Button,btn_confirm=Button",
            "dialog_check_image:iv_photo=PhotoView",
            "dialog_delete:tv_title=TextView,btn_cancel=Button,btn_confirm=Button",
            "dialog_earback_tips:btn_confirm=Button,btn_cancel=Button",
            "dialog_is_devices:btn_confirm=Button",
            "dialog_sound_effect_edit:et_filename=EditText,btn_cancel=Button,btn_confirm=Button",
            "dialog_sound_effect_two:btn_cancel=Button,btn_confirm=Button",
            "fragment_product_guide:guide_dot1=ImageView,guide_img=ImageView,guide_title=TextView,guide_content=TextView,guide_dot4=ImageView,guide_dot2=ImageView,guide_dot3=ImageView",
            "inputdialog_content:logindialog_title=TextView,logindialog_mess=TextView,btn_cancel=Button,btn_ok=Button",
            "item_all_bgm:tv_name=TextView,ll_bgm_name,ll_bgm_play",
            "item_all_changing:tv_name=TextView,ll_bgm_name,ll_param,ll_bgm_play",
            "item_all_effect:tv_name=TextView,ll_bgm_name,ll_bgm_play",
            "item_seek_bar:sb_seekbar=RangeSeekBar,tv_value=TextView,tv_name=TextView,iv_sub,iv_add",
            "item_select_bgm:tv_name=TextView,iv_delete",
            "item_select_changing:tv_name=TextView,iv_delete",
            "item_select_effect:tv_name=TextView,iv_delete",
            "item_wheel:tv_wheel_item=TextView",
            "layout_menu_left:iv_left_floating_head=ImageView,iv_left_btn_logo_normal=ImageView,iv_left_vemoji_normal=ImageView,iv_left_bgm_normal=ImageView,iv_left_sfx_normal=ImageView,iv_left_mix_normal=ImageView,iv_left_vol_normal=ImageView,iv_left_setting_normal=ImageView,ll_left_loopView=LinearLayout,left_loopView=WheelView,ll_left_volume=LinearLayout,left_sb_single1=VerticalRangeSeekBar,left_tv_single1=TextView,left_tv_single1_value=TextView,ll_left_sb_single1=LinearLayout,left_sb_single2=VerticalRangeSeekBar,left_tv_single2=TextView,left_tv_single2_value=TextView,ll_left_sb_single2=LinearLayout,left_sb_single3=VerticalRangeSeekBar,left_tv_single3=TextView,left_tv_single3_value=TextView,ll_left_sb_single3=LinearLayout,left_sb_single4=VerticalRangeSeekBar,left_tv_single4=TextView,left_tv_single4_value=TextView,ll_left_sb_single4=LinearLayout,ll_left_mix=LinearLayout,left_tv_mix_value=TextView,left_sb_mix=VerticalRangeSeekBar",
            "layout_menu_logo:fl_circle_menu=FrameLayout,ll_circle_menu=LinearLayout,img_playing_bgm=ImageView,img_playing_mix=ImageView,img_playing_sfx=ImageView,ll_tangle_menu=LinearLayout,iv_btn_logo_normal=ImageView,iv_btn_vemoji_normal=ImageView,iv_btn_bgm_normal=ImageView,iv_btn_sfx_normal=ImageView,iv_btn_mix_normal=ImageView,iv_btn_vol_normal=ImageView,btn_setting_normal=ImageView",
            "layout_menu_right:iv_right_floating_head=ImageView,iv_right_btn_logo_normal=ImageView,iv_right_vemoji_normal=ImageView,iv_right_bgm_normal=ImageView,iv_right_sfx_normal=ImageView,iv_right_mix_normal=ImageView,iv_right_vol_normal=ImageView,iv_right_setting_normal=ImageView,right_loopView=WheelView,ll_right_loopView=LinearLayout,ll_right_volume=LinearLayout,right_sb_single1=VerticalRangeSeekBar,right_tv_single1=TextView,right_tv_single1_value=TextView,ll_right_sb_single1=LinearLayout,right_sb_single2=VerticalRangeSeekBar,right_tv_single2=TextView,right_tv_single2_value=TextView,ll_right_sb_single2=LinearLayout,right_sb_single3=VerticalRangeSeekBar,right_tv_single3=TextView,right_tv_single3_value=TextView,ll_right_sb_single3=LinearLayout,right_sb_single4=VerticalRangeSeekBar,right_tv_single4=TextView,right_tv_single4_value=TextView,ll_right_sb_single4=LinearLayout,ll_right_mix=LinearLayout,right_tv_mix_value=TextView,right_sb_mix=VerticalRangeSeekBar"

    };
    /**
     * These prefixes are tried in order by type() to turn a simple class name from LAYOUTS into a
     * loadable class. The first prefix for which Class.forName succeeds wins, so if two packages
     * held classes with the same simple name, the earlier entry here is the one checked. A name
     * whose package is not in this list makes type() throw, which fails the test straight away
     * instead of adding to the fault list.
     */
    private static final String[] PACKAGES = {"android.widget.", "android.view.", "androidx.recyclerview.widget.",
            "androidx.viewpager.widget.", "com.jaygoo.widget.", "com.wx.wheelview.widget.", "com.cokus.wavelibrary.view.",
            "com.github.chrisbanes.photoview.", "ai.fenrinia.myzenia.visualizer."};

    @Test
    public void everyLayoutInflatesWithTheIdsTheCodeLooksUp() throws Exception {
        // The inflater is taken from a fully set-up activity, not from the bare application, so
        // inflation runs with that activity's theme and context.
        LayoutInflater inflater = LayoutInflater.from(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        // This list collects one line per problem. The test asserts it is empty only after every
        // layout has been processed.
        List<String> faults = new ArrayList<>();
        for (String entry : LAYOUTS) {
            // The layout name is everything before the first colon:
            // "activity_guide_tips:btn_start=Button" gives "activity_guide_tips". An entry with no
            // colon makes indexOf return -1, and substring then throws.
            String layout = entry.substring(0, entry.indexOf(':'));
            // Each layout gets a fresh parent, so ids from an earlier layout cannot satisfy a
            // lookup in a later one. Attaching to a parent also lets root layouts made of merge
            // tags inflate, which they cannot do without a root.
            FrameLayout parent = new FrameLayout(inflater.getContext());
            try {
                // The layout id is read by name as a static int field of R.layout. A name missing
                // from R.layout throws NoSuchFieldException, which the catch below records just
                // like an inflation failure.
                inflater.inflate(R.layout.class.getField(layout).getInt(null), parent, true);
            } catch (Exception e) {
                // The layout is recorded and its ids are skipped. After a failed inflation the
                // parent would be empty, and every id would be reported again as missing.
                faults.add(layout + ": " + e);
                continue;
            }
            // This is the text after the colon, split on commas. For "activity_splash:" it is the
            // empty string, and split returns a single empty element, which the next line skips.
            for (String ref : entry.substring(layout.length() + 1).split(",")) {
                if (ref.isEmpty()) continue;
                // A ref is either "id" alone, which checks only that the view exists, or
                // "id=Class", which also checks its type. For example, "sw_nc=Button" gives
                // {"sw_nc", "Button"}, while "view_nc" gives {"view_nc"}.
                String[] idAndClass = ref.split("=");
                // findViewById searches the whole inflated tree below parent. Unlike a bad layout
                // name, an id name missing from R.id throws straight out of the test instead of
                // being recorded.
                View view = parent.findViewById(R.id.class.getField(idAndClass[0]).getInt(null));
                if (view == null) {
                    faults.add(layout + ": no " + idAndClass[0]);
                } else if (idAndClass.length > 1 && !type(idAndClass[1]).isInstance(view)) {
                    faults.add(layout + ": " + idAndClass[0] + " is " + view.getClass().getName() + ", cast to " + idAndClass[1]);
                }
            }
        }
        // Comparing the joined faults with "" instead of asserting an empty list makes a failure
        // message show every fault, one per line.
        assertEquals("", String.join("\n", faults));
        // VoiceBackGroundMusicActivity takes the play icon as child 0 of the row's ll_bgm_play
        View row = inflater.inflate(R.layout.item_all_bgm, new FrameLayout(inflater.getContext()), false);
        // ll_bgm_play has no type in LAYOUTS, so this line checks on its own that its first child
        // is an ImageView. If ll_bgm_play has no children, getChildAt(0) returns null, and
        // instanceof on null is false, so that case fails too.
        assertTrue(((ViewGroup) row.findViewById(R.id.ll_bgm_play)).getChildAt(0) instanceof ImageView);
    }

    /**
     * Resolves a simple name by trying each PACKAGES prefix. A ClassNotFoundException only moves
     * on to the next prefix, and IllegalArgumentException carrying the name is thrown only when
     * every prefix fails.
     */
    private static Class<?> type(String simpleName) {
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + simpleName);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new IllegalArgumentException(simpleName);
    }
}

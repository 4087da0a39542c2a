/*
 * Hosts six pages in a ViewPager under a row of six toggle buttons that act as tabs inside a
 * horizontal scroll view, with a divider whose color follows the selected tab. A tab tap reaches
 * onCheckedChanged, which moves the pager and calls changeTab. A swipe reaches onPageSelected,
 * which also calls changeTab. changeTab swaps the checked tab, recolors the divider, scrolls the
 * tab row and records selected_tab_pos, which onStart later reads. The first page reads a stored
 * welcome count from the default shared preferences to choose between two list queries.
 */
package net.jaldalia.stampin.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import net.jaldalia.stampin.R;

public class Home_Main extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private ViewPager pager;
    /**
     * Preference key for the stored welcome count that getItem reads for page 0; once that count
     * reaches WELCOME_MAX_PAGE, the first page switches from the welcome query to the hot query.
     */
    public static final String WELCOME_PAGE="welcome_page";

    public static final int WELCOME_MAX_PAGE=40;
    private final int TAB_NUM=6;
    /**
     * Indexed by tab position, in the same order as tabs and the pager pages, so changeTab and
     * onStart can both look up the divider color from a single position.
     */
    private final int[] TAB_COLORS={
			R.color.tab_image_color,  //カワイイ
            R.color.tab_movie_color, //チュートリアル
            R.color.tab_today_style_color,  //着画
            R.color.tab_today_hair_color,  //ヘアアレンジ
            R.color.tab_timeline_color,  //タイムライン
            R.color.tab_menu_color  //メニュー
    };
    private ToggleButton [] tabs=new ToggleButton[TAB_NUM];
    private HorizontalScrollView tabScroll;
    private View devider;
    /**
     * Position of the currently checked tab; changeTab unchecks this one before checking the new
     * one, and onStart uses it to recolor the divider.
     */
    private int selected_tab_pos=0;

    public Home_Main() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root=inflater.inflate(R.layout.home_main2, container, false);
            devider=root.findViewById(R.id.devider);
            tabScroll=(HorizontalScrollView)root.findViewById(R.id.tab_scroll);
            // The pages live in the child manager, so a recreated view gets them back in its pager.
            HomePagerAdapter adapter = new HomePagerAdapter(getChildFragmentManager());
            pager = (ViewPager)root.findViewById(R.id.pager);
            pager.setAdapter(adapter);
            // A swipe only moves the pager, so this listener keeps the tab row in step with it.
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int page) {
                    changeTab(page);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            tabs[0]=(ToggleButton)root.findViewById(R.id.tab_image);
            tabs[1]=(ToggleButton)root.findViewById(R.id.tab_movie);
            tabs[2]=(ToggleButton)root.findViewById(R.id.tab_today_style);
            tabs[3]=(ToggleButton)root.findViewById(R.id.tab_today_hair);
            tabs[4]=(ToggleButton)root.findViewById(R.id.tab_timeline);
            tabs[5]=(ToggleButton)root.findViewById(R.id.tab_menu);
            
            // Tab 0 starts checked to match the pager's first page and the initial
            // selected_tab_pos of 0.
            tabs[0].setChecked(true);
            // All six tabs share this one LayoutParams object, whose width is a third of the
            // display less a margin, so about three tabs fit on screen; with disp_w 1080 and
            // density 3 that is 360 - 30 = 330 px.
            LinearLayout.LayoutParams  tab_param=(LinearLayout.LayoutParams )tabs[0].getLayoutParams();
            tab_param.width=MainActivity.disp_w/3-(int)(10*MainActivity.density);
             for(ToggleButton tab:tabs){
                tab.setOnCheckedChangeListener(this);
                tab.setLayoutParams(tab_param);
            }

            tabs[0].setOnCheckedChangeListener(this);

            tabs[1].setOnCheckedChangeListener(this);
            tabs[2].setOnCheckedChangeListener(this);
            tabs[3].setOnCheckedChangeListener(this);
            tabs[4].setOnCheckedChangeListener(this);
            tabs[5].setOnCheckedChangeListener(this);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reports a screen view to the analytics tracker each time the fragment starts.
        MainActivity.getGaTracker().set(Fields.SCREEN_NAME, Home_Main.class.getSimpleName());
        MainActivity.getGaTracker().send(MapBuilder.createAppView().build());

        // Restores the divider color of the last selected tab.
        if(devider!=null) devider.setBackgroundColor(getResources().getColor(TAB_COLORS[selected_tab_pos]));
    }
    
    //Homeのpagerのadapter
    private class HomePagerAdapter extends FragmentPagerAdapter {
        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int page) {
            // The pager asks for a page only when its fragment manager holds no fragment for it
            // yet, and each such call builds a fresh fragment.
            Fragment fragment = new MainList();
            Bundle args = new Bundle();
							
			switch(page) {
            case 0:
                if(true) {
                    fragment = new MainList();    //カワイイ
                    // The stored count decides whether page 0 shows the welcome list or the hot
                    // list; 0 is used when nothing has been stored yet.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    int welcome_page=preferences.getInt(WELCOME_PAGE,0);
                    args=getArguments(welcome_page);
                    fragment.setArguments(args);
                    break;
                }
            case 1:  //チュートリアル
                fragment=new Home_Movie();
                break;
            case 2:    //着画
                fragment = new Tag_Main();
                // Pages 2 and 3 use the same fragment type and differ only in the tag string
                // placed in their arguments.
                args.putString("TAG_KEY", "today's style");
                fragment.setArguments(args);
                break;
            case 3:     //ヘアアレンジ
                fragment = new Tag_Main();
                args.putString("TAG_KEY","today's hair");
                fragment.setArguments(args);
                break;
            case 4:  //タイムライン
                fragment = new Home_Timeline();
            	break;
            case 5:   //メニュー
                fragment = new MenuFragment();
            	break;
            default:    //カワイイ
				fragment = new Tag_Main();
                args.putString("TAG_KEY","kawaii");
                fragment.setArguments(args);
				break;
            }
            return fragment;
        }
        @Override
        public int getCount() {
        	return TAB_NUM;
        }
        @Override 
        public CharSequence getPageTitle(int position) {
            return "OBJECT " + (position + 1); 
        }
    }
    
    /**
     * Builds MainList arguments. Below WELCOME_MAX_PAGE it uses the welcome-sorted query and
     * passes the stored count. Otherwise it uses the hot-sorted query and caps the count. For
     * example, 12 gives the welcome query with 12, while 55 gives the hot query with 40.
     */
    private Bundle getArguments(int welcome_page){
            Bundle args = new Bundle();
            String list_url;
            if(welcome_page<WELCOME_MAX_PAGE){
                list_url = "http://m.photo-gallery.example/items.json?sort=welcome&item_num=20" +
                        "&size=small&no_comments=1&no_time=1&no_item_user=1&no_comment_num=1&no_size=1";
                args.putString("url_key", list_url);
                args.putInt("welcome_page",welcome_page);

            }else{
                list_url = "http://m.photo-gallery.example/items.json?sort=hot&item_num=20" +
                        "&size=small&no_comments=1&no_time=1&no_item_user=1&no_comment_num=1&no_size=1";
                args.putString("url_key", list_url);
                args.putInt("welcome_page",WELCOME_MAX_PAGE);
            }
            return args;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the tab being checked acts; the uncheck that changeTab performs on the previous tab
        // arrives here with isChecked false and is ignored.
        if(isChecked){
            // Each branch moves the pager and updates the tab row; moving the pager to a different
            // page also fires onPageSelected.
            if(buttonView.getId()==R.id.tab_image){
                //カワイイ
                pager.setCurrentItem(0);
                changeTab(0);
            }else if(buttonView.getId()==R.id.tab_movie){
                //チュートリアル
                pager.setCurrentItem(1);
                changeTab(1);
            }else if(buttonView.getId()==R.id.tab_today_style){
                //着画
                pager.setCurrentItem(2);
                changeTab(2);
            }else if(buttonView.getId()==R.id.tab_today_hair){
                //ヘアアレンジ
                pager.setCurrentItem(3);
                changeTab(3);
            }else if(buttonView.getId()==R.id.tab_timeline){
                //タイムライン
                pager.setCurrentItem(4);
                changeTab(4);
            }else if(buttonView.getId()==R.id.tab_menu){
                //メニュー
                pager.setCurrentItem(5);
                changeTab(5);
            }
        }
    }

    /**
     * Scroll offset that places the chosen tab one third of the display from the left edge. With
     * disp_w 1080, tab 3 gives 360*3 - 360 = 720 and tab 1 gives 0.
     */
    private int getTabPosition(int select_tab_pos){
        //タブの幅はすべて同じ
        return (MainActivity.disp_w/3)*select_tab_pos-MainActivity.disp_w/3;
    }

    void changeTab(final int select_tab_pos){
        // Positions at or beyond TAB_NUM are ignored, so no index past the end of tabs or
        // TAB_COLORS is read.
        if(select_tab_pos<TAB_NUM){
            // Over 100 ms the timer ticks about every 10 ms, each time scrolling to the target
            // minus the time left, so the row eases in from up to 100 px short of it. For a target
            // of 720, a tick with 60 ms left scrolls to 660. onFinish then lands exactly on the
            // target.
            new CountDownTimer(100, 10) {

                @Override
                public void onTick(long millisUntilFinished) {
                    tabScroll.smoothScrollTo((int)(getTabPosition(select_tab_pos)-millisUntilFinished), 0);
                }

                @Override
                public void onFinish() {
                    tabScroll.scrollTo(getTabPosition(select_tab_pos), 0);
                }
            }.start();
            // The old tab becomes clickable again and the new one is made unclickable, so tapping
            // the active tab cannot uncheck it and leave no tab selected.
            tabs[selected_tab_pos].setChecked(false);
            tabs[selected_tab_pos].setClickable(true);
            tabs[select_tab_pos].setChecked(true);
            tabs[select_tab_pos].setClickable(false);
            devider.setBackgroundColor(getResources().getColor(TAB_COLORS[select_tab_pos]));
            // Recorded last, because the lines above still need the previous position to find the
            // tab to uncheck.
            selected_tab_pos=select_tab_pos;
        }
    }
}

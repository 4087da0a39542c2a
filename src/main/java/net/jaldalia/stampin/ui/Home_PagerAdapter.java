/*
 * Supplies two MainList pages, each given a list query through its arguments. Page 0 shows the
 * welcome list or the hot list, depending on the welcome_page passed to the constructor. Any other
 * page lists the current user's items, built from MainActivity.my_id.
 */
package net.jaldalia.stampin.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 *  タイムライン、イメージ一覧(welcome,ランキング)
 */
public class Home_PagerAdapter extends FragmentStatePagerAdapter{
    private static final int MAX_PAGE=2;
    static final int WELCOME_MAX_PAGE=40;
    public static final String CONTENT_KEY="content_key";

    private final int welcome_page;
    public Home_PagerAdapter(FragmentManager fm,int welcome_page){
        super(fm);
        this.welcome_page=welcome_page;
    }
    
    @Override
    public Fragment getItem(int page) {
        Fragment fragment = new MainList();
        Bundle args = new Bundle();
        String list_url;
        switch(page) {
        case 0:
            if(welcome_page<WELCOME_MAX_PAGE){
                list_url = "http://m.photo-gallery.example/items.json?sort=welcome&item_num=20" +
                        "&size=medium&no_comments=1";
                args.putString("url_key", list_url);
                args.putInt("welcome_page", welcome_page);
            }else{
                list_url = "http://m.photo-gallery.example/items.json?sort=hot&item_num=20" +
                        "&size=medium&no_comments=1";
                args.putString("url_key", list_url);
                // Past the threshold the hot list is used, and welcome_page is passed on as 10.
                args.putInt("welcome_page",10);
            }
            break;
        default:
            list_url = "http://m.photo-gallery.example//users.json?user_id=" + MainActivity.my_id +
                    "&item_num=20&size=medium&no_comments=1";
            args.putString("url_key", list_url);
            break;
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return MAX_PAGE;
    }
}

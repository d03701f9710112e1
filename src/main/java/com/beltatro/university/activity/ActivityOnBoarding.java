/*
 * Launcher screen with a ViewPager of nine FragmentOnBoardingPager pages, each told its position
 * through its index field. When a page is selected, each page that has a view plays its animation
 * if its index matches and hides it otherwise. The start button opens ActivityMain, which decides
 * between the form and the attendance screen.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.beltatro.university.R;

/**
 * The launcher: nine onboarding pages and a button that opens the main screen.
 */
public class ActivityOnBoarding extends AppCompatActivity {
    private static final int PAGES = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A page keeps its index in a plain field, which a restored fragment lacks, so the pages
        // are always made anew.
        super.onCreate(null);
        setContentView(R.layout.activity_onboarding);

        ViewPager pager = findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only for positions it has not made yet. It finds
        // existing pages by a tag built from the pager id and the position, which OnBoardingTest
        // relies on.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                FragmentOnBoardingPager page = new FragmentOnBoardingPager();
                page.index = position;
                return page;
            }

            @Override
            public int getCount() {
                return PAGES;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    // Each fragment in this manager is cast to an onboarding page, so only such
                    // pages may be added to it.
                    FragmentOnBoardingPager page = (FragmentOnBoardingPager) fragment;
                    // showAnimation and hideAnimation need the page's view.
                    if (page.getView() == null) {
                        continue;
                    }
                    if (page.index == position) {
                        page.showAnimation();
                    } else {
                        page.hideAnimation();
                    }
                }
            }
        });

        findViewById(R.id.button_inizia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ActivityOnBoarding is not finished here, so Back from the main screen returns to
                // these pages.
                startActivity(new Intent(ActivityOnBoarding.this, ActivityMain.class));
            }
        });
    }
}

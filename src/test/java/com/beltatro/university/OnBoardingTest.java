/*
 * Robolectric tests of the onboarding screen. They cover the first page's texts and the loading of
 * its animation, the swap of animations on paging, the texts of the last page and of an index past
 * it, how the visible hint shows a page's animation, and the start button leading to the form when
 * no user is stored. Pages made by the pager are found by the tag FragmentPagerAdapter gives them.
 * Other pages are built directly with an index and added over the activity's content.
 */
package com.beltatro.university;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.beltatro.university.activity.ActivityFormRegistrazioneOld;
import com.beltatro.university.activity.ActivityMain;
import com.beltatro.university.activity.ActivityOnBoarding;
import com.beltatro.university.activity.FragmentOnBoardingPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingTest {

    private static FragmentOnBoardingPager page(ActivityOnBoarding activity, int index) {
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, so index 0
        // finds the first page.
        String tag = "android:switcher:" + R.id.pager + ":" + index;
        return (FragmentOnBoardingPager) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static LottieAnimationView animation(Fragment page) {
        return page.getView().findViewById(R.id.slider_image);
    }

    private static FragmentOnBoardingPager addPage(ActivityOnBoarding activity, int index, boolean visible) {
        FragmentOnBoardingPager page = new FragmentOnBoardingPager();
        page.index = index;
        page.setUserVisibleHint(visible);
        // commitNow attaches the page at once, so its view exists when this helper returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    @Test
    public void launcherShowsFirstPageAndPagingSwapsTheAnimations() throws Exception {
        ActivityOnBoarding activity = Robolectric.setupActivity(ActivityOnBoarding.class);
        shadowOf(Looper.getMainLooper()).idle();
        FragmentOnBoardingPager first = page(activity, 0);

        assertEquals("Lezioni", first.txt_title.getText().toString());
        assertTrue(first.txt_question.getText().toString().startsWith("Vuoi conoscere l’orario"));
        String html = activity.getString(R.string.onboarding_lezioni);
        // The description is expected to be the onboarding_lezioni string rendered as compact
        // HTML, compared as plain text.
        assertEquals(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString(), first.txt_description.getText().toString());
        assertEquals(View.VISIBLE, animation(first).getVisibility());
        // The Lottie composition loads asynchronously, so up to 100 × 20 ms, about 2 seconds, are
        // allowed for it to arrive.
        for (int i = 0; i < 100 && animation(first).getComposition() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(animation(first).getComposition());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // setCurrentItem fires onPageSelected, which shows page 1's animation and hides the first
        // page's. idle lets the pager create page 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, animation(page(activity, 1)).getVisibility());
        assertEquals(View.GONE, animation(first).getVisibility());
    }

    @Test
    public void lastPageHidesItsTitleAndAnIndexOutsideLeavesTheDescriptionEmpty() {
        ActivityOnBoarding activity = Robolectric.setupActivity(ActivityOnBoarding.class);

        // Index 8 is the last of the nine pager pages. It is expected to hide its title and show a
        // closing question.
        FragmentOnBoardingPager last = addPage(activity, 8, false);
        assertEquals(View.GONE, last.txt_title.getVisibility());
        assertEquals("Grazie per la tua attenzione", last.txt_question.getText().toString());

        // Index 9 lies past the pages. The page is expected to still build its view and leave its
        // description empty.
        FragmentOnBoardingPager outside = addPage(activity, 9, false);
        assertEquals("", outside.txt_description.getText().toString());
    }

    @Test
    public void visibleHintShowsTheAnimationBeforeAndAfterTheViewExists() {
        ActivityOnBoarding activity = Robolectric.setupActivity(ActivityOnBoarding.class);

        // A page marked visible before it is attached is expected to show its animation once its
        // view exists.
        assertEquals(View.VISIBLE, animation(addPage(activity, 2, true)).getVisibility());

        FragmentOnBoardingPager hidden = addPage(activity, 3, false);
        // A page that is not visible starts with its animation INVISIBLE, not GONE. Setting the
        // hint afterwards is expected to show it.
        assertEquals(View.INVISIBLE, animation(hidden).getVisibility());
        hidden.setUserVisibleHint(true);
        assertEquals(View.VISIBLE, animation(hidden).getVisibility());
    }

    @Test
    public void buttonOpensTheMainScreenWithTheFormWhenNoUserIsStored() {
        ActivityOnBoarding activity = Robolectric.setupActivity(ActivityOnBoarding.class);
        activity.findViewById(R.id.button_inizia).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
        // Builds ActivityMain from the started intent. With no user stored in this test, it is
        // expected to show the registration form.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, started).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ActivityFormRegistrazioneOld);
    }
}

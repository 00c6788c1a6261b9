/*
 * Checks the navigation drawer of MainActivity and ScreenSlideActivity. It covers the colours
 * taken from the downloaded setup, back-press handling, the ExpandableListView of containers and
 * its expand animation, and how the drawer reacts to a changed or empty container set. The helpers
 * find the list inside left_drawer and turn each group and its children into a "Title: child,
 * child" string through groups() and title(). Rows are clicked by flat position through click(),
 * which first idles the main looper so pending layout work is done; tapGroup adds a second idle so
 * the click's effects settle before the test looks.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void theBaseScreenTakesTheSetupColoursAndBackClosesTheDrawerFirst() {
        MainActivity home = Launch.home();
        // The toolbar colour matches the nav_color "0,90,160" that the launch stores. The status
        // bar's 0,72,128 is each of those channels times 0.8: 90 gives 72 and 160 gives 128.
        assertEquals(Color.rgb(0, 90, 160), ((ColorDrawable) home.toolbar.getBackground()).getColor());
        assertEquals(Color.rgb(0, 72, 128), home.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, ((ColorDrawable) home.findViewById(R.id.left_drawer).getBackground()).getColor());

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, so it is fully open before the first back press.
        drawer.openDrawer(Gravity.START, false);
        home.onBackPressed();
        // Sixty steps of 16 ms cover about 960 ms of looper time, enough for the close to finish
        // before the drawer state is read.
        for (int frame = 0; frame < 60; frame++) {
            // The frames a device draws move the drawer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The first back press only closed the drawer; the second one finishes the activity.
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void anotherThemeTakesTheDarkLayout() {
        Launch.home();
        // Storing "white" as the theme before a new MainActivity is built gives the drawer a
        // background of 0x202020 instead of white.
        Launch.prefs().edit().putString("theme", "white").apply();
        MainActivity dark = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Color.rgb(0x20, 0x20, 0x20), ((ColorDrawable) dark.findViewById(R.id.left_drawer).getBackground()).getColor());
    }

    @Test
    public void theDrawerListsEveryContainerAndOpensOneGroupAtATimeWithAnAnimation() {
        MainActivity home = Launch.home();
        ExpandableListView list = list(home);
        // The home screen has no Home group, so the groups are exactly the three stored
        // containers, in order.
        assertEquals(List.of("News: Top Stories, Local News, Contact Us", "Weather: Current Conditions, 7-Day Forecast, Radar", "Dining: Menu"), groups(list));
        assertFalse(list.isGroupExpanded(0));

        // Flat position 0 is the header of the News group.
        click(list, 0);
        assertTrue(list.isGroupExpanded(0));
        // The layout pass of the next frame binds the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Child 1 is the first News row, Top Stories, directly under the group header.
        View row = list.getChildAt(1);
        // The rows start hidden and grow in over the next frames.
        assertEquals(0f, row.getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, row.getAlpha(), 0f);

        // Flat position 4 is the Weather header: News at 0 and its three open children at 1 to 3
        // push it down.
        click(list, 4);
        assertTrue(list.isGroupExpanded(1));
        // News shrinks away first, then collapses.
        assertTrue(list.isGroupExpanded(0));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper has run the shrink animation, News is collapsed and only Weather stays
        // open.
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));
    }

    @Test
    public void offTheHomeScreenHomeComesFirstAndTheCurrentContainerIsOpen() {
        Launch.home();
        // Off the home screen a Home group comes first, so each container moves down by one: News
        // is 1, Weather is 2 and Dining is 3.
        Activity slides = Robolectric.buildActivity(ScreenSlideActivity.class, new Intent().putExtra("container", "Weather")).setup().get();
        ExpandableListView list = list(slides);
        assertEquals("Home: Home", groups(list).get(0));
        assertTrue(list.isGroupExpanded(2));
        assertFalse(list.isGroupExpanded(1));

        // An empty container opens the first one.
        list = list(Robolectric.buildActivity(ScreenSlideActivity.class, new Intent().putExtra("container", "")).setup().get());
        // Group 1 is News, the first container after Home.
        assertTrue(list.isGroupExpanded(1));
    }

    @Test
    public void aSingleButtonGroupActsAsItsButton() {
        MainActivity home = Launch.home();
        ExpandableListView list = list(home);
        // With every group closed, flat position 2 is Dining.
        tapGroup(list, 2);
        assertFalse(list.isGroupExpanded(2));
        // Dining's only button is the menu PDF, which starts downloading.
        assertEquals("Downloading menu.pdf...", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChangedContainerCountRestartsTheApp() {
        Launch.home();
        // Storing 2 while three containers were downloaded makes the stored count disagree with
        // the containers.
        Launch.prefs().edit().putInt("masterContainerCount", 2).apply();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(home.isFinishing());
        Intent restart = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP is required on the intent that restarts at the splash screen.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void noContainersShowsTheNetworkIssueDialog() {
        // The device is only powered on, with no launch, so no containers have been downloaded.
        Device.powerOn();
        Intent firstContainer = new Intent().putExtra("container", "");
        Activity slides = Robolectric.buildActivity(ScreenSlideActivity.class, firstContainer).setup().get();
        assertEquals("Network Issue", Device.dialogTitle(Device.dialog()));
        // Retry starts the splash screen again and finishes the slides screen.
        Device.tap("Retry");
        assertEquals(SplashScreen.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(slides.isFinishing());

        Robolectric.buildActivity(ScreenSlideActivity.class, firstContainer).setup();
        // Exit starts a CATEGORY_HOME intent, which leaves the app for the launcher.
        Device.tap("Exit");
        assertTrue(shadowOf(Device.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // A named container with none stored gets a drawer of Home alone.
        Activity named = Robolectric.buildActivity(ScreenSlideActivity.class, new Intent().putExtra("container", "Weather")).setup().get();
        assertEquals(List.of("Home: Home"), groups(list(named)));
    }

    static ExpandableListView list(Activity activity) {
        LinearLayout drawer = activity.findViewById(R.id.left_drawer);
        // The list is the first child of the first child of left_drawer, so a change to that
        // layout breaks every helper here.
        return (ExpandableListView) ((LinearLayout) drawer.getChildAt(0)).getChildAt(0);
    }

    static void tapGroup(ExpandableListView list, int flatPosition) {
        click(list, flatPosition);
        // The extra idle lets work posted by the click finish, such as a collapse after the shrink
        // animation.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(ExpandableListView list, int flatPosition) {
        shadowOf(Looper.getMainLooper()).idle();
        // Child indices count from the first visible row, so the flat position is shifted by
        // getFirstVisiblePosition.
        View row = list.getChildAt(flatPosition - list.getFirstVisiblePosition());
        list.performItemClick(row, flatPosition, list.getItemIdAtPosition(flatPosition));
    }

    private static List<String> groups(ExpandableListView list) {
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // Views come straight from the adapter with no convertView, so the result does not
            // depend on what is on screen. For example, News with three children becomes "News:
            // Top Stories, Local News, Contact Us".
            StringBuilder group = new StringBuilder(title(list.getExpandableListAdapter().getGroupView(g, false, null, list)) + ":");
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                group.append(c == 0 ? " " : ", ").append(title(list.getExpandableListAdapter().getChildView(g, c, false, null, list)));
            }
            groups.add(group.toString());
        }
        return groups;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.textTitle)).getText().toString();
    }
}

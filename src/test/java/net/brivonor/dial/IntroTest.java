/*
 * Walks the four intro pages, checks that finishing them opens the hub with navigation_init set
 * and finishes the intro, then checks that signing in by code and by password each lead to the
 * hub.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalrilin.ducommcore.apis.Rester;
import com.jalrilin.ducommcore.utils.P;
import com.rd.PageIndicatorView;

import net.brivonor.dial.activity.Access2ActivityWithGoogle;
import net.brivonor.dial.activity.AppIntroActivity;
import net.brivonor.dial.activity.NavigationActivity;

import org.junit.Test;
import org.robolectric.Shadows;

public class IntroTest extends JobTest {
    @Test
    public void theIntroPagesLeadToTheHubOnceForEverySignIn() {
        AppIntroActivity intro = start(AppIntroActivity.class, new Intent()).get();
        ViewPager pager = intro.findViewById(R.id.vpGuideAccessAppIntro);
        assertEquals(4, ((PageIndicatorView) intro.findViewById(R.id.pivGuideAppIntro)).getCount());
        String[] titles = {"Secure & safe", "Add some fun", "Media sharing", "Why use our app"};
        for (int i = 0; i < titles.length; i++) {
            // Switching without smooth scroll and pumping lets the pager create the page;
            // instantiateItem then returns that fragment, whose title is read.
            pager.setCurrentItem(i, false);
            pump(100);
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            assertEquals(titles[i], ((TextView) page.getView().findViewById(R.id.tvTagGuideTitle)).getText().toString());
        }
        intro.findViewById(R.id.fabCheckAppIntro).performClick();
        Intent hub = nextStarted(intro);
        assertEquals(NavigationActivity.class.getName(), hub.getComponent().getClassName());
        assertTrue(hub.getBooleanExtra("navigation_init", false));
        assertTrue(intro.isFinishing());

        // Both sign-in ways read the flag the intro wrote: the code and the password lead to the hub.
        signIn("8801711000005");
        // The hub started during signIn is recorded on the application, so it is read from there
        // rather than from an activity.
        assertEquals(NavigationActivity.class.getName(),
                Shadows.shadowOf((android.app.Application) context).getNextStartedActivity().getComponent().getClassName());

        int[] status = {0};
        // An account with a password is created through the API first, so the password route has a
        // user to sign into.
        Rester.INSTANCE.execute(context, Rester.API.SIGN_UP, new Object[]{"8801711000007", "secret"},
                new Rester.ResterPack(context, (st, json, headers) -> {
                    status[0] = st;
                    return kotlin.Unit.INSTANCE;
                }));
        waitUntil("signed up", 10_000, () -> status[0] == 200);
        Access2ActivityWithGoogle access = start(Access2ActivityWithGoogle.class, new Intent()).get();
        ((EditText) access.findViewById(R.id.etPhoneAccess)).setText("1711000007");
        // The number is typed without its 880 prefix; the first tap submits it and the second,
        // after the password, signs in.
        access.findViewById(R.id.btnLoginAccess).performClick();
        ((EditText) access.findViewById(R.id.etPasswordLogin)).setText("secret");
        access.findViewById(R.id.btnLoginAccess).performClick();
        // The password sign-in completes asynchronously, so the test waits for some activity start
        // before asserting it is the hub.
        waitUntil("password sign-in", 10_000, () -> Shadows.shadowOf(access).peekNextStartedActivity() != null);
        assertEquals(NavigationActivity.class.getName(), nextStarted(access).getComponent().getClassName());
        // The stored user name is the full number with 880.
        assertEquals("8801711000007", P.getUserName(context));
    }
}

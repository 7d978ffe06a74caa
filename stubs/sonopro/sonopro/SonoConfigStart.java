package sonopro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.renmetro.sonoconfig.MainActivity;
import com.renmetro.sonoconfig.R;
import com.renmetro.sonoconfig.parent_fragment.SonoHomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (`mvn -B test -Dtest=SonoConfigStart`): plugs the SonoPro stand-in in, starts MainActivity
 * under Robolectric and prints what its window shows. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class SonoConfigStart {

    @Test
    public void start() {
        SonoProDevice device = SonoProDevice.plugIn(RuntimeEnvironment.getApplication());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("SonoConfig " + activity.getTitle());
            System.out.println("Status row: [" + MainActivity.textView_connected.getText() + "] ["
                    + MainActivity.textView_energy_enabled.getText() + "] [" + MainActivity.textView_config.getText() + "]");
            TabLayout tabs = activity.findViewById(R.id.tabs);
            StringBuilder titles = new StringBuilder("Pages:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                titles.append(" | ").append(tabs.getTabAt(i).getText());
            }
            System.out.println(titles);
            System.out.println("Home page:");
            printTexts(((SonoHomeFragment) MainActivity.homeFragment).fragmentView);
        } finally {
            device.unplug();
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            String state = view.isEnabled() ? "" : " (off)";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + state);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

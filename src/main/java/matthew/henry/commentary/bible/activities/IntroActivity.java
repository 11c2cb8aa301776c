/*
 * Runs the first-run intro as a swipeable pager whose pages depend on permission and device flags
 * from the intent extras and on stored flags. onCreate builds a list of page type codes and hands
 * it to IntroPagerAdapter. The list always starts with 0 and ends with 6; codes 1 to 5 are
 * inserted only when the matching permission is missing and its condition holds. A page listener
 * switches the button label to the finish string on the last page. Pressing the button with that
 * label on the last page marks the intro completed through the helper.
 */
package matthew.henry.commentary.bible.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import matthew.henry.commentary.bible.R;
import matthew.henry.commentary.bible.core.AppHelper;

import adapters.IntroPagerAdapter;
import base.BaseActivity;
import matthew.henry.commentary.bible.core.Analytics;

public class IntroActivity extends BaseActivity {

    private final Analytics tracker = Analytics.INSTANCE;
    private final AppHelper helper = AppHelper.INSTANCE;

    /**
     * Missing extras leave every flag false, so pages 1 to 3 then depend only on the stored flags.
     */
    private boolean hasLocationPermission, hasStatePermission, hasOverlayPermission, hasChinesePermission, hasXiaomiPermission;
    private boolean isChinese = false, isXiaomi = false;


    /**
     * These stay 0 when no preferences are returned, which skips the location, phone state and
     * overlay pages.
     */
    private int findFlag, stateFlag;
    private int pageCount;
    private int fontSize;
    private Context context;
    private List<Integer> pageTypes = new ArrayList<>();

    private Button nextButton;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_intro);
        context = this;
        helper.setupWindow(this, getWindow());

        if (tracker != null) {
            tracker.logScreen(this, "Intro");
        }

        // Get bundle.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null && !bundle.isEmpty()) {
            hasLocationPermission = bundle.getBoolean("Perm_Location");
            hasStatePermission = bundle.getBoolean("Perm_State");
            hasOverlayPermission = bundle.getBoolean("Perm_Overlay");
            hasChinesePermission = bundle.getBoolean("Perm_Chinese");
            hasXiaomiPermission = bundle.getBoolean("Perm_Xiaomi");
            isChinese = bundle.getBoolean("Is_Chinese");
            isXiaomi = bundle.getBoolean("Is_Xiaomi");
        }

        SharedPreferences sharedPref = helper.getPreferences(context, getClass().getSimpleName());

        // Read the settings only if preferences were returned.
        if (sharedPref != null) {
            // Defaults come from string resources parsed as integers.
            findFlag = sharedPref.getInt("find", Integer.parseInt(getString(R.string.default_find)));
            stateFlag = sharedPref.getInt("state", Integer.parseInt(getString(R.string.default_state)));
            fontSize = sharedPref.getInt("fontSize", 0);
        }

        // Load intro page.
        pageTypes.add(0);

        // Check if we need to ask for location permission.
        if (!hasLocationPermission && findFlag == 1) {
            pageTypes.add(1);
        }

        // Check if we need to ask for phone state permission.
        if (!hasStatePermission && stateFlag == 1) {
            pageTypes.add(2);
        }

        // Check if we need to ask for overlay permission.
        if (!hasOverlayPermission && stateFlag == 1) {
            // The overlay page uses the same state flag as the phone state page.
            pageTypes.add(3);
        }

        // If the device is flagged as a Chinese one
        if (isChinese && !hasChinesePermission) {
            pageTypes.add(4);
        }

        // If device manufacturer is Xiaomi
        if (isXiaomi && !hasXiaomiPermission) {
            pageTypes.add(5);
        }


        pageTypes.add(6);

        pager = findViewById(R.id.intro_pager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        nextButton = findViewById(R.id.button);

        // Initialize the pager adapter.
        IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT, pageTypes); // the slides act in setUserVisibleHint
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);

        // Number of pages.
        pageCount = pagerAdapter.getCount();

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Completion is recorded only when the label is the finish string and the pager is
                // on the last index, such as index 3 of 4 pages.
                if (nextButton.getText().toString().equals(getResources().getString(R.string.intro_finish))) {
                    if (pager.getCurrentItem() + 1 == pageCount) {
                        helper.setCompleted(context, "IntroActivity");
                    }
                }

                if (pager.getCurrentItem() < pageCount) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        // Page listener to manage button text display.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {

                // The last index is pageCount - 1; every other page shows the next label.
                if (arg0 == pageCount - 1) {
                    nextButton.setText(R.string.intro_finish);
                } else {
                    nextButton.setText(R.string.intro_next);
                }

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses the same scale rule: fontSize 3 becomes "1.3f", that is 1.3.
        String stringInfo = "1." + fontSize + "f";
        helper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(stringInfo));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}

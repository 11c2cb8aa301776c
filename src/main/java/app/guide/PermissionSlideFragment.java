/*
 * Shows one slide of a permission intro pager. The slide's position, read from its arguments,
 * indexes four parallel resource arrays for the background, title, description and image. Tapping
 * the image or the skip label runs the action tied to the slide's title, records it in
 * preferences, and may request phone-state access, check overlay access or open an autostart or
 * permission-editor screen. When a slide becomes visible, it runs the action for the step the
 * application held when the slide was created, then stores its own title as the new step.
 * Destroying the fragment resets that step to 0, which matches no action.
 */
package app.guide;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.List;

import matthew.henry.commentary.bible.AppGlobals;
import matthew.henry.commentary.bible.R;
import matthew.henry.commentary.bible.core.AppHelper;
import matthew.henry.commentary.bible.core.Analytics;
import pub.devrel.easypermissions.EasyPermissions;

public class PermissionSlideFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
    /**
     * Indexed by slide position in step with the other three arrays, so all four keep the same
     * length (seven) and order, and position must be 0 to 6. The title id also chooses the slide's
     * action and how its skip label behaves.
     */
    private static final int[] titleIds = {
            R.string.scovenHbue,
            R.string.rnigxrThee,
            R.string.oservicFaste,
            R.string.sinstantBringe,
            R.string.nfurnaceRpgvu,
            R.string.qconveniTacfp,
            R.string.ehidingHeshbo
    };

    /**
     * The fifth and sixth slides share one description string.
     */
    private static final int[] descriptionIds = {
            R.string.ovialsSockets,
            R.string.pmatterVisit,
            R.string.bicjkyFailed,
            R.string.hlilieMvawt,
            R.string.qkhsqzSubdued,
            R.string.qkhsqzSubdued,
            R.string.kbvcjmCompa
    };

    private static final int[] imageIds = {
            R.drawable.enemies_otherwi,
            R.drawable.sealed_against,
            R.drawable.forbe_omcpj,
            R.drawable.hundr_priests,
            R.drawable.woman_promise,
            R.drawable.shalt_familie,
            R.drawable.thousan_followe
    };

    /**
     * Every slide uses the same background; it is still looked up by position like the other
     * arrays.
     */
    private static final int[] backgroundIds = {
            R.drawable.willing_babyl,
            R.drawable.willing_babyl,
            R.drawable.willing_babyl,
            R.drawable.willing_babyl,
            R.drawable.willing_babyl,
            R.drawable.willing_babyl,
            R.drawable.willing_babyl
    };

    private final Analytics analytics = Analytics.INSTANCE;
    private final AppHelper permissionHelper = AppHelper.INSTANCE;
    private final WeakHandler handler = new WeakHandler(this);
    /**
     * Zero-based slide index from the "slider-position" argument. A value outside 0 to 6 makes the
     * array lookups in onViewCreated throw ArrayIndexOutOfBoundsException.
     */
    private int position;
    /**
     * Stored font size, 0 when the preference is missing; onResume turns it into a scale factor.
     */
    private int fontSize;
    private SharedPreferences preferences;
    private Context context;
    /**
     * Title id stored in the application by an earlier slide, or 0. It is read once in onCreate,
     * so it keeps the value it had when this fragment was created.
     */
    private int appStep = 0;
    private Runnable pendingCallback;

    /**
     * The arguments go into a Bundle so the framework can restore them when it re-creates the
     * fragment; onCreate reads them back under the same keys.
     */
    public static PermissionSlideFragment newInstance(int pos, int size) {
        PermissionSlideFragment frag = new PermissionSlideFragment();
        Bundle args = new Bundle();
        args.putInt("slider-position", pos);
        args.putInt("slider-quantity", size);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Returns at once if the permission is already granted, so in that case there is no prompt, no
     * callback and no analytics event. Otherwise EasyPermissions prompts with request code 35,
     * which the callbacks below map to the "State" events.
     */
    private void requestPhoneStatePermission() {
        if (EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            return;
        }
        EasyPermissions.requestPermissions(permissionHelper.buildPermissionRequest(
                context,
                this,
                35,
                Manifest.permission.READ_PHONE_STATE
        ));
    }

    /**
     * Dispatches on a title id rather than a position. setUserVisibleHint calls it with the stored
     * step, and an id matching none of the four branches, such as 0 after onDestroy, does nothing.
     * Unlike runActionAt, it never logs an overlay grant.
     */
    private void runActionForTitle(int titleId) {
        if (titleId == R.string.oservicFaste) {
            requestPhoneStatePermission();
        } else if (titleId == R.string.sinstantBringe) {
            permissionHelper.checkOverlayPermission(context, this);
        } else if (titleId == R.string.nfurnaceRpgvu) {
            // Only the first intent that the package manager can resolve is launched, and the
            // break skips the rest. Both flags are written only when a launch happens.
            for (Intent intent : permissionHelper.autostartIntents) {
                if (this.context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    if (preferences != null) {
                        preferences.edit().putInt("chinesePermission", 1).apply();
                    }
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                    break;
                }
            }
        } else if (titleId == R.string.qconveniTacfp) {
            // Opens the named security-center editor for this package, then records both flags
            // whatever the user does there.
            Intent intent_ = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent_.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent_.putExtra("extra_pkgname", context.getPackageName());
            startActivity(intent_);
            if (preferences != null) {
                preferences.edit().putInt("xiaomiPermission", 1).apply();
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_startinbg", true).apply();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        if (context != null) {
            // Every caller gets the one shared "BiblePreferences" file; the class name is only a tag.
            // They stay null when there is no context, which is why every write
            // below checks for null.
            preferences = permissionHelper.getPreferences(context, getClass().getSimpleName());
            fontSize = preferences.getInt("fontSize", 0);
        }
        // Read before the fragment becomes visible, so setUserVisibleHint later runs whichever
        // step the application held at this moment.
        appStep = ((AppGlobals) requireActivity().getApplication()).getPermissionStep();
        if (getArguments() != null) {
            position = getArguments().getInt("slider-position");
            getArguments().getInt("slider-quantity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mountai_effect, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Uses the context captured in onCreate.
        rootView.setBackground(ContextCompat.getDrawable(context, backgroundIds[this.position]));

        TextView textTitle = rootView.findViewById(R.id.sshoulEkjqu);
        TextView textDescription = rootView.findViewById(R.id.description);
        ImageView imageView = rootView.findViewById(R.id.oishmaeYxnio);
        textTitle.setText(titleIds[this.position]);
        textDescription.setText(descriptionIds[this.position]);
        imageView.setImageResource(imageIds[this.position]);

        final TextView skipView = rootView.findViewById(R.id.iumkdjAcdtq);
        // The first slide hides the skip label. The last slide relabels it so that a click asks
        // before opting out.
        if (skipView != null && titleIds[this.position] == R.string.scovenHbue) {
            skipView.setVisibility(View.GONE);
        } else if (skipView != null && titleIds[this.position] == R.string.ehidingHeshbo) {
            skipView.setText(getString(R.string.elanguCenser));
        }

        if (skipView != null) skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chooses the branch by comparing the label text with the elanguCenser string.
                // Only the relabelled last slide shows the dialog; every other slide runs its
                // action.
                if (skipView.getText().toString().equals(context.getText(R.string.elanguCenser).toString())) {
                    // The dialog can't be cancelled, so only a button closes it. The negative
                    // button has no listener, so it just dismisses the dialog and writes nothing.
                    new AlertDialog.Builder(context, R.style.popupRationaleStyle)
                            .setTitle(context.getString(R.string.nthumbIcveq))
                            .setMessage(context.getString(R.string.garisethMomen))
                            .setCancelable(false)
                            .setPositiveButton(context.getString(R.string.plovethBurned), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (preferences != null) {
                                        // Only the positive button stores the opt-out flag and
                                        // logs the event.
                                        preferences.edit().putBoolean("neverPermissions", true).apply();
                                    }
                                    analytics.logEvent(context, "Intro", "Click", "Never permissions");
                                }
                            })
                            .setNegativeButton(context.getString(R.string.awhoseForsak), null)
                            .show();
                } else {
                    runActionAt(position);
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the same action the skip label runs on slides other than the last.
                runActionAt(position);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment, since it passes itself as the receiver.
        EasyPermissions.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults,
                this
        );
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 35 matches the phone-state request above; code 25 is logged as a location result.
        if (requestCode == 35) {
            analytics.logEvent(context, "Permission", "State", "Granted");
        } else if (requestCode == 25) {
            analytics.logEvent(context, "Permission", "Location", "Granted");
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 35) {
            analytics.logEvent(context, "Permission", "State", "Denied");
        } else if (requestCode == 25) {
            analytics.logEvent(context, "Permission", "Location", "Denied");
        }

        // The toast appears on every denial, whatever the request code.
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.nwhomKeaw)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for any activity result. On API 23 and up, it shows the same toast whenever overlay
        // permission is still missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.nwhomKeaw)), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Entry point for taps. It first removes any posted pendingCallback, then dispatches on the
     * title at the given position. It shares its branches with runActionForTitle but also logs an
     * overlay "Granted" event when checkOverlayPermission returns true.
     */
    public void runActionAt(int position) {
        if (pendingCallback != null) {
            handler.removeCallbacks(pendingCallback);
        }

        if (titleIds[position] == R.string.oservicFaste) {
            requestPhoneStatePermission();
        } else if (titleIds[position] == R.string.sinstantBringe) {
            if (permissionHelper.checkOverlayPermission(context, this))
                analytics.logEvent(context, "Permission", "Overlay", "Granted");
        } else if (titleIds[position] == R.string.nfurnaceRpgvu) {
            for (Intent intent : permissionHelper.autostartIntents) {
                if (this.context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    if (preferences != null) {
                        preferences.edit().putInt("chinesePermission", 1).apply();
                    }
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                    break;
                }
            }
        } else if (titleIds[position] == R.string.qconveniTacfp) {
            Intent intent_ = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent_.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent_.putExtra("extra_pkgname", context.getPackageName());
            startActivity(intent_);
            if (preferences != null) {
                preferences.edit().putInt("xiaomiPermission", 1).apply();
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_startinbg", true).apply();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // The first slide (position 0) neither runs a stored step nor records one.
            if (this.position > 0) {
                // Run the pending step, then remember this slide's step in the application
                runActionForTitle(appStep);
                // Only rnigxrThee and the four action titles are recorded; any other title leaves
                // the stored step unchanged.
                if (titleIds[this.position] == R.string.rnigxrThee) {
                    ((AppGlobals) requireActivity().getApplication()).setPermissionStep(R.string.rnigxrThee);
                } else if (titleIds[this.position] == R.string.oservicFaste) {
                    ((AppGlobals) requireActivity().getApplication()).setPermissionStep(R.string.oservicFaste);
                } else if (titleIds[this.position] == R.string.sinstantBringe) {
                    ((AppGlobals) requireActivity().getApplication()).setPermissionStep(R.string.sinstantBringe);
                } else if (titleIds[this.position] == R.string.nfurnaceRpgvu) {
                    ((AppGlobals) requireActivity().getApplication()).setPermissionStep(R.string.nfurnaceRpgvu);
                } else if (titleIds[this.position] == R.string.qconveniTacfp) {
                    ((AppGlobals) requireActivity().getApplication()).setPermissionStep(R.string.qconveniTacfp);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (context != null) {
            Configuration configuration = getResources().getConfiguration();
            // A stored font size n becomes the scale 1.n
            float fontScale = Float.parseFloat("1." + fontSize + "f");
            permissionHelper.applyFontScale(context, configuration, fontScale);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes any callback still posted, so nothing fires while the fragment is paused.
        if (pendingCallback != null) {
            handler.removeCallbacks(pendingCallback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pendingCallback != null) {
            handler.removeCallbacks(pendingCallback);
        }
        // With the step cleared to 0, a slide made visible later finds no leftover action to run.
        appStep = 0;
        ((AppGlobals) requireActivity().getApplication()).setPermissionStep(appStep);
    }

    /**
     * Its only use here is removing pendingCallback. The no-argument Handler constructor binds it
     * to the looper of the thread that creates the fragment.
     */
    private static class WeakHandler extends Handler {
        public WeakHandler(PermissionSlideFragment reference) {
            new WeakReference<>(reference);
        }
    }
}

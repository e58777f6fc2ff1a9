/*
 * Builds the suite's home screen on top of the accessible activity base class. Pre-initialization
 * sets the startup icon, the about entry and the EULA key, and starts MABackgroundService.
 * ActivityBuildUI then fills an AccessibleGridView from getApplicationItems and launches the
 * chosen item by class name within this package. The quick menu registers three option ids, and
 * ActivityQuickMenuOptionSelected dispatches on them: it speaks the date and time, or the battery
 * and operator, through the speech client, or it opens the settings activity. Back is intercepted,
 * so the activity finishes only after the user confirms in a message box.
 */
package es.cylatro.android.app.ma;

import java.util.Date;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleGridView;

/**
 * Home screen of MA: a grid with the suite's applications. Arrows move and speak, Enter opens the
 * focused application; the quick menu tells the date and time, the battery and network, and opens
 * the settings; Back asks before leaving.
 */
public class MAMainActivity extends AccessibleStandardActivity {

    /**
     * Option ids given to the quick menu in ActivityQuickMenuShow and matched again in
     * ActivityQuickMenuOptionSelected; they only need to differ from one another.
     */
    private static final int COMMAND_DATE_AND_TIME = 1;
    private static final int COMMAND_BATTERY_AND_NETWORK = 2;
    private static final int COMMAND_SETTINGS = 3;

    /**
     * An application of the grid; its label is what the grid speaks.
     */
    static class MAApplicationItem {
        /**
         * Fully qualified class name, paired with this app's package name when the item is
         * launched.
         */
        final String className;
        /**
         * Drawable resource id shown in the cell's image view.
         */
        final int icon;
        final String label;

        MAApplicationItem(String className, int icon, String label) {
            this.className = className;
            this.icon = icon;
            this.label = label;
        }

        /**
         * Returning the label keeps any text built from toString, such as ArrayAdapter filtering,
         * equal to the label shown in the cell.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Assigned in ActivityBuildUI and null until the UI is built.
     */
    private AccessibleGridView grid = null;

    /**
     * Configures the base class before ActivityBuildUI runs. If the service is already running,
     * calling startService again delivers another start request rather than creating a second
     * instance.
     */
    @Override
    protected void ActivityPreInitialize() {
        setInitializationIcon(R.drawable.ma_icon);
        setShowAbout(true);
        setEulaAcceptedKey("ma_eula_accepted");
        // The call screen service runs beside the suite.
        startService(new Intent(this, MABackgroundService.class));
    }

    /**
     * Inflates the grid layout, binds an adapter over getApplicationItems and then focuses the
     * grid, so the arrow keys act on it at once.
     */
    @Override
    protected void ActivityBuildUI() {
        setContentView(R.layout.ma_main_grid);
        setTitle(R.string.ma_main_activity_title);

        // getView is overridden because each cell holds both an icon and a label, which the
        // default single-TextView binding of ArrayAdapter cannot fill.
        final ArrayAdapter<MAApplicationItem> adapter = new ArrayAdapter<MAApplicationItem>(this, R.layout.ma_icon) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused as it is; both of its children are rebound below, so
                // no stale icon or label remains.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.ma_icon, parent, false);
                MAApplicationItem item = getItem(position);
                ((ImageView) view.findViewById(R.id.ma_icon_png)).setImageResource(item.icon);
                ((TextView) view.findViewById(R.id.ma_icon_text)).setText(item.label);
                return view;
            }
        };
        // Items are added in array order, which fixes the grid positions that onItemClick maps
        // back through adapter.getItem.
        for (MAApplicationItem item : getApplicationItems(this))
            adapter.add(item);

        grid = (AccessibleGridView) findViewById(R.id.ma_GridView01);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes the adapter, so the activity launched is the class of
                // the item in that cell; for example, position 0 starts the phone activity.
                startActivity(new Intent().setClassName(getPackageName(), adapter.getItem(position).className));
            }
        });
        // An empty adapter is announced by speech rather than leaving the user on a silent grid.
        if (adapter.isEmpty())
            getSpeechClient().speak(20, getString(R.string.ma_main_no_items));
        // Focus is requested last, after the adapter is set, so the grid already has cells to move
        // among.
        grid.requestFocus();
    }

    /**
     * The applications of the suite, in the order the grid shows them.
     */
    static MAApplicationItem[] getApplicationItems(Context context) {
        // Every class name shares this package prefix. The array order is the grid order, so
        // reordering entries moves cells and changes which position launches what. The Context is
        // needed only to resolve the labels from string resources.
        String p = "es.cylatro.android.app.ma.";
        return new MAApplicationItem[] {
            new MAApplicationItem(p + "phone.MAPhoneActivity", R.drawable.phone_icon, context.getString(R.string.phone_activity_name_phone)),
            new MAApplicationItem(p + "sms.MASMSActivity", R.drawable.sms_icon, context.getString(R.string.sms_activity_name_sms)),
            new MAApplicationItem(p + "contacts.MAContactsListActivity", R.drawable.contacts_icon, context.getString(R.string.contacts_activity_name_contacts)),
            new MAApplicationItem(p + "calendar.MACalendarActivity", R.drawable.calendar_icon, context.getString(R.string.calendar_activity_name_calendar)),
            new MAApplicationItem(p + "clock.MAClockActivity", R.drawable.clock_icon, context.getString(R.string.clock_activity_name_clock)),
            new MAApplicationItem(p + "email.MAEmailActivity", R.drawable.email_icon, context.getString(R.string.email_activity_name)),
            new MAApplicationItem(p + "web.WebBrowserActivity", R.drawable.web_icon, context.getString(R.string.web_activity_name)),
            new MAApplicationItem(p + "files.MAFilesActivity", R.drawable.files_icon, context.getString(R.string.files_activity_name_files)),
            new MAApplicationItem(p + "fileexplorer.MAFileExplorerActivity", R.drawable.fileexplorer_icon, context.getString(R.string.fileexplorer_activity_name_fileexplorer)),
            new MAApplicationItem(p + "apps.MAAppListActivity", R.drawable.apps_icon, context.getString(R.string.apps_activity_name_apps)),
            new MAApplicationItem(p + "location.MALocationActivity", R.drawable.location_icon, context.getString(R.string.location_activity_name_location)),
            new MAApplicationItem(p + "settings.MASettingsActivity", R.drawable.settings_icon, context.getString(R.string.settings_activity_name_settings)),
            new MAApplicationItem(p + "starttutorial.MAStartTutorialActivity", R.drawable.starttutorial_icon, context.getString(R.string.starttutorial_activity_name_starttutorial)),
        };
    }

    /**
     * Adds the three options in the order shown; the method always returns true.
     */
    @Override
    protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) {
        quickMenu.addOption(COMMAND_DATE_AND_TIME, getString(R.string.ma_general_command_date_and_time));
        quickMenu.addOption(COMMAND_BATTERY_AND_NETWORK, getString(R.string.ma_general_command_battery_and_network));
        quickMenu.addOption(COMMAND_SETTINGS, getString(R.string.ma_general_command_settings));
        return true;
    }

    /**
     * Ids that match no case fall through the switch and do nothing.
     */
    @Override
    protected void ActivityQuickMenuOptionSelected(int optionId) {
        switch (optionId) {
            case COMMAND_DATE_AND_TIME:
                // A single Date feeds both formatters, so the spoken date and time describe the
                // same instant: the long date, a comma, then the time in the user's format.
                Date now = new Date();
                getSpeechClient().speak(20, DateFormat.getLongDateFormat(this).format(now) + ", "
                        + DateFormat.getTimeFormat(this).format(now));
                break;
            case COMMAND_BATTERY_AND_NETWORK:
                // Battery and network are spoken as two separate requests, battery first.
                getSpeechClient().speak(20, getBatteryStatus());
                // An operator name that is null or empty is spoken as no signal; any other name is
                // formatted into the network message.
                String operator = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
                getSpeechClient().speak(20, operator == null || operator.length() == 0 ? getString(R.string.access_no_signal)
                        : getString(R.string.access_network, operator));
                break;
            case COMMAND_SETTINGS:
                // This is the same target as the settings cell of the grid, launched in the same
                // package-plus-class-name form.
                startActivity(new Intent().setClassName(getPackageName(), "es.cylatro.android.app.ma.settings.MASettingsActivity"));
                break;
        }
    }

    /**
     * Reads the sticky battery broadcast. Registering a null receiver for ACTION_BATTERY_CHANGED
     * returns the last broadcast intent without subscribing, so nothing needs unregistering.
     */
    private String getBatteryStatus() {
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // With no sticky intent available, the battery state is reported as unknown.
        if (battery == null)
            return getString(R.string.access_unknown);
        // The level is scaled to a percentage with integer division, and a missing or non-positive
        // scale falls back to 100. For example, level 37 with scale 50 gives 74, and level 45 with
        // no scale gives 45.
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / (scale > 0 ? scale : 100);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // Any status other than full or charging, including unknown and not charging, is spoken as
        // discharging.
        String state = getString(status == BatteryManager.BATTERY_STATUS_FULL ? R.string.access_battery_full
                : status == BatteryManager.BATTERY_STATUS_CHARGING ? R.string.access_battery_charging
                : R.string.access_battery_discharging);
        // The spoken text is the level message with the percentage, a comma, then the state.
        return getString(R.string.access_battery_level, level) + ", " + state;
    }

    /**
     * Back asks before leaving the home screen.
     */
    @Override
    public void onBackPressed() {
        // The yes listener finishes the activity. The no button has a null listener, so the dialog
        // simply closes and the home screen stays. The superclass is never called, so Back alone
        // never leaves.
        accessibleActivityUtil.messageBox(0, null, getString(R.string.ma_main_exitprompt), getString(android.R.string.yes),
                getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, null, true);
    }
}

package es.cylatro.android.app.ma.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Application list activity.
 */
public class MAAppListActivity extends AccessibleListActivity {
  // Commands from QuickMenu
  private static final int            COMMAND_UNINSTALLAPP  = 1;

  private ArrayList<MAApplicationInfo> mApplications       = new ArrayList<MAApplicationInfo>();
  private ApplicationsAdapter          listAdapter         = null;

  private Thread                       backgroundThread    = null;
  private boolean                      cancelBuildList     = false;

  @Override
  protected void ActivityPreInitialize () {
    setInitializationIcon(R.drawable.apps_icon);
  }

  /* (non-Javadoc)
   * @see es.cylatro.android.lib.accessibility.activity.AccessibleActivity#ActivityDestroy()
   */
  @Override
  protected void ActivityDestroy () {
    if (backgroundThread != null) {
      try {
        cancelBuildList = true;
        backgroundThread.join();
      } catch (Exception e) {
        // Ignore this exception.
      }
    }
  }

  @Override
  protected void ActivityBuildUI () {
    setContentView(R.layout.apps_applist);
    getAccessibilityInputManager().setTextInputAllowed(true);

    // Initialize the list
    listAdapter = new ApplicationsAdapter(this, mApplications);
    setListAdapter(listAdapter);

    // Load or reload app list in background
    backgroundThread = new Thread(new Runnable() {
      // Runs off the UI thread because label and icon loading for every launcher app is slow; any
      // failure just leaves the list partly filled.
      public void run () {
        try {
          loadApplications(true);
        } catch (Exception e) {
          // Ignore
        }
      }
    });

    backgroundThread.setPriority(Thread.MIN_PRIORITY);
    backgroundThread.start();

    // If we are here the list should have focus
    AccessibleListView av = (AccessibleListView) getListView();
    av.requestFocus(1234);

    // When user writes it selects the matching element in the list
    getListView().setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey (View arg0, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
          int ch = event.getUnicodeChar();

          // Type-to-select: on key release, selects the first app whose title starts with the
          // typed character, ignoring case, then speaks it.
          int appCount = mApplications.size();
          for (int i = 0; i < appCount; i++) {
            // Empty titles are skipped so charAt(0) is safe here.
            String appName = mApplications.get(i).title.toString().toLowerCase();
            if (appName.length() > 0 && appName.charAt(0) == Character.toLowerCase(ch)) {
              getListView().setSelection(i);
              SpeechClient sp = getSpeechClient();
              if (sp != null) {
                sp.stop(20);
                AccessibleListView lv = (AccessibleListView) getListView();
                lv.speakSelectedItem(20);
              }
              // Returns false even on a match so the key event still reaches the list's own
              // handling.
              return false;
            }
          }
        }
        return false;
      }
    });
  }

  /* (non-Javadoc)
   * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
   */
  protected void onListItemClick (ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    try {
      MAApplicationInfo app = (MAApplicationInfo) l.getItemAtPosition(position);
      if (app != null) {
        getAccessibleActivityUtil().warnExitOutside(new AppLauncher(app.intent));
      }
    } catch (Exception e) {
      // By now just ignore
    }
  }

  /**
   * Reads the list of applications.
   * @param isLaunching unused.
   */
  private void loadApplications (boolean isLaunching) {
    if (cancelBuildList == true) {
      return;
    }

    PackageManager manager = getPackageManager();

    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, PackageManager.GET_RESOLVED_FILTER);

    final ArrayList<MAApplicationInfo> orderedTopApps = new ArrayList<MAApplicationInfo>();

    // Orders apps by visible label ignoring case, so the list comes out alphabetical.
    final class AppComparator implements Comparator<ResolveInfo> {
      PackageManager pm = null;

      AppComparator(PackageManager p) {
        pm = p;
      }

      public int compare(ResolveInfo o1, ResolveInfo o2) {
        int i = 0;
        try {
          i = o1.loadLabel(pm).toString().compareToIgnoreCase(o2.loadLabel(pm).toString());
        } catch (Exception e) {
          // If a label can't be loaded the entries are treated as equal.
        }
        return i;
      }
    }
    ;

    // Sorts before the null check below, so a null result from the query would fail here first.
    Collections.sort(apps, new AppComparator(manager));

    if (apps != null) {
      final int count = apps.size();

      /*
       * We need to run this on the UI thread or data is not reflected on
       * the calling activity.
       */
      final class ItemAdder implements Runnable {
        private MAApplicationInfo item = null;
        private boolean             top  = false;

        public ItemAdder(MAApplicationInfo item, boolean top) {
          this.item = item;
          this.top = top;
        }

        public void run() {
          if (top == true) {
            mApplications.add(0, item);
          } else {
            mApplications.add(item);
          }
          listAdapter.notifyDataSetChanged();
        }
      }

      // The loop also checks the cancel flag so leaving the activity stops loading early.
      for (int i = 0; (i < count) && (!cancelBuildList); i++) {
        ResolveInfo info = apps.get(i);

        if (info.filter != null && info.filter.matchAction("es.cylatro.android.intent.action.PICK_PLUGIN") == true) {
          // Plugin shortcuts are not shown in this list.
          continue;
        }

        MAApplicationInfo application = new MAApplicationInfo();
        application.title = info.loadLabel(manager);
        ComponentName componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
        // NEW_TASK lets each app start in its own task; RESET_TASK_IF_NEEDED brings an existing
        // task back to its launch state.
        application.setActivity(componentName, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        /* In very low memory situations loading the icon can generate an OutOfMemoryError. */
        try {
          // On OutOfMemoryError the icon stays null and the entry is still added, without an
          // image.
          application.icon = info.activityInfo.loadIcon(manager);
        } catch (OutOfMemoryError oom) {

        }

        if (MAAppCustomSort.shouldBeOnTop(info.activityInfo.applicationInfo.packageName)) {
          // Each top app is inserted at index 0, so this list ends up in reverse of sorted order;
          // the later loop undoes that.
          orderedTopApps.add(0, application);
        } else {
          runOnUiThread(new ItemAdder(application, false));
        }

      }

      // Custom sorted apps are added last, each one at the top of the list.
      if (orderedTopApps != null && orderedTopApps.size() > 0) {
        // They were stored in reverse order, so adding each one at 0 restores the sorted order.
        for (int i = 0, countTop = orderedTopApps.size(); (i < countTop) && (!cancelBuildList); i++) {
          runOnUiThread(new ItemAdder(orderedTopApps.get(i), true));
        }
      }
    }
  }

  @Override
  protected void ActivityQuickMenuOptionSelected (int id) {
    if (id == COMMAND_UNINSTALLAPP) {
      try {
        MAApplicationInfo app = (MAApplicationInfo) getListView().getSelectedItem();
        if (app != null) {
          // Uninstalls the package owning the selected entry's component through the system delete
          // dialog.
          Uri packageURI = Uri.parse("package:" + app.intent.getComponent().getPackageName());
          Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
          getAccessibleActivityUtil().warnExitOutside(new AppLauncher(uninstallIntent));
        }
      } catch (Exception e) {
        // By now just ignore
      }
    }
  }

  @Override
  protected boolean ActivityQuickMenuShow (AccessibleOptionsMenu quickMenu) {
    quickMenu.addOption(COMMAND_UNINSTALLAPP, getString(R.string.apps_uninstall));
    return true; // Show QuickMenu for this app
  }

  /**
   * Started after the exit warning; the list is closed whether or not the launch succeeds.
   */
  final class AppLauncher implements Runnable {
    private Intent appIntent = null;

    AppLauncher(Intent intent) {
      appIntent = intent;
    }

    public void run() {
      try {
        startActivity(appIntent);
      } catch (Exception ex) {
        // If the activity can't be started just exit the app list
      }
      // Finish this activity, so that when the user returns from the opened activity does not return to this list.
      finish();
    }
  }

  /**
   * Array adapter for ListView
   */
  private class ApplicationsAdapter extends ArrayAdapter<MAApplicationInfo> {
    public ApplicationsAdapter(Context context, ArrayList<MAApplicationInfo> apps) {
      super(context, 0, apps);
    }

    public View getView (int position, View convertView, ViewGroup parent) {
      // Reads from mApplications directly, so the adapter must stay backed by that same list.
      MAApplicationInfo info = mApplications.get(position);

      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.apps_appentry, parent, false);
      }

      // Filtered entries keep whatever icon the recycled row already shows.
      if (!info.filtered) {
        ImageView layouticon = (ImageView) convertView.findViewById(R.id.apps_applist_icon);
        layouticon.setImageDrawable(info.icon);
      }

      TextView textView = (TextView) convertView.findViewById(R.id.apps_applist_name);
      textView.setText(info.title);

      return convertView;
    }
  }
}

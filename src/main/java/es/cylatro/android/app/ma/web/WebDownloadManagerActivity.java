package es.cylatro.android.app.ma.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementa un gestor de descargas para el navegador.
 */
public class WebDownloadManagerActivity extends AccessibleListActivity {

    private static final int COMMAND_OPENDOWNLOADFOLDER = 1;
    private static final int COMMAND_CANCELDOWNLOADS = 2;
    private static final int COMMAND_CLEAR_LIST = 3;
    private static final int COMMAND_EXIT  = 4;
    private static final int WEB_TIMER_UPDATE_REFRESH = 2000;

    private AccessibleListView lview = null;
    private DownloadManagerAdapter adapter = null;
    private ArrayList<DownloadManager.Download> ls = null;
    private DownloadManager dm = null;
    private boolean finishAnnounce = true;
    private boolean periodicAnnounce = true;

    private Timer downloadActivityTimer = null;
    // Para actualizar la lista cada n segundos.
    private Runnable downloadActTick = new Runnable() {
        @Override
        public void run() {
            // Si no está activa otra accesibilidad táctil del sistema, actualizar la lista de las descargas.
            if(!(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext())))
                updateListDownloads();
        }
    };

    @Override
    protected void ActivityPreInitialize() {
        setInitializationIcon(R.drawable.web_icon);
    }

    @Override
    protected void ActivityBuildUI() {
        setContentView(R.layout.web_downmanager_layout);
        dm = DownloadManager.getDownloadManager();
        ls = dm.getDownloadList();
        lview = (AccessibleListView)getListView();
        setListAdapter();

        // Inicializar timer para actualizar las descargas.
        downloadActivityTimer = new Timer();
        // First run fires 2000 ms after build and then every 2000 ms on the Timer's own background
        // thread, so the tick must not touch views directly.
        downloadActivityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                downloadActTick.run();
            }
        }, WEB_TIMER_UPDATE_REFRESH, WEB_TIMER_UPDATE_REFRESH);
    }

    @Override
    protected boolean ActivityUIReady() {
        return super.ActivityUIReady();
    }

    /**
     * Inicializa el Adaptador para mostrar las descargas.
     */
    private void setListAdapter() {
        // The adapter shares the manager's list, so downloads added later appear on refresh.
        if (ls != null) {
            adapter = new DownloadManagerAdapter(this, R.layout.web_notification_layout, ls, getResources());
            lview.setAdapter(adapter);

            lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A negative id means the click did not map to a data row, so it is ignored.
                    if(id > -1) {
                        final DownloadManager.Download selected = (DownloadManager.Download) parent.getItemAtPosition(position);
                        getSpeechClient();

                        // Si una descarga se ha cancelado o ha fallado, pulsando el elemento se intentará reiniciar.
                        // Si una descarga se ha completado correctamente, pulsando el elemento abrirá un intent
                        // estableciendo los mimetypes respectivos.
                        if(selected.cancel || selected.failed) {
                            // Si se ha cancelado la descarga o ha fallado, reanudarla.
                            Intent intent = new Intent(WebDownloadManagerActivity.this, WebDownloadService.class);
                            intent.putExtra("fileName", selected.filename);
                            intent.putExtra("message", selected.url);
                            intent.putExtra("mimeType", selected.mimetype);
                            intent.putExtra("downloadid", selected.downloadID);
                            startService(intent);
                        } else if(!selected.finished){
                            // La descarga está pendiente... cancelar la descarga al pulsar sobre la notificación.
                            ls = dm.getDownloadList();
                            if(ls.size() > id)
                                dm.setCancel((int)id, true);

                        } else if(selected.finished) {
                            // Descarga completada, abrir el fichero.
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    File androidOpen = new File(dm.getDownloadPath(), selected.filename);
                                    // A finished entry whose file is no longer on disk is silently
                                    // ignored.
                                    if(androidOpen.exists())
                                    {

                                        Uri path = Uri.fromFile(androidOpen);
                                        Intent openIntent = new Intent(Intent.ACTION_VIEW);
                                        openIntent.setDataAndType(path, selected.mimetype);
                                        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        List<ResolveInfo> lintent = getPackageManager().queryIntentActivities(openIntent , 0);
                                        // Ejecutar intent solo en el caso de que existan actividades para lanzar el evento.
                                        if(lintent.size() > 0)
                                        {
                                            try{
                                                startActivity(openIntent);
                                            }catch(ActivityNotFoundException e) {
                                                Log.e("Web" , "Error launching intent.");
                                            }
                                        } else {
                                            Log.e("Web" , "No suitable app.");

                                            // Abrir la carpeta de descargas: con el navegador de ficheros de Android
                                            // en el paquete webbrowseren, y con MA Files en caso contrario.
                                            if(getPackageName().contains("webbrowseren")) {
                                                Intent downloadfolderIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                                downloadfolderIntent.setDataAndType(Uri.fromFile(new File(dm.getDownloadPath())), "file/*");
                                                startActivity(downloadfolderIntent);
                                            } else {
                                                Intent downloadfolderIntent = new Intent();
                                                downloadfolderIntent.setClassName("es.cylatro.android.app.ma.files", "es.cylatro.android.app.ma.files.MAFilesActivity");
                                                downloadfolderIntent.putExtra("path" , dm.getDownloadPath());
                                                downloadfolderIntent.putExtra("onlyNotes" , "no");
                                                try{
                                                    startActivity(downloadfolderIntent);
                                                }catch(ActivityNotFoundException e) {
                                                    Log.e("Web" , "Error launching intent.");
                                                }
                                            }
                                        }

                                    }
                                }
                            };
                            // r runs only through warnExitOutside; nothing here calls it directly.
                            accessibleActivityUtil.warnExitOutside(r);
                        }
                    }
                }
            });
        }
    }

    /**
     * Actualiza las descargas en el hilo principal de la interfaz.
     */
    private void updateListDownloads() {
        // Lanzar la actualización de las descargas en el hilo principal de la interfaz.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter exists once the screen is built; an empty list needs no refresh.
                if((ls != null) && (ls.size() > 0) && (dm!=null)) {
                    // Re-read the list from the manager before notifying so the adapter's rows
                    // reflect the current download states.
                    ls = dm.getDownloadList();
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    protected void ActivityQuickMenuOptionSelected(int optionID) {
        // The manager is fetched again on each menu action instead of relying on the field set at
        // build time.
        dm = DownloadManager.getDownloadManager();
        switch(optionID) {
            case COMMAND_OPENDOWNLOADFOLDER:
                // Abrir la carpeta de descargas: con el navegador de ficheros de Android
                // en el paquete webbrowseren, y con MA Files en caso contrario.
                if(getPackageName().contains("webbrowseren")) {
                    Intent downloadfolderIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    downloadfolderIntent.setDataAndType(Uri.fromFile(new File(dm.getDownloadPath())), "file/*");
                    startActivity(downloadfolderIntent);
                } else {
                    Intent downloadfolderIntent = new Intent();
                    downloadfolderIntent.setClassName("es.cylatro.android.app.ma.files", "es.cylatro.android.app.ma.files.MAFilesActivity");
                    downloadfolderIntent.putExtra("path" , dm.getDownloadPath());
                    downloadfolderIntent.putExtra("onlyNotes" , "no");
                    try{
                        startActivity(downloadfolderIntent);
                    }catch(ActivityNotFoundException e) {
                        Log.e("Web" , "Error launching intent.");
                    }
                }
                break;
            // Only offered in the menu while there are active downloads, and it does nothing if
            // none remain when chosen.
            case COMMAND_CANCELDOWNLOADS:
                // Cancelar todas las descargas en curso.
                if(dm.getActiveDownloads() > 0) {
                    // Cancelar todas las descargas.
                    dm.setCancelAll(true);
                    getSpeechClient().speakAnnounce(10000, getString(R.string.web_downloads_canceled));
                }
                break;
            case COMMAND_CLEAR_LIST:
                // After clearing, the shown list is no longer valid, so the screen is closed.
                dm.clearManager();
                finish();
                break;
            case COMMAND_EXIT:
                // Destruir la activity.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) {
        dm = DownloadManager.getDownloadManager();
        // Añadir las opciones del gestor de descargas según haya descargas activas.
        quickMenu.addOption(COMMAND_OPENDOWNLOADFOLDER, getString(R.string.web_quickmenu_command_opendownloadfolder));
        // Cancel-all and clear-list are mutually exclusive: clearing is offered only when no
        // download is active.
        if(dm.getActiveDownloads() > 0)
            quickMenu.addOption(COMMAND_CANCELDOWNLOADS, getString(R.string.web_quickmenu_command_cancelalldownload));
        if(dm.getActiveDownloads() < 1)
            quickMenu.addOption(COMMAND_CLEAR_LIST, getString(R.string.web_quickmenu_command_clearlist));
        return true;
    }

    @Override
    protected void ActivityQuickMenuShowEnd(AccessibleOptionsMenu quickMenu) {
        // Added at the end of the menu so exit always appears after the download options.
        quickMenu.addOption(COMMAND_EXIT, getString(R.string.web_exit));
    }

    @Override
    protected void onResume() {
        updateListDownloads();
        // Desactivar los anuncios de descargas mientras la actividad está visible;
        // se restauran en onPause.
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor prefsEdit = prefs.edit();
        boolean commitIt = false;
        // Only a preference that was on is switched off and remembered in periodicAnnounce;
        // onPause turns back on only what was switched off here, so a user setting of false is
        // left unchanged.
        if (prefs.getBoolean("access_webbrowserprefs_voicedownload", true)) {
            periodicAnnounce = true;
            prefsEdit.putBoolean("access_webbrowserprefs_voicedownload", false);
            commitIt = true;
        }
        else {
            periodicAnnounce = false;
        }

        // Same handling as the periodic announcement: remember the previous value in
        // finishAnnounce and silence it while this screen is visible.
        if (prefs.getBoolean("access_webbrowserprefs_finishdownload", true)) {
            finishAnnounce = true;
            prefsEdit.putBoolean("access_webbrowserprefs_finishdownload", false);
            commitIt = true;
        }
        else {
            finishAnnounce = false;
        }
        // Write only if at least one preference changed; commit is synchronous, so the change is
        // stored before the list is shown.
        if (commitIt) {
            prefsEdit.commit();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor prefsEdit = prefs.edit();
        boolean commitIt = false;
        // Restores only the announcements that onResume turned off; when both flags are false
        // nothing is written.
        if (periodicAnnounce) {
            prefsEdit.putBoolean("access_webbrowserprefs_voicedownload", true);
            commitIt = true;
        }
        if (finishAnnounce) {
            prefsEdit.putBoolean("access_webbrowserprefs_finishdownload", true);
            commitIt = true;
        }
        if (commitIt) {
            prefsEdit.commit();
        }
    }

    @Override
    protected void ActivityDestroy() {
        // Stop the timer so no further ticks post refreshes to an activity being destroyed.
        if(downloadActivityTimer != null)
            downloadActivityTimer.cancel();
        super.ActivityDestroy();
    }
}

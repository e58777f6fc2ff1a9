/*
 * Shows a dialog with open-source license texts, which are read from raw resources into an
 * EditText, and then speaks the title and reads the text from the top. The constructor builds the
 * full text from the licenses list, and both the OK button and the cancel listener go through
 * cancel(). onStart focuses the text view without speaking and posts a message delayed by one
 * second that calls speakContents; onStop removes that message. The Activity passed in must
 * implement AccessibleActivity, because speakContents casts it to get the speech client.
 */
package es.cylatro.android.lib.accessibility.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleView;

import java.io.InputStream;
import java.util.Vector;

public class AccessibleOpenSourceLicensesDialog extends AccessibleDialog {
    private Activity activity = null;
    private Handler handler = null;
    private Vector<LicenseEntry> licenses = new Vector<LicenseEntry>();
    
    public AccessibleOpenSourceLicensesDialog(Activity act) {
        super(act);
        // Each entry pairs a title string resource with a raw resource that holds the license
        // text.
        licenses.add(new LicenseEntry(R.string.access_opensource_liblouisname, R.raw.liblouislicense));
        activity = act;
        setContentView(R.layout.accessibility_opensource);
        Button button = (Button)findViewById(R.id.accessibility_opensource_okbutton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }});
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancel();
            }});
        try {
            String str = "";
            // Each entry adds its title, two newlines, the raw text and two more newlines; tabs
            // are then removed from the whole string, so title "X" with text "a\tb" gives
            // "X\n\nab\n\n".
            for (LicenseEntry licenseEntry : licenses) {
                str += act.getString(licenseEntry.titleResId) + "\n\n";
                InputStream is = act.getResources().openRawResource(licenseEntry.textResId);
                // Reads in chunks sized by available() until it reports zero; new String uses the
                // platform default charset.
                while(is.available() > 0) {
                    byte buf[] = new byte[is.available()];
                    is.read(buf);
                    str += new String(buf);
                }
                is.close();
                str += "\n\n";
            }
            str = str.replaceAll("\t", "");
            EditText edit = (EditText)findViewById(R.id.accessibility_opensource_text);
            edit.setText(str);
        } catch (Exception e) {
        }
        
        handler = new Handler() {
            public void handleMessage(Message msg) {
                speakContents();
            }};
    }
    
    public int getLicenseCount() {
        return licenses.size();
    }
    
    public void onStart() {
        super.onStart();
        AccessibleEditView edit = (AccessibleEditView)findViewById(R.id.accessibility_opensource_text);
        // Focus is taken without speech so that only the delayed speakContents speaks.
        edit.requestFocus(AccessibleView.FOCUS_NO_SPEAK);
        // Any earlier pending request is removed first, so repeated onStart calls leave only one
        // pending.
        handler.removeMessages(1);
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = this;
        handler.sendMessageDelayed(msg, 1000L);
    }
    
    public void onStop() {
        handler.removeMessages(1);
        super.onStop();
    }
    
    private void speakContents() {
        SpeechClient sc = ((AccessibleActivity)activity).getSpeechClient();
        // Current speech is stopped before the title is spoken, and the text is then read from the
        // top.
        sc.stop(10000);
        sc.speak(10000, activity.getString(R.string.access_opensource_title));
        setTitle(activity.getString(R.string.access_opensource_title));
        AccessibleEditView edit = (AccessibleEditView)findViewById(R.id.accessibility_opensource_text);
        edit.readFromTop();
    }
    
    /**
     * Pairs a title string resource with the raw resource holding that license text.
     */
    private class LicenseEntry {
        public int titleResId = 0;
        public int textResId = 0;
        
        LicenseEntry(int title, int text) {
            titleResId = title; 
            textResId = text;
        }
    }
}

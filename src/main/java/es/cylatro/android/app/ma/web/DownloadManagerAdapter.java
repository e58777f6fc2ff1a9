/*
 * Binds each registered download to a list row that shows a status icon, status text, file name
 * and progress bar. Rows are reused through a holder stored in each view's tag. The icon and
 * status text come from the shared DownloadManager, looked up by the item's downloadID, so rows
 * show the manager's current flags each time the list redraws.
 */
package es.cylatro.android.app.ma.web;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;

import java.util.ArrayList;

public class DownloadManagerAdapter extends ArrayAdapter<DownloadManager.Download> 
{
	private DownloadManager dm = null;
	Context context = null;
	int layoutResourceId = 0;
	Resources res = null;
	ArrayList<DownloadManager.Download> data = null;
	
	/**
	 * The context must be an Activity, because getView casts it to get a layout inflater. r
	 * resolves the status strings.
	 */
	public DownloadManagerAdapter(Context context, int layoutResourceId, ArrayList<DownloadManager.Download> data, Resources r) 
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		res = r;
		dm = DownloadManager.getDownloadManager();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    View row = convertView;
	    FileHolder holder = null;

	    // Only new rows are inflated and have their child views looked up. Recycled rows reuse the
	    // holder cached in their tag.
	    if (row == null)
	    {
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        row = inflater.inflate(layoutResourceId, parent, false);
	        
	        holder = new FileHolder();
	        holder.imgIcon = (ImageView)row.findViewById(R.id.image);
	        holder.txtTitle = (TextView)row.findViewById(R.id.title);
	        holder.txtText = (TextView)row.findViewById(R.id.text);
	        holder.progressBar = (ProgressBar)row.findViewById(R.id.progressBar);
	        

	        row.setTag(holder);
	    }
	    else
	        holder = (FileHolder)row.getTag();

	    // Status comes from the manager by downloadID, so the item's ID must still index the
	    // manager's list.
	    DownloadManager.Download download = getItem(position);

	    holder.imgIcon.setImageResource(dm.getDownloadImage(download.downloadID));
	    String text = res.getString(dm.getDownloadStringState(download.downloadID));
	    holder.txtTitle.setText(text);
	    holder.txtText.setText(download.filename);
	    text += " " + download.filename;
	    // Progress is set only when the percentage is known.
	    holder.progressBar.setIndeterminate(download.indeterminate);
	    if (!download.indeterminate)
	    {
	    	holder.progressBar.setProgress(download.percent);
	    	text += " " + download.percent + "%";
	    }
	    
	    // Combines status, name and percent into one spoken label, e.g. "<state text> song.mp3
	    // 40%".
	    row.setContentDescription(text);
	    
	    return row;
	}
	
	/**
	 * Caches a row's child views so that findViewById runs once per inflated row.
	 */
	static class FileHolder
	{
	    ImageView imgIcon;
	    ProgressBar progressBar;
	    TextView txtTitle;
	    TextView txtText;
	}
}

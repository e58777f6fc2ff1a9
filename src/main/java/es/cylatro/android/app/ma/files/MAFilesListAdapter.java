/*
 * Adapts a list of MAFileManager entries to rows showing an icon and a title. It uses a view
 * holder stored in each row's tag, so recycled rows skip findViewById. The context must be an
 * Activity, because its layout inflater is used.
 */
package es.cylatro.android.app.ma.files;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;

import java.util.ArrayList;

/**
 * Rows of a directory listing: the entry's format icon and its name. Filtering is the ArrayAdapter
 * one, on each entry's toString().
 */
public class MAFilesListAdapter extends ArrayAdapter<MAFileManager> 
{
	/**
	 * These fields keep the constructor arguments; getView reads items through getItem rather than
	 * data.
	 */
	Context context = null;
	int layoutResourceId = 0;
	Resources res = null;
	ArrayList<MAFileManager> data = null;
	
	public MAFilesListAdapter(Context context, int layoutResourceId, ArrayList<MAFileManager> data, Resources r) 
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		res = r;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    View row = convertView;
	    FileHolder holder = null;

	    // New rows are inflated and given a holder as their tag. Recycled rows reuse that tag,
	    // which holds as long as every row comes from this layout.
	    if (row == null)
	    {
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        row = inflater.inflate(layoutResourceId, parent, false);
	        
	        holder = new FileHolder();
	        holder.imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
	        holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);

	        row.setTag(holder);
	    }
	    else
	        holder = (FileHolder)row.getTag();

	    // getItem reads the adapter's current list, so after filtering the position still matches
	    // the row displayed.
	    MAFileManager file = getItem(position);

	    holder.imgIcon.setImageResource(file.getFormatImage());
	    holder.txtTitle.setText(file.toString());
	    
	    return row;
	}
	
	static class FileHolder
	{
	    ImageView imgIcon;
	    TextView txtTitle;
	}
}

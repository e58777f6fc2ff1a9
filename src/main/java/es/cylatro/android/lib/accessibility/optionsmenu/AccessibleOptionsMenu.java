package es.cylatro.android.lib.accessibility.optionsmenu;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.util.Vector;

/**
 *  Menu de opciones accesible: un dialogo con una lista hablada de opciones. Una cabecera de
 *  submenu abre sus opciones; una opcion final llega al listener de click con su id. En
 *  seleccion multiple las filas se marcan y el dialogo tiene botones OK y Cancelar.
 **/
public class AccessibleOptionsMenu extends Dialog
{
	/**
	 *  Opciones del nivel superior del menu.
	 **/
	private Vector<AccessibleOptionsMenuItem>	options			= new Vector<AccessibleOptionsMenuItem>();

	/**
	 *  Opciones que muestra la lista: las del nivel superior o las del submenu abierto.
	 **/
	private Vector<AccessibleOptionsMenuItem>	shownOptions	= options;

	private Context								context			= null;
	private SpeechClient						speechClient	= null;
	private SharedPreferences					preferences		= null;
	private AdapterView.OnItemClickListener		itemClickListener	= null;
	private int									defaultSelectedItem	= 0;
	private boolean								multipleSelection	= false;
	private AccessibleListView					listView		= null;
	private AccessibleButton					okButton		= null;
	private AccessibleButton					cancelButton	= null;
	private OptionsAdapter						adapter			= null;

	public AccessibleOptionsMenu(Context context)
	{
		super(context);
		this.context = context;
	}

	/**
	 *  Añade una opcion al nivel superior del menu.
	 *  @return La opcion añadida, a la que se pueden añadir opciones de submenu.
	 **/
	public AccessibleOptionsMenuItem addOption(int id, String text)
	{
		AccessibleOptionsMenuItem item = new AccessibleOptionsMenuItem(id, text);
		options.add(item);
		return item;
	}

	/**
	 *  Establece las opciones del menu; su estado de marcado se cambia en estos mismos objetos.
	 **/
	public void setOptions(Vector<AccessibleOptionsMenuItem> items)
	{
		options			= items;
		shownOptions	= items;
	}

	public void setSpeechClient(SpeechClient sc)
	{
		speechClient = sc;
	}

	public void setSharedPreferences(SharedPreferences prefs)
	{
		preferences = prefs;
	}

	/**
	 *  Listener de las opciones finales: recibe la posicion en su nivel y el id de la opcion.
	 **/
	public void setItemClickListener(AdapterView.OnItemClickListener listener)
	{
		itemClickListener = listener;
	}

	/**
	 *  Posicion de la opcion seleccionada al mostrar el menu.
	 **/
	public void setDefaultSelectedItem(int index)
	{
		defaultSelectedItem = index;
	}

	/**
	 *  Muestra las filas marcables con los botones OK y Cancelar.
	 **/
	public void setForceMultipleSelection(boolean f)
	{
		multipleSelection = f;
	}

	/** La lista del menu; existe tras show(). */
	public AccessibleListView getListView()
	{
		return listView;
	}

	/** Boton OK del menu de seleccion multiple; existe tras show(). */
	public Button getOKButton()
	{
		return okButton;
	}

	/** Boton Cancelar del menu de seleccion multiple; existe tras show(). */
	public Button getCancelButton()
	{
		return cancelButton;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.access_selectoption);
		getWindow().setBackgroundDrawableResource(R.drawable.access_options_menu_background);
		setContentView(multipleSelection ? R.layout.accessibility_options_menu_multiple : R.layout.accessibility_options_menu);

		listView = (AccessibleListView) findViewById(R.id.accessibility_options_menu_list);
		listView.setSpeechClient(speechClient);
		listView.setSharedPreferences(preferences);
		// The default item, not the first one, is selected when the list takes the focus.
		listView.setFirstItemOnFocus(false);
		adapter = new OptionsAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onOptionClick(parent, view, position);
			}
		});

		if( multipleSelection )
		{
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			for( int i = 0; i < shownOptions.size(); i++ )
				listView.setItemChecked(i, shownOptions.get(i).checked);

			okButton		= (AccessibleButton) findViewById(R.id.accessibility_options_menu_okbutton);
			cancelButton	= (AccessibleButton) findViewById(R.id.accessibility_options_menu_cancelbutton);
			okButton.setSpeechClient(speechClient);
			okButton.setSharedPreferences(preferences);
			cancelButton.setSpeechClient(speechClient);
			cancelButton.setSharedPreferences(preferences);
			okButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)	{ dismiss(); }
			});
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)	{ cancel(); }
			});
		}

		if( defaultSelectedItem >= 0 && defaultSelectedItem < shownOptions.size() )
			listView.setSelection(defaultSelectedItem);
		else
			listView.setSelection(0);
	}

	/**
	 *  Al mostrarse se anuncia el menu; la lista habla su opcion al recibir el foco.
	 **/
	@Override
	protected void onStart()
	{
		super.onStart();

		if( speechClient != null )
		{
			speechClient.stop(10);
			speechClient.speak(10, context.getString(R.string.access_selectoption));
			if( shownOptions.isEmpty() )
				speechClient.speak(10, context.getString(R.string.access_list_no_items));
		}
	}

	/**
	 *  Una cabecera abre su submenu; en seleccion multiple se cambia la marca de la fila; si no,
	 *  la opcion va al listener con su id.
	 **/
	private void onOptionClick(AdapterView<?> parent, View view, int position)
	{
		if( position < 0 || position >= shownOptions.size() )
			return;

		AccessibleOptionsMenuItem item = shownOptions.get(position);
		if( !item.getOptions().isEmpty() )
		{
			shownOptions = item.getOptions();
			adapter.notifyDataSetChanged();
			if( multipleSelection )
			{
				listView.clearChoices();
				for( int i = 0; i < shownOptions.size(); i++ )
					listView.setItemChecked(i, shownOptions.get(i).checked);
			}
			listView.setSelection(0);
			if( speechClient != null )
			{
				speechClient.stop(20);
				listView.speakSelectedItem(20);
			}
		}
		else if( multipleSelection )
		{
			item.checked = !item.checked;
			listView.setItemChecked(position, item.checked);
			if( speechClient != null )
			{
				speechClient.stop(20);
				speechClient.speak(20, context.getString(item.checked ? R.string.access_checkbox_checked : R.string.access_checkbox_not_checked));
			}
		}
		else if( itemClickListener != null )
			itemClickListener.onItemClick(parent, view, position, item.id);
	}

	/**
	 *  Adaptador de las opciones mostradas: el id de cada fila es el id de su opcion.
	 **/
	private class OptionsAdapter extends BaseAdapter
	{
		public int getCount()					{ return shownOptions.size(); }
		public Object getItem(int position)		{ return shownOptions.get(position); }
		public long getItemId(int position)		{ return shownOptions.get(position).id; }

		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView row = (TextView) convertView;
			if( row == null )
				row = (TextView) LayoutInflater.from(context).inflate(multipleSelection ?
						android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, parent, false);
			row.setText(shownOptions.get(position).toString());
			return row;
		}
	}
}

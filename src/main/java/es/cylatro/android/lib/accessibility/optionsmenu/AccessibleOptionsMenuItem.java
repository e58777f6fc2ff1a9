/*
 * Models one option of an accessible options menu: its id, the text the list shows and speaks, the
 * current and last confirmed checked state, and the child options that make it a submenu header.
 * addOption builds an unchecked child, appends it and returns it so callers can nest further, and
 * code in the same package reads the children through getOptions.
 */
package es.cylatro.android.lib.accessibility.optionsmenu;

import java.util.Vector;

/**
 *  Opcion de un menu de opciones accesible: identificador, texto, estado de marcado (para los
 *  menus de seleccion multiple) y, si es la cabecera de un submenu, sus opciones hijas.
 **/
public class AccessibleOptionsMenuItem
{
	/**
	 *  Identificador de la opcion, el que recibe el listener de click como id.
	 **/
	public int		id;

	/**
	 *  Estado de marcado actual (seleccion multiple).
	 **/
	public boolean	checked;

	/**
	 *  Estado de marcado confirmado por ultima vez; el que restaura una cancelacion.
	 **/
	public boolean	originalChecked;

	/**
	 *  Texto de la opcion, el que se muestra y se habla.
	 **/
	private String	text;

	/**
	 *  Opciones del submenu; vacio si la opcion no es una cabecera.
	 **/
	private Vector<AccessibleOptionsMenuItem>	options	= new Vector<AccessibleOptionsMenuItem>();

	public AccessibleOptionsMenuItem(int id, String text)
	{
		// Options built this way start unchecked, both in checked and in originalChecked.
		this(id, text, false);
	}

	public AccessibleOptionsMenuItem(int id, String text, boolean checked)
	{
		this.id					= id;
		this.text				= text;
		this.checked			= checked;
		// The initial state is also the confirmed one, so a first cancel keeps it.
		this.originalChecked	= checked;
	}

	/**
	 *  Añade una opcion al submenu de esta opcion, que pasa a ser su cabecera.
	 *  @return La opcion añadida.
	 **/
	public AccessibleOptionsMenuItem addOption(int id, String text)
	{
		AccessibleOptionsMenuItem item = new AccessibleOptionsMenuItem(id, text);
		// Children keep the order in which they were added.
		options.add(item);
		return item;
	}

	Vector<AccessibleOptionsMenuItem> getOptions()
	{
		// Returns the live vector, not a copy, so anything the caller changes changes this
		// submenu.
		return options;
	}

	/**
	 *  El texto, que es lo que la lista del menu muestra y habla.
	 **/
	@Override
	public String toString()
	{
		return text;
	}
}

package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenuItem;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;

import java.util.Vector;

/**
 *  Spinner accesible que permite seleccionar varias opciones a la vez mediante un menu
 *  de opciones.
 **/
public class AccessibleSpinnerMultiple extends Spinner implements	AccessibleView, AccessibleReviewCursorElement,
																	DialogInterface.OnCancelListener
{

	/**
	 * Interfaz para establecer OnKeyListeners que sobreescriban los KeyDown/KeyUp del control.
	 **/
	private View.OnKeyListener		keyListener			= null;

	/**
	 *  Referencia al clientTTS para hablar por voz sintetizada el nombre del control y
	 *  el elemento actual seleccionado en el mismo.
	 **/
	private SpeechClient			speaker				= null;

	/**
	 *  Referencia a un context de la aplicacion.
	 **/
	private Context					context				= null;

	/**
	 *  Opciones de menu en las que se van a mostrar los valores actuales existentes en 
	 *  el desplegable, con seleccion multiple.
	 **/
	private AccessibleOptionsMenu	optionsMenu			= null;

	/**
	 *  Array con los IDs de los elementos seleccionados.
	 **/
	private	int[]					selection			= new int[0];
	
	/**
	 *  Vector de opciones de menu.
	 **/
	private Vector<AccessibleOptionsMenuItem>	items	= new Vector<AccessibleOptionsMenuItem>();

	/**
	 *  Listener que detecta la llamada a Dismiss del dialogo que contiene el OptionsMenu.
	 *  Este Listener se pasa desde la Activity para controlar estos eventos y recolocar 
	 *  en su posicion correcta el foco del sistema.
	 **/
	private DialogInterface.OnDismissListener	dismissListener	= null;
	
	/**
	 *  Adaptador para almacenar las opciones de este spinner
	 **/
	private ArrayAdapter<CharSequence>		spinnerAdapter		= null;

	/**
	 *  Referencia al gestor de sonidos para que se reproduzcan las pistas de audio
	 *  para los eventos propios de ReviewCursor.
	 **/
	private SoundManager			soundManager		= null;
	
	/**
	 *  Cliente braille.
	 **/
	private BrailleClient			brailleClient		= null;

	/**
	 *  Preferencias para que el control salga por voz con o sin numeracion.
	 **/
	private SharedPreferences		preferences			= null;
	
	/**
	 *  Constructor.
	 *  @param context Contexto.
	 *  @param attrs Atributos.
	 **/
	public AccessibleSpinnerMultiple(Context context, AttributeSet attrs)
	{
		// The base constructor must run first so getPrompt() below already holds the prompt from
		// the layout attributes.
		super(context,attrs);
		
		this.context = context;

		// Touch-mode focus is enabled only when the non-MA system accessibility touch mode is
		// inactive.
		if( !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getContext()) )
			this.setFocusableInTouchMode(true);
		
		// Inicializamos el adaptador del control con el prompt como unico elemento
		spinnerAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAdapter.add(getPrompt());
		setAdapter(spinnerAdapter);
	}

	/**
	 *  Establecemos el sound manager a usar.
	 *  @param sm Gestor de sonidos de la aplicacion.
	 **/
	public void setSoundManager(SoundManager sm)
	{
		soundManager = sm;
	}

	/**
	 * Establecer interfaz de listener de eventos de teclados, que se ejecutara en Key Down / Up.
	 * 
	 * @param listener Interfaz para establecer OnKeyListeners. Si el listener esta establecido,
	 * la primera llamada tendra como prioridad el propio Listener. Este podra devolver TRUE/FALSE
	 * para indicar si se ha consumido el evento.
	 */
	public void setKeyListener(View.OnKeyListener listener) {
		// A listener that returns true consumes the key, and then this control does nothing else
		// for it. This applies to both key-down and key-up.
		keyListener = listener;
	}
	
	/**
	 *  Limpia todas las opciones de menu.
	 */
	public void clearOptions(){
		// The selection goes with the items, so a reused control does not keep the last choice.
		items.clear();
		selection = new int[0];
	}
	
	/**
	 *  Añade una nueva opcion de menu.
	 *  @param id Identificador de la opcion (su posicion).
	 *  @param text Texto de la opcion.
	 */
	public void addOption(int id, String text){
		// The id is what ends up in getSelection(), not the list position.
		items.add(new AccessibleOptionsMenuItem(id, text));
	}

	/**
	 *  Añade una nueva opcion de menu.
	 *  @param id Identificador de la opcion (su posicion).
	 *  @param text Texto de la opcion.
	 *  @param checked Estado inicial de la opcion.
	 */
	public void addOption(int id, String text, boolean checked){
		items.add(new AccessibleOptionsMenuItem(id, text, checked));
		// A checked option is selected until the menu changes it, as OK would commit it.
		if( checked ){
			selection = java.util.Arrays.copyOf(selection, selection.length + 1);
			selection[selection.length - 1] = id;
		}
	}

	/**
	 *  Establecemos preferencias compartidas
	 *  @param prefs Preferencias compartidas.
	 **/
	public void setSharedPreferences(SharedPreferences prefs)
	{
		preferences = prefs;
	}
	
	/**
	 *  Sobrecargamos el metodo onFocusChanged para hablar el nombre de este control cuando gane el
	 *  foco y luego dejemos salir por voz el seleccionado actual en el mismo. 
	 *  {@inheritDoc}
	 **/
	@Override
	public void onFocusChanged(boolean gainFocus, int direction,Rect previouslyFocusedRect)
	{
		// The base class must update its focus state before the announcement.
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		
		// La direccion 1234 indica foco pedido desde el cursor de review
		if( !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)
                && gainFocus && (direction != FOCUS_NO_SPEAK) && speaker != null )
		{
			// Directional moves stop speech at priority 20 and others at 10, then the announcement
			// is queued at priority 10.
			if (	direction == View.FOCUS_DOWN || direction == View.FOCUS_LEFT ||
					direction == View.FOCUS_UP	|| direction == View.FOCUS_RIGHT )
			{
				speaker.stop(20);
			}
			else
				speaker.stop(10);
			
			speak(10);
		}
	}
	
	/**
	 *  Detectamos una pulsacion sobre la entrada para desplegar las opciones del menu en
	 *  forma de menu de opciones.  
	 *  {@inheritDoc}
	 **/
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// A key consumed by keyListener still returns true, as does ENTER or DPAD_CENTER.
		boolean retorno = true;

		Log.d("Clock", "onKeyDown: " + keyCode);
		
		// Si la interfaz esta establecida, damos el primer paso
		boolean bPerformDefaultKeyDownAction = (keyListener != null) ? 
												!keyListener.onKey(this, keyCode, event) 
												: true;
		
		// DPAD_CENTER and ENTER open a multiple-selection menu built from items. The previous
		// selection (the checked options, or the last choice) is emptied first, so once the menu
		// opens getSelection() holds a result again only after a click or OK.
		if ( bPerformDefaultKeyDownAction ) {
	        if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) ||
	        		(event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
	        {
	        	// Reseteamos la seleccion por si acaso
	        	selection = new int[0];
	        	
				// Preparamos las opciones del menu
				optionsMenu = new AccessibleOptionsMenu(context);
				optionsMenu.setSpeechClient(this.speaker);
				// The menu is given the shared items, so the check marks the user toggles are
				// written into these same objects; onCancel relies on that to restore them.
				optionsMenu.setOptions(items);
				// Cancelling through this listener restores the check marks saved from the last
				// confirmed choice.
				optionsMenu.setOnCancelListener(this);
				optionsMenu.setSharedPreferences(preferences);
	
				// Enganchamos al evento de seleccion de opcion
				optionsMenu.setItemClickListener(
					new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position,  long id) {
							
							// Establecemos directamente como primera opcion seleccionada la que se pulso
							// en el dialogo (si se usa el OK, se sobreescribe este valor)
							selection = new int[1];
							// A direct click selects only that option's id, then the current check
							// states are committed as the new originals.
							selection[0] = items.get(position).id;
							
							// Marcamos todos los estados de checked como el OriginalChecked
							int n = items.size();
							for( int i = 0; i < n; i++ )
								items.get(i).originalChecked = items.get(i).checked;

							optionsMenu.dismiss();
						}
					}
				);
				
				// Multiple selection is forced on, so items show check marks.
				optionsMenu.setForceMultipleSelection(true);
				optionsMenu.show();
				// The dismiss listener is attached after show(); it still fires, because dismissal
				// happens later.
				optionsMenu.setOnDismissListener(dismissListener);
				
				// Nos enganchamos ahora a los botones cancel y ok de este menu de opciones para
				// modificar su funcionamiento
				optionsMenu.getOKButton().setOnClickListener(
					new View.OnClickListener() {						
						public void onClick(View v) {
							
							int n = 0, i;
							int itemCount = items.size();
							for( i = 0; i < itemCount; i++ )
								if( items.get(i).checked )
									n++;
							selection = new int[n];
							
							n = 0;
							for( i = 0; i < itemCount; i++ )
							{
								if( items.get(i).checked )
								{
									selection[n] = items.get(i).id;
									n++;
								}
							}
							
							// Marcamos todos los estados de checked como el OriginalChecked
							for( i = 0; i < itemCount; i++ )
								items.get(i).originalChecked = items.get(i).checked;
							
							optionsMenu.dismiss();
						}
					}
				);
				
				// Cancel empties the selection and cancels the dialog, so onCancel restores the
				// check marks.
				optionsMenu.getCancelButton().setOnClickListener(
					new View.OnClickListener() {						
						public void onClick(View v) {
							selection = new int[0];
							optionsMenu.cancel();
						}
					}
				);
	            retorno = true;
			} else {
				retorno = super.onKeyDown(keyCode, event);
			}
		}
		
		return retorno;
	}
	
	/**
	 * Only the currently open menu triggers the restore. Other dialogs sharing this listener are
	 * ignored.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		if( dialog == optionsMenu )
		{
			// Restauramos los estados de checked a los originales
			int n = items.size();
			for( int i = 0; i < n; i++ )
				items.get(i).checked = items.get(i).originalChecked;
		}
	}

	/**
	 * The matching key-up of DPAD_CENTER or ENTER is consumed, so Spinner never opens its own
	 * drop-down.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean retorno = true; 
		boolean bPerformDefaultKeyUpAction = true;
		
		if ( keyListener != null ) {
			bPerformDefaultKeyUpAction = !keyListener.onKey(this, keyCode, event);
		}
		
		if ( bPerformDefaultKeyUpAction ) {
			if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) || 
					(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	            retorno = true; 
			} else {
				retorno = super.onKeyUp(keyCode, event);
			}
		}
    
		return retorno;
	}
	
	/**
	 *  Hablamos el nombre de este control por voz, seguido del elemento actualmente seleccionado
	 *  del mismo.
	 *  @param priority Prioridad del sonido.
	 **/
	@Override
	public void speak(int priority)
	{
		if (speaker != null)
		{
			// Preparamos el sonido final a sacar por voz
			CharSequence prompt	= getPrompt();
			if( prompt != null && prompt.length() > 0 )
				speaker.speak(priority, prompt.toString());
			speaker.speak(priority, context.getString(R.string.access_spinner_name));
			int n = getCount();
			int i = getSelectedItemPosition();
			// The adapter always holds at least the prompt, so this branch normally runs with the
			// prompt as the selected text.
			if ( getCount() > 0)
			{
				// Accedemos al item seleccionado
				Object sel = getItemAtPosition(i);
				if( sel instanceof String )
				{
					boolean bTurnOffListNumbering = false;
					
					if( preferences != null )
						bTurnOffListNumbering = 
								preferences.getBoolean("access_commonprefs_turnofflistnumbering", false);
					
					speaker.speak(
							priority, 
							(String) sel + 
							( bTurnOffListNumbering ? "" : ((i+1) + " " + context.getString(R.string.access_generic_of) + " " + n)) );
				}
			}
		}
		
		// Hacemos salida a braille
		brailleOut();
	}

	/**
	 *  Sacamos por la linea braille el nombre del control, su texto, rol y estado.
	 **/
	public void brailleOut()
	{
		// The braille line is a control marker with the enabled state, then the optional prompt,
		// then the shown text with a 1-based position and the count. With only the prompt item
		// this is position 1 of 1.
		if( brailleClient != null )
		{
			brailleClient.setBrailleStartPosition(1);

			// Preparamos el estado del control
			int	iControlState = 0;
			if( !isEnabled() ) 
				iControlState |= 0x100;
			brailleClient.appendControl(null, 8, -1, -1, iControlState, -1, -1, -1, -1, -1);

			// Preparamos el braile final a sacar
			String text					= "";
			CharSequence prompt			= getPrompt();
			if( prompt != null && prompt.length() > 0 && 
				(preferences == null || preferences.getBoolean("access_commonprefs_brailleshowprompts", true)) )
				brailleClient.add(prompt.toString(), 3, -1, -1, -1, -1, -1);
			int n		= getCount();
			int i		= getSelectedItemPosition();
			if ( i == Spinner.INVALID_POSITION || n <= 0)
			{
				i	= -1;
				n	= -1;
			}
			else
			{
				// Accedemos al item seleccionado
				Object sel = getItemAtPosition(i);
				if( sel instanceof String )	text = (String) sel;
			}
			brailleClient.appendControl(text, 0, (i == -1 ? -1 : i+1), n, iControlState, -1, -1, -1, -1, -1);
			brailleClient.render();
		}
	}
	
	/**
	 *  Establecemos el cliente de voz sintetizada para hablar el texto del control.
	 *  @param sc Cliente de voz a establecer.
	 **/
	public void setSpeechClient(SpeechClient sc)
	{
		speaker = sc;
	}

	/**
	 *  Establecemos el cliente braille para sacar informacion por linea braille.
	 *  @param bc Cliente braille a establecer.
	 **/
	public void setBrailleClient(BrailleClient bc)
	{
		brailleClient = bc;
	}
	
	/**
	 *  Implementacion de AccessibleView
	 *  {@inheritDoc}
	 **/
	public boolean onTouchScrollDown(int count)		{ return false; }
	public boolean onTouchScrollUp(int count)		{ return false; }
	public boolean onTouchScrollLeft(int count)		{ return false; }
	public boolean onTouchScrollRight(int count)	{ return false; }
	
	@Override
	public boolean performClick()
	{
		// In the non-MA system touch mode, a tap opens the menu through the same path as
		// DPAD_CENTER. The base spinner click is not performed.
		if( AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context) )
		{
			Log.i("Clock","performClick.");
			
			onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER,new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DPAD_CENTER));
			return false;
		}
		else
			return super.performClick();
	}
	
	@Override
	public boolean onTouchAction()
	{
		Log.i("Clock","OnTouchAction.");
		return false;
	}

	/**
	 *  Implementacion de AccessibleReviewCursorElement.
	 *  {@inheritDoc}
	 **/
	@Override
	public AccessibleReviewList getReviewList()
	{
		// This control exposes no review list of its own.
		return null;
	}
	
	/**
	 *  Con esta llamada le estamos indicando a este control que se le acaba de activar por voz
	 *  sintetizada y el cursor de review ha entrado en nuestra zona, por lo tanto deberemos 
	 *  hacer todos los eventos de salida por voz y braile para este control.
	 *  {@inheritDoc}
	 **/
	@Override
	public void onReviewCursorEnter()
	{
		// Speech at priority 40 is stopped first, so entering with the review cursor interrupts
		// earlier output.
		if (speaker != null)
		{
			speaker.stop(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER);
		
			// Preparamos el sonido final a sacar por voz
			CharSequence prompt	= getPrompt();
			if( prompt != null && prompt.length() > 0 )
				speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, prompt.toString());
			speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, 
						  context.getString(R.string.access_spinner_review_name));
			int n = getCount();
			int i = getSelectedItemPosition();
			if ( getCount() > 0)
			{
				// Accedemos al item seleccionado
				Object sel = getItemAtPosition(i);
				// Como solo deberiamos tener Strings como item, prevenimos por si se coloco un Integer
				// section en su lugar
				if( sel instanceof String )
				{
					boolean bTurnOffListNumbering = false;
					
					if( preferences != null )
						bTurnOffListNumbering = 
								preferences.getBoolean("access_commonprefs_turnofflistnumbering", false);
					
					speaker.speak(
							SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, 
							(String) sel + 
							( bTurnOffListNumbering ? "" : ((i+1) + " " + context.getString(R.string.access_generic_of) + " " + n)) );
				}
			}
		}
		
		// The explore sound plays whenever the review cursor enters, regardless of speech or
		// selection.
		if (soundManager != null)
			soundManager.notifyFocusExploreEvent();
	
		// Hacemos salida a braille
		brailleOut();
	}
	
	/**
	 *  Con esta llamada le estamos indicando a este control que vamos a pasar en Review Cursor
	 *  al elemento deseado.
	 *  {@inheritDoc}
	 **/
	public void onReviewMoveToPosition(int iTouchPosX, int iTouchPosY)
	{
		if (soundManager != null)
			soundManager.notifyFocusChangeEvent();

		// Direction 1234 suppresses the announcement in onFocusChanged, so speak(10) below speaks
		// only once.
		requestFocus(FOCUS_NO_SPEAK);
		speak(10);
	}

	/**
	 *  Implementacion no necesaria.
	 *  {@inheritDoc}
	 **/
	@Override
	public void onReviewCursorMove(int iTouchPosX, int iTouchPosY)			{ }
	
	/**
	 *  Implementacion no necesaria.
	 *  {@inheritDoc}
	 **/
	@Override
	public void onReviewCursorLeave()										{ }
	
	/**
	 *  Con esta llamada le estamos indicando a este control que se le acaba de desactivar por 
	 *  voz sintetizada el cursor de review. Este evento es opcional, se puede o no utilizar.
	 *  {@inheritDoc}
	 **/
	@Override
	public void onReviewCursorDeactivated()
	{
		// Focus is taken with the review marker, so nothing is spoken and only braille is
		// refreshed.
		requestFocus(FOCUS_NO_SPEAK);
		brailleOut();
	}

	/**
	 *  Implementacion no necesaria.
	 *  {@inheritDoc}
	 **/
	@Override
	public void populateQuickMenu(AccessibleOptionsMenu optionsMenu)
	{
		
	}
	
	/**
	 *  Implementacion no necesaria.
	 *  {@inheritDoc}
	 **/
	@Override
	public boolean onHandleQuickMenuOptionSelected(int id)
	{
		return false;
	}

	/**
	 *  Establecemos el Listener que indica cuando se esta cerrando el dialogo de opciones.
	 *  @param l Listener a establecer en este control.
	 **/
	public void setOnDismissListener(DialogInterface.OnDismissListener l)
	{
		dismissListener = l;
	}
	
	/**
	 *  Obtenemos el array de elementos seleccionados.
	 *  @return El array de IDs de las opciones seleccionadas.
	 */
	public int[] getSelection(){
		// The internal array is returned as is. It is empty until a click or OK, and it is reset
		// every time the menu opens.
		return selection;
	}

	@Override
	public boolean onBrailleCommand(int iCommand, int iActionParam)
	{
		return false;
	}
	
	/**
	 *  Sobrecargamos el metodo dispatchPopulateAccessibilityEvent para generar los eventos
	 *  de deteccion de Touch de este control.
	 *  {@inheritDoc}
	 **/
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
	    // The library's default handling takes precedence; Spinner handles the event only when the
	    // default declines it.
	    if( AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event) )
	    	return true;
	    else
	    	return super.dispatchPopulateAccessibilityEvent(event);
	}
}

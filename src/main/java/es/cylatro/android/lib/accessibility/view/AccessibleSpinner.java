package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.Spinner;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;

/**
 *  Spinner accesible que despliega sus opciones en un menu de opciones, con salida por voz
 *  y por linea braille.
 **/
public class AccessibleSpinner extends Spinner implements AccessibleView, AccessibleReviewCursorElement
{

	/**
	 *  Referencia al clientTTS para hablar por voz sintetizada el nombre del control y
	 *  el elemento actual seleccionado en el mismo.
	 **/
	private SpeechClient		speaker				= null;

	/**
	 *  Referencia a un context de la aplicacion.
	 **/
	private Context				context				= null;

	/**
	 *  Opciones de menu en las que se van a mostrar los valores actuales existentes en 
	 *  el desplegable.
	 **/
	private AccessibleOptionsMenu	optionsMenu		= null;

	/**
	 *  Listener que detecta la llamada a Dismiss del dialogo que contiene el OptionsMenu.
	 *  Este Listener se pasa desde la Activity para controlar estos eventos y recolocar 
	 *  en su posicion correcta el foco del sistema.
	 **/
	private DialogInterface.OnDismissListener	dismissListener	= null;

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
	public AccessibleSpinner(Context context, AttributeSet attrs)
	{
		// The base Spinner constructor must run first because it reads the layout attributes, such
		// as the prompt, that speak() and brailleOut() later use through getPrompt().
		super(context,attrs);
	
		// The context is kept so resource strings and the options menu can be built later, outside
		// a layout pass.
		this.context = context;
		
		// Touch-mode focus is enabled only when the non-MA system accessibility touch mode is
		// inactive, so this control's own focus announcements are not driven by that mode.
		if( !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getContext()) )
			setFocusableInTouchMode(true);
	}

	/**
	 *  Establecemos el sound manager a usar.
	 *  @param sm Gestor de sonidos de la aplicacion.
	 **/
	public void setSoundManager(SoundManager sm)
	{
		// This may be null; every use checks for null, so the review-cursor sounds are simply
		// skipped.
		soundManager = sm;
	}
	
	/**
	 *  Establecemos preferencias compartidas
	 *  @param prefs Preferencias compartidas.
	 **/
	public void setSharedPreferences(SharedPreferences prefs)
	{
		// With null preferences, numbering stays on and braille prompts are shown, which are the
		// defaults read below.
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
		// The base class must update its focus state before anything is spoken, so the
		// announcement reflects the new focus.
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		// La direccion 1234 indica foco pedido desde el cursor de review
		if( !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)
                && gainFocus && (direction != FOCUS_NO_SPEAK) && speaker != null )
		{
			// Directional focus moves stop speech at priority 20; any other direction stops at 10.
			// Either way the new announcement is then queued at priority 10.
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
     * DPAD_CENTER and ENTER open this library's accessible options menu instead of the platform
     * drop-down. Every other key goes to Spinner.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean res = false;
        // The key code is read from the event rather than from the keyCode argument, so both are
        // expected to agree.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // Preparamos las opciones del menu
            optionsMenu = new AccessibleOptionsMenu(context);
            optionsMenu.setSpeechClient(this.speaker);
            optionsMenu.setSharedPreferences(preferences);
            // A new menu is built on every press, so adapter changes since the last press are
            // picked up. Each adapter position becomes the option id, so a click position maps
            // directly back to setSelection().
            int n = getAdapter().getCount();
            for (int i = 0; i < n; i++) {
                // The cast requires every adapter item to be a String; any other type throws
                // ClassCastException here.
                String text = (String) getAdapter().getItem(i);
                optionsMenu.addOption(i, text);
            }

            // Enganchamos al evento de seleccion de opcion
            optionsMenu.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The dialog is cancelled before the selection changes, so the dismiss
                    // listener runs while the old selection is still set.
                    optionsMenu.cancel();
                    setSelection(position);
                }
            });

            optionsMenu.setOnDismissListener(dismissListener);

            // Mostramos el cuadro de dialogo
            optionsMenu.setDefaultSelectedItem(getSelectedItemPosition());
            optionsMenu.show();
            res = true;
        }
        else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    /**
     * The matching key-up of DPAD_CENTER or ENTER is consumed, so Spinner never also opens its own
     * drop-down.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            result = true;         
        }
        else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }
	
	/**
	 *  Hablamos el nombre de este control por voz, seguido del elemento actualmente seleccionado
	 *  del mismo.
	 *  @param priority Prioridad del sonido.
	 **/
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
			// Nothing is said about the item when there is no selection or the adapter is empty.
			// Example: position 2 of 5 items is spoken as the text followed by "3 of 5".
			if ( (i != Spinner.INVALID_POSITION) && (getCount() > 0))
			{
				// Accedemos al item seleccionado
				Object sel = getItemAtPosition(i);
				// Non-String items are not spoken, but the control name still is.
				if( sel instanceof String )
				{
					boolean bTurnOffListNumbering = false;
					
					if( preferences != null )
						bTurnOffListNumbering = 
								preferences.getBoolean("access_commonprefs_turnofflistnumbering", false);
					
					speaker.speak(
						priority, 
						(String) sel + 
						( bTurnOffListNumbering ? "" : ((i+1) + " " + context.getString(R.string.access_generic_of) + " " + n))
					);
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
		if( brailleClient != null )
		{
			brailleClient.setBrailleStartPosition(1);

			// Preparamos el estado del control
			int	iControlState = 0;
			// The state flag is set only when the control is disabled, and the same state goes on
			// both appended controls.
			if( !isEnabled() ) 
				iControlState |= 0x100;
			brailleClient.appendControl(null, 8, -1, -1, iControlState, -1, -1, -1, -1, -1);

			// Preparamos el braile final a sacar
			String text					= "";
			CharSequence prompt			= getPrompt();
			// The prompt is shown by default; only a stored false for
			// access_commonprefs_brailleshowprompts hides it.
			if( prompt != null && prompt.length() > 0 && 
				(preferences == null || preferences.getBoolean("access_commonprefs_brailleshowprompts", true)) )
				brailleClient.add(prompt.toString(), 3, -1, -1, -1, -1, -1);
			int n		= getCount();
			int i		= getSelectedItemPosition();
			// Without a valid selection, both position and count are sent as -1, and the text
			// stays empty.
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
			// The position is converted to 1-based: index 0 of 4 is sent as 1 and 4.
			brailleClient.appendControl(text, 0, (i == -1 ? -1 : i+1), n, iControlState, -1, -1, -1, -1, -1);
			// Nothing reaches the display until render() is called after all parts are appended.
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
	public boolean onTouchAction()					{ return false; }
	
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
	 *  Con esta llamada le estamos indicando a este control que vamos a pasar en Review Cursor
	 *  al elemento deseado.
	 *  {@inheritDoc}
	 **/
	public void onReviewMoveToPosition(int iTouchPosX, int iTouchPosY)
	{
		if (soundManager != null)
			soundManager.notifyFocusChangeEvent();

		// Direction 1234 marks focus requested by the review cursor. onFocusChanged skips its own
		// announcement for it, so speak(10) below is the only announcement.
		requestFocus(FOCUS_NO_SPEAK);
		speak(10);
	}
	
	/**
	 *  Con esta llamada le estamos indicando a este control que se le acaba de activar por voz
	 *  sintetizada y el cursor de review ha entrado en nuestra zona, por lo tanto deberemos 
	 *  hacer todos los eventos de salida por voz y braile para este control.
	 *  {@inheritDoc}
	 **/
	public void onReviewCursorEnter()
	{
		if (speaker != null)
		{
			// Anything queued at priority 40 is stopped first, so entering the review cursor
			// interrupts the previous element's speech.
			speaker.stop(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER);
			
			// Preparamos el sonido final a sacar por voz
			CharSequence prompt	= getPrompt();
			if( prompt != null && prompt.length() > 0 )
				speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, prompt.toString());
			speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, 
						  context.getString(R.string.access_spinner_review_name));
			int n = getCount();
			int i = getSelectedItemPosition();
			// The explore sound plays only when there is a valid selection, even when the item is
			// not a String.
			if ( i != Spinner.INVALID_POSITION && getCount() > 0)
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
					
					speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER,
						    	  (String) sel + 
						    	  ( bTurnOffListNumbering ? "" : ((i+1) + " " + context.getString(R.string.access_generic_of) + " " + n))
					);
				}
				
				if (soundManager != null)
					soundManager.notifyFocusExploreEvent();
			}
		}

		// Hacemos salida a braille
		brailleOut();
	}
	
	/**
	 *  Implementacion no necesaria.
	 *  {@inheritDoc}
	 **/
	public void onReviewCursorMove(int iTouchPosX, int iTouchPosY)			{ }
	
	/**
	 *  Implementacion no necesaria.
	 *  {@inheritDoc}
	 **/
	public void onReviewCursorLeave()										{ }
	
	/**
	 *  Con esta llamada le estamos indicando a este control que se le acaba de desactivar por 
	 *  voz sintetizada el cursor de review. Este evento es opcional, se puede o no utilizar.
	 *  {@inheritDoc}
	 **/
	public void onReviewCursorDeactivated()
	{
		// Focus is taken back with the review marker, so no speech is produced, and only the
		// braille line is refreshed.
		requestFocus(FOCUS_NO_SPEAK);
		brailleOut();
	}

	/**
	 *  Implementacion no necesaria.
	 *  {@inheritDoc}
	 **/
	public void populateQuickMenu(AccessibleOptionsMenu optionsMenu)
	{
		
	}
	
	/**
	 *  Implementacion no necesaria.
	 *  {@inheritDoc}
	 **/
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
	    // The library's default handling takes precedence; Spinner's population runs only when it
	    // declines the event.
	    if( AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event) )
	    	return true;
	    else
	    	return super.dispatchPopulateAccessibilityEvent(event);
	}
}

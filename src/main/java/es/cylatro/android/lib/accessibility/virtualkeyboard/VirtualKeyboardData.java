/*
 * Parses a UTF-16 XML stream into a list of VKBDLayout objects, each holding modes, then rows,
 * then keys with optional alternative keys. Android SAX listeners on a touch_keyboard root build
 * each object when its start tag opens and attach it to its parent when its end tag closes. The
 * current* fields act as a shared cursor into the tree under construction, so each end listener
 * relies on the enclosing element's start listener having already run. Layouts without a language
 * attribute are dropped, and any parse failure is logged and reported as false.
 */
package es.cylatro.android.lib.accessibility.virtualkeyboard;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class VirtualKeyboardData {
	private static final String TOUCH_KEYBOARD = "touch_keyboard";
	private static final String LAYOUT = "layout";
	private static final String LANGUAGE = "language";
	private static final String MODE = "mode";
	private static final String NAME = "name";
	private static final String ROW = "row";
	private static final String KEY = "key";
	private static final String SPEAK = "speak";
	private static final String CODE = "code";
	private static final String ALTERNATIVEKEY = "alternative-key";
	private static final String DEFAULT = "default";
	private static final String SIZE = "size";
	private static final String TARGET = "target";

	/**
	 * Filled in document order by the layout end listener.
	 */
	public List<VKBDLayout> vkbd_layouts = new ArrayList<VKBDLayout>();

	private VKBDLayout      currentLayout     = null;
	private VKBDMode        currentMode       = null;
	private VKBDRow         currentRow        = null;
	private VKBDKey         currentKey        = null;
	private VKBDKey         currentAlternativeKey  = null;

	/**
	 * Returns true only when the whole stream parses without an exception; the result is read from
	 * vkbd_layouts afterwards.
	 */
	public boolean loadFromResource(InputStream inputStream) {

		// Clearing results and cursors first means a reused instance does not append to layouts
		// from an earlier load.
		vkbd_layouts.clear();
		currentLayout = null;
		currentMode = null;
		currentRow = null;
		currentKey = null;
		currentAlternativeKey = null;
		
		RootElement vkbdRoot = new RootElement(TOUCH_KEYBOARD);
		
		//------------------------------------------------------------------
		// LAYOUT ELEMENT
		//------------------------------------------------------------------
		Element vkbdLayout = vkbdRoot.requireChild(LAYOUT);
		// requireChild makes the SAX framework raise an error if a layout, mode, row or key
		// element is missing, which makes this method return false.
		vkbdLayout
				.setStartElementListener(new StartElementListener() {
					public void start(Attributes attributes) {
						currentLayout = new VKBDLayout();
						currentLayout.reset();

						// The empty namespace selects a plain attribute; if the attribute is
						// absent this yields null and the layout is discarded at its end tag.
						String language = attributes.getValue("", LANGUAGE);
						currentLayout.setLanguage(language);
					}
				});
		vkbdLayout.setEndElementListener(new EndElementListener() {
			public void end() {
				// A layout without a language is still fully built but never added to the list.
				if ((currentLayout != null)
 && (currentLayout
								.getLanguage() != null)) {
					vkbd_layouts.add(currentLayout);
				}
			}
		});
		//------------------------------------------------------------------
		
		//------------------------------------------------------------------
		// MODE ELEMENT
		//------------------------------------------------------------------
		Element vkbdMode = vkbdLayout.requireChild(MODE);
		vkbdMode.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				currentMode = new VKBDMode();
				currentMode.reset();

				String name = attributes.getValue("", NAME);
				// setName trims its argument, so a mode with no name attribute throws here, which
				// aborts the parse.
				currentMode.setName(name);
			}
		});			
		vkbdMode.setEndElementListener(new EndElementListener() {
			public void end() {
				currentLayout.addMode(currentMode);
			}
		});
		//------------------------------------------------------------------

		//------------------------------------------------------------------
		// ROW ELEMENT
		//------------------------------------------------------------------
		Element vkbdRow = vkbdMode.requireChild(ROW);
		vkbdRow.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				currentRow = new VKBDRow();
				currentRow.reset();
			}
		});			
		vkbdRow.setEndElementListener(new EndElementListener() {
			public void end() {
				currentMode.addRow(currentRow);
			}
		});
		//------------------------------------------------------------------
		

		//------------------------------------------------------------------
		// KEY ELEMENT
		//------------------------------------------------------------------
		Element vkbdKey = vkbdRow.requireChild(KEY);
		vkbdKey.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// A missing speak or code attribute leaves null in the key rather than the
				// empty-string default.
				currentKey = new VKBDKey();

				String speak = attributes.getValue("", SPEAK);
				currentKey.setSpeak(speak);

				String code = attributes.getValue("", CODE);
				currentKey.setCode(code);

				String isDefault = attributes.getValue("", DEFAULT);
				if (isDefault != null) {
					// Matches case-insensitively, so "TRUE" or "True" also mark the key as
					// default; any other value leaves it false.
					if (isDefault.compareToIgnoreCase("true") == 0) {
						currentKey.setIsDefault(true);
					}
				}

				String size = attributes.getValue("", SIZE);
				if (size != null) {
					// A non-numeric size such as "2x" throws NumberFormatException and ends the
					// parse with false.
					currentKey.setSize(Integer.valueOf(size));
				}
				
				String target = attributes.getValue("", TARGET);
				if (target != null) {
					currentKey.setTarget(target);
				}
			}
		});			
		vkbdKey.setEndElementListener(new EndElementListener() {
			public void end() {
				currentRow.addKey(currentKey);
			}
		});
		//------------------------------------------------------------------
		

		//------------------------------------------------------------------
		// ALTERNATIVE KEY ELEMENT
		//------------------------------------------------------------------
		Element altKey = vkbdKey.getChild(ALTERNATIVEKEY);
		altKey.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Alternatives take only speak and code; size, target and the default flag keep
				// VKBDKey's defaults.
				currentAlternativeKey = new VKBDKey();

				String speak = attributes.getValue("", SPEAK);
				currentAlternativeKey.setSpeak(speak);

				String code = attributes.getValue("", CODE);
				currentAlternativeKey.setCode(code);
			}
		});			
		altKey.setEndElementListener(new EndElementListener() {
			public void end() {
				// Alternatives are appended in document order, so the first one becomes the form
				// that getSpeak and getCode return while the key is shifted.
				currentKey.addAlternativeKey(currentAlternativeKey);
			}
		});
		//------------------------------------------------------------------

		try {
			// The stream must be UTF-16 encoded to match this setting.
			Xml.parse(inputStream, Xml.Encoding.UTF_16,
					vkbdRoot.getContentHandler());
			return true;
		} catch (Exception e) {
			// Layouts whose end tag was reached before the failure stay in vkbd_layouts.
			Log.e("EDIT", "EXCEPTION PARSING XML: " + e);
			return false;
		}
	}
}

/* Page reader injected by AccessibleWebView after each page load. It lists the page's elements
   in reading order and speaks them through the MAJS interface. Each @string/name is replaced by
   that string resource, quoted, before the script is injected. */
var maW = {
	link: @string/access_webview_link, thisPageLink: @string/access_webview_thispagelink,
	imageLink: @string/access_webview_imagelink, image: @string/access_webview_image,
	heading: @string/access_webview_heading, field: @string/access_webview_inputfield,
	radio: @string/access_webview_inputradio, checkbox: @string/access_webview_inputcheckbox,
	checked: @string/access_webview_inputbutton_checked, notChecked: @string/access_webview_inputbutton_notchecked,
	button: @string/access_webview_inputbutton, textarea: @string/access_webview_textarea,
	select: @string/access_webview_select, promptText: @string/access_webview_inputprompttext,
	list: @string/access_webview_list_summary, listEnd: @string/access_webview_list_end,
	item: @string/access_webview_item, items: @string/access_webview_items,
	quoteStart: @string/access_webview_blockquote_start, quoteEnd: @string/access_webview_blockquote_end,
	tableWith: @string/access_webview_tablewith,
	row: @string/access_webview_tablerow, rows: @string/access_webview_tablerows,
	column: @string/access_webview_tablecolumn, columns: @string/access_webview_tablecolumns,
	tableEnd: @string/access_webview_tableend, endOfPage: @string/access_webview_endofpage,
	noTitle: @string/access_webview_notitle, summary: @string/access_webview_summary_prompt,
	frame: @string/access_webview_summary_frame, frames: @string/access_webview_summary_frames,
	headingOne: @string/access_webview_summary_heading, headings: @string/access_webview_summary_headings,
	links: @string/access_webview_summary_link, element: @string/access_webview_summary_element,
	elements: @string/access_webview_summary_elements, and: @string/access_webview_summary_and
};
var maItems = [];
var maPos = 0;
var maSub = -1;
var maFrames = 0;

function maClean(t) { return (t || '').replace(/\s+/g, ' ').replace(/^ | $/g, ''); }

function maCount(n, one, more) { return n + ' ' + (n == 1 ? one : more); }

function maAdd(kind, node, text) { maItems.push({ kind: kind, node: node, text: text }); }

function maLabel(e) {
	var t = e.getAttribute('aria-label') || e.title || '';
	if (!t && e.id) {
		var labels = e.ownerDocument.getElementsByTagName('label');
		for (var i = 0; i < labels.length; i++) if (labels[i].htmlFor == e.id) t = maClean(labels[i].textContent);
	}
	return t || e.placeholder || e.name || '';
}

function maWalk(n) {
	if (n.nodeType == 3) {
		var t = maClean(n.nodeValue);
		if (t) maAdd('text', n.parentNode, t);
		return;
	}
	if (n.nodeType != 1) return;
	var tag = n.tagName.toLowerCase();
	if (/^(script|style|noscript|head|template)$/.test(tag) || n.hidden) return;
	var i;
	if (tag == 'a' && n.getAttribute('href') != null) {
		var img = n.getElementsByTagName('img')[0];
		var text = maClean(n.textContent) || (img ? img.alt : '') || n.title || n.getAttribute('href');
		var type = img && !maClean(n.textContent) ? maW.imageLink : (n.getAttribute('href').charAt(0) == '#' ? maW.thisPageLink : maW.link);
		maAdd('link', n, type + ' ' + text);
	} else if (/^h[1-6]$/.test(tag)) {
		maAdd('heading', n, maW.heading + ' ' + tag.charAt(1) + ' ' + maClean(n.textContent));
	} else if (tag == 'img') {
		if (n.alt) maAdd('text', n, maW.image + ' ' + n.alt);
	} else if (/^(input|button|select|textarea)$/.test(tag)) {
		if (n.type != 'hidden') maAdd('form', n, null);
	} else if (tag == 'iframe' || tag == 'frame') {
		try { if (n.contentDocument && n.contentDocument.body) { maFrames++; maWalk(n.contentDocument.body); } } catch (x) { }
	} else if (tag == 'ul' || tag == 'ol') {
		var count = 0;
		for (i = 0; i < n.children.length; i++) if (n.children[i].tagName.toLowerCase() == 'li') count++;
		maAdd('list', n, maW.list + ' ' + maCount(count, maW.item, maW.items));
		for (i = 0; i < n.childNodes.length; i++) maWalk(n.childNodes[i]);
		maAdd('end', n, maW.listEnd);
	} else if (tag == 'table') {
		var rows = n.rows.length, cols = rows > 0 ? n.rows[0].cells.length : 0;
		maAdd('table', n, maW.tableWith + ' ' + maCount(rows, maW.row, maW.rows) + ' ' + maW.and + ' ' + maCount(cols, maW.column, maW.columns));
		for (i = 0; i < n.childNodes.length; i++) maWalk(n.childNodes[i]);
		maAdd('end', n, maW.tableEnd);
	} else if (tag == 'blockquote') {
		maAdd('text', n, maW.quoteStart);
		for (i = 0; i < n.childNodes.length; i++) maWalk(n.childNodes[i]);
		maAdd('end', n, maW.quoteEnd);
	} else {
		for (i = 0; i < n.childNodes.length; i++) maWalk(n.childNodes[i]);
	}
}

/* Text of an element; form controls are described with their current state */
function maDescribe(item) {
	if (item.kind != 'form') return item.text;
	var e = item.node, tag = e.tagName.toLowerCase(), type = (e.type || '').toLowerCase(), label = maLabel(e);
	if (type == 'checkbox' || type == 'radio')
		return label + ' ' + (type == 'radio' ? maW.radio : maW.checkbox) + ' ' + (e.checked ? maW.checked : maW.notChecked);
	if (tag == 'button' || /^(submit|button|reset|image)$/.test(type))
		return (maClean(e.textContent) || e.value || e.alt || label) + ' ' + maW.button;
	if (tag == 'select')
		return label + ' ' + maW.select + ' ' + (e.selectedIndex >= 0 ? maClean(e.options[e.selectedIndex].text) : '');
	if (tag == 'textarea')
		return label + ' ' + maW.textarea + ' ' + e.value;
	return label + ' ' + maW.field + ' ' + (type == 'password' ? e.value.replace(/./g, '*') : e.value);
}

function maMatches(item, mode) {
	switch (mode) {
		case 51: return item.kind == 'link';
		case 52: return item.kind == 'heading';
		case 53: return item.kind == 'form';
		case 54: return item.kind == 'list';
		case 55: return item.kind == 'table';
		default: return true;
	}
}

function maSpeak(text, flush) { MAJS.speak(text, flush); }

function maInit() {
	maItems = [];
	maFrames = 0;
	maPos = 0;
	maSub = -1;
	if (document.body) maWalk(document.body);
	MAJS.setPosition(0);
}

function maSetFocus(i) {
	if (maItems.length == 0) { maSpeak(maW.endOfPage, true); return; }
	maPos = (i < 0 || i >= maItems.length) ? maItems.length - 1 : i;
	maSub = -1;
	MAJS.setPosition(maPos);
	var e = maItems[maPos].node;
	if (e && e.scrollIntoView) e.scrollIntoView();
	if (e && e.focus && maItems[maPos].kind != 'text') e.focus();
	maReadCurrent(true);
}

function maReadCurrent(flush) {
	if (maItems.length > 0) maSpeak(maDescribe(maItems[maPos]), flush);
}

function maReadFrom(fromTop) {
	for (var i = fromTop ? 0 : maPos; i < maItems.length; i++) maSpeak(maDescribe(maItems[i]), false);
}

/* Words (56) and characters (57) move inside the current element, then on to the next one */
function maMoveInside(dir, mode) {
	var text = maDescribe(maItems[maPos]);
	var parts = mode == 56 ? text.split(' ') : text.split('');
	var next = (maSub < 0 && dir < 0) ? parts.length - 1 : maSub + dir;
	if (maSub < 0 && dir > 0) next = 0;
	if (next < 0 || next >= parts.length) {
		var i = maPos + dir;
		if (i < 0 || i >= maItems.length) { maSpeak(maW.endOfPage, true); return; }
		maPos = i;
		MAJS.setPosition(maPos);
		maSub = -1;
		maMoveInside(dir, mode);
		return;
	}
	maSub = next;
	maSpeak(parts[next], true);
}

function maMove(dir, mode) {
	if (maItems.length == 0) { maSpeak(maW.endOfPage, true); return; }
	if (mode == 56 || mode == 57) { maMoveInside(dir, mode); return; }
	for (var i = maPos + dir; i >= 0 && i < maItems.length; i += dir) {
		if (maMatches(maItems[i], mode)) { maSetFocus(i); return; }
	}
	maSpeak(maW.endOfPage, true);
}

/* Next element after the current one holding the text, from the top when none is left */
function maSearch(text) {
	var t = text.toLowerCase();
	for (var k = 1; k <= maItems.length; k++) {
		var i = maPos + k;
		if (i >= maItems.length) i -= maItems.length;
		if (maDescribe(maItems[i]).toLowerCase().indexOf(t) >= 0) { maSetFocus(i); return; }
	}
	maSpeak(maW.endOfPage, true);
}

function maActivate() {
	if (maItems.length == 0) return;
	var item = maItems[maPos], e = item.node, type = (e.type || '').toLowerCase(), tag = e.tagName ? e.tagName.toLowerCase() : '';
	if (item.kind == 'form' && (tag == 'textarea' || (tag == 'input' && !/^(checkbox|radio|submit|button|reset|image|file)$/.test(type)))) {
		MAJS.setPromptType(type == 'password' ? 1 : (tag == 'textarea' ? 2 : 0));
		var value = prompt(maW.promptText + ' ' + maLabel(e), e.value);
		if (value != null) {
			e.value = value;
			var ev = document.createEvent('HTMLEvents');
			ev.initEvent('change', true, false);
			e.dispatchEvent(ev);
		}
	} else if (item.kind == 'form' && tag == 'select') {
		if (e.options.length > 0) e.selectedIndex = (e.selectedIndex + 1 < e.options.length) ? e.selectedIndex + 1 : 0;
		var ch = document.createEvent('HTMLEvents');
		ch.initEvent('change', true, false);
		e.dispatchEvent(ch);
	} else if (item.kind != 'end' && e.click) {
		e.click();
	}
	if (item.kind == 'form') maReadCurrent(true);
}

function maSummary() {
	var headings = 0, links = 0;
	for (var i = 0; i < maItems.length; i++) {
		if (maItems[i].kind == 'heading') headings++;
		if (maItems[i].kind == 'link') links++;
	}
	maSpeak(maW.summary + ' ' + maCount(maFrames, maW.frame, maW.frames) + ', ' + maCount(headings, maW.headingOne, maW.headings) + ', '
		+ links + ' ' + maW.links + ' ' + maW.and + ' ' + maCount(maItems.length, maW.element, maW.elements), true);
}

maInit();

package es.cylatro.android.lib.accessibility;

/**
 * Resource identifiers of the accessibility library.
 *
 */
public final class R {
	/**
	 * XML resource identifiers
	 */
	public static final class xml {
		public static final int accessibility_common_preferences = 2130968576;
	}

	/**
	 * String resource identifiers
	 *
	 */
	public static final class string {

    public static final int IDS_BRL_DISABLELONGPRESSMODE=	2131100164;
    public static final int IDS_BRL_ENABLELONGPRESSMODE=	2131100165;
    public static final int IDS_MSP_BRL_CTRL_STATUS_CHECKED=	2131100084;
    public static final int IDS_MSP_BRL_CTRL_STATUS_CLOSED=	2131100089;
    public static final int IDS_MSP_BRL_CTRL_STATUS_COLLAPSED=	2131100091;
    public static final int IDS_MSP_BRL_CTRL_STATUS_DISABLED=	2131100094;
    public static final int IDS_MSP_BRL_CTRL_STATUS_EXPANDED=	2131100092;
    public static final int IDS_MSP_BRL_CTRL_STATUS_OPENED=	2131100090;
    public static final int IDS_MSP_BRL_CTRL_STATUS_PARTIALLY_CHECKED=	2131100086;
    public static final int IDS_MSP_BRL_CTRL_STATUS_PRESSED=	2131100093;
    public static final int IDS_MSP_BRL_CTRL_STATUS_SELECTED=	2131100087;
    public static final int IDS_MSP_BRL_CTRL_STATUS_SUBMENU=	2131100095;
    public static final int IDS_MSP_BRL_CTRL_STATUS_UNCHECKED=	2131100085;
    public static final int IDS_MSP_BRL_CTRL_STATUS_UNSELECTED=	2131100088;
    public static final int IDS_MSP_BRL_CTRL_TYPE_APPSWITCHCONTROL=	2131100139;
    public static final int IDS_MSP_BRL_CTRL_TYPE_BOOKWINCONTROL=	2131100141;
    public static final int IDS_MSP_BRL_CTRL_TYPE_CHECKBOX=	2131100100;
    public static final int IDS_MSP_BRL_CTRL_TYPE_COMBOBOX=	2131100106;
    public static final int IDS_MSP_BRL_CTRL_TYPE_DATECONTROL=	2131100152;
    public static final int IDS_MSP_BRL_CTRL_TYPE_DATETIMEPICKCONTROL=	2131100121;
    public static final int IDS_MSP_BRL_CTRL_TYPE_DAYVIEWCONTROL=	2131100123;
    public static final int IDS_MSP_BRL_CTRL_TYPE_DELL_BRIGHTSLIDERCONTROL=	2131100137;
    public static final int IDS_MSP_BRL_CTRL_TYPE_DESKTOPCONTROL=	2131100134;
    public static final int IDS_MSP_BRL_CTRL_TYPE_EDITBOX=	2131100096;
    public static final int IDS_MSP_BRL_CTRL_TYPE_FLASHMSG=	2131100112;
    public static final int IDS_MSP_BRL_CTRL_TYPE_GRAPHIC=	2131100110;
    public static final int IDS_MSP_BRL_CTRL_TYPE_GROUPBOX=	2131100105;
    public static final int IDS_MSP_BRL_CTRL_TYPE_HEADERCONTROL=	2131100114;
    public static final int IDS_MSP_BRL_CTRL_TYPE_LABEL=	2131100098;
    public static final int IDS_MSP_BRL_CTRL_TYPE_LABELEDITCONTROL=	2131100130;
    public static final int IDS_MSP_BRL_CTRL_TYPE_LEFTSOFTBUTTON=	2131100158;
    public static final int IDS_MSP_BRL_CTRL_TYPE_LISTBOX=	2131100097;
    public static final int IDS_MSP_BRL_CTRL_TYPE_LISTBOXCONTROL=	2131100115;
    public static final int IDS_MSP_BRL_CTRL_TYPE_LISTVIEW=	2131100104;
    public static final int IDS_MSP_BRL_CTRL_TYPE_LISTVIEWCONTROL=	2131100113;
    public static final int IDS_MSP_BRL_CTRL_TYPE_MENUCONTROL=	2131100118;
    public static final int IDS_MSP_BRL_CTRL_TYPE_MENUTOOLBARCONTROL=	2131100131;
    public static final int IDS_MSP_BRL_CTRL_TYPE_MONTHCALENDARCONTROL=	2131100122;
    public static final int IDS_MSP_BRL_CTRL_TYPE_MONTHVIEWSIMPLECONTROL=	2131100127;
    public static final int IDS_MSP_BRL_CTRL_TYPE_PASSWORD=	2131100107;
    public static final int IDS_MSP_BRL_CTRL_TYPE_PHONEDIALPAD=	2131100147;
    public static final int IDS_MSP_BRL_CTRL_TYPE_PROGRESSBARCONTROL=	2131100117;
    public static final int IDS_MSP_BRL_CTRL_TYPE_PUSHBUTTON=	2131100101;
    public static final int IDS_MSP_BRL_CTRL_TYPE_RADIOBUTTON=	2131100102;
    public static final int IDS_MSP_BRL_CTRL_TYPE_RICHINKCONTROL=	2131100132;
    public static final int IDS_MSP_BRL_CTRL_TYPE_RIGHTSOFTBUTTON=	2131100159;
    public static final int IDS_MSP_BRL_CTRL_TYPE_SMARTPHONEDIALERCONTROL=	2131100145;
    public static final int IDS_MSP_BRL_CTRL_TYPE_SMARTPHONETODAYCONTROL=	2131100146;
    public static final int IDS_MSP_BRL_CTRL_TYPE_SOFTKEYSCONTROL=	2131100125;
    public static final int IDS_MSP_BRL_CTRL_TYPE_STATIC=	2131100099;
    public static final int IDS_MSP_BRL_CTRL_TYPE_STATUSBARCONTROL=	2131100119;
    public static final int IDS_MSP_BRL_CTRL_TYPE_STBARCONTROL=	2131100142;
    public static final int IDS_MSP_BRL_CTRL_TYPE_TABCONTROL=	2131100109;
    public static final int IDS_MSP_BRL_CTRL_TYPE_TABLE=	2131100103;
    public static final int IDS_MSP_BRL_CTRL_TYPE_TASKBARCONTROL=	2131100138;
    public static final int IDS_MSP_BRL_CTRL_TYPE_TIMECONTROL=	2131100153;
    public static final int IDS_MSP_BRL_CTRL_TYPE_TOOLBAR=	2131100108;
    public static final int IDS_MSP_BRL_CTRL_TYPE_TOOLBARVIRTUALBUTTON=	2131100129;
    public static final int IDS_MSP_BRL_CTRL_TYPE_TRACKBARCONTROL=	2131100120;
    public static final int IDS_MSP_BRL_CTRL_TYPE_TRAYCONTROL=	2131100144;
    public static final int IDS_MSP_BRL_CTRL_TYPE_TREEVIEWCONTROL=	2131100116;
    public static final int IDS_MSP_BRL_CTRL_TYPE_VIRTUALLISTVIEWCESIMPLE=	2131100124;
    public static final int IDS_MSP_BRL_CTRL_TYPE_VIRTUALLISTVIEWUI=	2131100128;
    public static final int IDS_MSP_BRL_CTRL_TYPE_VIRTUALTEXTCONTROL=	2131100133;
    public static final int IDS_MSP_BRL_CTRL_TYPE_VOICEBARCONTROL=	2131100140;
    public static final int IDS_MSP_BRL_CTRL_TYPE_WEBEDITBOX=	2131100143;
    public static final int IDS_MSP_BRL_CTRL_TYPE_WEBVIEWCONTROL=	2131100135;
    public static final int IDS_MSP_BRL_CTRL_TYPE_WEEKVIEWCONTROL=	2131100136;
    public static final int IDS_MSP_BRL_CTRL_TYPE_WEEKVIEWSIMPLECONTROL=	2131100126;
    public static final int IDS_MSP_BRL_DEVICE_LOCKED_PROMPT=	2131100160;
    public static final int IDS_MSP_BRL_GRAPHIC=	2131100151;
    public static final int IDS_MSP_BRL_HTML_E_MAIL_LINK=	2131100167;
    public static final int IDS_MSP_BRL_HTML_FTP_LINK=	2131100168;
    public static final int IDS_MSP_BRL_HTML_HEADING1=	2131100169;
    public static final int IDS_MSP_BRL_HTML_HEADING2=	2131100170;
    public static final int IDS_MSP_BRL_HTML_HEADING3=	2131100171;
    public static final int IDS_MSP_BRL_HTML_HEADING4=	2131100172;
    public static final int IDS_MSP_BRL_HTML_HEADING5=	2131100173;
    public static final int IDS_MSP_BRL_HTML_HEADING6=	2131100174;
    public static final int IDS_MSP_BRL_HTML_IMAGE=	2131100149;
    public static final int IDS_MSP_BRL_HTML_IMAGEBUTTON=	2131100150;
    public static final int IDS_MSP_BRL_HTML_LINK=	2131100148;
    public static final int IDS_MSP_BRL_HTML_SAME_PAGE_LINK=	2131100166;
    public static final int IDS_MSP_BRL_HTML_WEB=	2131100111;
    public static final int IDS_MSP_BRL_PAGE=	2131100163;
    public static final int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_6DOT_COMPUTER=	2131100154;
    public static final int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_8DOT_COMPUTER=	2131100155;
    public static final int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE1=	2131100156;
    public static final int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE2=	2131100157;
    public static final int IDS_MSP_BRL_SWITCH_OUTPUT_MODE_BRAILLE_FORMAT_CAPTION=	2131100161;
    public static final int IDS_MSP_BRL_SWITCH_OUTPUT_MODE_SPEECH_FORMAT_CAPTION=	2131100162;
    public static final int IDS_MS_TREEVIEW_LEVEL=	2131100175;
    public static final int IDS_MS_OF=2131100176;
    
		/**
		 * Access Window
		 */
		public static final int access_window_name = 2131099730;
		/**
		 * Access Dialog
		 */
		public static final int access_dialog_name = 2131099729;
		/**
		 * Access Edit
		 */
		public static final int access_edit_name = 2131099778;
		/**
		 * Access Edit Password
		 */
		public static final int access_passwordedit_name = 2131099779;
		/**
		 * Access Password Edittext Review
		 */
		public static final int access_editpassword_review_name = 2131099780;
		/**
		 * Access Edit text revision
		 */
		public static final int access_edit_review_name = 2131099781;
		/**
		 * Access Edit lines
		 */
		public static final int access_edit_lines = 2131099782;
		/**
		 * Access Edit line
		 */
		public static final int access_edit_line = 2131099783;
		/**
		 * Access Edit Selection
		 */
		public static final int access_edit_selection = 2131099784;
		/**
		 * Access Edit Prompt
		 */
		public static final int access_edit_lineprompt = 2131099785;
		/**
		 * Access Edit Selected
		 */
		public static final int access_edit_selected = 2131099786;
		/**
		 * Access Edit Unselected
		 */
		public static final int access_edit_unselected = 2131099787;
		/**
		 * Access message confirmation
		 */
		public static final int access_message_confirmation = 2131099731;
		/**
		 * Access generic "of"
		 */
		public static final int access_generic_of = 2131099728;
		/**
		 * Access disabled
		 */
		public static final int access_disabled = 2131099733;
		/**
		 * Access Menu item
		 */
		public static final int access_menu_name = 2131099732;
		/**
		 * Access Initialization message, please wait
		 */
		public static final int access_init_please_wait = 2131099734;
		/**
		 * Access initialization load touchkeyboard msg
		 */
		public static final int access_init_touchkeyboard = 2131099735;
		/**
		 * Access initialization load speech engine
		 */
		public static final int access_init_speechengine = 2131099736;
		/**
		 * Access initialization load dictionary
		 */
		public static final int access_init_userdictionary = 2131099738;
		/**
		 * Access initialization load media
		 */
		public static final int access_init_loadmedia = 2131099737;
		/**
		 * Deleted
		 */
		public static final int access_deleted = 2131099742;
		/**
		 * Select option
		 */
		public static final int access_selectoption = 2131099741;
		/**
		 * Privacy screen is on
		 */
		public static final int access_privacyscreenon = 2131099743;
		/**
		 * Active call
		 */
		public static final int access_activecall = 2131099740;
		/**
		 * Speak menu item name
		 */
		public static final int access_quickmenu_speak = 2131099739;
		/**
		 * Access List
		 */
		public static final int access_list_name = 2131099788;
		/**
		 * Access List review
		 */
		public static final int access_list_review_name = 2131099789;
		/**
		 * Access Spinner
		 */
		public static final int access_spinner_name = 2131099791;
		/**
		 * Access Spinner review
		 */
		public static final int access_spinner_review_name = 2131099792;
		/**
		 * Access List without items
		 */
		public static final int access_list_no_items = 2131099790;
		/**
		 * Access webview
		 */
		public static final int access_webview_name = 2131099793;
		/**
		 * Accessibility webview review
		 */
		public static final int access_webview_review_name = 2131099794;
		/**
		 * Accessibility webview prompt summary title
		 */
		public static final int access_webview_summary_prompt = 2131099802;
		/**
		 * Accessibility webview prompt summary frames title
		 */
		public static final int access_webview_summary_frames = 2131099803;
		/**
		 * Accessibility webview prompt summary frame title
		 */
		public static final int access_webview_summary_frame = 2131099804;
		/**
		 * Accessibility webview prompt summary Headings title
		 */
		public static final int access_webview_summary_headings = 2131099805;
		/**
		 * Accessibility webview prompt summary Heading title
		 */
		public static final int access_webview_summary_heading = 2131099806;
		/**
		 * Accessibility webview prompt summary Links title
		 */
		public static final int access_webview_summary_link = 2131099807;
		/**
		 * Accessibility webview prompt summary And
		 */
		public static final int access_webview_summary_and = 2131099810;
		/**
		 * Accessibility webview prompt summary Element
		 */
		public static final int access_webview_summary_element = 2131099809;
		/**
		 * Accessibility webview prompt summary Elements
		 */
		public static final int access_webview_summary_elements = 2131099808;
		/**
		 * Accessibility webview Blockquote start
		 */
		public static final int access_webview_blockquote_start = 2131099811;
		/**
		 * Accessibility webview Blockquote end
		 */
		public static final int access_webview_blockquote_end = 2131099812;
		/**
		 * Accessibility webview List summary
		 */
		public static final int access_webview_list_summary = 2131099814;
		/**
		 * Accessibility webview List end
		 */
		public static final int access_webview_list_end = 2131099813;
		/**
		 * Accessibility webview Item
		 */
		public static final int access_webview_item = 2131099816;
		/**
		 * Accessibility webview Items
		 */
		public static final int access_webview_items = 2131099815;
		/**
		 * Accessibility webview TextArea
		 */
		public static final int access_webview_textarea = 2131099817;
		/**
		 * Accessibility webview Select
		 */
		public static final int access_webview_select = 2131099818;
		/**
		 * Accessibility webview End of Page
		 */
		public static final int access_webview_endofpage = 2131099819;
		/**
		 * Accessibility webview Input Field
		 */
		public static final int access_webview_inputfield = 2131099821;
		/**
		 * Accessibility webview No title
		 */
		public static final int access_webview_notitle = 2131099820;
		/**
		 * Accessibility webview Input Radio
		 */
		public static final int access_webview_inputradio = 2131099822;
		/**
		 * Accessibility webview Input Checkbox
		 */
		public static final int access_webview_inputcheckbox = 2131099823;
		/**
		 * Accessibility webview Input button checked
		 */
		public static final int access_webview_inputbutton_checked = 2131099824;
		/**
		 * Accessibility webview Input button not checked
		 */
		public static final int access_webview_inputbutton_notchecked = 2131099825;
		/**
		 * Accessibility webview Input button
		 */
		public static final int access_webview_inputbutton = 2131099826;
		/**
		 * Accessibility webview Image Link
		 */
		public static final int access_webview_imagelink = 2131099827;
		/**
		 * Accessibility webview Image
		 */
		public static final int access_webview_image = 2131099828;
		/**
		 * Accessibility webview Table end
		 */
		public static final int access_webview_tableend = 2131099829;
		/**
		 * Accessibility webview Table with
		 */
		public static final int access_webview_tablewith = 2131099830;
		/**
		 * Accessibility webview Table Column
		 */
		public static final int access_webview_tablecolumn = 2131099832;
		/**
		 * Accessibility webview Table Columns
		 */
		public static final int access_webview_tablecolumns = 2131099831;
		/**
		 * Accessibility webview Table Rows
		 */
		public static final int access_webview_tablerows = 2131099833;
		/**
		 * Accessibility webview Table Row
		 */
		public static final int access_webview_tablerow = 2131099834;
		/**
		 * Accessibility webview Table
		 */
		public static final int access_webview_table = 2131099835;
		/**
		 * Accessibility webview input prompt
		 */
		public static final int access_webview_inputprompttext = 2131099836;
		/**
		 * Accessibility webview This page link
		 */
		public static final int access_webview_thispagelink = 2131099800;
		/**
		 * Accessibility webview link
		 */
		public static final int access_webview_link = 2131099799;
		/**
		 * Accessibility webview heading
		 */
		public static final int access_webview_heading = 2131099801;
		/**
		 * Accessibility web view downloading page
		 */
		public static final int access_web_downloadingpage = 2131099795;
		/**
		 * Accessibility web view Cancel download
		 */
		public static final int access_web_canceldownload = 2131099796;
		/**
		 * Accessibility web search started
		 */
		public static final int access_web_searchstarted = 2131099797;
		/**
		 * Accessibility web search instructions
		 */
		public static final int access_web_searchinstructions = 2131099798;
		/**
		 * Accessibility EULA title
		 */
		public static final int access_eula_title = 2131100064;
		/**
		 * Accessibility button ok
		 */
		public static final int access_button_ok_text = 2131099748;
		/**
		 * Accessibility button cancel
		 */
		public static final int access_button_cancel_text = 2131099749;
		/**
		 * Accessibility button
		 */
		public static final int access_button_name = 2131099746;
		/**
		 * Accessibility button review
		 */
		public static final int access_button_review_name = 2131099747;
		/**
		 * Accessibility Checkbox
		 */
		public static final int access_checkbox_name = 2131099750;
		/**
		 * Accessibility Checkbox review
		 */
		public static final int access_checkbox_review_name = 2131099751;
		/**
		 * Accessibility Checkbox checked
		 */
		public static final int access_checkbox_checked = 2131099752;
		/**
		 * Accessibility Checkbox not checked
		 */
		public static final int access_checkbox_not_checked = 2131099753;
		/**
		 * Accessibility Date picker
		 */
		public static final int access_datepicker_name = 2131099754;
		/**
		 * Date picker  review
		 */
		public static final int access_datepicker_review_name = 2131099755;
		/**
		 * Date picker  edit day
		 */
		public static final int access_datepicker_dayedit_prompt = 2131100044;
		/**
		 * Date picker  edit year
		 */
		public static final int access_datepicker_yearedit_prompt = 2131100045;
		/**
		 * Date picker  up month button
		 */
		public static final int access_datepicker_monthup_button = 2131099758;
		/**
		 * Date picker  up day button
		 */
		public static final int access_datepicker_dayup_button = 2131099756;
		/**
		 * Date picker  day prompt
		 */
		public static final int access_datepicker_day_prompt = 2131099763;
		/**
		 * Date picker  month prompt
		 */
		public static final int access_datepicker_month_prompt = 2131099764;
		/**
		 * Date picker  year prompt
		 */
		public static final int access_datepicker_year_prompt = 2131099765;
		/**
		 * Date picker down year button
		 */
		public static final int access_datepicker_yeardown_button = 2131099762;
		/**
		 * Date picker up year button
		 */
		public static final int access_datepicker_yearup_button = 2131099761;
		/**
		 * Date picker down month button
		 */
		public static final int access_datepicker_monthdown_button = 2131099760;
		/**
		 * Date picker down day button
		 */
		public static final int access_datepicker_daydown_button = 2131099757;
		/**
		 * Time picker name
		 */
		public static final int access_timepicker_name = 2131099766;
		/**
		 * Time picker review
		 */
		public static final int access_timepicker_review_name = 2131099767;
		/**
		 * Time picker hour prompt
		 */
		public static final int access_timepicker_hour_prompt = 2131099772;
		/**
		 * Time picker minute prompt
		 */
		public static final int access_timepicker_minute_prompt = 2131099773;
		/**
		 * Time picker up minute button
		 */
		public static final int access_timepicker_minuteup_button = 2131099770;
		/**
		 * Time picker down minute button
		 */
		public static final int access_timepicker_minutedown_button = 2131099771;
		/**
		 * Time picker up hour button
		 */
		public static final int access_timepicker_hourup_button = 2131099768;
		/**
		 * Time picker down hour button
		 */
		public static final int access_timepicker_hourdown_button = 2131099769;
		/**
		 * Time picker edit hour prompt
		 */
		public static final int access_timepicker_houredit_prompt = 2131099774;
		/**
		 * Time picker edit minute prompt
		 */
		public static final int access_timepicker_minuteedit_prompt = 2131099775;
		/**
		 * Time picker edit AM button
		 */
		public static final int access_timepicker_am = 2131099776;
		/**
		 * Time picker edit PM button
		 */
		public static final int access_timepicker_pm = 2131099777;
		/**
		 * Image, object name
		 */
		public static final int access_image_name = 2131099759;
		/**
		 * Virtual keyboard prompt: Enter pressed
		 */
		public static final int access_virtualkeyboard_enter_key = 2131099718;
		/**
		 * Virtual keyboard prompt: Space pressed
		 */
		public static final int access_virtualkeyboard_space_key = 2131099717;
		/**
		 * Virtual keyboard prompt: Delete pressed
		 */
		public static final int access_virtualkeyboard_backspace_key = 2131099719;
		/**
		 * Virtual keyboard prompt: Shift pressed
		 */
		public static final int access_virtualkeyboard_shift_key = 2131099720;
		/**
		 * Virtual keyboard prompt: symbol pressed
		 */
		public static final int access_virtualkeyboard_symbol_key = 2131099721;
		/**
		 * Virtual keyboard prompt: activated
		 */
		public static final int access_virtualkeyboard_activated = 2131099722;
		/**
		 * Virtual keyboard prompt: deactivated
		 */
		public static final int access_virtualkeyboard_deactivated = 2131099723;
		/**
		 * Virtual keyboard prompt: QWERTY lowercase
		 */
		public static final int access_virtualkeyboard_modename_qwertylowercase = 2131099725;
		/**
		 * Virtual keyboard prompt: QWERTY uppercase
		 */
		public static final int access_virtualkeyboard_modename_qwertyuppercase = 2131099724;
		/**
		 * Virtual keyboard prompt: Numeric
		 */
		public static final int access_virtualkeyboard_modename_numeric = 2131099726;
		/**
		 * Virtual keyboard prompt: Symbols
		 */
		public static final int access_virtualkeyboard_modename_symbol = 2131099727;
		/**
		 * Volume media
		 */
		public static final int access_volume_media = 2131099744;
		/**
		 * Volume ringers
		 */
		public static final int access_volume_ringer = 2131099745;
		/**
		 * 'Yes' prompt
		 */
		public static final int access_yes = 2131100070;
		/**
		 * 'No' prompt
		 */
		public static final int access_no = 2131100071;
		/**
		 * Speech muted prompt
		 */
		public static final int access_speech_muteon = 2131100072;
		/**
		 * Speech Muted off prompt
		 */
		public static final int access_speech_muteoff = 2131100073;
		/**
		 * Speech rate changed
		 */
		public static final int access_speech_ratenotification = 2131100074;
		/**
		 * Use system TTS item name
		 */
		public static final int access_commonprefs_usesystemtts_itemname = 2131100067;
		/**
		 * TTS voice item name
		 */
		public static final int access_commonprefs_ttsvoice_itemname = 2131100069;
		/**
		 * TTS voice dialog title
		 */
		public static final int access_commonprefs_ttsvoice_dialogtitle = 2131100068;
		/**
		 * Enter your cloud 4 all user ID
		 */
		public static final int access_cloud4all_enteruserid = 2131100076;
		/**
		 * Upload your user settings
		 */
		public static final int access_cloud4all_uploadusersettings = 2131100077;
		/**
		 * User profile changed to
		 */
		public static final int access_cloud4all_userprofilechangedto = 2131100078;
		/**
		 * Default web browser home page
		 */
		public static final int access_custom_webbrowserhomedefault = 2131100079;
		/**
		 * online manual URL
		 */
		public static final int access_custom_onlinemanualurl = 2131100080;
		/**
		 * Get support online URL
		 */
		public static final int access_custom_getsupporturl = 2131100081;
		/**
		 * Support center number
		 */
		public static final int access_custom_supportcenternumber = 2131100082;
		/**
		 * Invalid SIM card
		 */
		public static final int access_custom_invalidsim = 2131100083;
		/**
		 * activation could not connect
		 */
		public static final int access_activationcannotconnect = 2131100052;
		/**
		 * activation no serial number
		 */
		public static final int access_no_serial_number = 2131100053;
		/**
		 * activation end demo period dealer
		 */
		public static final int access_activationdemoperiodendeddealer = 2131100051;
		/**
		 * activation end demo period
		 */
		public static final int access_activationdemoperiodended = 2131100050;
		/**
		 * activation could not init
		 */
		public static final int access_activationcouldnotinit = 2131100049;
		/**
		 * Please register message
		 */
		public static final int access_pleaseregister = 2131100048;
		/**
		 * Invalid license
		 */
		public static final int access_invalid_license = 2131100046;
		/**
		 * Invalid beta user
		 */
		public static final int access_invalid_betauser = 2131100047;
		/**
		 * Speak second
		 */
		public static final int access_duration_second = 2131100055;
		/**
		 * Speak seconds
		 */
		public static final int access_duration_seconds = 2131100056;
		/**
		 * Speak minute
		 */
		public static final int access_duration_minute = 2131100057;
		/**
		 * Speak minutes
		 */
		public static final int access_duration_minutes = 2131100058;
		/**
		 * Press enter to edit
		 */
		public static final int access_pressentertoedit = 2131100054;
		
		/**
		 * System notifications
		 */
		public static final int access_quickmenu_command_systemnotifications = 2131099936;
		/**
		 * Speak date and time
		 */
		public static final int access_quickmenu_command_datetime = 2131099933;
		/**
		 * Phone status
		 */
		public static final int access_quickmenu_command_phonestatus = 2131099934;
		/**
		 * Device status
		 */
		public static final int access_quickmenu_command_devicestatus = 2131099935;
		
		/**
		 * Turn the privacy screen on
		 */
		public static final int access_quickmenu_command_enableprivacyscreen = 2131099940;

		/**
		 * Turn the privacy screen off
		 */
		public static final int access_quickmenu_command_disableprivacyscreen = 2131099941;

		/**
		 * Turn Braille on
		 */
		public static final int access_quickmenu_command_enablebraille = 2131099937;
		
		/**
		 * Turn Braille off
		 */
		public static final int access_quickmenu_command_disablebraille = 2131099938;
		
		/**
		 * Launch the Tutorial
		 */
		public static final int access_quickmenu_command_launchtutorial = 2131099939;

		
		/**
		 * Settings
		 */
		public static final int access_quickmenu_settings = 2131100005;
		/**
		 * Support submenu
		 */
		public static final int access_quickmenu_command_support = 2131100059;
		/**
		 * Read user manual
		 */
		public static final int access_quickmenu_command_readmanual = 2131100060;
		/**
		 * Get support
		 */
		public static final int access_quickmenu_command_getsupport = 2131100061;
		/**
		 * Support call center
		 */
		public static final int access_quickmenu_command_callsupportcenter = 2131100062;
		
		/**
		 * Warning: going outside
		 */
		public static final int access_warn_goingoutside = 2131100006;
		
		/**
		 * ASR unknown error
		 */
		public static final int access_asr_errorunknown = 2131100037;
		
		/**
		 * ASR connection error
		 */
		public static final int access_asr_errorconnection = 2131100036;
		
		/**
		 * ASR no matches
		 */
		public static final int access_asr_errornomatches = 2131100035;
		
		/**
		 * ASR not installed
		 */
		public static final int access_asr_errornotinstalled = 2131100034;

		public static final int access_edit_navitoggle_characters = 2131100020;

		public static final int access_edit_navitoggle_words = 2131100021;

		public static final int access_edit_navitoggle_sentences = 2131100022;

		public static final int access_edit_navitoggle_paragraphs = 2131100023;

		public static final int access_webview_navitoggle_characters = 2131100028;

		public static final int access_textrev_off = 2131100024;

		public static final int access_textrev_words = 2131100025;

		public static final int access_textrev_characters = 2131100026;

		public static final int access_webview_navitoggle_words = 2131100029;

		public static final int access_webview_navitoggle_links = 2131100027;

		public static final int access_webview_navitoggle_tables = 2131100030;

		public static final int access_webview_navitoggle_lists = 2131100031;

		public static final int access_webview_navitoggle_headings = 2131100032;

		public static final int access_webview_navitoggle_forms = 2131100033;

		public static final int access_opensource_title = 2131100018;

		public static final int access_opensource_liblouisname = 2131100019;

		public static final int access_about_closetext = 2131100010;

		public static final int access_about_copyrighttext = 2131100008;

		public static final int access_about_eulaprompttext = 2131100009;

		public static final int access_about_quickmenuoption = 2131100007;

		public static final int access_about_licenseexpired= 2131100011;

		public static final int access_about_licensedaysprompt = 2131100012;

		public static final int access_about_licensefull = 2131100013;

		public static final int access_about_licensenotregistered = 2131100014;

		public static final int access_about_serialnumberprompt = 2131100015;

		public static final int access_about_serialnumerunavailable = 2131100016;

		public static final int access_about_updatelicenseprompt = 2131100017;

		public static final int access_missedcalls_status_format_1 = 2131100001;

		public static final int access_missedcalls_status_format_more = 2131100002;

		public static final int access_unreadsms_status_format_1 = 2131100003;

		public static final int access_unreadsms_status_format_more = 2131100004;

		public static final int access_quickmenu_editor_editpagename = 2131099968;

		public static final int access_quickmenu_editor_editselectall = 2131099969;

		public static final int access_quickmenu_editor_editcopy = 2131099970;

		public static final int access_quickmenu_editor_editcut = 2131099971;

		public static final int access_quickmenu_editor_editpaste = 2131099972;

		public static final int access_quickmenu_editor_navigationpagename = 2131099973;

		public static final int access_quickmenu_editor_navitop = 2131099974;

		public static final int access_quickmenu_editor_navicharacters = 2131099975;

		public static final int access_quickmenu_editor_naviwords = 2131099976;

		public static final int access_quickmenu_editor_navisentences = 2131099977;

		public static final int access_quickmenu_editor_navibottom = 2131099978;

		public static final int access_quickmenu_editor_readpagename = 2131099979;

		public static final int access_quickmenu_editor_readfromtop= 2131099980;

		public static final int access_quickmenu_editor_readfromcurrentposition= 2131099981;

		public static final int access_quickmenu_editor_readcurrentword= 2131099982;

		public static final int access_date_format_full= 2131099992;

		public static final int access_unknown= 2131099990;

		public static final int access_signal_level= 2131099989;

		public static final int access_wifi= 2131099988;

		public static final int access_network= 2131099987;

		public static final int access_no_signal= 2131099991;

		//###################### WEBVIEW NAVIGATION ##########################################


		public static final int access_web_jumpsamecontrol = 2131099942;

		/**
		 * Jump to the links
		 */
		public static final int access_web_jumplinks = 2131099945;

		public static final int access_web_jumptablelist = 2131099947;

		public static final int access_web_jumpdifferencontrol = 2131099948;

		public static final int access_web_jumpgraphicalcontrol = 2131099949;

		public static final int access_web_jumpeditors = 2131099950;

		public static final int access_web_jumpbuttons = 2131099951;

		public static final int access_web_jumpcheckboxradio = 2131099952;

		public static final int access_web_jumpcombolistbox = 2131099953;

		public static final int access_web_jumpheadings = 2131099954;

		/**
		 * Jump to the frames
		 */
		public static final int access_web_jumpframes = 2131099955;

		public static final int access_web_jumpnonlinks = 2131099956;

		public static final int access_web_jumpinpagelinks = 2131099957;

		public static final int access_web_jump2p = 2131099958;

		public static final int access_web_jump5p = 2131099959;

		public static final int access_web_jump10p = 2131099960;

		public static final int access_web_jumpparagraph = 2131099961;

		public static final int access_web_jumpblockquotes = 2131099962;

		public static final int access_web_jumplist = 2131099963;

		public static final int access_web_jumptable = 2131099964;

		public static final int access_web_jumpchar = 2131099965;

		public static final int access_web_jumpword = 2131099966;

		public static final int access_web_jumpsentence = 2131099967;

		public static final int access_quickmenu_web_readpagename = 2131099996;

		public static final int access_quickmenu_web_readfromtop = 2131099998;

		public static final int access_quickmenu_web_readfromcurrentposition = 2131099997;

		public static final int access_quickmenu_web_readtitle = 2131099999;

		public static final int access_quickmenu_web_readsummary = 2131100000;

		public static final int access_quickmenu_web_navigatiopagename = 2131099993;

		public static final int access_quickmenu_web_navigatiotop = 2131099994;

		public static final int access_quickmenu_web_navigatiobottom = 2131099995;

		public static final int access_web_jumpforms = 2131099943;
		public static final int access_web_jumpheadingsframes = 2131099944;
		public static final int access_web_jumpparagraphsblockquotes = 2131099946;

		public static final int access_battery_charging = 2131099984;
		public static final int access_battery_discharging = 2131099985;
		public static final int access_battery_full = 2131099986;
		public static final int access_battery_level = 2131099983;
		public static final int access_braille_batterycharging = 2131100180;
		public static final int access_braille_batterylevelfull = 2131100178;
		public static final int access_braille_batterylevelprompt = 2131100177;
		public static final int access_braille_batterylevelunknown = 2131100179;
		public static final int access_braille_disabled = 2131099878;
		public static final int access_braille_enabled = 2131099877;
		public static final int access_braille_enabling = 2131099880;
		public static final int access_braille_enablingerror = 2131099881;
		public static final int access_braille_missedcallprompt = 2131100185;
		public static final int access_braille_networkprompt = 2131100183;
		public static final int access_braille_signallevelnosignal = 2131100182;
		public static final int access_braille_signallevelprompt = 2131100181;
		public static final int access_braille_textmessagesprompt = 2131100186;
		public static final int access_braille_welcomemessage = 2131099879;
		public static final int access_braille_wifi = 2131100184;
		public static final int access_braillecursor_disabled = 2131099876;
		public static final int access_braillecursor_enabled = 2131099875;
		public static final int access_button_eulacancel_text = 2131100066;
		public static final int access_button_eulaok_text = 2131100065;
		public static final int access_callnumber_prompt = 2131100063;
		public static final int access_cloud4all_changeuser = 2131100075;
		public static final int access_commonprefs_braille_screenname = 2131099847;
		public static final int access_commonprefs_brailleautomaticmute_itemname = 2131099868;
		public static final int access_commonprefs_brailleautomaticreconnect_itemname = 2131099865;
		public static final int access_commonprefs_brailleconnectionpower_itemname = 2131099870;
		public static final int access_commonprefs_braillecursorblink_dialogtitle = 2131099874;
		public static final int access_commonprefs_braillecursorblink_itemname = 2131099873;
		public static final int access_commonprefs_brailledevice_dialogtitle = 2131099848;
		public static final int access_commonprefs_brailledevice_itemname = 2131099849;
		public static final int access_commonprefs_brailledevicemodel_dialogtitle = 2131099850;
		public static final int access_commonprefs_brailledevicemodel_itemname = 2131099851;
		public static final int access_commonprefs_braillegrade_dialogtitle = 2131099854;
		public static final int access_commonprefs_brailleinputgrade_itemname = 2131099852;
		public static final int access_commonprefs_braillekeepdeviceon_itemname = 2131099867;
		public static final int access_commonprefs_brailleoutputgrade_itemname = 2131099853;
		public static final int access_commonprefs_brailleringingaction_dialogtitle = 2131099871;
		public static final int access_commonprefs_brailleringingaction_itemname = 2131099872;
		public static final int access_commonprefs_brailleshowcontrolindicator_itemname = 2131099861;
		public static final int access_commonprefs_brailleshowprompts_itemname = 2131099864;
		public static final int access_commonprefs_braillespeakstatus_itemname = 2131099869;
		public static final int access_commonprefs_braillesupresscapitalsign_itemname = 2131099863;
		public static final int access_commonprefs_brailletable_6dot_itemname = 2131099857;
		public static final int access_commonprefs_brailletable_8dot_itemname = 2131099858;
		public static final int access_commonprefs_brailletable_dialogtitle = 2131099856;
		public static final int access_commonprefs_brailletable_grade1_itemname = 2131099859;
		public static final int access_commonprefs_brailletable_grade2_itemname = 2131099860;
		public static final int access_commonprefs_brailleturnoffbluetooth_itemname = 2131099866;
		public static final int access_commonprefs_brailleuncontractwordundercursor_itemname = 2131099862;
		public static final int access_commonprefs_capitalization_itemname = 2131099884;
		public static final int access_commonprefs_editing_screenname = 2131099890;
		public static final int access_commonprefs_editingkeyboardecho_dialogtitle = 2131099892;
		public static final int access_commonprefs_editingkeyboardecho_itemname = 2131099891;
		public static final int access_commonprefs_editingsecretmode_dialogtitle = 2131099896;
		public static final int access_commonprefs_editingsecretmode_itemname = 2131099895;
		public static final int access_commonprefs_editingspeakdelchar_itemname = 2131099893;
		public static final int access_commonprefs_editingspeaklinenumber_itemname = 2131099894;
		public static final int access_commonprefs_eliminaterepeats_itemname = 2131099889;
		public static final int access_commonprefs_numberprocessing_dialogtitle = 2131099888;
		public static final int access_commonprefs_numberprocessing_itemname = 2131099887;
		public static final int access_commonprefs_punctuation_dialogtitle = 2131099883;
		public static final int access_commonprefs_punctuation_itemname = 2131099882;
		public static final int access_commonprefs_screenname = 2131099840;
		public static final int access_commonprefs_screenreader_screenname = 2131099909;
		public static final int access_commonprefs_soundandvibration_screenname = 2131099929;
		public static final int access_commonprefs_soundwhennavigating_itemname = 2131099930;
		public static final int access_commonprefs_speech_screenname = 2131099842;
		public static final int access_commonprefs_speechpitch_dialogtitle = 2131099846;
		public static final int access_commonprefs_speechpitch_itemname = 2131099845;
		public static final int access_commonprefs_speechrate_dialogtitle = 2131099844;
		public static final int access_commonprefs_speechrate_itemname = 2131099843;
		public static final int access_commonprefs_spellphonetically_itemname = 2131099885;
		public static final int access_commonprefs_sr_gesture_swipe_down = 2131099917;
		public static final int access_commonprefs_sr_gesture_swipe_down_left = 2131099919;
		public static final int access_commonprefs_sr_gesture_swipe_down_right = 2131099920;
		public static final int access_commonprefs_sr_gesture_swipe_down_up = 2131099918;
		public static final int access_commonprefs_sr_gesture_swipe_left = 2131099921;
		public static final int access_commonprefs_sr_gesture_swipe_left_down = 2131099924;
		public static final int access_commonprefs_sr_gesture_swipe_left_right = 2131099922;
		public static final int access_commonprefs_sr_gesture_swipe_left_up = 2131099923;
		public static final int access_commonprefs_sr_gesture_swipe_right = 2131099925;
		public static final int access_commonprefs_sr_gesture_swipe_right_down = 2131099928;
		public static final int access_commonprefs_sr_gesture_swipe_right_left = 2131099926;
		public static final int access_commonprefs_sr_gesture_swipe_right_up = 2131099927;
		public static final int access_commonprefs_sr_gesture_swipe_up = 2131099913;
		public static final int access_commonprefs_sr_gesture_swipe_up_down = 2131099914;
		public static final int access_commonprefs_sr_gesture_swipe_up_left = 2131099915;
		public static final int access_commonprefs_sr_gesture_swipe_up_right = 2131099916;
		public static final int access_commonprefs_sr_shortcut_gestures = 2131099912;
		public static final int access_commonprefs_srnotifymaleave_itemname = 2131099911;
		public static final int access_commonprefs_srspeaksystemnotifications_itemname = 2131099910;
		public static final int access_commonprefs_stopspeechproximity_itemname = 2131099932;
		public static final int access_commonprefs_turnofflistnumbering_itemname = 2131099886;
		public static final int access_commonprefs_vibratewhennavigating_itemname = 2131099931;
		public static final int access_commonprefs_virtualkeyboard_screenname = 2131099897;
		public static final int access_commonprefs_virtualkeyboardlanguages_dialogtitle = 2131099901;
		public static final int access_commonprefs_virtualkeyboardlanguages_itemname = 2131099900;
		public static final int access_grid_name = 2131099837;
		public static final int access_grid_page = 2131099839;
		public static final int access_grid_review_name = 2131099838;
		public static final int access_privacyscreen_confirmationquestion = 2131100043;
		public static final int access_punctuation_apostrophe = 2131099660;
		public static final int access_punctuation_backslash = 2131099685;
		public static final int access_punctuation_bar = 2131099667;
		public static final int access_punctuation_blank = 2131099689;
		public static final int access_punctuation_capitalization = 2131099690;
		public static final int access_punctuation_cent = 2131099674;
		public static final int access_punctuation_circumflex = 2131099683;
		public static final int access_punctuation_closebrace = 2131099666;
		public static final int access_punctuation_closebracket = 2131099664;
		public static final int access_punctuation_closedoubleanglebracket = 2131099659;
		public static final int access_punctuation_closeparen = 2131099662;
		public static final int access_punctuation_colon = 2131099656;
		public static final int access_punctuation_comma = 2131099655;
		public static final int access_punctuation_dash = 2131099678;
		public static final int access_punctuation_dollar = 2131099671;
		public static final int access_punctuation_dot = 2131099650;
		public static final int access_punctuation_enter = 2131099688;
		public static final int access_punctuation_equals = 2131099675;
		public static final int access_punctuation_euro = 2131099673;
		public static final int access_punctuation_exclaim = 2131099651;
		public static final int access_punctuation_greater = 2131099676;
		public static final int access_punctuation_hash = 2131099669;
		public static final int access_punctuation_less = 2131099677;
		public static final int access_punctuation_middledot = 2131099684;
		public static final int access_punctuation_openbrace = 2131099665;
		public static final int access_punctuation_openbracket = 2131099663;
		public static final int access_punctuation_opendoubleanglebracket = 2131099658;
		public static final int access_punctuation_openexclaim = 2131099654;
		public static final int access_punctuation_openparen = 2131099661;
		public static final int access_punctuation_openquestion = 2131099653;
		public static final int access_punctuation_paragraph = 2131099670;
		public static final int access_punctuation_percent = 2131099681;
		public static final int access_punctuation_phonetic_A = 2131099691;
		public static final int access_punctuation_phonetic_B = 2131099692;
		public static final int access_punctuation_phonetic_C = 2131099693;
		public static final int access_punctuation_phonetic_D = 2131099694;
		public static final int access_punctuation_phonetic_E = 2131099695;
		public static final int access_punctuation_phonetic_F = 2131099696;
		public static final int access_punctuation_phonetic_G = 2131099697;
		public static final int access_punctuation_phonetic_H = 2131099698;
		public static final int access_punctuation_phonetic_I = 2131099699;
		public static final int access_punctuation_phonetic_J = 2131099700;
		public static final int access_punctuation_phonetic_K = 2131099701;
		public static final int access_punctuation_phonetic_L = 2131099702;
		public static final int access_punctuation_phonetic_M = 2131099703;
		public static final int access_punctuation_phonetic_N = 2131099704;
		public static final int access_punctuation_phonetic_O = 2131099705;
		public static final int access_punctuation_phonetic_P = 2131099706;
		public static final int access_punctuation_phonetic_Q = 2131099707;
		public static final int access_punctuation_phonetic_R = 2131099708;
		public static final int access_punctuation_phonetic_S = 2131099709;
		public static final int access_punctuation_phonetic_T = 2131099710;
		public static final int access_punctuation_phonetic_U = 2131099711;
		public static final int access_punctuation_phonetic_V = 2131099712;
		public static final int access_punctuation_phonetic_W = 2131099713;
		public static final int access_punctuation_phonetic_X = 2131099714;
		public static final int access_punctuation_phonetic_Y = 2131099715;
		public static final int access_punctuation_phonetic_Z = 2131099716;
		public static final int access_punctuation_plus = 2131099679;
		public static final int access_punctuation_pound = 2131099672;
		public static final int access_punctuation_question = 2131099652;
		public static final int access_punctuation_quote = 2131099657;
		public static final int access_punctuation_semicolon = 2131099649;
		public static final int access_punctuation_slash = 2131099686;
		public static final int access_punctuation_space = 2131099648;
		public static final int access_punctuation_star = 2131099680;
		public static final int access_punctuation_tab = 2131099687;
		public static final int access_punctuation_tilde = 2131099668;
		public static final int access_punctuation_underscore = 2131099682;
		public static final int access_sr_clicked = 2131100042;
		public static final int access_sr_showingfrom = 2131100040;
		public static final int access_sr_showingto = 2131100041;
		public static final int access_sr_unlockwindow = 2131100039;
		public static final int access_sr_warnoutsidema = 2131100038;
		public static final int accessibility_commonpref_configurebrailletables_screenname = 2131099855;
		public static final int accessibility_commonpref_virtualkeyboard_advanced_changesystemim_screenname = 2131099907;
		public static final int accessibility_commonpref_virtualkeyboard_advanced_screenname = 2131099906;
		public static final int accessibility_commonpref_virtualkeyboard_advanced_usesystemiminsidema_itemname = 2131099908;
		public static final int accessibility_commonprefs_privacyscreen_itemname = 2131099841;
		public static final int accessibility_commonprefs_virtualkeyboarddisplay_itemname = 2131099904;
		public static final int accessibility_commonprefs_virtualkeyboarddynamic_itemname = 2131099905;
		public static final int accessibility_commonprefs_virtualkeyboardlandscape_itemname = 2131099898;
		public static final int accessibility_commonprefs_virtualkeyboardshownumeric_itemname = 2131099899;
		public static final int accessibility_commonprefs_virtualkeyboardusedeviceback_itemname = 2131099902;
		public static final int accessibility_commonprefs_virtualkeyboardusevolumekeys_itemname = 2131099903;
	}
/**
 * Raw resource identifiers
 *
 */
	public static final class raw {
		/**
		 * EULA
		 */
		public static final int eula = 2131034120;
		/**
		 * Access lib louis license
		 */
		public static final int liblouislicense = 2131034121;
		/**
		 * Access sound
		 */
		public static final int access_action_sound = 2131034112;
		/**
		 * Access sound
		 */
		public static final int access_focus_change_sound = 2131034113;
		/**
		 * Access sound
		 */
		public static final int access_limit_reached = 2131034114;
		/**
		 * Access sound
		 */
		public static final int access_list_cycle_sound = 2131034115;
		/**
		 * Access sound
		 */
		public static final int access_quick_menu_enter_sound = 2131034116;
		/**
		 * Access sound
		 */
		public static final int access_scroll_up = 2131034117;
		/**
		 * Access virtual keyboard
		 */
		public static final int access_vkbd = 2131034118;
		/**
		 * Access web script
		 */
		public static final int access_web_js = 2131034119;

	}
/**
 * Layout resource identifiers
 *
 */
	public static final class layout {
		/**
		 * Access preference list
		 */
		public static final int accessibility_list_preference = 2130903046;
		/**
		 * Access preference edit text
		 */
		public static final int accessibility_edittext_preference = 2130903043;
		/**
		 * Accessibility initialization layout
		 */
		public static final int accessibility_initialization_layout = 2130903045;
		/**
		 * Accessibility eula layout
		 */
		public static final int accessibility_eula = 2130903044;
		/**
		 * Accessibility about dialog
		 */
		public static final int accessibility_about_dialog = 2130903040;
		/**
		 * Accessibility date picker
		 */
		public static final int accessibility_datepicker = 2130903042;
		/**
		 * Accessibility time picker
		 */
		public static final int accessibility_timepicker = 2130903051;
		/**
		 * Access opensource
		 */
		public static final int accessibility_opensource = 2130903047;
		/**
		 * Accessibility options menu
		 */
		public static final int accessibility_options_menu = 2130903048;
		/**
		 * Accessibility options menu
		 */
		public static final int accessibility_options_menu_multiple = 2130903049;
		/**
		 * accessibility preference activity
		 */
		public static final int accessibility_preference_activity = 2130903050;
		/**
		 * Accessibility cloud 4 all login dialog
		 */
		public static final int accessibility_cloud4all_login = 2130903041;
		/**
		 * Access custom WebViewPrompt
		 */
		public static final int accessibility_webviewprompt_singleline = 2130903053;
		/**
		 * Access custom WebViewPrompt
		 */
		public static final int accessibility_webviewprompt_multiline = 2130903052;

	}
/**
 * Drawable resource identifiers
 */
	public static final class drawable {
		/**
		 * Access custom DEL icon
		 */
		public static final int access_kbicon_del = 2130837504;
		/**
		 * Access custom Enter icon
		 */
		public static final int access_kbicon_enter = 2130837505;
		/**
		 * Access custom Shift icon
		 */
		public static final int access_kbicon_shift = 2130837506;
		/**
		 * Access custom sym icon
		 */
		public static final int access_kbicon_sym = 2130837507;
		
		/**
		 * Access options menu background
		 */
		public static final int access_options_menu_background = 2130837508;
		/**
		 * Icon
		 */
		public static final int icon = 2130837532;
    }

/**
 * View id resource identifiers
 *
 */
	public static final class id {
		/**
		 * Access message id
		 */
		public static final int message = 2131296282;
		/**
		 * Access eula text
		 */
		public static final int accessibility_eula_text = 2131296283;
		/**
		 * Access eula okbutton
		 */
		public static final int accessibility_eula_okbutton = 2131296284;
		/**
		 * Access eula cancel button
		 */
		public static final int accessibility_eula_cancelbutton = 2131296285;
		
		/**
		 * Access element id
		 */
		public static final int access_init_progressbar = 2131296287;
		/**
		 * Access element id
		 */
		public static final int access_init_image = 2131296286;
		/**
		 * Access element id
		 */
		public static final int access_init_text = 2131296288;
		public static final int contacts_dynamic_linearlayout = 2131296256;
		/**
		 * Access about layout id
		 */
		public static final int access_about_icon = 2131296259;
		/**
		 * Access about layout id
		 */
		public static final int access_about_LinearLayout01 = 2131296257;
		/**
		 * Access about layout id
		 */
		public static final int access_about_version = 2131296262;
		/**
		 * Access about layout id
		 */
		public static final int access_about_copyright = 2131296263;
		/**
		 * Access about layout id
		 */
		public static final int access_about_appname = 2131296260;
		/**
		 * Access about layout id
		 */
		public static final int access_about_LinearLayout03 = 2131296261;
		/**
		 * Access about layout id
		 */
		public static final int LayoutLicenseInfo = 2131296264;
		/**
		 * Access about layout id
		 */
		public static final int access_about_serialnumber = 2131296266;
		/**
		 * Access about layout id
		 */
		public static final int access_about_licensestatus = 2131296265;
		/**
		 * Access about layout id
		 */
		public static final int access_about_updatelicense = 2131296267;
		/**
		 * Access about layout id
		 */
		public static final int access_about_eula = 2131296268;
		/**
		 * Access about layout id
		 */
		public static final int access_about_LinearLayout02 = 2131296258;
		/**
		 * Access about layout id
		 */
		public static final int access_about_opensource = 2131296269;
		/**
		 * Access about layout id
		 */
		public static final int access_about_close = 2131296270;
		public static final int LinearLayout01 = 2131296271;
		public static final int RelativeLayout02 = 2131296272;
		public static final int accessCloud4AllLoginNumber = 2131296273;
		public static final int ButtonClear = 2131296274;
		public static final int LinearLayout02 = 2131296275;
		/**
		 * Access cloud4all login dialog id
		 */
		public static final int access_cloud4alllogindlg_ok = 2131296276;
		/**
		 * Access cloud4all login dialog id
		 */
		public static final int access_cloud4alllogindlg_cancel = 2131296277;
		/**
		 * Access date picker id
		 */
		public static final int access_datepicker_parent = 2131296278;
		/**
		 * Access date picker id
		 */
		public static final int access_datepicker_dayfield = 2131296279;
		/**
		 * Access date picker id
		 */
		public static final int access_datepicker_monthbutton = 2131296280;
		/**
		 * Access date picker id
		 */
		public static final int access_datepicker_yearfield = 2131296281;
		/**
		 * Accessibility options menu id
		 */
		public static final int accessibility_options_menu_list = 2131296291;
		/**
		 * Accessibility options menu id
		 */
		public static final int accessibility_options_menu_okbutton = 2131296292;
		/**
		 * Accessibility options menu id
		 */
		public static final int accessibility_options_menu_cancelbutton = 2131296293;
		/**
		 * Accessibility option time picker 
		 */
		public static final int access_timepicker_hourfield = 2131296294;
		/**
		 * Accessibility option time picker 
		 */
		public static final int access_timepicker_minutefield = 2131296295;
		/**
		 * Accessibility option time picker 
		 */
		public static final int access_timepicker_ampmbutton = 2131296296;
		/**
		 * Accessibility option opensource text
		 */
		public static final int accessibility_opensource_text = 2131296289;
		/**
		 * Accessibility option opensource ok button
		 */
		public static final int accessibility_opensource_okbutton = 2131296290;
		/**
		 * Accessibility option custom webviewEdittext
		 */
		public static final int webviewprompt_textfield = 2131296297;
		/**
		 * Accessibility option custom webviewEdittext positive button
		 */
		public static final int webviewprompt_positivebutton = 2131296298;
		/**
		 * Accessibility option custom webviewEdittext negative button
		 */
		public static final int webviewprompt_negativebutton = 2131296299;

	}
/**
 * Array resource identifiers
 */
	public static final class array {
		/**
		 * Month names for the date picker
		 */
		public static final int access_datepicker_months = 2131165204;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_punctuation_names = 2131165194;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_punctuation_values = 2131165195;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_editingkeyboardecho_names = 2131165198;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_editingkeyboardecho_values = 2131165199;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_editingsecretmode_names = 2131165202;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_editingsecretmode_values = 2131165203;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_numberprocessing_names = 2131165196;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_numberprocessing_values = 2131165197;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_virtualkeyboardlanguages_names = 2131165200;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_virtualkeyboardlanguages_values = 2131165201;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_speechrate_names = 2131165184;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_speechrate_values = 2131165185;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_speechpitch_names = 2131165186;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_speechpitch_values = 2131165187;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_braillecursorblink_names = 2131165192;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_braillecursorblink_values = 2131165193;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_brailleringingaction_names = 2131165190;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_brailleringingaction_values = 2131165191;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_braillegrade_names = 2131165188;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_braillegrade_values = 2131165189;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_brailledevicemodel_names = 2131165207;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_brailledevicemodel_values = 2131165208;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_brailletable6dot_names = 2131165209;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_brailletable6dot_values = 2131165210;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_brailletable8dot_names = 2131165211;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_brailletable8dot_values = 2131165212;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_brailletablegrade1_names = 2131165213;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_brailletablegrade1_values = 2131165214;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_brailletablegrade2_names = 2131165215;
		/**
		 * Shared preference options
		 */
		public static final int access_commonprefs_brailletablegrade2_values = 2131165216;
		/**
		 * Custom favorite list names
		 */
		public static final int access_custom_favorite_name = 2131165205;
		/**
		 * Custom favorite list urls
		 */
		public static final int access_custom_favorite_url = 2131165206;

	}
}

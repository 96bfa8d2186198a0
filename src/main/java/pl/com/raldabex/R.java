package pl.com.raldabex;

public final class R {
    public static final class color {
        public static final int forestinfo_dropdown_background = 0x7f0c0041;
        public static final int forestinfo_tablegrid_divider = 0x7f0c0042;
        public static final int forestinfo_tablegrid_header_background = 0x7f0c0043;
        public static final int forestinfo_tablegrid_row_background = 0x7f0c0044;
        public static final int forestinfo_tablegrid_selection_background = 0x7f0c0045;
        public static final int forestinfo_tablegrid_subarea_background = 0x7f0c0046;
        public static final int forestinfo_tablegrid_summary_background = 0x7f0c0047;
        public static final int forestinfo_tablegrid_text = 0x7f0c0048;
        public static final int forestinfo_tablegrid_title = 0x7f0c0049;
    }
    public static final class drawable {
        public static final int add_note = 0x7f02003c;
        public static final int edittextback = 0x7f02007d;
        public static final int fi_cb_off_bkg_pressed = 0x7f02007f;
        public static final int fi_cb_on_bkg_pressed = 0x7f020080;
        public static final int fi_radio_off_bkg_pressed = 0x7f020081;
        public static final int fi_radio_on_bkg_pressed = 0x7f020082;
        public static final int filter = 0x7f02008d;
        public static final int forestinfo_checkbox = 0x7f02009b;
        public static final int forestinfo_chkbox_off_bkg = 0x7f02009c;
        public static final int forestinfo_chkbox_on_bkg = 0x7f02009d;
        public static final int forestinfo_icon_inventory = 0x7f02009e;
        public static final int forestinfo_icon_ord = 0x7f02009f;
        public static final int forestinfo_icon_parcel = 0x7f0200a0;
        public static final int forestinfo_icon_plan_project = 0x7f0200a1;
        public static final int forestinfo_icon_plan_system = 0x7f0200a2;
        public static final int forestinfo_icon_szac = 0x7f0200a3;
        public static final int forestinfo_icon_wood_stock = 0x7f0200a4;
        public static final int forestinfo_icon_work = 0x7f0200a5;
        public static final int forestinfo_icon_zest = 0x7f0200a6;
        public static final int forestinfo_icon_zlec = 0x7f0200a7;
        public static final int forestinfo_navigation_drawer = 0x7f0200a8;
        public static final int forestinfo_radio = 0x7f0200a9;
        public static final int forestinfo_radio_off_bkg = 0x7f0200aa;
        public static final int forestinfo_radio_on_bkg = 0x7f0200ab;
        public static final int forestinfo_settings = 0x7f0200ad;
        public static final int forestinfo_tab_bg_selector = 0x7f0200ae;
        public static final int forestinfo_tab_focus = 0x7f0200af;
        public static final int forestinfo_tab_press = 0x7f0200b0;
        public static final int forestinfo_tab_selected = 0x7f0200b1;
        public static final int forestinfo_tab_text_selector = 0x7f0200b2;
        public static final int forestinfo_tab_unselected = 0x7f0200b3;
        public static final int forestinfo_tablegrid_header_background = 0x7f0200b4;
        public static final int forestinfo_tablegrid_row_background = 0x7f0200b5;
        public static final int forestinfo_tablegrid_row_background_pressed = 0x7f0200b6;
        public static final int forestinfo_tablegrid_row_background_selected = 0x7f0200b7;
        public static final int forestinfo_tablegrid_row_background_selector = 0x7f0200b8;
        public static final int forestinfo_tablegrid_subarea_background = 0x7f0200b9;
        public static final int notes_et_default = 0x7f02016a;
        public static final int notes_et_disabled = 0x7f02016b;
        public static final int notes_et_focused = 0x7f02016c;
        public static final int notes_et_pressed = 0x7f02016d;
        public static final int notes_icon = 0x7f02016e;
        public static final int notes_tv_default = 0x7f020177;
        public static final int notes_tv_disabled = 0x7f020178;
        public static final int notes_tv_focused = 0x7f020179;
        public static final int notes_tv_pressed = 0x7f02017a;
        public static final int textviewback = 0x7f0201bc;
        public static final int zoom_to_selection = 0x7f0201de;
    }
    public static final class layout {
        public static final int forestinfo_dropdown_item_operators = 0x7f030092;
    }
    public static final class string {
        public static final int app_name = 0x7f060061;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f08000a;
        public static final int ForestInfoCheckbox = 0x7f0800b6;
        public static final int ForestInfoRadio = 0x7f0800b7;
        public static final int ForestInfoSearchGroupTitle = 0x7f0800b8;
        public static final int ForestInfoSearchInput = 0x7f0800b9;
        public static final int ForestInfoSearchInputDate = 0x7f0800ba;
        public static final int ForestInfoSearchLabel = 0x7f0800bb;
        public static final int ForestInfoSearchOperator = 0x7f0800bc;
        public static final int ForestInfoSearchTableDesc = 0x7f0800bd;
        public static final int ForestInfoSearchUnit = 0x7f0800be;
        public static final int ForestInfoTableGrid = 0x7f0800bf;
        public static final int ForestInfoTableGridCell = 0x7f0800c0;
        public static final int ForestInfoTableGridCellDivider = 0x7f0800c1;
        public static final int ForestInfoTableGridCellSubarea = 0x7f0800c2;
        public static final int ForestInfoTableGridCheckboxCell = 0x7f0800c3;
        public static final int ForestInfoTableGridContainer = 0x7f0800c4;
        public static final int ForestInfoTableGridContainerSubarea = 0x7f080008;
        public static final int ForestInfoTableGridHeader = 0x7f0800c5;
        public static final int ForestInfoTableGridHeaderCell = 0x7f0800c6;
        public static final int ForestInfoTableGridHeaderCellSubarea = 0x7f0800c7;
        public static final int ForestInfoTableGridHorizontalContainerSubarea = 0x7f080001;
        public static final int ForestInfoTableGridRow = 0x7f0800c8;
        public static final int ForestInfoTableGridRowDivider = 0x7f0800c9;
        public static final int ForestInfoTableGridRowSubarea = 0x7f0800ca;
        public static final int ForestInfoTableGridScroller = 0x7f0800cb;
        public static final int ForestInfoTableGridScrollerSubarea = 0x7f080002;
        public static final int ForestInfoTableGridSubarea = 0x7f080009;
        public static final int ForestInfoTableGridSubareaLeft = 0x7f080003;
        public static final int ForestInfoTableGridSubareaRight = 0x7f080004;
        public static final int ForestInfoTableGridSummary = 0x7f0800cc;
        public static final int ForestInfoTableGridTitle = 0x7f0800cd;
    }
}

package pl.com.norveno.android.libs.forestinfo;

public final class R {
	public static final class string {
		public static final int note_for_compilation_second;
		public static final int note_for_execution_added_second;
		public static final int note_for_order_second;
		public static final int number_of_notes_selected;
		public static final int no;
		public static final int ok;
		public static final int position_controlled_posfragment_alert;
		public static final int remove_notes;
		public static final int remove_number_of_notes;
		public static final int title_forest_info_szac_rapt_preview;
		public static final int yes;

		public static final int forestinfo_work_title;
		public static final int forestinfo_work_plan;
		public static final int forestinfo_work_activity;
		public static final int forestinfo_work_measure;
		public static final int forestinfo_work_unit;
		public static final int forestinfo_work_qty;
		public static final int forestinfo_work_booking;

		public static final int forestinfo_woodstock_title;
		public static final int forestinfo_woodstock_year;
		public static final int forestinfo_woodstock_species_gat;

		public static final int fragment_general = 2131101580;
		public static final int fragment_note = 2131101581;
		public static final int fragment_plan = 2131101582;
		public static final int fragment_recommendation = 2131101583;
		public static final int fragment_wood = 2131101584;

		public static final int forestinfo_woodstock_species_begin_qty;
		public static final int forestinfo_woodstock_species_stock_qty;
		public static final int forestinfo_woodstock_species_count;

		public static final int forestinfo_woodstock_tab_pos;
		public static final int forestinfo_woodstock_tab_species;
		public static final int forestinfo_woodstock_tab_assort;
		public static final int forestinfo_woodstock_tab_expend;
		public static final int forestinfo_woodstock_tab_article;

		public static final int init_config_type = 2131101882;

		public static final int loading_data = 2131101592;
		public static final int loding_failed = 2131101593;
		public static final int go_back = 2131100057;
		public static final int list_lenght = 2131101589;
		public static final int list_lenght_zero = 2131101591;
		public static final int list_lenght_one = 2131101590;

		public static final int help = 2131100239;

		public static final int minus = 2131101896;
		public static final int plus = 2131101901;
		public static final int port = 2131100539;
		public static final int prefs = 2131100541;
		public static final int save = 2131100614;

		public static final int layer_too_many_rasters_in_directory = 2131101588;
		public static final int layer_name_already_exists = 2131101587;

		public static final int remove = 2131100587;

		public static final int navigation_drawer_open = 2131101611;
		public static final int navigation_drawer_close = 2131101610;

		public static final int measurement_copy_no_compatible_project = 2131100433;

		public static final int project_import_source_dropbox = 2131101902;

		public static final int messageCompletionDateBeforeControlDate = 2131101605;
		public static final int messageRealizationDateBeforeCompletion = 2131101607;
		public static final int messageDateFromGreaterThenDateTo = 2131101606;

		public static final int on = 2131100518;
		public static final int off = 2131100514;

		public static final int multimedia_dir = 2131101897;
		public static final int more = 2131100473;
		public static final int tcloud_downloading_package = 2131100854;

		public static final int storage_list_lenght = 2131101664;
		public static final int storage_list_lenght_end = 2131101665;
		public static final int storage_list_lenght_one = 2131101666;
		public static final int storage_list_lenght_zero = 2131101667;

		public static final int single_day = 2131101659;
		public static final int multiple_days = 2131101609;

		public static final int templatesFilter = 2131101696;
		public static final int newTemplate = 2131101612;
		public static final int title_addTemplate = 2131101700;
		public static final int warning = 2131100918;
		public static final int template_label_content = 2131101695;
		public static final int unable_to_add_empty_notewithoutremarks = 2131101792;
		public static final int unable_to_add_empty_template = 2131101793;
		public static final int units = 2131101798;
		public static final int unit_m = 2131101795;
		public static final int unit_cm = 2131101794;
		public static final int unit_mp = 2131101797;
		public static final int unit_m3 = 2131101796;

		public static final int popupAdd = 2131101635;
		public static final int popupAdd2 = 2131101636;

		public static final int name = 2131100476;
		public static final int search = 2131100620;
		public static final int statistics_assort_mass = 2131101660;
		public static final int statistics_header = 2131101661;
		public static final int statistics_mass = 2131101662;
		public static final int storageList = 2131101663;
		public static final int storage_list_menu_add_note = 2131101668;
		public static final int storage_list_menu_add_note_without_comment = 2131101669;
		public static final int storage_settings_title = 2131101670;
		public static final int storage_statistics = 2131101671;

		public static final int subarea_filter_title = 2131101684;
		public static final int subarea_filter_year = 2131101694;
		public static final int subarea_filter_execute = 2131101674;
		public static final int subarea_filter_odnowienia_tite;
		public static final int subarea_filter_odnowienia_result_desc;
		public static final int subarea_filter_czyszczenia_tite;
		public static final int subarea_filter_czyszczenia_result_desc;
		public static final int subarea_filter_przelegiwanie_tite;
		public static final int subarea_filter_przelegiwania_mies;
		public static final int subarea_filter_przelegiwania_mies_invalid;
		public static final int subarea_filter_przelegiwania_result_desc;
		public static final int subarea_filter_trzebieze_tite;
		public static final int subarea_filter_trzebieze_result_desc;
		public static final int subarea_filter_rebnie_tite;
		public static final int subarea_filter_rebnie_result_desc;
		public static final int subarea_filter_wydzielenia_bez_wskazowek_title;
		public static final int subarea_filter_wydzielenia_bez_wskazowek_title_result_desc;
		public static final int subarea_filter_uprawy_do_oceny_tite;
		public static final int subarea_filter_uprawy_do_oceny_pod_os;
		public static final int subarea_filter_uprawy_do_oceny_pow_otw;
		public static final int subarea_filter_uprawy_do_oceny_pod_os_result_desc;
		public static final int subarea_filter_uprawy_do_oceny_pow_otw_result_desc;

		public static final int message_search_subarea_item_not_found = 2131101608;
		public static final int subarea_filter_pick_title;

		public static final int title_allNotes = 2131101701;
		public static final int title_noteTemplates = 2131101715;
		public static final int title_recommendationDetails = 2131101716;
		public static final int title_storageSettings = 2131101726;
		public static final int title_noteDetails = 2131101704;
		public static final int title_noteSettings = 2131101712;
		public static final int title_notePlan = 2131101709;
		public static final int title_noteProject = 2131101710;
		public static final int title_noteEstimation = 2131101705;
		public static final int title_noteCompilation = 2131101703;
		public static final int title_noteExecution = 2131101706;
		public static final int title_noteOpisTaksacyjny = 2131101707;

		public static final int title_noteOrder = 2131101708;
		public static final int title_noteStorage = 2131101714;
		public static final int title_noteStatuses = 2131101713;

		public static final int title_section1 = 2131101717;
		public static final int title_section2 = 2131101718;
		public static final int title_section3 = 2131101719;
		public static final int title_section4 = 2131101720;
		public static final int title_section5 = 2131101721;
		public static final int title_section6 = 2131101722;
		public static final int title_section7 = 2131101723;
		public static final int title_section8 = 2131101724;
		public static final int title_section9 = 2131101725;

		public static final int title_noteSection = 2131101711;

		public static final int radioAcquisition = 2131101639;
		public static final int radioStorage = 2131101640;

		public static final int note_export = 2131101615;

		public static final int notesForStorage = 2131101629;
		public static final int tilte_noteExport = 2131101697;

		public static final int new_map_name_template = 2131100479;

		public static final int note_for_order;
		public static final int note_for_compilation;
		public static final int note_for_estimation_added;
		public static final int note_for_execution_added;
		public static final int note_for_plan_added;
		public static final int note_for_storage;
		public static final int note_for_project_added;
		public static final int note_for_storage_list_added = 2131101626;
		public static final int note_without_remarks = 2131101627;
		public static final int note_without_remarks_content = 2131101628;
		public static final int noteAdded = 2131101613;
		public static final int project_name_appendix = 2131100557;
		public static final int project_new_name_template = 2131100558;

		public static final int menuItemShowGemeotry = 2131101601;
		public static final int menuItemSizeControl = 2131101602;

		public static final int tvActivityControlDate = 2131101729;
		public static final int tvAdress = 2131101730;
		public static final int tvComment = 2131101731;
		public static final int tvCompilationNumber = 2131101732;
		public static final int tvCompletionDate = 2131101733;
		public static final int tvContent = 2131101734;
		public static final int tvControlDate = 2131101735;
		public static final int tvDateOfRealization = 2131101736;
		public static final int tvEstimationAgendaNumber = 2131101737;
		public static final int tvExecutionActivity = 2131101738;
		public static final int tvFilterDepartment = 2131101739;
		public static final int tvFilterDiameter = 2131101740;
		public static final int tvFilterNoteStatus = 2131101741;
		public static final int tvFilterNotetype = 2131101742;
		public static final int tvFilterNumber = 2131101743;
		public static final int tvFilterPlanPoz = 2131101744;
		public static final int tvFilterPlanType = 2131101745;
		public static final int tvFilterPlanYear = 2131101746;
		public static final int tvFilterRecommendation = 2131101747;
		public static final int tvFilterSection = 2131101748;
		public static final int tvFilterTemplatesRange = 2131101749;
		public static final int tvFilterWydzielenia = 2131101750;
		public static final int tvFiltrControlDateFrom = 2131101751;
		public static final int tvFiltrControlDateTo =2131101752;
		public static final int tvGroupOfActivities = 2131101753;

		public static final int tvOrderBy = 2131101754;
		public static final int titleOrderBy = 2131101698;

		public static final int tvOrderNumber = 2131101755;
		public static final int tvPlan = 2131101756;
		public static final int tvSilviculture = 2131101757;
		public static final int tvStatus = 2131101758;

		public static final int tvStorageControlArticle = 2131101759;
		public static final int tvStorageControlConversion = 2131101760;
		public static final int tvStorageControlDifference = 2131101761;
		public static final int tvStorageControlHeight = 2131101762;
		public static final int tvStorageControlLength = 2131101763;
		public static final int tvStorageControlNr = 2131101764;
		public static final int tvStorageControlWeight = 2131101765;
		public static final int tvStorageControlWeightROD = 2131101766;
		public static final int tvStorageControlWidth = 2131101767;

		public static final int tvStorageFilterArticle = 2131101768;
		public static final int tvStorageFilterAssortment = 2131101769;
		public static final int tvStorageFilterDepartment = 2131101770;
		public static final int tvStorageFilterNumber = 2131101771;
		public static final int tvStorageFilterSection = 2131101772;
		public static final int tvStorageFilterSpecies = 2131101773;
		public static final int tvStorageFilterStateOfControl = 2131101774;
		public static final int tvStorageFilterWydzielenia = 2131101775;
		public static final int tvStorageFilterYear = 2131101776;
		public static final int tvStorageFiltrAcquisitionFrom = 2131101777;
		public static final int tvStorageFiltrAcquisitionTo = 2131101778;

		public static final int tvStorageList = 2131101779;
		public static final int tvStorageListMassMp = 2131101780;
		public static final int tvStorageListRowConversion = 2131101781;
		public static final int tvStorageListRowDate = 2131101782;
		public static final int tvStorageListRowDiameter = 2131101783;
		public static final int tvStorageListRowDocumentType = 2131101784;
		public static final int tvStorageListRowLength = 2131101785;
		public static final int tvStorageListRowNumberOdDays = 2131101786;
		public static final int tvStorageListRowStorage = 2131101787;
		public static final int tvStorageListWoodCount = 2131101788;
		public static final int tvStorageNumber = 2131101789;
		public static final int tvStorageStack = 2131101790;

		public static final int tvTemplatesRange = 2131101791;

		public static final int note_deleted;
		public static final int project_measure_copy_number_of_survey_layers = 2131100554;
		public static final int project_measure_copy_no_survey_layers = 2131100553;

		public static final int menuShowObject = 2131101604;
		public static final int menuItemDeleteNote = 2131101595;
		public static final int menuItemEditNote = 2131101598;
		public static final int menuItemUseTemplate = 2131101603;
		public static final int menuItemEditTemplate = 2131101600;
		public static final int menuItemDeleteTemplate = 2131101597;
		public static final int menuItemEditStatus = 2131101599;
		public static final int menuItemDeleteStatus = 2131101596;

		public static final int project_unzip_failed = 2131100566;
		public static final int project_unzip_success = 2131100570;
		public static final int project_unzip_in_progress = 2131100568;
		public static final int project_unzip_file_is_not_project = 2131100567;
		public static final int project_zip_failed = 2131100571;
		public static final int project_zip_in_progress = 2131100573;
		public static final int project_zip_failed_no_req_files = 2131100572;
		public static final int project_unzip_project_name_exist = 2131100569;

		public static final int position_controlled_alert = 2131101637;
		public static final int project_import_source_local = 2131100548;
		public static final int project_import_title = 2131100549;

		public static final int turn_on = 2131100899;
		public static final int project_saved_success = 2131100564;

		public static final int project_measure_copy_duplicates_only = 2131100550;
		public static final int project_measure_copy_failed = 2131100551;
		public static final int project_measure_copy_in_progress = 2131100552;
		public static final int project_measure_copy_success = 2131100555;
		public static final int project_measure_copy_success_duplicates = 2131100556;

		public static final int project_copy_in_progress = 2131100543;
		public static final int project_copy_success = 2131100544;
		public static final int project_copy_write_error = 2131100545;

		public static final int time_12h_format = 2131101932;
		public static final int time_24h_format = 2131101933;

		public static final int project_remove_failed = 2131100560;
		public static final int project_remove_success = 2131100562;
		public static final int project_remove_confirmation = 2131100559;
		public static final int project_remove_in_progress = 2131100561;
		public static final int project_remove_switch_project = 2131100563;

		public static final int project_size_calculating_description = 2131100565;

		public static final int tcloud_url = 2131101930;
		public static final int tcloud_map_def_file = 2131101926;
		public static final int tcloud_osm_style_desc = 2131101927;
		public static final int tcloud_resources_dir = 2131101929;
		public static final int tcloud_resources_def_file = 2131101928;
		public static final int tcloud_get_services_path = 2131101925;
		public static final int tcloud_preparing_package = 2131100868;
		public static final int tcloud_extracting_package = 2131100858;
		public static final int tcloud_import_error = 2131100859;
		public static final int tcloud_import_successful = 2131100860;

		public static final int layer_already_exists = 2131100298;

		public static final int intent_picker_save_on_device_file_picker_title = 2131100266;
		public static final int intent_picker_save_on_device = 2131100263;
		public static final int intent_picker_save_on_device_success = 2131100267;
		public static final int intent_picker_save_on_device_failed = 2131100264;
		public static final int intent_picker_save_on_device_failed_duplicate = 2131100265;


		public static final int project_creation_in_progress = 2131100547;
		public static final int project_creation_canceled = 2131100546;


		public static final int pick_this_folder = 2131100534;

		public static final int tcloud_importing_layer = 2131100861;
	}
}

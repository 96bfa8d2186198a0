package pl.com.norveno.android.libs.forestinfo;

public final class R {
    public static final class string {
        /** 2131101230 */
        public static final int forestinfo_planproject_material_cost = 2131101230;
        /** 2131101274 */
        public static final int forestinfo_plansystem_material_exp_art = 2131101274;
        /** 2131101275 */
        public static final int forestinfo_plansystem_material_exp_art_add = 2131101275;
        /** 2131101288 */
        public static final int forestinfo_plansystem_radio_all = 2131101288;
        /** 2131101289 */
        public static final int forestinfo_plansystem_radio_finished = 2131101289;
        /** 2131101290 */
        public static final int forestinfo_plansystem_radio_started = 2131101290;
        /** 2131101299 */
        public static final int forestinfo_search_action = 2131101299;
        /** 2131101300 */
        public static final int forestinfo_search_cue_cutting_area = 2131101300;
        /** 2131101301 */
        public static final int forestinfo_search_cue_cutting_nr = 2131101301;
        /** 2131101302 */
        public static final int forestinfo_search_cue_group = 2131101302;
        /** 2131101303 */
        public static final int forestinfo_search_cue_large_timber_perc = 2131101303;
        /** 2131101304 */
        public static final int forestinfo_search_cue_result_desc = 2131101304;
        /** 2131101305 */
        public static final int forestinfo_search_cue_urgency = 2131101305;
        /** 2131101306 */
        public static final int forestinfo_search_date_from = 2131101306;
        /** 2131101307 */
        public static final int forestinfo_search_date_to = 2131101307;
        /** 2131101313 */
        public static final int forestinfo_search_ord_activity = 2131101313;
        /** 2131101314 */
        public static final int forestinfo_search_ord_control_status = 2131101314;
        /** 2131101315 */
        public static final int forestinfo_search_ord_control_status_all = 2131101315;
        /** 2131101316 */
        public static final int forestinfo_search_ord_control_status_controlled = 2131101316;
        /** 2131101317 */
        public static final int forestinfo_search_ord_control_status_not_controlled = 2131101317;
        /** 2131101318 */
        public static final int forestinfo_search_ord_date = 2131101318;
        /** 2131101319 */
        public static final int forestinfo_search_ord_group = 2131101319;
        /** 2131101320 */
        public static final int forestinfo_search_ord_lesn = 2131101320;
        /** 2131101321 */
        public static final int forestinfo_search_ord_wyk = 2131101321;
        /** 2131101322 */
        public static final int forestinfo_search_ord_zest = 2131101322;
        /** 2131101324 */
        public static final int forestinfo_search_ord_zlec = 2131101324;
        /** 2131101326 */
        public static final int forestinfo_search_parcel_area = 2131101326;
        /** 2131101327 */
        public static final int forestinfo_search_parcel_dist_court_reg_nr = 2131101327;
        /** 2131101328 */
        public static final int forestinfo_search_parcel_land_use_area = 2131101328;
        /** 2131101329 */
        public static final int forestinfo_search_parcel_land_use_area_use_cd = 2131101329;
        /** 2131101330 */
        public static final int forestinfo_search_parcel_land_use_quality_cd = 2131101330;
        /** 2131101331 */
        public static final int forestinfo_search_parcel_land_use_title = 2131101331;
        /** 2131101332 */
        public static final int forestinfo_search_parcel_parcel_nr = 2131101332;
        /** 2131101333 */
        public static final int forestinfo_search_parcel_reg_nr = 2131101333;
        /** 2131101334 */
        public static final int forestinfo_search_parcel_register_nr = 2131101334;
        /** 2131101336 */
        public static final int forestinfo_search_parcel_title = 2131101336;
        /** 2131101337 */
        public static final int forestinfo_search_planproject_control_status = 2131101337;
        /** 2131101338 */
        public static final int forestinfo_search_planproject_control_status_all = 2131101338;
        /** 2131101339 */
        public static final int forestinfo_search_planproject_control_status_controlled = 2131101339;
        /** 2131101340 */
        public static final int forestinfo_search_planproject_control_status_not_controlled = 2131101340;
        /** 2131101341 */
        public static final int forestinfo_search_planproject_group = 2131101341;
        /** 2131101343 */
        public static final int forestinfo_search_planproject_type = 2131101343;
        /** 2131101344 */
        public static final int forestinfo_search_planproject_year = 2131101344;
        /** 2131101345 */
        public static final int forestinfo_search_plansystem_control_status = 2131101345;
        /** 2131101346 */
        public static final int forestinfo_search_plansystem_control_status_all = 2131101346;
        /** 2131101347 */
        public static final int forestinfo_search_plansystem_control_status_controlled = 2131101347;
        /** 2131101348 */
        public static final int forestinfo_search_plansystem_control_status_not_controlled = 2131101348;
        /** 2131101349 */
        public static final int forestinfo_search_plansystem_group = 2131101349;
        /** 2131101351 */
        public static final int forestinfo_search_plansystem_status_activity = 2131101351;
        /** 2131101352 */
        public static final int forestinfo_search_plansystem_status_activity_all = 2131101352;
        /** 2131101353 */
        public static final int forestinfo_search_plansystem_status_activity_finished = 2131101353;
        /** 2131101354 */
        public static final int forestinfo_search_plansystem_status_activity_planned = 2131101354;
        /** 2131101355 */
        public static final int forestinfo_search_plansystem_status_plan = 2131101355;
        /** 2131101356 */
        public static final int forestinfo_search_plansystem_status_plan_all = 2131101356;
        /** 2131101357 */
        public static final int forestinfo_search_plansystem_status_plan_finished = 2131101357;
        /** 2131101358 */
        public static final int forestinfo_search_plansystem_status_started = 2131101358;
        /** 2131101359 */
        public static final int forestinfo_search_plansystem_type = 2131101359;
        /** 2131101360 */
        public static final int forestinfo_search_plansystem_year = 2131101360;
        /** 2131101362 */
        public static final int forestinfo_search_progressdialog_title = 2131101362;
        /** 2131101370 */
        public static final int forestinfo_search_result_table = 2131101370;
        /** 2131101371 */
        public static final int forestinfo_search_site_degradation = 2131101371;
        /** 2131101372 */
        public static final int forestinfo_search_site_moisure = 2131101372;
        /** 2131101373 */
        public static final int forestinfo_search_site_result_desc = 2131101373;
        /** 2131101374 */
        public static final int forestinfo_search_site_soil_kind = 2131101374;
        /** 2131101375 */
        public static final int forestinfo_search_site_soil_subtype = 2131101375;
        /** 2131101376 */
        public static final int forestinfo_search_site_type = 2131101376;
        /** 2131101377 */
        public static final int forestinfo_search_site_veg_cover = 2131101377;
        /** 2131101378 */
        public static final int forestinfo_search_species_age = 2131101378;
        /** 2131101379 */
        public static final int forestinfo_search_species_bhd = 2131101379;
        /** 2131101380 */
        public static final int forestinfo_search_species_class = 2131101380;
        /** 2131101381 */
        public static final int forestinfo_search_species_dominant = 2131101381;
        /** 2131101382 */
        public static final int forestinfo_search_species_height = 2131101382;
        /** 2131101383 */
        public static final int forestinfo_search_species_part = 2131101383;
        /** 2131101384 */
        public static final int forestinfo_search_species_result_desc = 2131101384;
        /** 2131101385 */
        public static final int forestinfo_search_species_species = 2131101385;
        /** 2131101386 */
        public static final int forestinfo_search_species_volume = 2131101386;
        /** 2131101387 */
        public static final int forestinfo_search_storeys_density = 2131101387;
        /** 2131101388 */
        public static final int forestinfo_search_storeys_mixture = 2131101388;
        /** 2131101389 */
        public static final int forestinfo_search_storeys_rank = 2131101389;
        /** 2131101390 */
        public static final int forestinfo_search_storeys_result_desc = 2131101390;
        /** 2131101391 */
        public static final int forestinfo_search_storeys_silv_quality = 2131101391;
        /** 2131101392 */
        public static final int forestinfo_search_storeys_standdensity = 2131101392;
        /** 2131101393 */
        public static final int forestinfo_search_storeys_storey = 2131101393;
        /** 2131101394 */
        public static final int forestinfo_search_subarea_area_type = 2131101394;
        /** 2131101395 */
        public static final int forestinfo_search_subarea_forest_pec = 2131101395;
        /** 2131101396 */
        public static final int forestinfo_search_subarea_prot_category = 2131101396;
        /** 2131101397 */
        public static final int forestinfo_search_subarea_result_desc = 2131101397;
        /** 2131101398 */
        public static final int forestinfo_search_subarea_rotation_age = 2131101398;
        /** 2131101399 */
        public static final int forestinfo_search_subarea_silviculture = 2131101399;
        /** 2131101400 */
        public static final int forestinfo_search_subarea_stand_struct = 2131101400;
        /** 2131101401 */
        public static final int forestinfo_search_subarea_sub_area = 2131101401;
        /** 2131101402 */
        public static final int forestinfo_search_szac_control_status = 2131101402;
        /** 2131101403 */
        public static final int forestinfo_search_szac_control_status_all = 2131101403;
        /** 2131101404 */
        public static final int forestinfo_search_szac_control_status_controlled = 2131101404;
        /** 2131101405 */
        public static final int forestinfo_search_szac_control_status_not_controlled = 2131101405;
        /** 2131101406 */
        public static final int forestinfo_search_szac_group = 2131101406;
        /** 2131101407 */
        public static final int forestinfo_search_szac_lesn = 2131101407;
        /** 2131101409 */
        public static final int forestinfo_search_szac_type = 2131101409;
        /** 2131101410 */
        public static final int forestinfo_search_szac_year = 2131101410;
        /** 2131101417 */
        public static final int forestinfo_search_woodstock_article = 2131101417;
        /** 2131101418 */
        public static final int forestinfo_search_woodstock_assort = 2131101418;
        /** 2131101419 */
        public static final int forestinfo_search_woodstock_control_status = 2131101419;
        /** 2131101420 */
        public static final int forestinfo_search_woodstock_control_status_all = 2131101420;
        /** 2131101421 */
        public static final int forestinfo_search_woodstock_control_status_controlled = 2131101421;
        /** 2131101422 */
        public static final int forestinfo_search_woodstock_control_status_not_controlled = 2131101422;
        /** 2131101423 */
        public static final int forestinfo_search_woodstock_date = 2131101423;
        /** 2131101424 */
        public static final int forestinfo_search_woodstock_pos = 2131101424;
        /** 2131101426 */
        public static final int forestinfo_search_woodstock_species = 2131101426;
        /** 2131101427 */
        public static final int forestinfo_search_woodstock_status = 2131101427;
        /** 2131101428 */
        public static final int forestinfo_search_woodstock_status_all = 2131101428;
        /** 2131101429 */
        public static final int forestinfo_search_woodstock_status_stock = 2131101429;
        /** 2131101430 */
        public static final int forestinfo_search_work_control_status = 2131101430;
        /** 2131101431 */
        public static final int forestinfo_search_work_control_status_all = 2131101431;
        /** 2131101432 */
        public static final int forestinfo_search_work_control_status_controlled = 2131101432;
        /** 2131101433 */
        public static final int forestinfo_search_work_control_status_not_controlled = 2131101433;
        /** 2131101434 */
        public static final int forestinfo_search_work_date = 2131101434;
        /** 2131101435 */
        public static final int forestinfo_search_work_group = 2131101435;
        /** 2131101437 */
        public static final int forestinfo_search_work_type = 2131101437;
        /** 2131101516 */
        public static final int forestinfo_szac_type = 2131101516;
        /** 2131101525 */
        public static final int forestinfo_szac_year = 2131101525;
        /** 2131101526 */
        public static final int forestinfo_title = 2131101526;
        /** 2131101557 */
        public static final int forestinfo_woodstock_radio_all = 2131101557;
        /** 2131101558 */
        public static final int forestinfo_woodstock_radio_stock = 2131101558;
        /** 2131101560 */
        public static final int forestinfo_woodstock_settings = 2131101560;
        public static final int forestinfo_ord_zest_title;
        public static final int forestinfo_ord_zest_upd_dat;
		public static final int forestinfo_ord_zlec_upd_dat;
        public static final int forestinfo_ord_zest_poz_uwaga;
        public static final int forestinfo_ord_zlec_nr_zlc;
		public static final int forestinfo_ord_zlec_title;
        public static final int forestinfo_ord_zlec_ins_dat;
        public static final int forestinfo_ord_zlec_nazwa;
        public static final int forestinfo_ord_zlec_exp_fl;
        public static final int forestinfo_ord_zlec_poz_plan_pos;
        public static final int forestinfo_ord_zlec_poz_activity;
        public static final int forestinfo_ord_zlec_poz_ilosc;
        public static final int forestinfo_ord_zlec_poz_measure;
        public static final int forestinfo_ord_zlec_poz_title;
        public static final int forestinfo_ord_zlec_poz_unit;
        public static final int forestinfo_ord_zlec_poz_uwaga;

		public static final int forestinfo_ord_zlec_notes_prepare_data;
		public static final int forestinfo_ord_zest_poz_unit_plan;


		public static final int forestinfo_szac_tab_info;
		public static final int forestinfo_szac_tab_desc;
		public static final int forestinfo_szac_tab_mass;
		public static final int forestinfo_szac_tab_parcel;
		public static final int forestinfo_szac_tab_uses;
		public static final int forestinfo_szac_title;
		public static final int forestinfo_szac_nr_rapt;
		public static final int forestinfo_szac_data_wprow;
		public static final int forestinfo_szac_gr_czynn;
		public static final int forestinfo_szac_data_kor;
		public static final int forestinfo_szac_czynn_poz;
		public static final int forestinfo_szac_pow_odn;
		public static final int forestinfo_szac_pow_man;
		public static final int forestinfo_szac_pow_zred;
		public static final int forestinfo_szac_pow_prob;
		public static final int forestinfo_szac_st_pil;
		public static final int forestinfo_szac_chk_comp;
		public static final int forestinfo_szac_chk_mass;
		public static final int forestinfo_szac_chk_pieces;
		public static final int forestinfo_szac_info_st_trud_poz;
		public static final int forestinfo_szac_info_m1wm;
		public static final int forestinfo_szac_info_nab_m;
		public static final int forestinfo_szac_info_nab_s3;
		public static final int forestinfo_szac_info_nab_s4;
		public static final int forestinfo_szac_info_uwaga;
		public static final int forestinfo_szac_info_wsp_trud;
		public static final int forestinfo_szac_info_wsp_trud_st;
		public static final int forestinfo_szac_info_st_zryw;
		public static final int forestinfo_szac_desc_dost;
		public static final int forestinfo_szac_desc_ochrona;
		public static final int forestinfo_szac_desc_ter;
		public static final int forestinfo_szac_desc_wys_pod;
		public static final int forestinfo_szac_desc_zanied;
		public static final int forestinfo_szac_desc_p_pod_30;
		public static final int forestinfo_szac_desc_pr_pod;
		public static final int forestinfo_szac_mass_kl_grub_1;
		public static final int forestinfo_szac_mass_por_kl_grub_1;
		public static final int forestinfo_szac_mass_kl_grub_2;
		public static final int forestinfo_szac_mass_por_kl_grub_2;
		public static final int forestinfo_szac_mass_kl_grub_3;
		public static final int forestinfo_szac_mass_por_kl_grub_3;
		public static final int forestinfo_szac_mass_kl_dlug;
		public static final int forestinfo_szac_mass_gat;
		public static final int forestinfo_szac_mass_sort;
		public static final int forestinfo_szac_mass_summary_grub;
		public static final int forestinfo_szac_mass_summary_grubOP;
		public static final int forestinfo_szac_mass_summary_intens;
		public static final int forestinfo_szac_mass_summary_intensOP;
		public static final int forestinfo_szac_mass_summary_sum;
		public static final int forestinfo_szac_mass_summary_sumOP;
		public static final int forestinfo_szac_parcel_gat;
		public static final int forestinfo_szac_parcel_gat_obl_prj;
		public static final int forestinfo_szac_parcel_m;
		public static final int forestinfo_szac_parcel_s2;
		public static final int forestinfo_szac_parcel_s2a_kr;
		public static final int forestinfo_szac_parcel_s2a_kr_obl_prj;
		public static final int forestinfo_szac_parcel_s3a;
		public static final int forestinfo_szac_parcel_s2b;
		public static final int forestinfo_szac_parcel_s2b_kr;
		public static final int forestinfo_szac_parcel_s2b_kr_obl_prj;
		public static final int forestinfo_szac_parcel_wd;
		public static final int forestinfo_szac_parcel_s4;
		public static final int forestinfo_szac_pieces_gat;
		public static final int forestinfo_szac_pieces_h;
		public static final int forestinfo_szac_pieces_h1;
		public static final int forestinfo_szac_pieces_h2;
		public static final int forestinfo_szac_pieces_h3;
		public static final int forestinfo_szac_pieces_h4;
		public static final int forestinfo_szac_pieces_h5;
		public static final int forestinfo_szac_pieces_kl1;
		public static final int forestinfo_szac_pieces_kl2;
		public static final int forestinfo_szac_pieces_kl3;
		public static final int forestinfo_szac_pieces_kla;
		public static final int forestinfo_szac_pieces_klb;
		public static final int forestinfo_szac_pieces_klc;
		public static final int forestinfo_szac_pieces_piers;
		public static final int forestinfo_szac_pieces_warstwa;
		public static final int forestinfo_szac_uses_pod_s;
		public static final int forestinfo_szac_uses_pod_w;
		public static final int forestinfo_szac_uses_st_zryw;
		public static final int forestinfo_szac_uses_zr_rol;
		public static final int forestinfo_szac_uses_zr_konna;
		public static final int forestinfo_szac_uses_zr_w;
		public static final int forestinfo_szac_uses_zr_s;
		public static final int forestinfo_szac_uses_zr_spec;

		public static final int forestinfo_planproject_tab_activity;
		public static final int forestinfo_planproject_tab_material;
		public static final int forestinfo_planproject_tab_products;
		public static final int forestinfo_planproject_measure;
		public static final int forestinfo_planproject_position;
		public static final int forestinfo_planproject_year;
		public static final int forestinfo_planproject_type;
		public static final int forestinfo_planproject_title;
		public static final int forestinfo_planproject_activity_amnt;
        public static final int forestinfo_planproject_activity_fact;
        public static final int forestinfo_planproject_activity_diff;
        public static final int forestinfo_planproject_activity_cd;
        public static final int forestinfo_planproject_activity_unit;
        public static final int forestinfo_planproject_activity_cost;
        public static final int forestinfo_planproject_activity_info;
        public static final int forestinfo_planproject_activity_relevant;
        public static final int forestinfo_planproject_material_plangrp;
        public static final int forestinfo_planproject_material_amnt;
		public static final int forestinfo_planproject_material_price;
		public static final int forestinfo_planproject_material_unit;
		public static final int forestinfo_planproject_product_plangrp;
        public static final int forestinfo_planproject_product_amnt;
        public static final int forestinfo_planproject_product_cost;
        public static final int forestinfo_planproject_product_unit;

		public static final int forestinfo_plansystem_tab_activity;
		public static final int forestinfo_plansystem_tab_info;
		public static final int forestinfo_plansystem_tab_material;
        public static final int forestinfo_plansystem_measure;
        public static final int forestinfo_plansystem_position;
        public static final int forestinfo_plansystem_year;
        public static final int forestinfo_plansystem_type;
        public static final int forestinfo_plansystem_title;
        public static final int forestinfo_plansystem_activity_cd;
        public static final int forestinfo_plansystem_activity_unit;
        public static final int forestinfo_plansystem_activity_amnt_plan;
        public static final int forestinfo_plansystem_activity_amnt_done;
        public static final int forestinfo_plansystem_activity_fact_plan;
        public static final int forestinfo_plansystem_activity_fact_done;
        public static final int forestinfo_plansystem_activity_diff_plan;
        public static final int forestinfo_plansystem_activity_diff_done;
		public static final int forestinfo_plansystem_activity_cost_plan;
        public static final int forestinfo_plansystem_activity_cost_done;
        public static final int forestinfo_plansystem_activity_info_plan;
        public static final int forestinfo_plansystem_activity_info_done;
        public static final int forestinfo_plansystem_activity_relevant;
        public static final int forestinfo_plansystem_info_type;
        public static final int forestinfo_plansystem_info_unit;
        public static final int forestinfo_plansystem_info_text;
        public static final int forestinfo_plansystem_material_plan_grp;
        public static final int forestinfo_plansystem_material_amnt_plan;
        public static final int forestinfo_plansystem_material_amnt_done;
        public static final int forestinfo_plansystem_material_unit;
        public static final int forestinfo_plansystem_material_piwiezba;
        public static final int forestinfo_plansystem_material_piswiad;
        public static final int forestinfo_plansystem_material_cost_plan;
        public static final int forestinfo_plansystem_material_cost_done;
        public static final int forestinfo_plansystem_material_area_plan;
        public static final int forestinfo_plansystem_material_area_done;
        public static final int forestinfo_plansystem_tab_products;
        public static final int forestinfo_plansystem_product_plan_grp;
        public static final int forestinfo_plansystem_product_amnt_plan;
        public static final int forestinfo_plansystem_product_amnt_done;
        public static final int forestinfo_plansystem_product_unit;
        public static final int forestinfo_plansystem_product_cost_plan;
        public static final int forestinfo_plansystem_product_cost_done;

		public static final int forestinfo_plansystem_tab_inspection;
		public static final int forestinfo_plansystem_inspection_date;
        public static final int forestinfo_plansystem_inspection_desc;
        public static final int forestinfo_plansystem_inspection_prot;
        public static final int forestinfo_plansystem_inspection_prot_date;
        public static final int forestinfo_plansystem_inspection_created;
        public static final int forestinfo_plansystem_inspection_checked;

		public static final int forestinfo_search_info_title;
        public static final int forestinfo_search_no_results;
		public static final int forestinfo_search_no_available_for_compilation;
		public static final int forestinfo_search_no_available_for_order;
        public static final int forestinfo_search_progressdialog_message;

		public static final int forestinfo_search_result_address_forest;
		public static final int forestinfo_search_result_dialog_title;
        public static final int forestinfo_search_result_new;
        public static final int forestinfo_search_result_append;
        public static final int forestinfo_search_result_area_type;
        public static final int forestinfo_search_result_intersect;
        public static final int forestinfo_search_result_sub_area;
        public static final int forestinfo_search_ord_zest_result_desc;
        public static final int forestinfo_search_ord_zlec_result_desc;
        public static final int forestinfo_search_planproject_result_desc;
        public static final int forestinfo_search_plansystem_result_desc;
        public static final int forestinfo_search_szac_result_desc;
        public static final int forestinfo_search_woodstock_result_desc;
        public static final int forestinfo_search_work_result_desc;
        public static final int forestinfo_search_parcel_result_desc;
        public static final int forestinfo_search_forestinfo_result_desc;
        public static final int forestinfo_search_table_result_counter;
        public static final int forestinfo_summary_table_text;
        public static final int forestinfo_search_tab_site;
        public static final int forestinfo_search_tab_cue;
        public static final int forestinfo_search_tab_species;
        public static final int forestinfo_search_tab_storeys;
        public static final int forestinfo_search_tab_subarea;

		public static final int forestinfo_woodstock_activity;
		public static final int forestinfo_woodstock_category;
		public static final int forestinfo_woodstock_expend_art_nr;
		public static final int forestinfo_woodstock_expend_begin_qty;
		public static final int forestinfo_woodstock_expend_ord_dat;
		public static final int forestinfo_woodstock_expend_ord_nr;
		public static final int forestinfo_woodstock_expend_order_qty;
		public static final int forestinfo_woodstock_expend_stock_qty;
		public static final int forestinfo_woodstock_expend_sub_stock_nr;
		public static final int forestinfo_woodstock_expend_type;
		public static final int forestinfo_woodstock_nr_rod;
		public static final int forestinfo_woodstock_nr_wod;
		public static final int forestinfo_woodstock_plan;
		public static final int forestinfo_woodstock_pos_art_nr;
		public static final int forestinfo_woodstock_pos_begin_log_qty;
		public static final int forestinfo_woodstock_pos_begin_qty;
		public static final int forestinfo_woodstock_pos_dm;
		public static final int forestinfo_woodstock_pos_quitt_dat;
		public static final int forestinfo_woodstock_pos_stock_log_qty;
		public static final int forestinfo_woodstock_pos_stock_qty;
		public static final int forestinfo_woodstock_pos_sub_stock_nr;
		public static final int forestinfo_woodstock_pos_tree_length;
		public static final int forestinfo_woodstock_recv;
		public static final int forestinfo_woodstock_settings_title;
		public static final int forestinfo_woodstock_article_count;
		public static final int forestinfo_woodstock_article_stock_qty;
		public static final int forestinfo_woodstock_article_begin_qty;
		public static final int forestinfo_woodstock_article_art_nr;
		public static final int forestinfo_woodstock_assort_count;
		public static final int forestinfo_woodstock_assort_stock_qty;
		public static final int forestinfo_woodstock_assort_begin_qty;
		public static final int forestinfo_woodstock_assort_sort;
    }
}

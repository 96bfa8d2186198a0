/*
 * Runs a forest-record search in the background and stores the matching stand identifiers as a
 * saved selection. The caller picks the search kind through the intent's flags and passes the
 * criteria as extras. onHandleIntent builds an SQL query in one of three ways: by appending
 * criteria strings, by loading a query from a raw text resource, or through ORMLite's query
 * builder. Each query returns the identifier in its first column. The rows are then written into
 * mlas_selection and mlas_selection_integer_item as a new selection, an appended one, or by
 * intersecting with or subtracting from the last selection. The resulting selection id is stored
 * in shared preferences and announced with a local broadcast. The static dbPath must be set from
 * the intent before getHelper first creates the database helper.
 */
package pl.com.norveno.android.libs.forestinfo.activities;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelection;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread. Because
 * of that, the mResult* fields are shared between successive requests and each request overwrites
 * them.
 */
public class ForestInfoSearchService extends IntentService {
	/**
	 * Used both as the log tag and, through super(TAG), as the name of the service's worker
	 * thread.
	 */
	private static final String TAG = ForestInfoSearchService.class.getSimpleName();

	/**
	 * Codes compared against intent.getFlags() in onHandleIntent. The FILTER variants run a query
	 * read from a raw resource instead of building one from criteria.
	 */
	public static int SEARCH_FOREST_INFO = 1;
	public static int SEARCH_FOREST_INFO_FILTER = 15;
	public static int SEARCH_FOREST_INFO_FILTER_GUIDANCE = 16;
	public static int SEARCH_PLAN = 2;
	public static int SEARCH_PLAN_FILTER = 25;
	public static int SEARCH_WOOD = 3;
	public static int SEARCH_WOOD_FILTER = 35;
	public static int SEARCH_WORK = 4;
	public static int SEARCH_PROJECT = 5;
	public static int SEARCH_ZLEC = 6;
	public static int SEARCH_PARCEL = 7;
	public static int SEARCH_SZAC = 8;
	/**
	 * Alias for the attached notes database. The notesTable subqueries below hard-code the db2
	 * prefix, so this value and those strings must stay in step.
	 */
	static final String ATTACHED_DATABASE = "db2";
	/**
	 * Overwritten from the "dbPath" extra on every intent. getHelper reads it only when it first
	 * creates the helper for this service instance.
	 */
	private static String dbPath = "";
	/**
	 * Spatial reference code stored on every MlasSelection this service creates.
	 */
	private static final Integer DEFAULT_CRS = 2180;

	/**
	 * Labels loaded from string resources just before saving. They are prefixed to the selection
	 * description.
	 */
	private String mResultNew = null;
	private String mResultAppend = null;
	private String mResultIntersect = null;	
    /**
     * Read from the "forest_info_search_result" extra. It decides whether results replace, extend,
     * intersect with or are removed from the stored selection.
     */
    private ForestInfoSearchActivity.SearchResult mResultOption = null;
    /**
     * Selection modified by the non-NEW, non-APPEND options. Bundle.getLong yields 0 when
     * "key_last_selection_id" is missing.
     */
    private Long mLastSelectionId = null; 
    /**
     * Description suffix, search type tag and filters string saved on the selection. They are set
     * by the branch that ran the query.
     */
    private String mResultSourceDesc = null;
    private String mResultSearchType = null;
    private String mResultSearchFilters = null;

	/**
	 * Set to true when onHandleIntent starts and back to false after its broadcast, so activities
	 * can poll isCurrentlyRunning.
	 */
	private static AtomicBoolean DOING_WORK = new AtomicBoolean(); 
	
	/**
	 * Reports whether a request is between the start of onHandleIntent and its result broadcast.
	 */
	public static boolean isCurrentlyRunning() {
		return DOING_WORK.get();
	}
	
	
	public ForestInfoSearchService(){
		 super(TAG);
	}

	private DatabaseOpenHelper databaseOpenHelper;

	/**
	 * Creates the helper lazily on first use with the dbPath current at that moment. A later
	 * intent with a different dbPath keeps using the helper already created by this instance.
	 */
	private DatabaseOpenHelper getHelper(){		
		if (databaseOpenHelper==null){			
			databaseOpenHelper = new DatabaseOpenHelper(dbPath,16);
		}
		return databaseOpenHelper;
	}
	/**
	 * Dispatches on the flags value to one search branch, which fills data with rows whose column
	 * 0 is the stand id. It also sets the description, type and filters. The saving phase then
	 * applies mResultOption inside one transaction and broadcasts the resulting id. A flags value
	 * matching no branch leaves data null, so only the empty-result broadcast is sent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG,"onHandleIntent");

		DOING_WORK.set(true);
		// The search kind travels in the intent's flag bits, not in its action string.
		int action = intent.getFlags();
		Bundle extras = intent.getExtras();
		String qry = "";
		ArrayList<String[]> data = null;
		// Must run before the first getHelper call below; otherwise a new helper would open the
		// previous or empty path.
		dbPath = intent.getExtras().getString("dbPath");
		mResultOption = (ForestInfoSearchActivity.SearchResult) extras.getSerializable("forest_info_search_result");
		
		if(action == SEARCH_FOREST_INFO)
		{
			// These flags decide which child tables join f_arodes. A table is added only when at
			// least one of its criteria is present.
			boolean find_tab_f_subarea_fields = false;
			boolean find_tab_f_arod_storey_fields = false;
			boolean find_tab_f_storey_species_fields = false;
			boolean find_tab_f_arod_cue_fields = false;
			try
			{
				String areaType = extras.getString("areaType");
				String standStruct = extras.getString("standStruct");
				String sylviculture = extras.getString("silviculture");
				String forestPec = extras.getString("forestPec");
				String protCategory = extras.getString("protCategory");
				String subArea = extras.getString("subArea");
				String type = extras.getString("type");
				String moisure = extras.getString("moisure");
				String degradation = extras.getString("degradation");
				String vegCover = extras.getString("vegCover");
				String soilSubtype = extras.getString("soilSubtype");
				String soilKind = extras.getString("soilKind");
				
				String storey = extras.getString("storey");
				String mixture = extras.getString("mixture");
				String density = extras.getString("density");
				String silvQuality = extras.getString("silvQuality");
				String standdensity = extras.getString("standdensity");
				// Bundle.getBoolean returns false when the key is absent.
				Boolean rankChk = extras.getBoolean("rankChk");
				Boolean dominantChk = extras.getBoolean("dominantChk");
				
				String species = extras.getString("species");
				String part = extras.getString("part");
				String age = extras.getString("age");
				String cls = extras.getString("cls");
				String bhd = extras.getString("bhd");
				String height = extras.getString("height");
				String volume = extras.getString("volume");
				
				String group = extras.getString("group");
				String cuttingNr = extras.getString("cuttingNr");
				String cuttingArea = extras.getString("cuttingArea");
				String largeTimberPerc = extras.getString("largeTimberPerc");
				Boolean urgencyChk = extras.getBoolean("urgencyChk");
				
				String addressMask = extras.getString("addressMask");
				String partOperator = extras.getString("partOperator");
				
				// Every criterion is appended right after a column name, so the caller supplies
				// the operator with the value. For example, age ">=40" becomes " AND
				// f_storey_species.species_age>=40".
				if ((areaType!=null && areaType.length()>0) || (standStruct!=null && standStruct.length()>0) || (sylviculture!=null && sylviculture.length()>0)
						|| (forestPec!=null && forestPec.length()>0) || (protCategory!=null && protCategory.length()>0) || (subArea!=null && subArea.length()>0)
						|| (type!=null && type.length()>0) || (moisure!=null && moisure.length()>0) || (degradation!=null && degradation.length()>0) || (vegCover!=null && vegCover.length()>0)
						|| (soilSubtype!=null && soilSubtype.length()>0) || (soilKind!=null && soilKind.length()>0)
				)
					find_tab_f_subarea_fields = true;

				// dominantChk also marks f_storey_species below, because the dominant condition
				// links both storey tables.
				if ((storey!=null && storey.length()>0) || (mixture!=null && mixture.length()>0) || (density!=null && density.length()>0) || (silvQuality!=null && silvQuality.length()>0)
						|| (standdensity!=null && standdensity.length()>0) || (rankChk!=null && rankChk) || (dominantChk!=null && dominantChk))
					find_tab_f_arod_storey_fields = true;

				if ((species!=null && species.length()>0) || (part!=null && part.length()>0) || (age!=null && age.length()>0)
						|| (cls!=null && cls.length()>0) || (bhd!=null && bhd.length()>0) || (height!=null && height.length()>0)
						|| (volume!=null && volume.length()>0) || (dominantChk!=null && dominantChk))
					find_tab_f_storey_species_fields = true;

				// Any cutting criterion, or the urgency checkbox, brings f_arod_cue into the join.
				if ((group!=null && group.length()>0) || (cuttingNr!=null && cuttingNr.length()>0) || (cuttingArea!=null && cuttingArea.length()>0) || (largeTimberPerc!=null && largeTimberPerc.length()>0) || (urgencyChk!=null && urgencyChk))
					find_tab_f_arod_cue_fields = true;
					
					// Extra tables are listed after FROM as a comma join; their join conditions
					// are added to the WHERE clause below.
					qry = "SELECT f_arodes.arodes_int_num FROM f_arodes";

					if (find_tab_f_subarea_fields)
						qry += ",f_subarea";
					if (find_tab_f_arod_storey_fields)
						qry += ",f_arod_storey";
					if (find_tab_f_storey_species_fields)
						qry += ",f_storey_species";		
					if (find_tab_f_arod_cue_fields)
						qry += ",f_arod_cue";
					// forestPec and protCategory each also set find_tab_f_subarea_fields. That
					// guarantees f_subarea is present for the join conditions their filters
					// reference.
					if (forestPec!=null && forestPec.length()>0)
						qry += ",f_arod_stand_pec";					
					if (protCategory!=null && protCategory.length()>0)
						qry += ",f_arod_category";
					// "1 = 1" gives a complete WHERE clause, so every later condition can start
					// with " AND".
					qry += " WHERE 1 = 1 AND arodes_typ_cd LIKE 'WYDZIEL'";
					


					if (find_tab_f_subarea_fields)
						qry += " AND f_arodes.arodes_int_num=f_subarea.arodes_int_num";
					if (find_tab_f_arod_storey_fields)
						qry += " AND f_arodes.arodes_int_num=f_arod_storey.arodes_int_num";
					if (find_tab_f_storey_species_fields)
						qry += " AND f_arodes.arodes_int_num=f_storey_species.arodes_int_num";
					if (find_tab_f_arod_cue_fields)
						qry += " AND f_arodes.arodes_int_num=f_arod_cue.arodes_int_num";
					
					// The mask is used as a LIKE pattern, so the caller's % and _ wildcards apply
					// to the stand address.
					if (addressMask!=null && addressMask.length()>0)
						qry += " AND f_arodes.adress_forest LIKE \"" + addressMask + "\"";
						
						// f_subarea
						//"Rodzaj powierzchni"
						if (areaType!=null && areaType.length()>0)
							qry += " AND f_subarea.area_type_cd"+areaType;
						//"Str. pion."
						if (standStruct!=null && standStruct.length()>0)
							qry += " AND f_subarea.stand_struct_cd"+standStruct;
						//"Wzorzec UPU"
						if (sylviculture!=null && sylviculture.length()>0)
							qry += " AND f_subarea.silviculture_cd"+sylviculture;
						//"Charakter/Komp."
						if (forestPec!=null && forestPec.length()>0) {
							// The join to f_arod_stand_pec is added here, together with its
							// filter, because the generic join block above does not cover this
							// table.
							qry += " AND f_subarea.arodes_int_num=f_arod_stand_pec.arodes_int_num AND f_arod_stand_pec.forest_pec_cd"+forestPec;
						}
						//"Ochrona"
						if (protCategory!=null && protCategory.length()>0) {
							// As for forestPec, the join to f_arod_category is written next to its
							// filter.
							qry += " AND f_subarea.arodes_int_num=f_arod_category.arodes_int_num AND f_arod_category.prot_category_cd"+protCategory;
						}

						//"Pow. czą.."
						if (subArea!=null && subArea.length()>0) {
							qry += " AND f_subarea.sub_area"+subArea;
						}
						//"Typ siedl."
						if (type!=null && type.length()>0) {
							qry += " AND f_subarea.site_type_cd"+type;
						}
						
						//"Uwilg."
						if (moisure!=null && moisure.length()>0) {
							qry += " AND f_subarea.moisture_cd"+moisure;
						}
						//"Zagrożenie"
						if (degradation!=null && degradation.length()>0) {
							qry += " AND f_subarea.degradation_cd"+degradation;
						}
						//"Okrywa gat."
						if (vegCover!=null && vegCover.length()>0) {
							qry += " AND f_subarea.veg_cover_cd"+vegCover;
						}
						//"Gleby -> Podtyp"
						if (soilSubtype!=null && soilSubtype.length()>0) {
							qry += " AND f_subarea.soil_subtype_cd"+soilSubtype;
						}
						//"Gleby -> Rodzaj"
						if (soilKind!=null && soilKind.length()>0) {
							qry += " AND f_subarea.soil_kind_cd"+soilKind;
						}

						// f_arod_storey
						//"Pietro"
						if (storey!=null && storey.length()>0) {
							qry += " AND f_arod_storey.storey_cd"+storey;
						}
						//"Skład gat."
						if (mixture!=null && mixture.length()>0) {
							qry += " AND f_arod_storey.mixture_cd"+mixture;
						}
						//"Zwarcie"
						if (density!=null && density.length()>0) {
							qry += " AND f_arod_storey.density_cd"+density;
						}
						//"Jakość gat."
						if (silvQuality!=null && silvQuality.length()>0) {
							qry += " AND f_arod_storey.silv_quality_cd"+silvQuality;
						}
						//"WZ"
						if (standdensity!=null && standdensity.length()>0) {
							qry += " AND f_arod_storey.standdensity_index"+standdensity;
						}
						
						// f_arod_storey
						//"Pietro podr."
						if (rankChk!=null && rankChk) {
							// Limits storey rows to those with storey_rank_order 1.
							qry += " AND f_arod_storey.storey_rank_order = 1";
						}

						// f_storey_species
						//"Gatunek"
						if (species!=null && species.length()>0){
							qry += " AND f_storey_species.species_cd"+species;
						}
						
						// When both species and storey are filtered, the species row must belong
						// to the same storey as the matched storey row.
						if ( (species!=null && species.length()>0) && (storey!=null && storey.length()>0) )
						{
							qry += " AND f_storey_species.storey_cd";
							qry += " = f_arod_storey.storey_cd";
						}
						
						//"Udział"
						if (part!=null && part.length()>0){
							// partOperator must be non-null whenever part is set. "=" compares the
							// code as text. Other operators exclude the codes "MJS" and "PJD" and
							// compare numerically: ">" with "3" yields
							// CAST(f_storey_species.part_cd AS INTEGER)>3.
							if(partOperator.equals("=")){
								qry += " AND f_storey_species.part_cd=\""+part+"\"";							
							}
							else{
								qry += " AND f_storey_species.part_cd!=\"MJS\" AND f_storey_species.part_cd!=\"PJD\" AND CAST(f_storey_species.part_cd AS INTEGER)"+partOperator+part;
							}
						}
						//"Wiek"
						if (age!=null && age.length()>0){
							qry += " AND f_storey_species.species_age"+age;
						}
						//"Klasa"
						if (cls!=null && cls.length()>0) {
							qry += " AND f_storey_species.site_class_cd"+cls;
						}
						//"D1,3"
						if (bhd!=null && bhd.length()>0) {
							qry += " AND f_storey_species.bhd"+bhd;
						}
						//"Wysokość"
						if (height!=null && height.length()>0){
							qry += " AND f_storey_species.height"+height;
						}
						//"Miąższość"
						if (volume!=null && volume.length()>0){
							qry += " AND f_storey_species.volume"+volume;
						}

						// f_storey_species f_arod_storey
						//"Dominanty"
						if (dominantChk!=null && dominantChk){
							// Requires the top-ranked species of the top-ranked storey, tying the
							// two tables by storey_cd.
							qry += " AND f_storey_species.storey_cd=f_arod_storey.storey_cd" +
									" AND f_storey_species.species_rank_order = 1" +
									" AND f_arod_storey.storey_rank_order = 1 ";
						}

						//"Kod zabiegu"
						if (group!=null && group.length()>0){
							qry += " AND f_arod_cue.measure_cd"+group;
						}
						//"Nr cięcia"
						if (cuttingNr!=null && cuttingNr.length()>0){
							qry += " AND f_arod_cue.cutting_nr"+cuttingNr;
						}
						//"Pow. cięcia"
						if (cuttingArea!=null && cuttingArea.length()>0) {
							qry += " AND f_arod_cue.cutting_area"+cuttingArea;
						}
						//"Procent HD"
						if (largeTimberPerc!=null && largeTimberPerc.length()>0) {
							qry += " AND f_arod_cue.large_timber_perc"+largeTimberPerc;
						}
						//"Nagły"
						if (urgencyChk!=null && urgencyChk) {
							// Restricts to cue rows whose urgency column equals 'T'.
							qry += " AND f_arod_cue.urgency = 'T'";
						}
						
						// The joins give one row per matching child row; grouping leaves one row
						// per stand.
						qry += " GROUP BY f_arodes.arodes_int_num";
					
					Log.d(TAG,"SQL: " + qry);
					// queryRaw returns each row as a String array; the saving phase reads element
					// 0 as the stand id.
					List<String[]> searchResults = getHelper().getDao(FArodes.class).queryRaw(qry).getResults();
					data = new ArrayList<String[]>(searchResults);
					mResultSourceDesc = getString(R.string.forestinfo_search_forestinfo_result_desc);
					mResultSearchType = "tab_forest_info_inventory";
					mResultSearchFilters = null;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}
		}
		else if (action == SEARCH_FOREST_INFO_FILTER)
		{
			try
			{
				// filterResource is a raw resource id read as CP1250 text. Every "${date}" in it
				// is replaced by the year. A missing int extra reads as 0.
				Integer filterResource = extras.getInt("filterResource");
				Integer year = extras.getInt("year");
				Integer filterDescRes = extras.getInt("filterDescRes");
				RawResourcesTextReader reader = new RawResourcesTextReader(getResources(), "CP1250");
				qry = reader.readText(filterResource);
				qry = qry.replace("${date}", String.valueOf(year));
				List<String[]> searchResults = getHelper().getDao(FArodes.class).queryRaw(qry).getResults();
				data = new ArrayList<String[]>(searchResults);
				// The description resource is a format string that takes the year.
				mResultSourceDesc = String.format(Locale.ENGLISH, getString(filterDescRes), year);
				mResultSearchType = "tab_forest_info_inventory";
				mResultSearchFilters = null;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}
		}
		else if (action == SEARCH_FOREST_INFO_FILTER_GUIDANCE)
		{
			try
			{
				Integer filterResource = extras.getInt("filterResource");
				Integer filterDescRes = extras.getInt("filterDescRes");
				// The guidance filters are read as UTF-8 and run without placeholder substitution.
				RawResourcesTextReader reader = new RawResourcesTextReader(getResources(), "UTF-8");
				qry = reader.readText(filterResource);
				List<String[]> searchResults = getHelper().getDao(FArodes.class).queryRaw(qry).getResults();
				data = new ArrayList<String[]>(searchResults);
				mResultSourceDesc = getString(filterDescRes);
				mResultSearchType = "tab_forest_info_inventory";
				mResultSearchFilters = null;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}
		}
		else if (action == SEARCH_PARCEL)
		{
			// All of these extras must be non-null, because each one is tested with length()
			// without a null check.
			String countyCd = extras.getString("countyCd");
			String districtCd = extras.getString("districtCd");
			String municipalityCd = extras.getString("municipalityCd");
			String communityCd = extras.getString("communityCd");
			String parcelNr = extras.getString("parcelNr");
			String parcelArea = extras.getString("parcelArea");
			String distCourtRegNr = extras.getString("distCourtRegNr");
			String registerNr = extras.getString("registerNr");
			String areaUseCd = extras.getString("areaUseCd");
			String qualityCd = extras.getString("qualityCd");
			String landUseArea = extras.getString("landUseArea");
			try
			{
				// Chain: stand to its land-use rows, to the parcel land-use entries (matched on
				// both parcel number and shape number), to the parcel.
				qry = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_arod_land_use,f_parcel_land_use,f_parcel " +
				"WHERE f_arodes.arodes_int_num=f_arod_land_use.arodes_int_num AND arodes_typ_cd LIKE 'WYDZIEL' " +
				"AND f_arod_land_use.parcel_int_num=f_parcel_land_use.parcel_int_num "+
				"AND f_arod_land_use.shape_nr=f_parcel_land_use.shape_nr " +
				"AND f_parcel_land_use.parcel_int_num=f_parcel.parcel_int_num";

				if (countyCd.length()>0)
					qry += " AND f_parcel.county_cd"+countyCd;
				if (districtCd.length()>0)
					qry += " AND f_parcel.district_cd"+districtCd;
				if (municipalityCd.length()>0)
					qry += " AND f_parcel.municipality_cd"+municipalityCd;
				if (communityCd.length()>0)
					qry += " AND f_parcel.community_cd"+communityCd;
				if (parcelNr.length()>0)
					qry += " AND f_parcel.parcel_nr"+parcelNr;
				if (parcelArea.length()>0)
					qry += " AND f_parcel.parcel_area"+parcelArea;
				if (distCourtRegNr.length()>0)
					qry += " AND f_parcel.dist_court_reg_nr"+distCourtRegNr;
				if (registerNr.length()>0)
					qry += " AND f_parcel.land_register_nr"+registerNr;
				if (areaUseCd.length()>0)
					qry += " AND f_parcel_land_use.area_use_cd"+areaUseCd;
				if (qualityCd.length()>0)
					qry += " AND f_parcel_land_use.soil_quality_cd"+qualityCd;
				if (landUseArea.length()>0)
					qry += " AND f_parcel_land_use.land_use_area"+landUseArea;

				qry += " GROUP BY f_arodes.arodes_int_num";

				Log.d(TAG,"SQL: " + qry);
				List<String[]> searchResults = getHelper().getDao(FArodes.class).queryRaw(qry).getResults();
				data = new ArrayList<String[]>(searchResults);
				mResultSourceDesc = getString(R.string.forestinfo_search_parcel_result_desc);
				mResultSearchType = "tab_forest_info_inventory";
				// Saved with the selection as its filters string.
				mResultSearchFilters = "tab=tab_inventory_parcel";
			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}
 		}
		else if (action == SEARCH_PLAN)
		{
			// A missing boolean extra reads as false.
			boolean statusPlanFinished = extras.getBoolean("mStatusPlanFinished");
			boolean statusPlanStarted = extras.getBoolean("mStatusPlanStarted");
			boolean statusActivityAll = extras.getBoolean("mStatusActivityAll");
			boolean statusActivityPlanned = extras.getBoolean("mStatusActivityPlanned");
			String year = extras.getString("year");
			String type = extras.getString("type");
			String group = extras.getString("group");
			String controlStatus = null;
			try
			{
				// A non-null controlStatus switches on the notes-based condition and the
				// attach/detach pair around the query.
				if(extras.containsKey("controlStatus"))
					controlStatus = extras.getString("controlStatus");

				if(controlStatus!=null)
				{
					// The notes database is notatki.sqlite in the same directory as the meta
					// database. A meta database in /data/x gives /data/x/notatki.sqlite.
					String attachDbSql = "ATTACH DATABASE '" + (new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(),"notatki")).getAbsolutePath() + ".sqlite' AS '" + ATTACHED_DATABASE + "'";
					// Run for its side effect on the connection; the returned results are not
					// read.
					getHelper().getDao(FObjectMeasures.class).queryRaw(attachDbSql);
				}
				// With statusActivityAll the plan-activity table is left out entirely. Otherwise
				// tag_act_fl must be 'R' when statusActivityPlanned is set, else 'M'.
				if(statusActivityAll)
				{
					qry = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_object_measures";
					qry += " WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND arodes_typ_cd LIKE 'WYDZIEL'";
					
				}
				else {
					qry = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_object_measures,f_plan_activity";
					qry += " WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND arodes_typ_cd LIKE 'WYDZIEL' AND f_object_measures.plan_pos=f_plan_activity.plan_pos";
					if (statusActivityPlanned)
						qry += " AND f_plan_activity.tag_act_fl = 'R'";
					else
						qry +=" AND f_plan_activity.tag_act_fl = 'M'";
				}
				// Started takes precedence; the finished condition applies only when started is
				// false.
				if (statusPlanStarted)
					qry += " AND f_object_measures.actual_qty_fl = 'T' AND f_object_measures.measure_done_fl = 'N'";
				else if (statusPlanFinished)
					qry += " AND f_object_measures.measure_done_fl = 'T'";
				// "Rok"
				if (year.length()>0)
					qry += " AND f_object_measures.plan_year"+year;
				// Typ
				if (type.length()>0)
					qry += " AND f_object_measures.plan_type_cd"+type;
				// Grupa
				if (group.length()>0)
					qry += " AND f_object_measures.measure_cd"+group;
				// kontrola
				if(controlStatus!=null)
				{
					// "C" keeps stands whose address appears among type '2' notes and "N" keeps
					// those without. Any other value adds no condition.
					if(controlStatus.equals("C"))
						qry += " AND f_arodes.adress_forest IN (SELECT DISTINCT db2.notesTable.adress_forest FROM db2.notesTable WHERE db2.notesTable.note_type='2')";
					else if(controlStatus.equals("N"))
						qry += " AND f_arodes.adress_forest NOT IN (SELECT DISTINCT db2.notesTable.adress_forest FROM db2.notesTable WHERE db2.notesTable.note_type='2')";
				}
				// Removes duplicate stand rows produced by the measure joins.
				qry += " GROUP BY f_arodes.arodes_int_num";
				Log.d(TAG,"SQL: "+qry);
				List<String[]> searchResults = getHelper().getDao(FArodes.class).queryRaw(qry).getResults();
				data = new ArrayList<String[]>(searchResults);
				mResultSourceDesc = getString(R.string.forestinfo_search_plansystem_result_desc);
				mResultSearchType = "tab_forest_info_plan_system";
				mResultSearchFilters = null;
				// The detach runs after the query that used db2. SQLite rejects attaching a
				// database under an alias that is already in use, so leaving it attached would
				// break the next attach.
				if(controlStatus!=null)
				{
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '" + ATTACHED_DATABASE + "'");
				}
			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}
		}
		else if (action == SEARCH_PLAN_FILTER)
		{
			// filterResource here is an index, not a resource id. It picks both the query and its
			// description, and only 0 to 3 exist in those arrays.
			int year = extras.getInt("year");
			int filterResource = extras.getInt("filterResource");
			try
			{
				RawResourcesTextReader reader = new RawResourcesTextReader(getResources(), "CP1250");
				qry = reader.readText(getFilterResourcesForPlan()[filterResource]);
				// Replaces every dollar sign in the query text with the year.
				qry = qry.replace("$", String.valueOf(year));
				List<String[]> searchResults = getHelper().getDao(FArodes.class).queryRaw(qry).getResults();
				data = new ArrayList<String[]>(searchResults);
				mResultSourceDesc = String.format(Locale.ENGLISH, getString(getFilterDescResources()[filterResource]), year);
				mResultSearchType = "tab_forest_info_plan_system";
				mResultSearchFilters = null;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}
		}
		else if (action == SEARCH_WOOD)
		{
			// The date keys here are "DateFrom" and "DateTo" with capitals, unlike the work and
			// order searches.
			boolean statusInStockChk = extras.getBoolean("statusInStockChk");
			String dateFrom = extras.getString("DateFrom");
			String dateTo = extras.getString("DateTo");
			String specieCd = extras.getString("specieCd");
			String assortCd = extras.getString("assortCd");
			String article = extras.getString("article");
			String posYear = extras.getString("posYear");
			String posSub = extras.getString("posSub");
			String controlStatus = null;
			try
			{
				if(extras.containsKey("controlStatus"))
					controlStatus = extras.getString("controlStatus");
				
				// Same notes attach as the plan search; the wood search checks note type '3'.
				if(controlStatus!=null)
				{
					String attachDbSql = "ATTACH DATABASE '" + (new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(),"notatki")).getAbsolutePath() + ".sqlite' AS '" + ATTACHED_DATABASE + "'";
					getHelper().getDao(FObjectMeasures.class).queryRaw(attachDbSql);
				}
				
				// Chain: stand to measure (object_ref), to wood header (plan_pos), to wood
				// positions (stock_nr).
				qry = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_object_measures,c_wood_head,c_wood_pos";
				qry += " WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND arodes_typ_cd LIKE 'WYDZIEL'";
				if(controlStatus!=null)
				{
					if(controlStatus.equals("C"))
						qry += " AND f_arodes.adress_forest IN (SELECT DISTINCT db2.notesTable.adress_forest FROM db2.notesTable WHERE db2.notesTable.note_type='3')";
					else if(controlStatus.equals("N"))
						qry += " AND f_arodes.adress_forest NOT IN (SELECT DISTINCT db2.notesTable.adress_forest FROM db2.notesTable WHERE db2.notesTable.note_type='3')";
				}
				qry += " AND f_object_measures.plan_pos=c_wood_head.plan_pos AND c_wood_head.stock_nr=c_wood_pos.stock_nr";

				// In-stock means both the initial and the current quantity of the position are
				// positive.
				if (statusInStockChk)
					qry += " AND c_wood_pos.begin_qty > 0 AND c_wood_pos.stock_qty > 0";
				// "Data"
				if (dateFrom.length()>0)
					qry += " AND c_wood_head.wood_dat >= \""+dateFrom+"\"";
				if (dateTo.length()>0)
					qry += " AND c_wood_head.wood_dat <= \""+dateTo+"\"";
				// "Gat"
				if (specieCd.length()>0)
					qry += " AND c_wood_pos.species_cd"+specieCd;
				// "Asort"
				if (assortCd.length()>0)
					qry += " AND c_wood_pos.assort_cd"+assortCd;
				// "Nr art"
				if (article.length()>0)
					qry += " AND c_wood_pos.art_nr"+article;
				// "Rok" i/lub "Nr poz",
				int posSubLength = posSub.length();
				// sub_stock_nr is matched as a two-character year followed by six characters. A
				// 6-character posSub is used as is. A 4–5 character posSub is zero-padded to 5 and
				// given a one-character wildcard, so year "21" with posSub "1234" gives LIKE
				// "2101234_". 1–3 characters compare with the literal 'X'.
				if (posYear.length()>0) {
					if (posSubLength == 6)
						qry += " AND c_wood_pos.sub_stock_nr LIKE \""+posYear+posSub+"\"";
					else if (posSubLength > 3)
						qry += " AND c_wood_pos.sub_stock_nr LIKE \""+posYear+(("00000"+posSub).substring(posSub.length()))+"_\"";
					else if (posSubLength > 0)
						qry += " AND c_wood_pos.sub_stock_nr='X'";
					else
						qry += " AND c_wood_pos.sub_stock_nr LIKE \""+posYear+"______\"";
				} else {
					// Without a year, "__" stands in for any two leading characters. An empty
					// posSub adds no condition.
					if (posSubLength == 6)
						qry += " AND c_wood_pos.sub_stock_nr LIKE \"__"+posSub+"\"";
					else if (posSubLength > 3)
						qry += " AND c_wood_pos.sub_stock_nr LIKE \"__"+(("00000"+posSub).substring(posSub.length()))+"_\"";
					else if (posSubLength > 0)
						qry += " AND c_wood_pos.sub_stock_nr='X'";
				}
				qry += " GROUP BY f_arodes.arodes_int_num";
				Log.d(TAG,"SQL: " + qry);
				List<String[]> searchResults = getHelper().getDao(FArodes.class).queryRaw(qry).getResults();
				data = new ArrayList<String[]>(searchResults);
				if(controlStatus!=null)
				{
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '" + ATTACHED_DATABASE + "'");
				}
				Log.i("RESULT _DATA","data");
				mResultSourceDesc = getString(R.string.forestinfo_search_woodstock_result_desc);
				mResultSearchType = "tab_forest_info_wood_stock";
				//forestinfo_woodstock_checked_option=xxx;forestinfo_woodstock_posSub={yyzzzzzz}
				ArrayList<String> arg = new ArrayList<String>();
				arg.add("forestinfo_woodstock_checked_option="+statusInStockChk);
				if(StringUtils.isNullOrEmpty(posSub)==false){
					String tmpPosSub = posSub;
					if(posSub.length() < 6){
						tmpPosSub = ("00000"+posSub).substring(posSub.length())+"_";
					}
					if(!StringUtils.isNullOrEmpty(posYear))
						tmpPosSub = posYear+tmpPosSub;
					else
						tmpPosSub = "__"+tmpPosSub;
					arg.add("forestinfo_woodstock_posSub="+tmpPosSub);
				}
				mResultSearchFilters = StringUtils.mergeItemsWithChar(arg, ';');
			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}
		}
		else if (action == SEARCH_WOOD_FILTER)
		{
			// The cutoff date is the current time moved back by the given number of months,
			// formatted as yyyy-MM-dd, and it replaces every "${date}" in the query.
			int months = extras.getInt("months");
			int filterResource = extras.getInt("filterResource");
			Calendar cal = Calendar.getInstance(new Locale("pl"));
			// Calendar.add with a negative amount moves the date backwards.
			cal.add(Calendar.MONTH, Integer.valueOf(months)*-1);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("pl"));
			String date = sdf.format(cal.getTime());
			RawResourcesTextReader reader = new RawResourcesTextReader(getResources(), "CP1250");
			// getFilterResourcesForWood has one entry, so only index 0 is valid.
			qry = reader.readText(getFilterResourcesForWood()[filterResource]);
			qry = qry.replace("${date}", date);
			try {
				List<String[]> searchResults = getHelper().getDao(FArodes.class).queryRaw(qry).getResults();
				data = new ArrayList<String[]>(searchResults);
				mResultSourceDesc = String.format(Locale.ENGLISH, getString(getFilterDescResourcesForWood()[filterResource]), months);
				mResultSearchType = "tab_forest_info_wood_stock";
				// Saves the in-stock option as set, for the result view.
				mResultSearchFilters = "forestinfo_woodstock_checked_option=true";
			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}
		}
		else if (action == SEARCH_WORK)
		{
			// The keys here are lower-case "dateFrom" and "dateTo", and none of these four extras
			// may be null.
			String dateFrom = extras.getString("dateFrom");
			String dateTo = extras.getString("dateTo");
			String type = extras.getString("type");
			String group = extras.getString("group");
			String controlStatus = null;
			try
			{
				if(extras.containsKey("controlStatus"))
					controlStatus = extras.getString("controlStatus");
				
				if(controlStatus!=null)
				{
					String attachDbSql = "ATTACH DATABASE '" + (new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(),"notatki")).getAbsolutePath() + ".sqlite' AS '" + ATTACHED_DATABASE + "'";
					getHelper().getDao(FObjectMeasures.class).queryRaw(attachDbSql);
				}
				
				// f_object_measures is joined through a_cost_entry.plan_pos only when type or
				// group needs it, so unfiltered searches avoid that join.
				if (type.length() > 0 || group.length() > 0) {
					qry = "SELECT f_arodes.arodes_int_num FROM f_arodes,a_cost_entry,f_object_measures";
					qry += " WHERE f_arodes.arodes_int_num=a_cost_entry.arodes_int_num AND a_cost_entry.plan_pos=f_object_measures.plan_pos AND arodes_typ_cd LIKE 'WYDZIEL'";
				} else {
					qry = "SELECT f_arodes.arodes_int_num FROM f_arodes,a_cost_entry";
					qry += " WHERE f_arodes.arodes_int_num=a_cost_entry.arodes_int_num AND arodes_typ_cd LIKE 'WYDZIEL'";
				}
				// "Data"
				if (dateFrom.length()>0)
					qry += " AND a_cost_entry.booking_dat >= \""+dateFrom+"\"";
				if (dateTo.length()>0)
					qry += " AND a_cost_entry.booking_dat <= \""+dateTo+"\"";
				// Typ
				if (type.length()>0)
					qry += " AND f_object_measures.plan_type_cd"+type;
				// Grupa
				if (group.length()>0)
					qry += " AND f_object_measures.measure_cd"+group;
				// kontrola
				if(controlStatus!=null)
				{
					if(controlStatus.equals("C"))
						qry += " AND f_arodes.adress_forest IN (SELECT DISTINCT db2.notesTable.adress_forest FROM db2.notesTable WHERE db2.notesTable.note_type='2')";
					else if(controlStatus.equals("N"))
						qry += " AND f_arodes.adress_forest NOT IN (SELECT DISTINCT db2.notesTable.adress_forest FROM db2.notesTable WHERE db2.notesTable.note_type='2')";
				}
				qry += " GROUP BY f_arodes.arodes_int_num";
				Log.d(TAG,"SQL: "+qry);
				List<String[]> searchResults = getHelper().getDao(FArodes.class).queryRaw(qry).getResults();
				data = new ArrayList<String[]>(searchResults);
				mResultSourceDesc = getString(R.string.forestinfo_search_work_result_desc);
				mResultSearchType = "tab_forest_info_work";
				mResultSearchFilters = null;
				if(controlStatus!=null)
				{
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '" + ATTACHED_DATABASE + "'");
				}
			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}
		}
		else if (action == SEARCH_PROJECT)
		{
			// year, type and group must be non-null, because each is tested with length().
			String year = extras.getString("year");
			String type = extras.getString("type");
			String group = extras.getString("group");
			String controlStatus = null;
			try
			{
				if(extras.containsKey("controlStatus"))
					controlStatus = extras.getString("controlStatus");
				
				if(controlStatus!=null)
				{
					String attachDbSql = "ATTACH DATABASE '" + (new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(),"notatki")).getAbsolutePath() + ".sqlite' AS '" + ATTACHED_DATABASE + "'";
					getHelper().getDao(FObjectMeasures.class).queryRaw(attachDbSql);
				}
				// Same shape as the plan search but against fc_object_measures, with note type '5'
				// for the control condition.
				qry = "SELECT f_arodes.arodes_int_num FROM f_arodes,fc_object_measures WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref AND arodes_typ_cd LIKE 'WYDZIEL'";

				// "Rok"
				if (year.length()>0)
					qry += " AND fc_object_measures.plan_year"+year;
				// Typ
				if (type.length()>0)
					qry += " AND fc_object_measures.plan_type_cd"+type;
				// Grupa
				if (group.length()>0)
					qry += " AND fc_object_measures.measure_cd"+group;
				// kontrola
				if(controlStatus!=null)
				{
					if(controlStatus.equals("C"))
						qry += " AND f_arodes.adress_forest IN (SELECT DISTINCT db2.notesTable.adress_forest FROM db2.notesTable WHERE db2.notesTable.note_type='5')";
					else if(controlStatus.equals("N"))
						qry += " AND f_arodes.adress_forest NOT IN (SELECT DISTINCT db2.notesTable.adress_forest FROM db2.notesTable WHERE db2.notesTable.note_type='5')";
				}
				qry += " GROUP BY f_arodes.arodes_int_num";
				Log.d(TAG,"SQL: "+qry);
				List<String[]> searchResults = getHelper().getDao(FArodes.class).queryRaw(qry).getResults();
				data = new ArrayList<String[]>(searchResults);
				mResultSourceDesc = getString(R.string.forestinfo_search_planproject_result_desc);
				mResultSearchType = "tab_forest_info_plan_project";
				mResultSearchFilters = null;
				if(controlStatus!=null)
				{
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '" + ATTACHED_DATABASE + "'");
				}
			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}
		}
		else if (action == SEARCH_ZLEC)
		{
			String dateFrom = extras.getString("dateFrom");
			String dateTo = extras.getString("dateTo");
			String lesn = extras.getString("lesn");
			String zlec = extras.getString("zlec");
			String wyk = extras.getString("wyk");
			String group = extras.getString("group");
			String activity = extras.getString("activity");
			String zest = extras.getString("zest");
			// The forest-range filter applies only when the caller's adapter has more than one
			// entry and lesn is non-empty.
			int mLesnAdapterCount = extras.getInt("mLesnAdapterCount");
			boolean mIsZest = extras.getBoolean("mIsZest");
			String controlStatus = null;
			
			try
			{
				if(extras.containsKey("controlStatus"))
					controlStatus = extras.getString("controlStatus");
				
				if(controlStatus!=null)
				{
					String attachDbSql = "ATTACH DATABASE '" + (new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(),"notatki")).getAbsolutePath() + ".sqlite' AS '" + ATTACHED_DATABASE + "'";
					getHelper().getDao(FObjectMeasures.class).queryRaw(attachDbSql);
				}
				String tabZlecZest;
				String tabPoz;
				String tabMeas;
				// mIsZest selects the zest table set, whose positions are mapped onto
				// f_object_measures.plan_pos. Otherwise the zlc table set is used, which carries
				// the stand id directly.
				if (mIsZest) {
					Long intNumBase = null;
					intNumBase = prepareIntNumBaseValue();
					qry = "SELECT f_object_measures.object_ref FROM rn_zest_poz_odb,rn_zest_odb,f_object_measures JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref";
					// Zest positions are local numbers. Adding the base from
					// prepareIntNumBaseValue gives the full plan_pos used in f_object_measures.
					qry += " WHERE rn_zest_poz_odb.nr_zst=rn_zest_odb.nr_zst AND ("+intNumBase+"+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos AND f_arodes.arodes_typ_cd LIKE 'WYDZIEL'";
					tabZlecZest = "rn_zest_odb";
					tabPoz = "rn_zest_poz_odb";
					tabMeas = "f_object_measures";
				} else
				{
					qry = "SELECT rn_zlc_poz_odb.arodes_int_num FROM rn_zlc_poz_odb,rn_zlc_odb JOIN f_arodes ON f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num";
					qry += " WHERE rn_zlc_poz_odb.nr_zlc=rn_zlc_odb.nr_zlc AND f_arodes.arodes_typ_cd LIKE 'WYDZIEL'";
					// The three table names let one set of filter lines below serve both modes.
					tabZlecZest = "rn_zlc_odb";
					tabPoz = "rn_zlc_poz_odb";
					tabMeas = "rn_zlc_poz_odb";
				}
				// "Data"
				if (dateFrom.length()>0)
					qry += " AND "+tabZlecZest+".ins_dat >= \""+dateFrom+"\"";
				if (dateTo.length()>0)
					qry += " AND "+tabZlecZest+".ins_dat <= \""+dateTo+"\"";
				// "Leśnictwo"
				if (mLesnAdapterCount > 1)	{
					if (StringUtils.isNullOrEmpty(lesn) == false)
						qry += " AND "+tabZlecZest+".forest_range_cd=\""+lesn+"\"";
				}
				// nr. zlec.
				if (zlec.length()>0)
					qry += " AND "+tabZlecZest+".nr_zlc"+zlec;
				// "Wykonawca"
				if (wyk.length()>0)
					qry += " AND ("+tabZlecZest+".nazwa_1 || ' ' || "+tabZlecZest+".nazwa_2='"+wyk+"' OR "+tabZlecZest+".nazwa_1='"+wyk+"')";
				// "Grupa czynna"
				if (group.length()>0)
					qry += " AND "+tabMeas+".measure_cd"+group;
				// activity_cd
				if (activity.length()>0)
					qry += " AND "+tabPoz+".activity_cd"+activity;
				// "Nr zest."
				if (mIsZest && zest.length()>0)
					qry += " AND "+tabZlecZest+".nr_zst"+zest;
				// kontrola
				if(controlStatus!=null)
				{
					// Notes of type '7' are checked in zest mode and type '6' in zlc mode.
					if(controlStatus.equals("C"))
						qry += " AND adress_forest IN (SELECT DISTINCT db2.notesTable.adress_forest FROM db2.notesTable WHERE db2.notesTable.note_type"+(mIsZest?"='7')":"='6')");
					else if(controlStatus.equals("N"))
						qry += " AND adress_forest NOT IN (SELECT DISTINCT db2.notesTable.adress_forest FROM db2.notesTable WHERE db2.notesTable.note_type"+(mIsZest?"='7')":"='6')");
				}
				// The group column matches the selected column of each mode.
				if (mIsZest)
					qry += " GROUP BY f_object_measures.object_ref";
				else
					qry += " GROUP BY rn_zlc_poz_odb.arodes_int_num";	
				Log.d(TAG,"SQL: "+qry);
				List<String[]> searchResults = getHelper().getDao(FArodes.class).queryRaw(qry).getResults();
				data = new ArrayList<String[]>(searchResults);
				mResultSourceDesc = mIsZest ? getString(R.string.forestinfo_search_ord_zest_result_desc) : getString(R.string.forestinfo_search_ord_zlec_result_desc);
				mResultSearchType = "tab_forest_info_ord";
				ArrayList<String> tmpFilters = new ArrayList<String>();
				if(dateFrom.length()>0)
					tmpFilters.add("ins_datFrom="+dateFrom);
				if(dateTo.length()>0)
					tmpFilters.add("ins_datTo="+dateTo);
				tmpFilters.add("isZestKey="+mIsZest);
				if(StringUtils.isNullOrEmpty(zlec)==false)
					tmpFilters.add("zlecNumber="+getSignPlusValue(zlec));
				if(StringUtils.isNullOrEmpty(zest)==false)
					tmpFilters.add("zestNumber="+getSignPlusValue(zest));
				String fil = StringUtils.mergeItemsWithChar(tmpFilters, ';');
				if (StringUtils.isNullOrEmpty(fil)) {
					mResultSearchFilters = null;
				} else {
					mResultSearchFilters = fil;
				}
				if(controlStatus!=null)
				{
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '" + ATTACHED_DATABASE + "'");
				}
			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}
		}
		else if (action == SEARCH_SZAC)
		{
			// mYearOperator holds one of "=", ">", "≥", "<", "≤" when year is set.
			String lesn = extras.getString("lesn");
			String year = extras.getString("year");
			String type = extras.getString("type");
			String group = extras.getString("group");
			String mYearOperator = extras.getString("mYearOperator");
			// Cleared when lesn is given but no forest-range address matches it. The query is then
			// skipped and data stays null.
			boolean forestRangeAddressIsNotNull = true;
			String controlStatus = null;
			try
			{
				if(extras.containsKey("controlStatus"))
					controlStatus = extras.getString("controlStatus");
				
				if(controlStatus!=null)
				{
					String attachDbSql = "ATTACH DATABASE '" + (new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(),"notatki")).getAbsolutePath() + ".sqlite' AS '" + ATTACHED_DATABASE + "'";
					getHelper().getDao(FObjectMeasures.class).queryRaw(attachDbSql);
				}
				
				List<String> arodesIntNumItems = new ArrayList<String>();
				String forestRangeAddress = "";
				// Scans addresses of 'L-CTWO' rows split on '-'. It stops at the first whose
				// fourth segment equals lesn and keeps those four segments, each followed by '-'.
				// For "a-b-c-d-e" and lesn "d" this gives "a-b-c-d-".
				if (lesn.length() > 0) {
					List<String[]> addressForestTable = getHelper().getDao(FArodes.class).queryBuilder().selectColumns("adress_forest").where().eq("arodes_typ_cd", "L-CTWO").queryRaw().getResults();
					
					TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter('-');
					for (String[] s : addressForestTable) {
						forestRangeAddress = "";
						sp.setString(s[0]);
						if (sp.hasNext()) {
							forestRangeAddress += sp.next()+"-";
							if (sp.hasNext()) {
								forestRangeAddress += sp.next()+"-";
								if (sp.hasNext()) {
									forestRangeAddress += sp.next()+"-";
									if (sp.hasNext()) {
										String sss = sp.next();
										if (sss.equals(lesn)) {
											forestRangeAddress += sss+"-";
											break;
										}
									}
								}
							}
						}
					}
					// If no row matched, the loop leaves at most three dashes from the last row
					// scanned (or an empty string). The count check then fails.
					if (StringUtils.isNullOrEmpty(forestRangeAddress) || StringUtils.countOccurrences(forestRangeAddress, '-') != 4) {
						forestRangeAddressIsNotNull = false;
					}
				} else {
					getHelper().getDao(FArodes.class).queryBuilder().selectColumns("adress_forest").queryRaw().getResults();
				}

				// With no lesn the prefix stays empty, so LIKE '%' accepts every non-null address.
				if (forestRangeAddressIsNotNull) {
					qry = "SELECT f_arodes.arodes_int_num FROM f_arodes WHERE adress_forest LIKE '" + forestRangeAddress+"%' AND arodes_typ_cd LIKE 'WYDZIEL'";
					if(controlStatus!=null)
					{
						if(controlStatus.equals("C"))
							qry += " AND adress_forest IN (SELECT DISTINCT db2.notesTable.adress_forest FROM db2.notesTable WHERE db2.notesTable.note_type='8')";
						else if(controlStatus.equals("N"))
							qry += " AND adress_forest NOT IN (SELECT DISTINCT db2.notesTable.adress_forest FROM db2.notesTable WHERE db2.notesTable.note_type='8')";
					}
					List<String[]> arodesIntNum = getHelper().getDao(FArodes.class).queryRaw(qry).getResults();
					for(int i = 0 ;i < arodesIntNum.size(); i++){
						// Each id is wrapped in double quotes before being passed to the IN
						// clause.
						arodesIntNumItems.add("\""+arodesIntNum.get(i)[0]+"\"");
					}

					// raw("1") gives the Where a first clause. c counts the clauses, and and(c)
					// then combines the last c clauses with AND.
					Where<AcLok, ?> w = getHelper().getDao(AcLok.class).queryBuilder().distinct().selectColumns("object_ref").where().raw("1");
					int c = 1;
					if (arodesIntNumItems != null) {
						w.in("object_ref", arodesIntNumItems);
						c++;
					}
					if (year.length()>0) {
						if (mYearOperator.equals("=")) {
							w.eq("rok", year);
						}
						else if (mYearOperator.equals(">")) {
							w.gt("rok", year);
						}
						else if (mYearOperator.equals("≥")) {
							w.ge("rok", year);
						}
						else if (mYearOperator.equals("<")) {
							w.lt("rok", year);
						}
						else if (mYearOperator.equals("≤")) {
							w.le("rok", year);
						}
						c++;
					}
					// Only a null check here; year and group are tested for emptiness.
					if (type != null) {
						w.eq("typ_szac", type);
						c++;
					}
					if (group.length()>0) {
						w.eq("gr_czynn", group);
						c++;
					}
					if (c > 1)
						w.and(c);

					// Logs the statement built by ORMLite rather than a concatenated string.
					Log.d(TAG,"SQL: "+w.getStatement());
					List<String[]> searchResults = w.queryRaw().getResults();
					data = new ArrayList<String[]>(searchResults);
					mResultSourceDesc = getString(R.string.forestinfo_search_szac_result_desc);
					mResultSearchType = "tab_forest_info_szac";
					// Year and estimate type are saved as filters only when non-empty; no filters
					// leaves the field null.
					ArrayList<String> tmpFilters = new ArrayList<String>();
					if(StringUtils.isNullOrEmpty(year)==false)
						tmpFilters.add("rok="+year);
					if(StringUtils.isNullOrEmpty(type)==false)
						tmpFilters.add("typ_szac="+type);
					
					String fil = StringUtils.mergeItemsWithChar(tmpFilters, ';');
					if (StringUtils.isNullOrEmpty(fil)) {
						mResultSearchFilters = null;
					} else {
						mResultSearchFilters = fil;
					}
					if(controlStatus!=null)
					{
						getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '" + ATTACHED_DATABASE + "'");
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}
		}
		Long searchId = null;
		if (data == null || data.isEmpty()) {
			// No id is left for onResume to read back in place of this search's missing result.
			getSharedPreferences("key_forestinfo_search_preferences",Context.MODE_PRIVATE).edit().remove("forestinfo_search_service_result").commit();
			// The action string must match the activity's receiver. No searchId extra is sent, so
			// the receiver sees no result.
			Intent resultIntent = new Intent();
			resultIntent.setAction("pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity.PROCESS_RESPONSE");
		    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
		    DOING_WORK.set(false);
		} else {
			// All deletes, the selection row and the item inserts share one transaction.
			// endTransaction rolls everything back unless setTransactionSuccessful was reached.
			SQLiteDatabase db = getHelper().getSQLiteDatabase();
			db.beginTransaction();
			mResultNew = getString(R.string.forestinfo_search_result_new);
			mResultAppend = getString(R.string.forestinfo_search_result_append);
			mResultIntersect = getString(R.string.forestinfo_search_result_intersect);
			// Read unconditionally, although only the non-NEW, non-APPEND options use it.
			mLastSelectionId = intent.getExtras().getLong("key_last_selection_id");
		    try {
		    	Dao<MlasSelection, Long> selectionDao = getHelper().getDao(MlasSelection.class);
				// NEW empties both selection tables before creating a single fresh selection.
				if (mResultOption == ForestInfoSearchActivity.SearchResult.NEW) {
					db.execSQL("DELETE FROM mlas_selection_integer_item");
					db.execSQL("DELETE FROM mlas_selection");	
					if (searchId == null) {
						MlasSelection mlassel = new MlasSelection("wydz_pol","id_adres",DEFAULT_CRS,Calendar.getInstance().getTime(),mResultNew+" "+mResultSourceDesc,mResultSearchType,mResultSearchFilters);
						selectionDao.create(mlassel);
						searchId = mlassel.getSelectionId();
					}
					// The compiled statement is reused and rebound for every row.
					SQLiteStatement savedListPreparedStmt = db.compileStatement("INSERT INTO mlas_selection_integer_item (selection_id,referenced_id)  VALUES (?,?)");
					for(String[] item : data){
						savedListPreparedStmt.bindLong(1, searchId);
						// The id is bound as text from column 0 of the query row.
						savedListPreparedStmt.bindString(2, item[0]);			
						savedListPreparedStmt.executeInsert();
					}
				} else if (mResultOption == ForestInfoSearchActivity.SearchResult.APPEND) {
					// APPEND adds another selection row. INSERT OR IGNORE skips rows the table's
					// constraints reject instead of aborting the transaction.
					MlasSelection mlassel = new MlasSelection("wydz_pol","id_adres",DEFAULT_CRS,Calendar.getInstance().getTime(),mResultNew+" "+mResultSourceDesc,mResultSearchType,mResultSearchFilters);
					selectionDao.create(mlassel);
					searchId = mlassel.getSelectionId();
					SQLiteStatement savedListPreparedStmt = db.compileStatement("INSERT OR IGNORE INTO mlas_selection_integer_item (selection_id,referenced_id) VALUES (?,?)");
					for(String[] item : data){
						savedListPreparedStmt.bindLong(1, searchId);
						savedListPreparedStmt.bindString(2, item[0]);			
						savedListPreparedStmt.executeInsert();
					}
				} else {
					// The remaining options edit the selection identified by mLastSelectionId and
					// return its id.
					MlasSelection mlassel = selectionDao.queryForId(mLastSelectionId);
					searchId = mLastSelectionId;
					String mDesc = null;
					if (mResultOption == ForestInfoSearchActivity.SearchResult.INTERSECT)
					{
						mDesc = mResultIntersect;
						// Builds a comma-separated id list for the IN clauses: rows 5, 9 and 12
						// give "5,9,12".
						String arr = "";
						for (int i=0; i<data.size(); i++){
							arr += data.get(i)[0];
							if (i < (data.size()-1))
								arr += ",";
						}
						// jesli znajdzie obiekty to wybiera te z podanej listy które nei występuja w wesjci
						Cursor c1 = db.query("mlas_selection_integer_item", new String[] {"selection_id"},"referenced_id IN ("+arr+")",null,null,null,null);
						// If any stored item matches the result, items outside it are deleted;
						// otherwise all items are deleted. Neither statement filters on
						// selection_id.
						if (c1.getCount() != 0)
							db.execSQL("DELETE FROM mlas_selection_integer_item WHERE referenced_id NOT IN ("+arr+")");
						else
							db.execSQL("DELETE FROM mlas_selection_integer_item");
						
					}
					else if (mResultOption == ForestInfoSearchActivity.SearchResult.SUBSTRACT)
					{
						// Items whose id is in the result are removed, but only when at least one
						// stored item matches.
						mDesc = mResultNew;
						String arr = "";
						for (int i=0; i<data.size(); i++){
							arr += data.get(i)[0];
							if (i < (data.size()-1))
								arr += ",";
						}
						Cursor c1 = db.query("mlas_selection_integer_item", new String[] {"selection_id"},"referenced_id IN ("+arr+")",null,null,null,null);
						if (c1.getCount() != 0) {
							db.execSQL("DELETE FROM mlas_selection_integer_item WHERE referenced_id IN ("+arr+")");
						}
					}
					// The selection's metadata is refreshed to describe the latest operation and
					// its source search.
					mlassel.setDescription(mDesc+" "+mResultSourceDesc);
					mlassel.setSelectionTimestamp(Calendar.getInstance().getTime());
					mlassel.setSearchFilters(mResultSearchFilters);
					mlassel.setSearchType(mResultSearchType);
					selectionDao.update(mlassel);
				}
				db.setTransactionSuccessful();
				
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			} finally {
				// Runs after both success and failure. It stores searchId in preferences for later
				// reads and then broadcasts it with the result.
				db.endTransaction();
				
				Intent resultIntent = new Intent();
				resultIntent.setAction("pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity.PROCESS_RESPONSE");
			    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    resultIntent.putExtra("searchId", searchId);
				SharedPreferences sharedPref = getSharedPreferences("key_forestinfo_search_preferences",Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = sharedPref.edit();
				// putLong takes a primitive, so searchId is unboxed here.
				prefEditor.putLong("forestinfo_search_service_result", searchId);
				prefEditor.commit();
			    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
			    Log.i("sendBroadcast", "sendBroadcast");
		    	DOING_WORK.set(false);
			}
		}
	}
	
	/**
	 * Two-character operators are replaced first, so ">=5" becomes "GE5" rather than a mix of GT
	 * and EQ codes.
	 */
	private String getSignPlusValue(String value)
	{
		return value.replace(">=", "GE").replace("<=", "LE").replace("<", "LT").replace(">", "GT").replace("=", "EQ");
	}

	/**
	 * Raw query for the wood filter; only index 0 exists.
	 */
	public Integer[] getFilterResourcesForWood() {
		return new Integer[] {
			R.raw.subarea_filter_przelegujace
		};
	}

	/**
	 * Parallel to getFilterResourcesForPlan: the same index gives a plan query and its description
	 * format.
	 */
	public Integer[] getFilterDescResources() {
		return new Integer[] {
			R.string.subarea_filter_odnowienia_result_desc,
			R.string.subarea_filter_czyszczenia_result_desc,
			R.string.subarea_filter_trzebieze_result_desc,
			R.string.subarea_filter_rebnie_result_desc
		};
	}

	/**
	 * Plan filter queries, indexed by the "filterResource" extra of SEARCH_PLAN_FILTER.
	 */
	public Integer[] getFilterResourcesForPlan() {
		return new Integer[] {
			R.raw.subarea_filter_odnowienia,
			R.raw.subarea_filter_czyszczenia,
			R.raw.subarea_filter_trzebieze,
			R.raw.subarea_filter_rebnie
		};
	}

	/**
	 * Groups addresses by characters 1–2 and 4–5 and computes 10000000000 × (first × 100 +
	 * second). An address starting "12-34" gives 12340000000000. More than one group raises
	 * IllegalStateException, and no rows give 1.
	 */
	private Long prepareIntNumBaseValue() throws SQLException{
		// INT_NUM base value: 10000000000 * (first two address parts), taken from the most frequent combination
		Long baseIntNumValue = null;
		String prepareBaseValQry = "SELECT 10000000000 * ((SUBSTR(adress_forest, 1, 2)*100) + SUBSTR(adress_forest, 4, 2)) AS int_num_base FROM f_arodes GROUP BY SUBSTR(adress_forest, 1, 2), SUBSTR(adress_forest, 4, 2) ORDER BY COUNT(1) DESC;";
		List<String[]> prepareBaseValResult = getHelper().getDao(FArodes.class).queryRaw(prepareBaseValQry).getResults();
		// The value is used only when the data holds a single such prefix pair.
		if (prepareBaseValResult.size() > 1)
			throw new IllegalStateException("More than one result of INT_NUM base selection.");
		if (prepareBaseValResult.size() == 1)
			baseIntNumValue = Long.valueOf(prepareBaseValResult.get(0)[0]);
		else
			baseIntNumValue = 1L;
		return baseIntNumValue;
	}

	/**
	 * Description for the wood filter; it takes the number of months as its format argument.
	 */
	public Integer[] getFilterDescResourcesForWood() {
		return new Integer[] {
			R.string.subarea_filter_przelegiwania_result_desc
		};
	}
}

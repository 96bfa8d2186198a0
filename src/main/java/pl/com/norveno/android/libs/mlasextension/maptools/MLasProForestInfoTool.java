/*
 * A map tool that identifies the forest polygon under a tap, highlights it on a temporary memory
 * layer, blinks it and then opens ForestInfoActivity for the polygon's id. onTouch separates taps
 * from pans and hands a tap to showScreenPositionInfo. From there the path runs through
 * searchForLayerObject, which checks that the selected map shows a vector layer built on the
 * table, builds a square search extent and queries AMLDatabase. It then goes to
 * showSelectedRecord, which draws the hit and starts the background blink, and finally to
 * showForestObjectInfo and showForestInfoData. executeTool must run before touches arrive, because
 * it sets the table name and the pixel tolerance. In single-show mode the tool has no toolbar
 * button and ends itself after a failed lookup or after the info step.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.JSqliteDatabaseHelper;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Obsługuje przeglądanie informacji o wydzieleniach i poddziałach dla wersji mLas PRO.
 */
public class MLasProForestInfoTool extends CustomMapToolBase implements View.OnTouchListener {

  /**
   * Stałe określające zachowanie narzędzia.
   */
  private static final String SINGLE_SHOW_MODE = "silngle_show_mode";

  /**
   * Enuma identyfikuje obecny stan narzędzia.
   */
  private static enum ToolMode {
    /**
     * In FOREST_INFO, taps are identified. In PAN, onTouch returns false, so touches are left to
     * the map's own navigation.
     */
    FOREST_INFO,
    PAN;
  }

  /**
   * Bundle key for fingerExtent, so that a restored tool can highlight the same polygon again
   * without reopening the info form.
   */
  final static private String FINGER_EXTEND = "finger_extend";
  /**
   * Half the side of the square search area, in dp. calcFingerOffset converts it to map units at
   * the current scale.
   */
  final static private int fingerOffset = 15; // size in dp

  /**
   * Table and column that existsArodesInSubarea checks before the info form is opened.
   */
  private static final String fSubareaTable = "f_subarea";
  private static final String arodesIntNumColumnName = "arodes_int_num";

  /**
   * The only attribute requested with each geometry. Its string value is parsed into the integer
   * id that is passed on to the forest info screen.
   */
  private static final String idAdresColumnName = "id_adres";

  private ImageButton forestInfoImageButton = null;

  /**
   * default opacity of separate fill layer of selected features
   */
  private static final int selectionFillOpacityDefault = 128;

  /**
   * default width of selected feature stroke
   */
  private static final int selectionStrokeWidthDefault = 2;

  /**
   * default color of selected feature
   */
  private static final String selectionColorDefault = "#FFA040";

  /**
   * default data layer name
   */
  private static final String layerTableNameDefault = "wydz_pol";

  /**
   * Delay after which the "no subarea entry" toast is cancelled, shorter than a normal short
   * toast.
   */
  private static final int toastShortenDisplayTime = 650; // ms

  /**
   * Nazwa tabeli warstwy w bazie danych
   */
  private String layerTableName = null;

  /**
   * Indeks obiektu w warstwie, którego dane są prezentowane
   */
  private Integer selectedItemIndex = null;

  /**
   * Geometry type of the current selection layer. When a hit has a different type, the layer is
   * recreated rather than cleared.
   */
  private GeometryType selectionLayerGeometryType = null;

  private PolygonSymbolizer selectionStylePolygon;

  /**
   * Created on the first highlight in showSelectedRecord. It is removed from the map view when the
   * tool is recycled.
   */
  private MemoryMapLayer<MultiPolygon, Object> selectionMemoryLayer = null;

  /**
   * Starts in PAN. executeTool switches to FOREST_INFO unless the tool is in single-show mode.
   */
  private ToolMode toolMode = ToolMode.PAN;

  /**
   * Punkt pierwszego naciśnięcia ekranu przechowywany na potrzeby dalszej obsługi zdarzeń.
   */
  private PointF touchDownPoint = new PointF(0, 0);

  private static final float screenSearchRadius = 8; // in dp

  /**
   * Zmienna z tolerancją ustalenia czy naciśnięto ekran czy przeniesiono palec (pan). Tolerancja jest liczona w
   * pikselach.
   */
  private float touchDownToUpTolerancePix;

  /**
   * Converted to pixels in executeTool. For example, at display density 2.0, 8 dp becomes 16 px.
   */
  private static final float touchDownToUpToleranceDip = 8;

  /**
   * Flaga używana do ustawienia przy wykonywaniu operacji asynchronicznych, np. SQL
   */
  private boolean showStarted = false;

  /**
   * Przechowuje obszar w jakim szukano wydzielenia
   */
  MapExtent fingerExtent = null;

  private final boolean singleShowMode;

  /**
   * Restores the mode flag from the bundle and builds the selection style: fill and stroke in the
   * same orange colour, fill opacity 128 and stroke width 2. The other constructor builds the same
   * style.
   */
  public MLasProForestInfoTool(final Bundle inState) {
    super(inState);
    singleShowMode = inState.getBoolean(SINGLE_SHOW_MODE);
    selectionStylePolygon = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
    Fill fill = new Fill();
    fill.setFillColor(selectionColorDefault);
    fill.setFillOpacity(selectionFillOpacityDefault);
    selectionStylePolygon.setFill(fill);
    Stroke stroke = new Stroke();
    stroke.setStrokeColor(selectionColorDefault);
    stroke.setStrokeWidth(selectionStrokeWidthDefault);
    selectionStylePolygon.setStroke(stroke);
  }

  /**
   * Used when the tool is created directly. singleShowMode decides whether a toolbar button is
   * added and whether the tool finishes after one lookup.
   */
  public MLasProForestInfoTool(boolean singleShowMode) {
    super();
    this.singleShowMode = singleShowMode;
    selectionStylePolygon = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
    Fill fill = new Fill();
    fill.setFillColor(selectionColorDefault);
    fill.setFillOpacity(selectionFillOpacityDefault);
    selectionStylePolygon.setFill(fill);
    Stroke stroke = new Stroke();
    stroke.setStrokeColor(selectionColorDefault);
    stroke.setStrokeWidth(selectionStrokeWidthDefault);
    selectionStylePolygon.setStroke(stroke);
  }

  /**
   * Returns the helper only when the map view's context is a TaxusOrmLiteActivity, and null
   * otherwise. isMapContainsForrestVectorLayer calls the helper directly, so this tool relies on
   * running inside such an activity.
   */
  protected MetaDatabaseHelper getHelper() {
    Context context = getMapView().getContext();
    if (context instanceof TaxusOrmLiteActivity) {
      return (MetaDatabaseHelper) ((TaxusOrmLiteActivity) context).getHelper();
    }
    return null;
  }

  @Override
  protected void finishTool() {
    super.finishTool();
  }

  @Override
  public void onSaveInstanceState(Bundle outBundle) {
    super.onSaveInstanceState(outBundle);
    // fingerExtent is stored only after at least one search has set it.
    outBundle.putBoolean(SINGLE_SHOW_MODE, singleShowMode);
    if (fingerExtent != null) {
      outBundle.putParcelable(FINGER_EXTEND, fingerExtent);
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle state) {
    // Repeats the query of searchForLayerObject over the saved extent with onlySelect set to true.
    // The highlight comes back, but the info form is not opened a second time.
    if (state.containsKey(FINGER_EXTEND)) {
      fingerExtent = state.getParcelable(FINGER_EXTEND);
      final AMLDatabase db = AMLDatabase.getInstance();
      final int layerCrs = db.getLayerCrs(layerTableName);

      final List<String> attributes = new ArrayList<String>(2);
      attributes.add(idAdresColumnName);

      if (-1 != layerCrs) {
        final List<GeometryWithDataRow> geometryWithData = db.getObjectForIdentification(AppProperties.getInstance()
            .getSelectedMapCrs(), layerCrs, fingerExtent, attributes, layerTableName, null);

        if ((null != geometryWithData) && (0 < geometryWithData.size())) {
          showSelectedRecord(geometryWithData.get(0), true);
        }
      }
    }
    super.onRestoreInstanceState(state);
  }

  // Tworzy dane dla serwisu forestInfo do wyświetlenia informacji o zaznaczonych wydzieleniach
  protected Intent createForestInfoActivityIntent(Context viewContext, int arodesIntNum, String dbPath) {
  
    // Collects the stored selection entries for this id. When there are any, the search type of
    // the last entry and the filters of every entry, in list order, become extras. With an empty
    // list, only the id, the database path and the app type are sent.
    final ArrayList<RecordSelectionInfo> info = (ArrayList<RecordSelectionInfo>) RecordSelectionServiceFactory.getInstance().getService()
            .getSelectionList(arodesIntNum);

    final Intent startIntent = new Intent(viewContext, ForestInfoActivity.class);
    startIntent.putExtra("key_arod_id", arodesIntNum);
    startIntent.putExtra("key_db_path", dbPath);
    startIntent.putExtra("key_app_type", ForestInfoActivity.AppType.FULL.toString());
    if (info.size() > 0) {
      String searchType = info.get(info.size() - 1).searchType;
      ArrayList<String> searchFilters = new ArrayList<String>();
      for (RecordSelectionInfo r : info) {
        searchFilters.add(r.searchFilters);
      }
      startIntent.putStringArrayListExtra("key_search_filters", searchFilters);
      startIntent.putExtra("key_search_type", searchType);
    }

    return startIntent;
  }

  /**
   * Dodajemy przyciski w zalezności od implementacji
   */
  @Override
  public boolean addMapToolbarItems(MapViewBase mapView) {
    boolean result = false;
    // In single-show mode nothing is added and false is returned.
    if (!singleShowMode) {
      clearToolbar();
      forestInfoImageButton = addImageButtonToMapToolbar((MapViewBaseWithToolbar) mapView, null,
          R.drawable.forest_info_tool, false, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The button toggles between identifying and panning. setOperationMode then refreshes
          // the button's selected state.
          setOperationMode(ToolMode.FOREST_INFO.equals(toolMode) ? ToolMode.PAN : ToolMode.FOREST_INFO);
        }
      }, null);
      updateMapToolbarItems();
      result = super.addMapToolbarItems(mapView);
    }
    return result;
  }

  @Override
  protected void executeTool() {
    setLayerTableName(layerTableNameDefault);
    // Converts the dp tolerance with the device's display metrics, so that the tap test in onTouch
    // can compare pixel distances directly.
    touchDownToUpTolerancePix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, touchDownToUpToleranceDip,
        getMapComponent().getAppContext().getResources().getDisplayMetrics());
    super.executeTool();
    if (!singleShowMode) {
      setOperationMode(ToolMode.FOREST_INFO);
    }
  }

  @Override
  public boolean canBeReplacedByCustomTool(CustomMapTool tool) {
    // The one-point tool of the context ring also replaces a running forest info tool.
    return super.canBeReplacedByCustomTool(tool) || ((MLasProForestInfoTool) tool).singleShowMode;
  }

  @Override
  public boolean isNavigationToolAllowed(MapToolType mapToolType) {
    return true;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean result = false;

    // Outside FOREST_INFO, or once the tool is recycled, the event is not consumed.
    if ((ToolMode.FOREST_INFO.equals(toolMode)) && !isRecycled()) {

      // While a lookup is flagged as running, touches are ignored.
      if (showStarted) {
        return result;
      }
      // A second pointer resets the stored point to the (0,0) marker. The following ACTION_UP is
      // then ignored, so a pinch never counts as a tap.
      if (event.getPointerCount() > 1) { // drugi finger naciśnięty
        touchDownPoint.set(0, 0);
        return result;
      }

      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          touchDownPoint.set(event.getX(), event.getY());
          // Returning true on ACTION_DOWN keeps the view delivering the rest of this gesture to
          // the listener.
          result = true;
          break;
        case MotionEvent.ACTION_UP:
          // (0,0) means "no pending tap". A real touch on exactly the top-left pixel is treated
          // the same way.
          if (!touchDownPoint.equals(0, 0)) {
            // jeśli przesunięto zbyt daleko - ignorowane
            double distance = GeometryUtility.distance(touchDownPoint.x, touchDownPoint.y, event.getX(), event.getY());
            try {
              // Example: with a 16 px tolerance, a finger that lifts 10 px away still counts as a
              // tap, and the lookup uses the down position, not the up position. The finally block
              // clears the marker even if the lookup throws.
              if (distance <= touchDownToUpTolerancePix) {
                showScreenPositionInfo(touchDownPoint.x, touchDownPoint.y);
                result = true;
              }
            } finally {
              touchDownPoint.set(0, 0);
            }
          }
          break;
        case MotionEvent.ACTION_MOVE:
          /**
           * przesunięto zbyt daleko - ignorowane
           */
          double distance = GeometryUtility.distance(touchDownPoint.x, touchDownPoint.y, event.getX(), event.getY());
          // Moving beyond the tolerance cancels the pending tap. Smaller moves fall through to
          // default with no effect.
          if (distance > touchDownToUpTolerancePix) {
            touchDownPoint.set(0, 0);
            break;
          }
        default:
          break;
      }
    }

    return result;
  }

  @Override
  protected void recycleTool() {
    super.recycleTool();
    removeSelectionMemoryLayer();
  }

  /**
   * Detaches the layer from the map view's temporary layers before recycling it.
   */
  private void removeSelectionMemoryLayer() {
    if (selectionMemoryLayer != null) {
      getMapView().getTemporalLayers().removeLayer(selectionMemoryLayer);
      selectionMemoryLayer.recycle();
    }
  }

  private void setSelectedItemIndex(Integer selectedItemIndex) {
    // The map view is redrawn only when the index really changes.
    if (!NumberUtils.equals(this.selectedItemIndex, selectedItemIndex)) {
      this.selectedItemIndex = selectedItemIndex;
      invalidateMapView();
    }
  }

  private void setLayerTableName(String layerTableName) {
    if (!StringUtils.equals(this.layerTableName, layerTableName)) {
      this.layerTableName = layerTableName;
    }
  }

  private void setOperationMode(final ToolMode toolMode) {
    // The toolbar is refreshed only on an actual mode change.
    if (this.toolMode != toolMode) {
      this.toolMode = toolMode;
      updateMapToolbarItems();
    }
  }

  /**
   * True when f_subarea has a row with this arodes_int_num. This decides between opening the info
   * form and showing a toast.
   */
  private boolean existsArodesInSubarea(final int arodesIntNum) {
    return JSqliteDatabaseHelper.existsRecordInTable(AMLDatabase.getInstance(), fSubareaTable, arodesIntNumColumnName,
        arodesIntNum);
  }

  /**
   * Sprawdza, czy istnieją warstwy wektorowe korzystające z tabeli opisu leśnego.
   * 
   * <p>
   * Sprawdzone zostaną warstwy o tabeli {@link #layerTableName}
   * 
   * @return <code>true</code> jeśli istaneje warstwa wekrotowa korzystająca z tabeli opisu leśnego, <code>false</code> w
   *         przeciwnym razie
   * @throws SQLException
   */
  protected boolean isMapContainsForrestVectorLayer() throws SQLException {
    // Counts the layers of the currently selected map whose vector data table is layerTableName.
    // The count comes back as a string in the first column of the first row and is parsed.
    final String query = "SELECT COUNT(*) FROM map_layer "
        + "JOIN layer ON layer.id=map_layer.layer_id "
        + "JOIN layer_vector ON layer.layer_data_id=layer_vector.id "
        + "WHERE map_layer.map_id=? AND layer_vector.data_table_name=?";

    final int forrestVectorsCount = Integer.parseInt(getHelper()
        .getDao(Layer.class)
        .queryRaw(query, String.valueOf(AppProperties.getInstance().getSelectedMapId()), layerTableName)
        .getFirstResult()[0]);

    return forrestVectorsCount > 0;

  }

  /**
   * Wyszukuje w warstwie wektorowej obiektu zawierającego oraz warstwach wyliczeniowych obiekty powiązane.
   * 
   * @param screenPositionX współrzędna X punktu, pochodzi z ekranu
   * @param screenPositionY współrzędna Y punktu, pochodzi z ekranu
   * @throws SQLException
   */
  private void searchForLayerObject(float screenPositionX, float screenPositionY) throws SQLException {
    if (isMapContainsForrestVectorLayer()) {
      // The flag is set for the duration of the lookup and cleared at the end of this method. The
      // later blink and form steps run after it has already been reset.
      showStarted = true;
      MapViewSettings mapViewSettings = getMapComponent().getMapViewSettings();
      MapPoint tapPoint = mapViewSettings.mapCoordsFromScreenCoords(screenPositionX, screenPositionY);
      final float fingerOffset2 = calcFingerOffset(mapViewSettings);
      // A square centred on the tapped map point, with half-side fingerOffset2 in map units. It is
      // stored so it can be saved and restored.
      fingerExtent = new MapExtent(tapPoint.x - fingerOffset2, tapPoint.y - fingerOffset2, tapPoint.x + fingerOffset2,
          tapPoint.y + fingerOffset2);

      final AMLDatabase db = AMLDatabase.getInstance();
      final int layerCrs = db.getLayerCrs(layerTableName);

      final List<String> attributes = new ArrayList<String>(2);
      attributes.add(idAdresColumnName);

      // getLayerCrs returns -1 when the table has no known coordinate system. In that case the
      // tool finishes without a toast, in both modes.
      if (-1 != layerCrs) {
        final List<GeometryWithDataRow> geometryWithData = db.getObjectForIdentification(AppProperties.getInstance()
            .getSelectedMapCrs(), layerCrs, fingerExtent, attributes, layerTableName, null);

        if ((null != geometryWithData) && (0 < geometryWithData.size())) {
          // Only the first returned geometry is highlighted and shown.
          showSelectedRecord(geometryWithData.get(0), false);
        } else {
          Toast toast = Toast.makeText(getMapComponent().getAppContext(),
              R.string.forestinfotool_no_gemetry_in_search_point, Toast.LENGTH_SHORT);
          toast.show();
          if (singleShowMode) {
            finish();
          }
        }
      } else {
        // finish is called here regardless of singleShowMode.
        finish();
      }
    } else {
      Toast toast = Toast.makeText(getMapComponent().getAppContext(),
          R.string.forestinfotool_no_gemetry_in_search_point, Toast.LENGTH_SHORT);
      toast.show();
      if (singleShowMode) {
        finish();
      }
    }

    showStarted = false;
  }

  /**
   * Wyszukuje obiekt (obiekty) warstwy przestrzennej, które zawierają wskazany punkt na ekranie.
   */
  public void showScreenPositionInfo(float screenPositionX, float screenPositionY) {
    try {
      searchForLayerObject(screenPositionX, screenPositionY);
    } catch (SQLException e) {
      Log.e("showScreenPositionInfo", e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Na warstwie selekty zaznacza klikniętę geometrię. Jeśli nie jest to samo zaznaczenie, asynchronicznie miga
   * zaznaczeniem i wyświetla dane wydzielenia.
   * 
   * @param geometryWithData geometria wraz z danymi, która jest przekazywana do zaznaczania na warstwie
   * @param onlySelect nie uruchamia formularza z danymi wydzielenia
   */
  @TargetApi(11)
  private void showSelectedRecord(GeometryWithDataRow geometryWithData, boolean onlySelect) {
    // The existing layer is reused and cleared when the geometry type matches. Otherwise it is
    // replaced by a new layer for the new type. getStyleForSelectionLayer accepts only
    // MULTIPOLYGON, which matches the cast below.
    GeometryType geoType = JtsGeometryHelper.getGeometryType(geometryWithData.geometry);
    if (selectionMemoryLayer != null && geoType == selectionLayerGeometryType) {
      selectionMemoryLayer.clear();
    } else {
      removeSelectionMemoryLayer();
      selectionLayerGeometryType = geoType;
      addSelectionMemoryLayer();

    }

    addGeometryToSelectionLayer((MultiPolygon) geometryWithData.geometry);
    // On restore, or once the tool is recycled, only the highlight is drawn.
    if (isRecycled() || onlySelect) {// tylko wyswietlenie na mapie
      return;
    }

    final String idAdres = (String) geometryWithData.getColumnValue(idAdresColumnName);
    // Without an id, the form cannot be opened. The flag is cleared and the tool stays active.
    if (StringUtils.isNullOrEmpty(idAdres)) {
      showStarted = false;
      return;
    }

    // The blink sleeps on a background thread so the UI thread is not blocked. doInBackground
    // passes the id through unchanged to onPostExecute, which runs on the UI thread.
    final AsyncTask<Integer, Void, Integer> showSelectionTask = new AsyncTask<Integer, Void, Integer>() {

      @Override
      protected Integer doInBackground(Integer... params) {
        blinkSelectionLayer();
        return params[0];
      }

      @Override
      protected void onPostExecute(Integer aroid) {
        if (!isRecycled() || AMLDatabase.getInstance().isOpened()) {
          showForestObjectInfo(aroid);
        }
      }
    };

    // On API 11 and later the task goes to the shared thread pool instead of the default serial
    // executor, so it does not wait behind other AsyncTasks. idAdres must be numeric, or
    // Integer.valueOf throws.
    if (Build.VERSION.SDK_INT >= 11) {
      showSelectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.valueOf(idAdres));
    } else {
      showSelectionTask.execute(Integer.valueOf(idAdres));
    }
  }

  /**
   * Waits 300 ms, hides the layer, waits 300 ms, shows it again and waits 300 ms more. The form
   * therefore opens roughly 900 ms after the tap.
   */
  private void blinkSelectionLayer() {
    if (!isRecycled()) {
      try {
        // Powtarza migniecie zaznaczenia
        Thread.sleep(300);
        selectionMemoryLayer.setVisible(false);
        invalidateMapView();
        Thread.sleep(300);
        selectionMemoryLayer.setVisible(true);
        invalidateMapView();
        Thread.sleep(300);
      } catch (InterruptedException ex) {
        Log.w(tag, "InterruptedException: " + ex.getMessage());
      }
    }
  }

  private void showForestObjectInfo(int arodesIntNum) {
    // Clears the busy flag before any outcome, so a tap is possible again once this step has run.
    showStarted = false;
    if (existsArodesInSubarea(arodesIntNum)) {
      showForestInfoData(AMLDatabase.getInstance().getDbPath(), arodesIntNum);
    } else if (getMapComponent() != null && getMapComponent().getAppContext() != null) {
      final Toast toast = Toast.makeText(getMapComponent().getAppContext(),
          R.string.forestinfotool_no_subarea_entry_in_db, Toast.LENGTH_SHORT);
      toast.show();
      // Handler onscreen timeout
      final Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          toast.cancel();
        }
      }, toastShortenDisplayTime);
    }
    // In single-show mode the tool ends whether or not the form was opened.
    if (singleShowMode) {
      finish();
    }
  }

  private void showForestInfoData(String dbPath, int arodesIntNum) {
    if (!isRecycled()) {
      final Context viewContext = getMapView().getContext();
      // The form is started from the map view's own context, carrying the id, the database path
      // and any selection filters.
      Intent startIntent = createForestInfoActivityIntent(viewContext, arodesIntNum, dbPath);
      viewContext.startActivity(startIntent);
    }
  }

  private void addGeometryToSelectionLayer(MultiPolygon geometry) {
    selectionMemoryLayer.addGeometry(geometry);
    invalidateMapView();
  }

  /**
   * Liczy rozmiar obaszru przeszukiwania dla danej skali
   */
  private float calcFingerOffset(MapViewSettings mapViewSettings) {
    // The result is the dp offset in pixels multiplied by the map units per pixel at the current
    // scale index. Example: at density 2.0, 15 dp is 30 px; at 0.5 units per pixel that gives a
    // half-side of 15, so a 30 by 30 search square.
    DisplayMetrics displayMetrics = MapComponent.getInstance().getAppContext().getResources().getDisplayMetrics();
    double realScale = mapViewSettings.getMapReferenceSystem()
        .getScaleResolution(mapViewSettings.getScaleIndex());

    float dipOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fingerOffset, displayMetrics);
    return (float) (dipOffset * realScale);
  }

  private BaseSymbolizer getStyleForSelectionLayer() {
    // Only MULTIPOLYGON has a selection style. Any other type throws, which stops the highlight
    // from being created.
    switch (selectionLayerGeometryType) {
      case MULTIPOLYGON:
        return selectionStylePolygon;
      default:
        throw new IllegalStateException(String.format("Unsupported geometry type: %s.", selectionLayerGeometryType));
    }
  }

  private <T extends Geometry> void addSelectionMemoryLayer() {
    // Registers a new memory layer of the current geometry type, styled by
    // getStyleForSelectionLayer, among the map view's temporary layers.
    selectionMemoryLayer = getMapView().getTemporalLayers().addMemoryLayer(selectionLayerGeometryType,
        getStyleForSelectionLayer());
  }

  private void updateMapToolbarItems() {
    if (!isRecycled()) {
      // The button is shown as selected exactly while the tool is identifying.
      forestInfoImageButton.setSelected(this.toolMode == ToolMode.FOREST_INFO);
    }
  }

  @Override
  public void onBackPressed() {
    // The back key stops the tool instead of leaving the default handling.
    stopCustomTool();
  }
}

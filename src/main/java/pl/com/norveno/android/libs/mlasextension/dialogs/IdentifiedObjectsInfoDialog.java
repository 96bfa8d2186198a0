/*
 * Shows identified map objects in an expandable list, with one group per object holding its
 * attributes and measurements worked out from its geometry. onCreateView loads the raw object
 * list, from saved state if present and otherwise from the arguments. It converts the list through
 * setItems into GroupItem and ChildItem rows in the shared objects list and passes those rows to
 * the adapter made by prepareObjectsAdapter. The expand listener and the initial expandGroup(0)
 * keep a single group open. onSaveInstanceState stores only the raw list, and the rows are rebuilt
 * from it on recreation.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.R;

public class IdentifiedObjectsInfoDialog extends DialogFragment implements IdentifiedObjectsAdapter.IdentifiedObjectsAdapterFeedback {
	public final static String SEARCH_RESULT_KEY = "searchResultKey";

	private ExpandableListView exList;
	private List<GroupItem> objects;
	private ArrayList<IdentifiedGeometryObject> searchResult;
	
	private final static char DEGREE_CHAR = '\u00B0';

	/**
	 * Collapses every group other than the one just expanded, so opening a group closes the one
	 * that was open before.
	 */
	private ExpandableListView.OnGroupExpandListener onGroupExpand = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {
			for (int i = 0; i < objects.size(); i++) {
				if (i != groupPosition) {
					exList.collapseGroup(i);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_object_identification, container);
		if (objects == null)
			objects = new ArrayList<GroupItem>();

		getDialog().setTitle(getString(R.string.object_identification_title));

		// Saved state is preferred, so after recreation the list comes from onSaveInstanceState.
		// On first creation the arguments must contain SEARCH_RESULT_KEY.
		if (savedInstanceState != null && savedInstanceState.containsKey(SEARCH_RESULT_KEY)) {
			searchResult = savedInstanceState.getParcelableArrayList(SEARCH_RESULT_KEY);
		} else {
			searchResult = getArguments().getParcelableArrayList(SEARCH_RESULT_KEY);
		}
		setItems(searchResult);
		exList = (ExpandableListView) view.findViewById(R.id.identification_ExpandableList);

		IdentifiedObjectsAdapter exAdpt = prepareObjectsAdapter();

		exList.setOnGroupExpandListener(onGroupExpand);
		exAdpt.addItems(objects);

		exList.setAdapter(exAdpt);
		// The first object's details are shown open when the dialog appears.
		exList.expandGroup(0);

		return view;
	}

	/**
	 * Subclasses can override this to supply another adapter. Passing this as the feedback lets
	 * the adapter close the dialog through dismissDialog.
	 */
	protected IdentifiedObjectsAdapter prepareObjectsAdapter() {
		return new IdentifiedObjectsAdapter(getActivity(), this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The raw parcelable objects are saved rather than the built rows, because setItems can
		// rebuild the rows from them.
		outState.putParcelableArrayList(SEARCH_RESULT_KEY, searchResult);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Each object's children are its attributes in their original order, followed by geometry
	 * rows: perimeter and area for polygons, length for lines, and coordinates for points. Any
	 * other geometry type gets only its attributes.
	 */
	private void setItems(List<IdentifiedGeometryObject> searchResult) {
		List<ChildItem> childItems = new ArrayList<ChildItem>();
		if (objects == null)
			objects = new ArrayList<GroupItem>();

		Geometry geometry;

		for (int i = 0; i < searchResult.size(); i++) {
			IdentifiedGeometryObject identifiedGeometryObject = searchResult.get(i);
			childItems = new ArrayList<ChildItem>();
			String layerName = identifiedGeometryObject.getLayerName();
			String title = identifiedGeometryObject.getLayerDescription();

			for (IdentifiedGeometryObject.IdentifiedGeometryObjectAttribute attribute : identifiedGeometryObject.getAttributes()) {
				childItems.add(new ChildItem(attribute.attributeDescription, null, attribute.attributeValue, attribute.attributeName, attribute.attributeType));
			}

			// a PK_UID attribute, if present, takes precedence over the item id
			long pkuid = identifiedGeometryObject.getItemId();

			// This scan must run before the measurement rows are added, because those rows have a
			// null attrName. The match is case-sensitive and the first match wins.
			for (ChildItem item : childItems) {
				if (item.getAttrName().equals("PK_UID")) {
					// The value is parsed as an integer, so a non-numeric PK_UID throws
					// NumberFormatException.
					pkuid = Integer.valueOf(item.getValue());
					break;
				}
			}

			geometry = identifiedGeometryObject.getGeometry();
			// Type names are compared case-insensitively against the GeometryType names, so both
			// single and multi variants are covered.
			if (geometry.getGeometryType().equalsIgnoreCase(GeometryType.POLYGON.toString()) || geometry.getGeometryType().equalsIgnoreCase(GeometryType.MULTIPOLYGON.toString())) {
				double polygonArea = MeasureHelper.measurePolygonArea(geometry, geometry.getSRID());
				// The length is summed over each boundary ring separately, and both
				// measurements take metres as the input unit.
				double polygonLenght = measurePartsLength(geometry.getBoundary(), geometry.getSRID());

				// Computed rows pass a string resource as the title instead of text, and have no
				// attribute name.
				childItems.add(new ChildItem(null, R.string.object_identification_polygon_lenght, MeasureHelper.getLengthWithUnit(getActivity(), polygonLenght, LengthUnits.METER), null, LayerVectorAttributeType.DOUBLE));
				childItems.add(new ChildItem(null, R.string.object_identification_polygon_area, MeasureHelper.getAreaWithUnit(getActivity(), polygonArea, AreaUnits.SQ_METER), null, LayerVectorAttributeType.DOUBLE));
			} else if (geometry.getGeometryType().equalsIgnoreCase(GeometryType.LINESTRING.toString()) || geometry.getGeometryType().equalsIgnoreCase(GeometryType.MULTILINESTRING.toString())) {
				double lineLenght = measurePartsLength(geometry, geometry.getSRID());

				childItems.add(new ChildItem(null, R.string.object_identification_line_lenght, MeasureHelper.getLengthWithUnit(getActivity(), lineLenght, LengthUnits.METER), null, LayerVectorAttributeType.DOUBLE));
			} else if (geometry.getGeometryType().equalsIgnoreCase(GeometryType.POINT.toString())) {
				// Formats with at most two fraction digits and drops trailing zeros, so 1234.5
				// becomes "1234.5".
				DecimalFormat decimalFormat = new DecimalFormat("#.##");
				// Only the first coordinate is used as the point's position.
				Coordinate pos = geometry.getCoordinates()[0];

				// The point is reprojected only when its SRID differs from the layer's, so the
				// shown coordinates are always in the layer's system.
				if (identifiedGeometryObject.getLayerSrid() != identifiedGeometryObject.getGeometry().getSRID()) {
					// transform the point into the layer's reference system
					SRSTransformation objectTransformation = new SRSTransformation(identifiedGeometryObject.getGeometry().getSRID(), identifiedGeometryObject.getLayerProjText(),
							identifiedGeometryObject.getLayerSrid());
					pos = objectTransformation.getTransformation().transform(pos);
				}
				// In WGS84, y is latitude and x is longitude, shown as degrees, minutes and
				// seconds. The sign is carried by the N/S or E/W letter, since the converter drops
				// it.
				boolean wgs84 = (identifiedGeometryObject.getLayerSrid() == SpatialReferenceSystem.WGS84.srid) ? true : false;
				if (wgs84) {
					childItems.add(new ChildItem(null, R.string.object_identification_point_lat, convertDecimalToDegreeString(pos.y) + (pos.y >= 0 ? "N" : "S"), null, LayerVectorAttributeType.STRING));
					childItems.add(new ChildItem(null, R.string.object_identification_point_lon, convertDecimalToDegreeString(pos.x) + (pos.x >= 0 ? "E" : "W"), null, LayerVectorAttributeType.STRING));
				} else {
					childItems.add(new ChildItem(null, R.string.object_identification_point_x, decimalFormat.format(pos.x), null, LayerVectorAttributeType.STRING));
					childItems.add(new ChildItem(null, R.string.object_identification_point_y, decimalFormat.format(pos.y), null, LayerVectorAttributeType.STRING));
				}
			}

			GroupItem group = new GroupItem(title, layerName, identifiedGeometryObject.isMeasurementLayer(), childItems, pkuid);
			objects.add(group);
		}
	}

	/**
	 * Sums the length of each component separately, so no length is added between the end of one
	 * ring or line and the start of the next. For a single LineString there is one component, and
	 * an empty collection gives 0.
	 */
	private double measurePartsLength(Geometry lines, int srid) {
		double length = 0;
		for (int n = 0; n < lines.getNumGeometries(); n++) {
			length += MeasureHelper.measureLineLength(lines.getGeometryN(n).getCoordinates(), srid);
		}
		return length;
	}

	/**
	 * Example: 52.2297 gives 52 degrees, then 3133.782 % 60 gives 13 minutes, then 188026.92 % 60
	 * gives 46.92 seconds, producing 52°13'46.92". The seconds use the default locale's decimal
	 * separator.
	 */
	private String convertDecimalToDegreeString(double variable) {
		double variableDec = Math.abs(variable);

		int degrees = (int) variableDec;
		int minutes = (int) ((variableDec * 60) % 60);
		float seconds = (float) ((variableDec * 3600) % 60);

		String result = degrees + String.valueOf(DEGREE_CHAR) + minutes + "\'" + String.format("%.2f", seconds);
		result += "\"";

		return result;
	}

	/**
	 * A single row in a group. Rows built from attributes carry title text, while computed rows
	 * carry titleRes and a null attrName.
	 */
	class ChildItem {
		private String title;
		private Integer titleRes;
		private String value;
		private String attrName;
		private LayerVectorAttributeType attrType;

		public String getTitle() {
			return title;
		}

		public String getValue() {
			return value;
		}

		public String getAttrName() {
			return attrName;
		}

		public Integer getTitleRes() {
			return titleRes;
		}

		public LayerVectorAttributeType getAttrType() {
			return attrType;
		}

		public ChildItem(String title, Integer titleRes, String value, String attrName, LayerVectorAttributeType attrType) {
			this.title = title;
			this.titleRes = titleRes;
			this.value = value;
			this.attrName = attrName;
			this.attrType = attrType;
		}
	}

	/**
	 * A single identified object. PK_UID holds the PK_UID attribute value when one is present, and
	 * the object's item id otherwise.
	 */
	public class GroupItem {
		private String title;
		private String layerName;
		private boolean isMeasurementLayer;
		private List<ChildItem> itemList = new ArrayList<ChildItem>();
		private long PK_UID;

		public GroupItem(String title, String layerName, boolean isMeasurementLayer, List<ChildItem> itemList, long pkuid) {
			this.title = title;
			this.layerName = layerName;
			this.isMeasurementLayer = isMeasurementLayer;
			this.itemList = itemList;
			this.PK_UID = pkuid;
		}

		public List<ChildItem> getItemList() {
			return itemList;
		}

		public boolean isMeasurementLayer() {
			return isMeasurementLayer;
		}

		public String getTitle() {
			return title;
		}

		public String getLayerName() {
			return layerName;
		}

		public long getPkUid() {
			return PK_UID;
		}
	}

	/**
	 * The adapter calls this through the feedback interface to close the dialog.
	 */
	@Override
	public void dismissDialog() {
		dismiss();
	}
}

/*
 * Map tool that looks up forestry address data for a tapped point in the local spatial database
 * and broadcasts a text message describing it. prepareMessage runs an AsyncTask that first shows a
 * progress dialog. Off the UI thread, it converts the point to PL1992 and searches the wydz_pol,
 * les_pol and nadl_pol layers in that order for an address, then cuts the address into parts and
 * resolves names. Back on the UI thread, it hides the dialog and either sends the message or shows
 * a failure toast. The private TextMessageData carries the results between the two threads.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Point;

import java.util.Locale;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.AMLMap;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.maptools.CoordinatesMapTool;

public class MLasCoordinatesMapTool extends CoordinatesMapTool {

	public MLasCoordinatesMapTool() {
		super();
	}

	public MLasCoordinatesMapTool(Bundle extras) {
		super(extras);
	}

	@Override
	protected void prepareMessage(final Point p) {

		AsyncTask<Point, Void, TextMessageData> prepareDataTask = new AsyncTask<Point, Void, TextMessageData>() {

			@Override
			protected void onPreExecute() {
				// Progress is requested by broadcast, and onPostExecute always sends the matching
				// hide broadcast.
				Intent intent = new Intent("mapView:showProgressDialog");
				intent.putExtra("message", getMapComponent().getAppContext().getString(R.string.preparing_data));
				getMapComponent().getLocalBroadcastManager().sendBroadcast(intent);
				super.onPreExecute();
			}

			@Override
			protected TextMessageData doInBackground(Point... params) {
				Point p = params[0];
				Point pntWgs84 = preparePointInWgsSrid(p);
				Point pntProjectSrid = preparePointInProjectSrid(p);
				Point pnt = null;
				// A point whose SRID is not 2180 is transformed to PL1992 before the layer
				// queries; a point already at 2180 is used unchanged.
				if (p.getSRID() != 2180) {
					pnt = new SRSTransformation(p.getSRID(), SpatialReferenceSystem.PL1992.getSRID()).getTransformation().transform(p);
				}
				else {
					pnt = p;
				}

				try {
					String adr = getAddressFromWydz(pnt);
					String obr = "", oddz = "", wydz = "";
					// Only an address found in the wydz layer is split into obr, oddz and wydz
					// parts; addresses from les or nadl leave those three empty.
					if (!StringUtils.isNullOrEmpty(adr)) { // adress is from wydz
						obr = getObrAtr(adr);
						oddz = getOddzAtr(adr);
						wydz = getWydzAtr(adr);
					}
					else {
						// Fallback order is les_pol, then nadl_pol. When no layer row contains the
						// point, adr is null and both name lookups below return null.
						adr = getAddressFromLes(pnt);
						if (StringUtils.isNullOrEmpty(adr)){
							adr = getAddressFromNadl(pnt);
						}
					}
					String nadl = getNadlName(adr);
					String les = getLesName(adr);
					// The project-CRS point is kept only when it lies inside the map's full
					// extent; otherwise null is stored, so no planar coordinates are printed.
					return new TextMessageData(StringUtils.trimIfNotNull(nadl), StringUtils.trimIfNotNull(les), StringUtils.trimIfNotNull(obr),
							StringUtils.trimIfNotNull(oddz), StringUtils.trimIfNotNull(wydz), pntWgs84, isPointInProjectCrsCorrect(pntProjectSrid.getX(), pntProjectSrid.getY()) ? pntProjectSrid : null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(TextMessageData result) {
				// Sent first, so the dialog closes whether the lookup succeeded or not.
				getMapComponent().getLocalBroadcastManager().sendBroadcast(new Intent("mapView:hideProgressDialog"));
				Context context = getMapComponent().getAppContext();
				if (result == null){
					Toast.makeText(context, R.string.coordinates_determining_forestry_failed, Toast.LENGTH_LONG).show();
				} else {
					StringBuilder message = new StringBuilder();

					if (!StringUtils.isNullOrEmpty(result.nadl)) {
						message.append(String.format(Locale.ENGLISH,context.getString(R.string.coordinates_text_message_nadl), result.nadl)).append(' ');
					}
					if (!StringUtils.isNullOrEmpty(result.les)) {
						message.append(String.format(Locale.ENGLISH,context.getString(R.string.coordinates_text_message_les), result.les)).append(' ');
					}
					if (!StringUtils.isNullOrEmpty(result.obr)) {
						message.append(String.format(Locale.ENGLISH,context.getString(R.string.coordinates_text_message_obr), result.obr)).append(' ');
					}
					if (!StringUtils.isNullOrEmpty(result.wydz)) {
						// The oddz and wydz parts are appended together, both gated on wydz being
						// non-empty, since both come only from a wydz-layer address.
						message.append(String.format(Locale.ENGLISH,context.getString(R.string.coordinates_text_message_oddz), result.oddz)).append(' ');
						message.append(String.format(Locale.ENGLISH,context.getString(R.string.coordinates_text_message_wydz), result.wydz)).append(' ');
					}
					// Planar coordinates are added only when a point passed the extent check and
					// its SRID is PL1992. This format and the next use the default locale, so the
					// decimal separator follows the device.
					if (result.pointProjectCrs != null && result.pointProjectCrs.getSRID() == SpatialReferenceSystem.PL1992.srid) {
						message.append(String.format(context.getString(R.string.coordinates_text_message_coords_pl), result.pointProjectCrs.getX(), result.pointProjectCrs.getY())).append(' ');
					}
					if (result.pointWgs84.getSRID() == SpatialReferenceSystem.WGS84.srid) {
						// Y is passed before X into the WGS84 format.
						message.append(String.format(context.getString(R.string.coordinates_text_message_coords_wgs), result.pointWgs84.getY(), result.pointWgs84.getX())).append(' ');
					}

					// Each appended piece ends with a space, so a builder longer than one
					// character holds at least one piece; otherwise the failure toast is shown.
					if (message.length() > 1) {
						Intent intent = new Intent("mapView:send");
						intent.putExtra(Intent.EXTRA_TEXT, message.toString());
						getMapComponent().getLocalBroadcastManager().sendBroadcast(intent);
					} else {
						Toast.makeText(context, R.string.coordinates_determining_forestry_failed, Toast.LENGTH_LONG).show();
					}
				}
				super.onPostExecute(result);
			}
		};

		prepareDataTask.execute(p);
	}

	/**
	 * Inclusive bounds test against AMLMap.FULL_EXTENT: a point exactly on an edge counts as
	 * inside.
	 */
	private boolean isPointInProjectCrsCorrect(double x, double y) {
		if (AMLMap.FULL_EXTENT.getMaxX() >= x && AMLMap.FULL_EXTENT.getMinX() <= x && AMLMap.FULL_EXTENT.getMaxY() >= y && AMLMap.FULL_EXTENT.getMinY() <= y) {
			return true;
		}
		return false;
	}

	private String getAddressFromWydz(Point pnt) throws Exception {
		return getAddressFromLayer("wydz_pol", pnt);
	}

	private String getAddressFromNadl(Point pnt) throws Exception {
		return getAddressFromLayer("nadl_pol", pnt);
	}

	private String getAddressFromLes(Point pnt) throws Exception {
		return getAddressFromLayer("les_pol", pnt);
	}

	/**
	 * Returns adr_les of a polygon in layerName that contains the point, taking the first row
	 * after ordering by distance, or null when no row matches. The statement is closed in finally
	 * on every path.
	 */
	private String getAddressFromLayer(String layerName, Point pnt) throws Exception {
		Stmt stmt = null;
		try{
			String qry = "SELECT adr_les FROM %1$s " +
					" WHERE Contains(Geometry, MakePoint(%2$s, %3$s)) " +
					"ORDER BY DISTANCE(Geometry, MakePoint(%2$s, %3$s)) " +
					" ; ";
			// Coordinates are inserted in their toString form, so x=1.5 and y=2.25 give
			// MakePoint(1.5, 2.25).
			qry = String.format(Locale.ENGLISH, qry, layerName, pnt.getX(), pnt.getY());


			stmt = AMLDatabase.getInstance().prepare(qry);
			if (!stmt.step())
				return null;
			return stmt.column_string(0);
		} finally{
			if(stmt != null)
				stmt.close();
		}
	}

	private String getLesName(String address) throws Exception {
		if (address == null)
			return null;
		Stmt stmt = null;
		try{
			// The second argument supplies the SQL % wildcard, so the query matches any adr_les
			// that starts with the first 10 characters of the address.
			String qry = "SELECT nzw_les FROM les_pol WHERE adr_les LIKE '%1$s%2$s';";
			qry = String.format(Locale.ENGLISH, qry, getLesAtr(address), '%');

			stmt = AMLDatabase.getInstance().prepare(qry);
			if (stmt.step())
				return stmt.column_string(0);
		}finally{
			if(stmt != null)
				stmt.close();
		}
		return null;
	}

	private String getNadlName(String address) throws Exception {
		if (address == null)
			return null;

		Stmt stmt = null;
		try{

			String qry = "SELECT nzw_nadl FROM nadl_pol WHERE adr_les LIKE '%1$s%2$s';";
			// Same prefix match as getLesName, but on the first 4 characters and against nadl_pol.
			qry = String.format(Locale.ENGLISH, qry, getNadlAtr(address), '%');

			stmt = AMLDatabase.getInstance().prepare(qry);
			if (stmt.step())
				return stmt.column_string(0);
		}finally{
			if(stmt != null)
				stmt.close();
		}
		return null;
	}

	/**
	 * Fixed-position slices of the address. For an address of at least 25 characters, nadl is
	 * indices 0-3, les is 0-9, obr is the single character at index 6, oddz is 11-16 and wydz is
	 * 18-24.
	 */
	private String getNadlAtr(String adr){
		return adr.substring(0,4);
	}

	private String getLesAtr(String adr){
		return adr.substring(0,10);
	}

	private String getObrAtr(String adr){
		return adr.substring(6, 7);
	}

	private String getOddzAtr(String adr){
		return adr.substring(11, 17);
	}

	private String getWydzAtr(String adr){
		return adr.substring(18, 25);
	}

	/**
	 * Immutable result handed from doInBackground to onPostExecute. Its strings are passed through
	 * StringUtils.trimIfNotNull, and pointProjectCrs is null when the point is outside the full
	 * extent.
	 */
	private class TextMessageData{
		public final String nadl;
		public final String les;
		public final String obr;
		public final String oddz;
		public final String wydz;
		public final Point pointWgs84;
		public final Point pointProjectCrs;

		public TextMessageData(String nadl, String les, String obr, String oddz, String wydz, Point pointWgs84, Point pointProjectCrs) {
			this.nadl = nadl;
			this.les = les;
			this.obr = obr;
			this.oddz = oddz;
			this.wydz = wydz;
			this.pointWgs84 = pointWgs84;
			this.pointProjectCrs = pointProjectCrs;
		}
	}
}

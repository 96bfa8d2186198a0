/*
 * A facade over the survey tool's on-map layers, its side panels and an ongoing status
 * notification. Callers pass geometry, selection, SRID and mode changes here, and it forwards each
 * one to the right parts. It also keeps the notification showing the current coordinate count. The
 * notification appears as soon as the object is built and stays until recycle is called, so every
 * instance must be recycled to remove it.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.mapview.MapViewBase;

public class SurveyGui {

	/**
	 * The resource id of the title string is reused as the notification id, so showing, updating
	 * and cancelling all act on the same single notification.
	 */
	private static final int NOTIFICATION = R.string.gps_measurment_notification_title;
	private final String notificationString;
	private NotificationManager notificationManager;
	private Notification notification;
	private NotificationCompat.Builder notificationBuilder;

	private SurveyLayers surveyLayers;
	private SurveyPanels surveyPanels;

	public SurveyGui(MapViewBase mapView, OperationMode measurementOperationMode) {
		this.surveyPanels = new SurveyPanels(mapView.getContext(), mapView.getPanelsContainer(), measurementOperationMode);
		this.surveyLayers = new SurveyLayers(mapView, measurementOperationMode);
		// Must be set before initNotification, which formats the first content text from it.
		this.notificationString = mapView.getResources().getString(R.string.gps_measurment_notification_message);
		initNotification(mapView);
	}

	public void updateSrid(int selectedLayerSrid) {
		this.surveyPanels.updateSrid(selectedLayerSrid);
	}

	public void updateOperationMode(OperationMode operationMode) {
		this.surveyLayers.updateOperationMode(operationMode);
		this.surveyPanels.updateOperationMode(operationMode);
	}

	/**
	 * Hit-testing is done only by the layers; panels play no part.
	 */
	public Integer searchVertexIndex(float mapX, float mapY) {
		return this.surveyLayers.searchVertexIndex(mapX, mapY);
	}

	public Pair<Integer, Coordinate> getBetweenPoint(float mapX, float mapY) {
		return this.surveyLayers.getBetweenPoint(mapX, mapY);
	}

	public void showBetweenPointsLayer(boolean visible) {
		this.surveyLayers.showBetweenPointsLayer(visible);
	}

	public void setSelectedPoint(Integer selectedVertexIndex) {
		this.surveyLayers.setSelectedPoint(selectedVertexIndex);
		// The layers must be updated first, because the panel reads the selected coordinate back
		// from the layers.
		this.surveyPanels.setSelectedPoint(this.surveyLayers.getSelectedCoordinate());
	}

	public void updateGeometry(Coordinate[] coordinates) {
		this.surveyPanels.updateGeometry(coordinates);
		this.surveyLayers.updateGeometry(coordinates);
		// The notification text gets coordinates.length; an empty array shows a count of 0.
		updateNotification(coordinates);
	}

	public void markGeometryError(Coordinate nearErrorCoordinate) {
		this.surveyLayers.markGeometryError(nearErrorCoordinate);
	}

	private void showNotification() {
		notificationManager.notify(NOTIFICATION, notification);
	}

	private void hideNotification() {
		notificationManager.cancel(NOTIFICATION);
	}

	private void initNotification(MapViewBase mapView) {
		notificationManager = (NotificationManager) mapView.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Resources res = mapView.getResources();
		notificationBuilder = new NotificationCompat.Builder(mapView.getContext()).setContentTitle(res.getString(NOTIFICATION)).setTicker(res.getString(NOTIFICATION)).setSmallIcon(R.drawable.ic_stat_notify)
				.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher)).setContentText(String.format(notificationString, "0"));
		notification = notificationBuilder.build();
		// FLAG_NO_CLEAR stops the user from clearing the notification, so only hideNotification
		// removes it.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		showNotification();
	}

	private void updateNotification(Coordinate[] coordinates) {
		notificationBuilder.setContentText(String.format(notificationString, coordinates.length));
		// Each build returns a new Notification, so the flag is set again and the field is
		// replaced before notify updates the one already showing.
		notification = notificationBuilder.build();
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notificationManager.notify(NOTIFICATION, notification);
	}

	/**
	 * Releases the panels and layers and cancels the notification; the object should not be used
	 * afterwards.
	 */
	public void recycle() {
		this.surveyPanels.recycle();
		this.surveyLayers.recycle();
		hideNotification();
	}
}

/*
 * Shows one satellite as a table row inflated from a layout. prepare looks up the child views
 * once, and setValues fills them from a Satellite: PRN, rounded angles, SNR text and bar, a fix
 * tick, and a constellation flag.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.mlas.R;

public class SingleGpsSatelliteInfo extends LinearLayout {

	private static final String DEGREE_SYMBOL_CODE = "\u00B0"; //$NON-NLS-1$
	private static final String CHECK_SYMBOL_CODE = "\u2713"; //$NON-NLS-1$
	private TextView snr;
	private TextView prn;
	private TextView inFix;
	private GpsSNRBar snrBar;
	private ImageView flag;
	private TextView elevation;
	private TextView azimuth;

	public SingleGpsSatelliteInfo(Context context) {
		super(context);
		inflate(context, R.layout.view_single_gps_satellite_info, this);
		prepare();
	}

	public SingleGpsSatelliteInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_single_gps_satellite_info, this);
		prepare();
	}

	private void prepare() {
		snr = (TextView) findViewById(R.id.sat_snr);
		prn = (TextView) findViewById(R.id.sat_prn);
		inFix = (TextView) findViewById(R.id.sat_infix);
		snrBar = (GpsSNRBar) findViewById(R.id.sat_snr_bar);
		flag = (ImageView) findViewById(R.id.sat_flag);
		elevation = (TextView) findViewById(R.id.sat_elev);
		azimuth = (TextView) findViewById(R.id.sat_azth);
	}
	
	public void setValues(Satellite satellite){
		prn.setText(String.valueOf(satellite.prn));
		// intValue truncates, so an elevation of 45.7 shows as 45°.
		elevation.setText(String.valueOf(satellite.elevation.intValue())+DEGREE_SYMBOL_CODE);
		azimuth.setText(String.valueOf(satellite.azimuth.intValue())+DEGREE_SYMBOL_CODE);
		
		// With no SNR, the text is blank and the bar is drawn at zero width instead of keeping an
		// earlier row's value.
		if(satellite.snr != null){
			snr.setText(String.valueOf(satellite.snr));
			snrBar.setSnr(satellite.snr.intValue());
		}else{
			snr.setText(""); //$NON-NLS-1$
			snrBar.setSnr(0);
		}
		if(satellite.inFix)
			inFix.setText(CHECK_SYMBOL_CODE);
		else
			inFix.setText(""); //$NON-NLS-1$
		// The mapping is the same as in GpsConstellationView: GLONASS, BeiDou and Galileo get
		// their own flags, and anything else, including null, gets the US flag.
		if(Satellite.Constellation.GLONASS.equals(satellite.constellation)){
			flag.setImageResource(R.drawable.flag_ru);
		}else if(Satellite.Constellation.BEIDOU.equals(satellite.constellation)){
			flag.setImageResource(R.drawable.flag_cn);
		}else if(Satellite.Constellation.GALILEO.equals(satellite.constellation)){
			flag.setImageResource(R.drawable.flag_eu);
		}else{
			flag.setImageResource(R.drawable.flag_us);
		}
		
	}
}

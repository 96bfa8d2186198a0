/*
 * A selector widget that shows the chosen NTRIP service code and, when clicked, fetches the
 * caster's service list through NTripServiceResolver before asking its delegate to show the list.
 * setParams must supply a host and a non-zero port before a click does anything beyond a toast.
 * The resolver reports back through one of three callbacks: a list, which is cached; a missing
 * source table, which triggers a retry on the backup path; or an error. reset clears the cache and
 * the label, so the next click resolves again.
 */
package pl.com.norveno.android.libs.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.gps.ntrip.NTripServiceResolver;
import pl.com.norveno.android.libs.rtk.R;

public class ServiceSelectorView extends LinearLayout implements View.OnClickListener, NTripServiceResolver.NTripServiceResolverListener {

    /**
     * Connection parameters, set only through setParams and passed to each new resolver.
     */
    private String host;
    private int port;
    private String user;
    private String pass;

    private ServiceSelectorViewDelegate delegate;

    private TextView selectServiceText;
    private View serviceResolverProgress;
    /**
     * True while a resolution is in flight, so repeated clicks start no second resolver. It is
     * volatile because it is also written in the unsynchronized nTripError.
     */
    private volatile boolean resolving;

    /**
     * Null means the list has not been resolved yet; once it is set, a click shows the list
     * directly without contacting the caster.
     */
    private List<NTripService> resolvedServices;

    public ServiceSelectorView(Context context) {
        super(context);
        inflate(context, R.layout.view_service_selector, this);
        prepare();
    }

    public ServiceSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_service_selector, this);
        prepare();
    }

    private void prepare() {
        selectServiceText = (TextView) findViewById(R.id.select_service_btn);
        serviceResolverProgress = findViewById(R.id.service_progress);
        selectServiceText.setOnClickListener(this);
        // The bounds are set by hand because setCompoundDrawables uses the drawable's own bounds
        // as they are, and this sizes the icon to the drop-down button dimension.
        final Drawable drawableExpand = getResources().getDrawable(R.drawable.ic_action_expand);
        drawableExpand.setBounds(0, 0,
                (int) getResources().getDimension(R.dimen.button_size_drop_down),
                (int) getResources().getDimension(R.dimen.button_size_drop_down));
        selectServiceText.setCompoundDrawables(null, null, drawableExpand, null);
        resolving = false;
        reset();
    }

    @Override
    public synchronized void nTripServicesResolved(List<NTripService> services) {
        resolving = false;
        serviceResolverProgress.setVisibility(View.INVISIBLE);
        resolvedServices = services;
        if (delegate != null)
            delegate.showServiceList();
    }

    @Override
    public void nTripMissingSourceTable() {
        // Retries with backupPath true; resolving stays true and the progress view stays visible
        // until a list or an error arrives.
        resolveServices(true);
    }

    @Override
    public void nTripError() {
        // Clears the flag so the next click can retry; the cache stays null.
        resolving = false;
        serviceResolverProgress.setVisibility(View.INVISIBLE);
        Toast.makeText(getContext(), R.string.error_connecting_msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public synchronized void onClick(View v) {
        // For example, an empty host or a port of 0 only shows a toast and starts no resolution.
        if (TextUtils.isEmpty(host) || port == 0) {
            Toast.makeText(getContext(), R.string.error_empty_ntrip_params, Toast.LENGTH_SHORT).show();
            return;
        }
        if (resolvedServices == null) {
            if (!resolving) {
                resolving = true;
                serviceResolverProgress.setVisibility(View.VISIBLE);
                resolveServices(false);
            }
        } else {
            if (delegate != null)
                delegate.showServiceList();
        }
    }

    private void resolveServices(boolean backupPath) {
        NTripServiceResolver nTripServiceResolver = new NTripServiceResolver(this, host, port, user, pass, backupPath);
        nTripServiceResolver.resolveServices();
    }

    public void setDelegate(ServiceSelectorViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Does not clear resolvedServices, so a list cached from earlier parameters is still shown
     * until reset() is called.
     */
    public void setParams(String host, int port, String user, String pass) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.pass = pass;
    }

    public void serviceSelected(NTripService service) {
        selectServiceText.setText(service.getCode());
    }

    public void serviceCodeSelected(String serviceCode) {
        selectServiceText.setText(serviceCode);
    }

    public synchronized List<NTripService> getServices() {
        // Returns a copy so callers cannot change the cache; resolvedServices must already be set,
        // since it is null before resolution and after reset.
        return new ArrayList<>(resolvedServices);
    }

    public synchronized void reset() {
        resolvedServices = null;
        selectServiceText.setText(R.string.select_ntrip_service);
    }

    public interface ServiceSelectorViewDelegate {
        public void showServiceList();
    }
}

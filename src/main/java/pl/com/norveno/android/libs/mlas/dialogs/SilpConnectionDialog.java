/*
 * Shows a form for the SILP server connection settings and starts SilpImportActivity once the form
 * is valid and a password has been entered. On creation the form is filled from AppProperties.
 * Pressing Connect runs this chain: it adds a URL scheme to the address if needed, validates the
 * form, and builds a SilpConfiguration. It then saves that configuration to AppProperties without
 * the password and checks that the password is not empty. Only then does it add the password to
 * the configuration and pass it to the activity. Any failed step shows an error dialog and keeps
 * this dialog open.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pl.com.norveno.android.amldata.silp.SilpConfiguration;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SilpConnectionDialog extends DialogFragment {
    
	private static final boolean DEBUG = false;

	public static final String TAG = SilpConnectionDialog.class.getSimpleName();
    
    private EditText addressEdit;
    private EditText portEdit;
    private EditText loginEdit;
    private EditText passEdit;
    private EditText nrRdlpEdit;
    private EditText nrInspectorate;
    
    /**
     * The two prefixes are matched with contains, so a scheme found anywhere in the address
     * counts. prepareAddress, validateForm and getPortFromForm all use them.
     */
    private static final String HTTPS_PREFIX = "https://";
    private static final String HTTP_PREFIX = "http://";

    /* Jesli ustawione, nr RDLP moze byc tekstem, a nr inspektoratu moze byc pusty */
    private boolean allowRdlpAsText;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
     
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Boolean.valueOf is true only for the text "true" in any letter case, and any other
        // resource value means false. The flag decides the RDLP field's input type, whether the
        // inspectorate number is required, and how the RDLP is formatted when loaded.
        allowRdlpAsText = Boolean.valueOf(getString(R.string.allow_rdlp_as_text));
        
        View view = inflater.inflate(R.layout.silp_config_dialog, null);
        
        addressEdit = (EditText) view.findViewById(R.id.silp_config_address);
        portEdit = (EditText) view.findViewById(R.id.silp_config_port);
        loginEdit = (EditText) view.findViewById(R.id.silp_config_login);
        passEdit = (EditText) view.findViewById(R.id.silp_config_pass);
        nrRdlpEdit = (EditText) view.findViewById(R.id.silp_config_base_nr_rdlp);
        // In numeric mode the RDLP field is limited to number input, which matches
        // loadSilpConfigToForm parsing it as an integer.
        if (!allowRdlpAsText) nrRdlpEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        nrInspectorate = (EditText) view.findViewById(R.id.silp_config_base_nr_inspectorate);
        
        // The positive button gets a null listener here and its real click handler is set in
        // onShow. A handler attached this way does not dismiss the dialog by itself.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.silp_config_dialog_silp_title)
            .setView(view)
            .setPositiveButton(R.string.connect, null)
            .setNegativeButton(R.string.cancel, null)
            .create();
        
        // Poniewaz trzeba obsluzyc wprowadzanie hasla jesli jest puste, to musimy uchwycic kliknięcie
        // samemu.
        // Wywolaj bezposrednio po create zeby alert nie znikał po nacisnieciu przycisku polaczenia ale
        // zostawał jesli haslo puste. 
        // Jesli haslo jest wprowadzone dopiero wtedy przejdz dalej.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // getButton is called inside OnShowListener because the button is looked up only
                // after the dialog has been shown.
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // getSilpConfigFromForm may rewrite the address field. It returns null
                        // after showing the invalid-form message, and putSilpConfigToPrefs then
                        // returns false, so nothing else happens.
                        SilpConfiguration silpConfig = getSilpConfigFromForm();
                        // Settings are saved before the password check, so a valid form is stored
                        // even when the user is then stopped for an empty password.
                        if (putSilpConfigToPrefs(silpConfig)) {
                            // Haslo nie jest zapisywane w ustawieniach; jesli puste, nie przechodz dalej
                            if (isPassCorrect()) {
                                // The password goes only into the configuration object sent with
                                // the intent.
                                silpConfig.setPass(passEdit.getText().toString());
                                dialog.dismiss();
                                Intent intent = new Intent(getActivity(),SilpImportActivity.class);
                                intent.putExtra("silpConfig", silpConfig);
                                startActivity(intent);
                            }
                        }
                    }
                });
            }
        });
        
        // The form is filled after create but before show. The field references already exist
        // because the view was inflated above.
        loadSilpConfigToForm(getSilpConfigFromPrefs());
        
        // A tap outside does not close the dialog, so typed settings are not lost by accident.
        dialog.setCanceledOnTouchOutside(false);
        
        
        
        return dialog;
    }
    
    /**
     * When the password is empty, this shows a warning on top of the form and returns false.
     */
    private boolean isPassCorrect() {
        if (StringUtils.isNullOrEmpty(passEdit.getText().toString())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.dialog_title_error)
                .setMessage(R.string.silp_config_dialog_pass_warning_message)
                .setNeutralButton(R.string.ok, null)
                .show();
            return false;
        } else {
            return true;
        }
    }
    
    private SilpConfiguration getSilpConfigFromForm() {
        prepareAddress();

        SilpConfiguration silpConfig;
        if (validateForm()) {
        	// The inspectorate is null only when its field is empty and text RDLP is allowed. In
        	// the other mode, validateForm has already required the field to be filled.
        	if (StringUtils.isNullOrEmpty(nrInspectorate.getText().toString()) && allowRdlpAsText) {
        		silpConfig = new SilpConfiguration(addressEdit.getText().toString(),
                        getPortFromForm(),
                        loginEdit.getText().toString(),
                        nrRdlpEdit.getText().toString(),
                        null	//null jesli wartość nie dostępna
                        );
        		
        	} else {
        		// Integer.valueOf throws NumberFormatException if the inspectorate text is not an
        		// integer. getPortFromForm does the same for the port.
        		silpConfig = new SilpConfiguration(addressEdit.getText().toString(),
                        getPortFromForm(),
                        loginEdit.getText().toString(),
                        nrRdlpEdit.getText().toString(),
                        Integer.valueOf(nrInspectorate.getText().toString())
                        );
        	}
        } else {
            showInvalidFormMessage();
            silpConfig = null;
        }
        return silpConfig;
    }
    
    private void prepareAddress() {
        String addressContent = addressEdit.getText().toString();
        String portContent = portEdit.getText().toString();
        
        // Jesli nie zawiera prefixu dodaj http lub https
        if (!addressContent.contains(HTTPS_PREFIX) && !addressContent.contains(HTTP_PREFIX)) {
            // jesli nie podano portu lub jest to 443 to w prefiksie daj https
            if (StringUtils.isNullOrEmpty(portContent) || portContent.equals("443")) {
                addressEdit.setText(HTTPS_PREFIX + addressContent);
            } else {
                addressEdit.setText(HTTP_PREFIX + addressContent);
            }
        }
    }
    
    /**
     * Zwraca port z formularza, a jesli nie podano - domyslny (443 dla https, 80 w pozostalych przypadkach).
     * @return numer portu
     */
    private int getPortFromForm() {
        int port;
        if (StringUtils.isNullOrEmpty(portEdit.getText().toString())) {
            // On the Connect path prepareAddress has already run, so an empty port always meets an
            // https address here and gives 443.
            port = addressEdit.getText().toString().contains(HTTPS_PREFIX) ? 443 : 80; 
        } else {
            port = Integer.valueOf(portEdit.getText().toString()); 
        }
        return port;
    }
    
    private void loadSilpConfigToForm(SilpConfiguration silpConfig) {
        if (silpConfig != null) {
            addressEdit.setText(silpConfig.getAddress());
            // A stored port of -1 is shown as an empty field.
            portEdit.setText(String.valueOf(silpConfig.getPort() == -1 ? "" : silpConfig.getPort()));
            loginEdit.setText(silpConfig.getLogin());
            if (allowRdlpAsText) {
            	nrRdlpEdit.setText(silpConfig.getDbNrRdlp());
            } else {
            	// In numeric mode "-1" becomes empty, and other values are zero-padded to two
            	// digits, for example "5" becomes "05". A stored value that is not a number throws
            	// NumberFormatException.
            	nrRdlpEdit.setText(String.valueOf("-1".equals(silpConfig.getDbNrRdlp()) ? "" : String.format("%02d", Integer.valueOf(silpConfig.getDbNrRdlp()))));
            }
            // An inspectorate of -1 is shown as empty, and other values are zero-padded, for
            // example 3 becomes "03".
            nrInspectorate.setText(String.valueOf(silpConfig.getDbNrInspectorate() == -1 ? "" : String.format("%02d", silpConfig.getDbNrInspectorate())));
            
            // The password is never stored, so when the loaded settings already validate, the
            // cursor goes straight to the password field.
            if (validateForm()) {
                passEdit.requestFocus();
            }
        }
    }
    
    private void showInvalidFormMessage() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.ic_action_warning)
            .setMessage(getText(R.string.silp_config_dialog_invalid_form_message))
            .setTitle(R.string.dialog_title_error)
            .setNeutralButton(R.string.ok, null);
        dialog.create();
        dialog.show();
    }
    
    /**
     * Checks three things: the address is non-empty and contains a scheme, the RDLP is non-empty,
     * and the inspectorate is non-empty unless text RDLP is allowed. The port and login are not
     * checked.
     */
    private boolean validateForm() {
        String addressContent = addressEdit.getText().toString();

        // nrInspektoratu jest wymagany, chyba ze dozwolone jest rdlp jako tekst
        boolean nrInspectorateLocal;
        if (allowRdlpAsText) {
        	nrInspectorateLocal = true;
        } else {
        	nrInspectorateLocal = !StringUtils.isNullOrEmpty(nrInspectorate.getText().toString());
        }
        
        boolean addressValid = !StringUtils.isNullOrEmpty(addressContent)
                && (addressContent.contains(HTTP_PREFIX) || addressContent.contains(HTTPS_PREFIX));
        
        boolean rdlpValid = !StringUtils.isNullOrEmpty(nrRdlpEdit.getText().toString());
        
        return nrInspectorateLocal && addressValid && rdlpValid;
    }
    
    private SilpConfiguration getSilpConfigFromPrefs() {
        AppProperties props = AppProperties.getInstance();
        SilpConfiguration config;
        // With no saved address this returns null, and the form keeps its layout defaults.
        if (StringUtils.isNullOrEmpty(props.getSilpAddress())) {
            config = null;
        } else if (StringUtils.isNullOrEmpty(props.getSilpDbName())){
            config = new SilpConfiguration(props.getSilpAddress(), props.getSilpPort(),
                    props.getSilpLogin(), props.getSilpRdlp(),
                    Integer.valueOf(props.getSilpInspectorate()));	// dzieki temu mamy zawsze atrybut wypelniony
        } else {
            config = new SilpConfiguration(props.getSilpAddress(), props.getSilpPort(),
                    props.getSilpLogin(), props.getSilpDbName());
        }
        return config;
    }
    
    /** Zapisuje ustawienia do ustawien aplikacji.
     * Haslo nie jest zapisywane.
     * @param silpConfiguration konfiguracja np. z formularza.
     * @return true jesli zapamietane ustawienia, false jesli nie (przerwane przed zapisem)
     * 
     */
    private boolean putSilpConfigToPrefs(SilpConfiguration silpConfiguration) {
    	boolean configChanged;

        if (silpConfiguration == null) {
        	configChanged = false;
        } else {
            AppProperties props = AppProperties.getInstance();
            props.setSilpAddress(silpConfiguration.getAddress());
            props.setSilpPort(silpConfiguration.getPort());
            props.setSilpLogin(silpConfiguration.getLogin());
            props.setSilpRdlp(silpConfiguration.getDbNrRdlp());
            // A null inspectorate is stored as -1, which loadSilpConfigToForm later shows as an
            // empty field.
            props.setSilpInspectorate(silpConfiguration.getDbNrInspectorate() == null ? -1 : silpConfiguration.getDbNrInspectorate());
            configChanged = true;
        }
    	
    	return configChanged;
    }//putSilpConfigToPrefs
}

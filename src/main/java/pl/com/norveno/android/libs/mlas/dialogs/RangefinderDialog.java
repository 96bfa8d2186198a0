package pl.com.norveno.android.libs.mlas.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Dialog udostępniający listę urządzeń Bluetooth i umożliwiający wyszukiwanie nowych urządzeń.
 */
public class RangefinderDialog extends DialogFragment {

	/** Adapter bluetooth */
	private BluetoothAdapter bluetoothAdapter;
	
	/** Lista bluetooth devices */
	private List<BluetoothDevice> bluetoothDevices;
	
	/** Lista bluetoothowa urządzeń */
	private ListView devicesListView;
	
	/** Adapter wiążący listę BluetoothDevice a pola wyświetlające nazwę i adres w liście urządzeń bluetooth */
	private BluetoothDevicesAdapter bluetoothDevicesAdapter;
	
	/** Wskaźnik postępu wyszukiwania */
	private ProgressBar bSearchProgress;
	
	/** Tekst wyszukiwania */
	private TextView bSearchText;
	
	/** 
	 * Czy zarejestrowany jest broadcast znajdujący nowe urządzenia.
	 * <p>Potrzebne do odrejestrowywania broadcastu po opuszczeniu aktywności.  
	 */
	private boolean receiverRegistered = false;
	
	/** Obsługa zdarzenia klinięcia w pozycję listy urządzeń */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        // Discovery is cancelled first so the radio stops scanning once a device is chosen. Name
        // and address are read back from the row views, so the ids here must match the ones filled
        // in getView.
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {

            // A device has been picked, stop discovery
            bluetoothAdapter.cancelDiscovery();

            // Get the device name and address from the row views
        	TextView deviceName = (TextView) v.findViewById(R.id.bluetooth_device_deviceName);
            TextView deviceAddress = (TextView) v.findViewById(R.id.bluetooth_device_deviceAddress);
            
            // Add address to settings
            addAddressToPrefs(deviceAddress.getText().toString());
            
            // Dismissing also runs onDismiss, which cancels discovery again; only the address has
            // been saved to the settings by this point.
            Dialog dialog = getDialog();
            dialog.dismiss();
            
            // The device name is inserted into picked_prefix by getString; the toast goes to the
            // activity, so it stays visible after the dialog is gone.
            Toast.makeText(getActivity(), String.format(getString(R.string.picked_prefix,deviceName.getText().toString())), Toast.LENGTH_SHORT).show();
            
        }
	};
	
	/** Obsługa znalezienia nowego urządzenia (dodaje je do listy) */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// One receiver serves both registered actions, ACTION_FOUND and ACTION_DISCOVERY_FINISHED.
		// Bonded devices are skipped because startBluetoothSearch has already listed all of them;
		// without the check they would appear twice.
		public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Paired devices are already on the list
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            	// Added through the UI thread, so the list and notifyDataSetChanged are never
            	// touched from another thread.
            	addItemToAdapter(device);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        	// Only the progress indicator is hidden; the devices found stay on the list.
        	setSearchingGui(false);
          
      }
		};
	};

	/**
	 * Order matters: the progress and text views and the adapter must exist before
	 * startBluetoothSearch, which shows the indicator and adds bonded devices straight away.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    View view = inflater.inflate(R.layout.rangefinder_settings,null);
	    builder.setTitle(getString(R.string.layerMeasurementTool_settings_rangefinder)); 
	    
	    // Przycisk zamykający
	    builder.setNeutralButton(R.string.close, null);
	    
	    // Referencje do wyszukiwania
	    devicesListView = (ListView) view.findViewById(R.id.rangefinder_settings_bluetoothList);
	    devicesListView.setOnItemClickListener(mDeviceClickListener);
	    bSearchProgress = (ProgressBar) view.findViewById(R.id.rangefinder_settings_searchProgress);
	    bSearchText = (TextView) view.findViewById(R.id.rangefinder_settings_searchText);
	    
	    // Obsługa listy Bluetooth urządzeń
	    bluetoothDevices = new ArrayList<BluetoothDevice>();
	    bluetoothDevicesAdapter = new BluetoothDevicesAdapter(bluetoothDevices);
	    // The stored address is read once, when the dialog is built. A matching row is
	    // highlighted; a null or unknown address highlights nothing.
	    bluetoothDevicesAdapter.setSelectedAddress(getAddressFromPrefs());
	    devicesListView.setAdapter(bluetoothDevicesAdapter);
	    
	    // Rozpocznij wyszukiwanie urządzeń
        startBluetoothSearch();
	    
	    builder.setView(view);
	    AlertDialog dialog = builder.create();
	    // Touching outside cancels the dialog, which goes through onCancel and so also stops
	    // discovery.
	    dialog.setCanceledOnTouchOutside(true);
	    
	    return dialog;
	}//onCreateDialog
	
	/** Dialog wywoływany do anulowania (i zamknięcia) */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Zastopuj bluetooth, gdyby jeszcze wyszukiwało
		if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
		// The dialog can close by cancel (back, touch outside) or by dismiss (close button, device
		// picked), so both paths stop discovery. The adapter is null until startBluetoothSearch
		// has run.
		super.onCancel(dialog);
	}
	
	/** Dialog wywoływany do schowania */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Zastopuj bluetooth, gdyby jeszcze wyszukiwało
		if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
		super.onDismiss(dialog);
	}
	
	/** Aktywność wznawiana */
	@Override
	public void onStart() {
		super.onStart();
		
		// Zarejestruj ponownie broadcast po powrocie do aktywności
		if (bluetoothAdapter != null && !receiverRegistered) {
			getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
			getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			receiverRegistered = true;
			// Discovery may have finished while the receiver was unregistered
			if (!bluetoothAdapter.isDiscovering()) {
				setSearchingGui(false);
			}
		}
	}
	
	/** Aktywność zatrzymywana */
	@Override
	public void onStop() {
		
		// Odrejestruj broadcast odbierający znalezione urządzenia 
		if (receiverRegistered) {
			// The flag guards against a second unregister, which throws IllegalArgumentException
			// for a receiver that is not registered. One call removes both filters registered for
			// mReceiver.
			getActivity().unregisterReceiver(mReceiver);
			receiverRegistered = false;
		}
		
		super.onStop();
	}
	
	/**
	 * Rozpocznij wyszukiwanie urządzeń Bluetooth.
	 * <p>Wylistuj sparowanane. Zainicjalizuj bluetootha. Zarejestruj obsługę znalezienia urządzenia.
	 * Uruchom wyszukiwanie.
	 */
	private void startBluetoothSearch() {

	        // Show indicator that we are searching
	        setSearchingGui(true);
		
	        // Kept in a field so the item click and the close handlers can cancel discovery.
	        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        
	        // Get a set of currently paired devices
	        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
	    
	        // Register for broadcasts when a device is discovered
	        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	        // The same receiver is registered twice with separate filters; it tells the two
	        // actions apart by the intent action.
	        getActivity().registerReceiver(mReceiver, filter);
	        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		    getActivity().registerReceiver(mReceiver, filter);
		    // Set right after registering so that onStop knows to unregister.
		    receiverRegistered  = true;
	    
	        // If there are paired devices
	        if (pairedDevices.size() > 0) {
	            // Loop through paired devices
	            for (BluetoothDevice device : pairedDevices) {
	            	// Bonded devices are listed before discovery starts, so they always come first
	            	// in the list.
	            	addItemToAdapter(device);
	            }
	        }
	        
	        // Discovery runs after the receiver is registered, so no ACTION_FOUND broadcast is
	        // missed.
	        doDiscovery();
	}//startBluetoothSearch
	
	/**
	 * Dodaj adres urządzenia do ustawień.
	 * @param newAddress nowy(wybrany przez użytkownika)
	 */
	private void addAddressToPrefs(String newAddress) {
		
		// Only the address is persisted; the device name is not stored.
		AppProperties.getInstance().setMeasurementToolLastRangeFinderAddress(newAddress);
	
	}//addAddressToPrefs
	
	/**
	 *Wczytaj zapisany adres dalmierza.
	 *@return zapisany adres
	 */
	private String getAddressFromPrefs() {
		String lastAdress = "";
		AppProperties props = AppProperties.getInstance();
		lastAdress = props.getmeasurementToolLastRangeFinderAddress();
		
		return lastAdress;
	}//getAddressFromPrefs
	
	/**
	 * Ustawia wygląd elementów okna w zależności od aktywnosci wyszukiwania
	 * @param searchingActive true, jesli jest w trakcie wyszukiwania
	 */
	private void setSearchingGui(boolean searchingActive) {
		// GONE rather than INVISIBLE, so the hidden indicator takes no space above the list.
		if (searchingActive) {
			bSearchProgress.setVisibility(View.VISIBLE);
			bSearchText.setVisibility(View.VISIBLE);
		} else {
			bSearchProgress.setVisibility(View.GONE);
			bSearchText.setVisibility(View.GONE);
		}
	}//setSearchingGui
	
	/**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {

        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering()) {
        	// A scan already running is cancelled so that startDiscovery begins a fresh one.
        	bluetoothAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        if (!bluetoothAdapter.startDiscovery()) {
        	// Discovery did not start, so no finished broadcast will arrive
        	setSearchingGui(false);
        }
            
    }//doDiscovery
    
    /**
     * Wiązanie danych z widokami.
     */
    public static class ViewHolder {
    	/**
    	 * Stored as the row's tag so recycled rows reuse these views without findViewById.
    	 */
    	public TextView deviceNameText;
    	public TextView deviceAddressText;
    }//ViewHolder
	
    
    /**
     * Adapter listy bluetoothowych urządzeń wiążący dane {@link BluetoothDevice} z polami text w liście.
     */
    private class BluetoothDevicesAdapter  extends BaseAdapter {
        
    	private LayoutInflater mInflater;
    	
        private List<BluetoothDevice> bluetoothDevices;
        
        private String selectedAddress;
        
        /** Tło pola listy - do przywracania normalnego. */
        private Drawable originalBackground;
        
        /**
         * The list instance is shared with the dialog; items added by addItemToAdapter show up
         * after notifyDataSetChanged.
         */
        public BluetoothDevicesAdapter(List<BluetoothDevice> bluetoothDevices) {
        	this.bluetoothDevices = bluetoothDevices;
        	mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Ustawia adres Bluetooth do podświetlenia(jako wybrany)
         * @param address wybrane
         */
        public void setSelectedAddress(String address) {
        	this.selectedAddress = address;
        }
        
        @Override
        public int getCount() {
                return bluetoothDevices.size();
        }
        @Override
        public Object getItem(int position) {
                return bluetoothDevices.get(position);
        }
        @Override
        public long getItemId(int position) {
                // Every row reports id 0, so the click listener reads the row's views rather than
                // relying on the id.
                return 0;
        }
        
        /**
         * A new row starts with the layout background and is only given the highlight. A recycled
         * row may have shown the selected device, so it is set one way or the other every time.
         * setBackground exists from API 16; older versions use setBackgroundDrawable.
         */
        @SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
                
                if(convertView == null) {
                        ViewHolder holder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.bluetooth_device_row2, null);
                        // Captured from the most recently inflated row and used to undo the
                        // highlight on recycled rows.
                        originalBackground = convertView.getBackground();
                        
                        holder.deviceNameText = (TextView) convertView.findViewById(R.id.bluetooth_device_deviceName);
                        holder.deviceAddressText = (TextView) convertView.findViewById(R.id.bluetooth_device_deviceAddress);
                    
                        holder.deviceNameText.setText(bluetoothDevices.get(position).getName());
                        holder.deviceAddressText.setText(bluetoothDevices.get(position).getAddress());
                    
                        if (bluetoothDevices.get(position).getAddress().equals(selectedAddress)) {
                        	if(Build.VERSION.SDK_INT >= 16) {
                        		convertView.setBackground(getResources().getDrawable(R.drawable.selected_background_colordrawable));
                        	} else {
                        		convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_background_colordrawable));
                        	};
                        }//if

                        convertView.setTag(holder);
                        
                } else {
                	ViewHolder holder = (ViewHolder) convertView.getTag();
                	
                    holder.deviceNameText.setText(bluetoothDevices.get(position).getName());
                    holder.deviceAddressText.setText(bluetoothDevices.get(position).getAddress());
                    
                    if (bluetoothDevices.get(position).getAddress().equals(selectedAddress)) {
                    	if(Build.VERSION.SDK_INT >= 16) {
                    		convertView.setBackground(getResources().getDrawable((R.drawable.selected_background_colordrawable)));
                    	} else {
                    		convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_background_colordrawable));
                    	};
                    } else {
                    	// Restores the layout background so the highlight does not stay on a
                    	// reused row.
                    	if(Build.VERSION.SDK_INT >= 16) {
                    		convertView.setBackground(originalBackground);
                    	} else {
                    		convertView.setBackgroundDrawable(originalBackground);
                    	};
                    }//if else
                }//else
                
                return convertView;
        }
    }//BluetoothDevicesAdapter


    /**
     * Dodaj nowy {@link BluetoothDevice} do adaptera.
     * <p>Powoduje odświeżenie {@link ListView} devicesListView zawierającego nowe urządzenie.
     * @param dev dodawane {@link BluetoothDevice}
     */
    private void addItemToAdapter(BluetoothDevice dev) {
    	// runOnUiThread runs the block at once when already on the UI thread and posts it
    	// otherwise. The device goes into the runnable and is read back through getParam.
    	getActivity().runOnUiThread(new RunnableWithParam<BluetoothDevice>(dev) {
			
			@Override
			public void run() {
				bluetoothDevices.add(getParam());
				bluetoothDevicesAdapter.notifyDataSetChanged();
			}
		});
    }//addItemToAdapter

}//RangefinderDialog

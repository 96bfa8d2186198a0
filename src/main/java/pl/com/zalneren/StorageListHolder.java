/*
 * Holds references to the views of one storage list row: two layouts, an info icon, and text views
 * for the address, sub-stock number and assortment group. It also has title and value pairs for
 * length, diameter, conversion, a second storage value and the document type. It has no logic;
 * callers assign and read the public fields directly.
 */
package pl.com.zalneren;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class StorageListHolder {
   public LinearLayout fullLayout;
   public RelativeLayout layout;
   public ImageView ivListInfo;
   public TextView tvStorageAddress; 
   public TextView tvSubStockNr; 
   public TextView tvAssortGroup; 
   public TextView tvStorageListRowLengthTitle; 
   public TextView tvStorageListRowLength;
   public TextView tvStorageListRowDiameterTilte;
   public TextView tvStorageListRowDiameter;
   public TextView tvStorageListRowConversionTilte; 
   public TextView tvStorageListRowConversion;
   public TextView tvStorageListRowStorageSecondTiltle; 
   public TextView  tvStorageListRowStorageSecond;
   public TextView tvStorageListRowNumberOdDays;
   public TextView tvStorageListRowStorage;
   public TextView tvStorageListRowDocumentTypeTiltle;
   public TextView tvStorageListRowDocumentType;
   public TextView tvStorageListRowDate;
}

/*
 * Holds one storage stock record and passes it between Android components as a Parcelable.
 * writeToParcel writes all fifteen fields in a fixed order, and the Parcel constructor reads them
 * back in that same order. The two must always change together: a parcel carries no field names,
 * so any mismatch puts values in the wrong fields or misreads their types.
 */
package pl.com.zalneren;

import android.os.Parcel;
import android.os.Parcelable;

public class  StorageItem implements Parcelable {
	
	
	  /**
	   * Android uses this creator to rebuild items, and arrays of them, from a parcel.
	   */
	  public static final Parcelable.Creator<StorageItem> CREATOR = new Parcelable.Creator<StorageItem>() {
          public StorageItem createFromParcel(Parcel in) {
              return new StorageItem(in);
          }

          public StorageItem[] newArray(int size) {
              return new StorageItem[size];
          }
      };

	/**
	 * The fields are package-private, so classes in this package can read and change them
	 * directly; outside it, number_of_notes and species_cd are the only fields with setters.
	 */
	String adress_forest;
	String stock_nr; 
	String orig_document_nr;
	String wood_dat; 
	String sub_stock_nr;
	 float stock_qty; 
	String art_nr; 
	String assort_cd; 
	float tree_length;
	int dm; 
	float unit_conv_factor; 
	
	int stock_log_qty;
	int number_of_notes;
	int arodes_int_num;
	String species_cd;
	

	/**
	 * Each parameter is stored in the field of the same name without any checks, so null strings
	 * and negative numbers are kept as given.
	 */
	public StorageItem(String adress_forest, String stock_nr, String orig_document_nr,
			String wood_dat, String sub_stock_nr, float stock_qty, String art_nr,
			String assort_cd, float tree_length, int dm, float unit_conv_factor, 
			int stock_log_qty, int number_of_notes, int arodes_int_num, String species_cd) {
		
		this.adress_forest = adress_forest;
		this.stock_nr = stock_nr;
		this.orig_document_nr = orig_document_nr;
		this.wood_dat =wood_dat;
		this.sub_stock_nr = sub_stock_nr;
		this.stock_qty = stock_qty;
		this.art_nr  = art_nr;
		this. assort_cd =  assort_cd;
		this.tree_length =tree_length;
		this.dm = dm;
		this.unit_conv_factor = unit_conv_factor;
		this.stock_log_qty=stock_log_qty;
		this.number_of_notes=number_of_notes;
		this.arodes_int_num= arodes_int_num;
		this.species_cd= species_cd;
	
	}

	/**
	 * Null strings survive the round trip, because Parcel writes and reads them as null.
	 */
	public StorageItem(Parcel parcel) {
		 adress_forest =  parcel.readString();
		 stock_nr =parcel.readString(); 
		 orig_document_nr=parcel.readString();
		 wood_dat=parcel.readString(); 
		 sub_stock_nr=parcel.readString();
		 stock_qty= parcel.readFloat(); 
		 art_nr =parcel.readString(); 
		 assort_cd=parcel.readString(); 
		 tree_length=parcel.readFloat();
		 dm=parcel.readInt(); 
		 unit_conv_factor=parcel.readFloat();
		
		stock_log_qty =parcel.readInt();
		 number_of_notes=parcel.readInt();;
		 arodes_int_num=parcel.readInt();
		 species_cd=parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(adress_forest);
		dest.writeString(stock_nr); 
		dest.writeString(orig_document_nr);
		dest.writeString( wood_dat); 
		dest.writeString(sub_stock_nr);
		dest.writeFloat(stock_qty); 
		dest.writeString( art_nr); 
		dest.writeString(assort_cd); 
		dest.writeFloat( tree_length);
		dest.writeInt( dm); 
		dest.writeFloat(unit_conv_factor);  
		
		dest.writeInt(stock_log_qty);
		dest.writeInt(number_of_notes);
		dest.writeInt(arodes_int_num);
		dest.writeString(species_cd);
		

	}

    public String getAdressForest(){
	return adress_forest;
}
  public String getStockNr(){
	return stock_nr;
}
  public String getOrigDocumentNr(){
	return orig_document_nr;
}
  public String getWoodDat(){
	return wood_dat;
}
  public String getSubStockNr(){
	return sub_stock_nr;
}
  
  public float getStockQty(){
	return stock_qty;
}
  public String getArtNr(){
	return art_nr;
}
  public String getAssortCd(){
	return assort_cd;
}
  
  public float getTreeLength(){
	return tree_length;
}
  
  public int getDM(){
	return dm;
}
  public float getUnitConvFactor(){
      return unit_conv_factor;
  }
  public int getStockLogQty(){
	      return stock_log_qty;
 }
  public int getNumberOfNotes(){
	return number_of_notes;
}

  
  public void setNumberOfNotes(int number){
	this.number_of_notes =number;
}

  public int getArodesIntNum(){
	     return arodes_int_num;
  }
  public void setSpecies_cd(String speciesCd) {
	species_cd = speciesCd;
}
  public String getSpeciesCd(){
      return species_cd;
}
}

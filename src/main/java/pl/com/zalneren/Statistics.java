/*
 * Builds a stock summary screen from the items returned by StorageList.getStorageList(): a total
 * quantity, per-assortment totals and per species-and-assortment totals. All of it happens once in
 * onCreate, which writes the results as newline-joined text into TextViews. Assortment codes sort
 * by first letter in the order W, S, M, K, Z, then any other letter by character code, and codes
 * with the same letter compare by the rest of the string. Species pairs sort by species code
 * first, then by the same assortment rule. Quantities are rounded to two decimals, half up, and
 * get the unit string appended.
 */
package pl.com.zalneren;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import pl.com.jalrovia.R;

/**
 * strona wyswietlajaca dane dotyczace stanu magazynu - masy ogolenj, masey
 * poszczegolnych asortymentow oraz masy poszczegolnych gatunkow wraz z
 * asortymentami
 * 
 */
public class Statistics extends Activity {
	Bundle extras;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statistics);

		// The loops below read this local list, filled once here, rather than calling
		// getStorageList again.
		ArrayList<StorageItem> list = new ArrayList<StorageItem>();
		list.addAll(StorageList.getStorageList());
		// Running total as a float; it is turned into a BigDecimal only at display time.
		float mass = 0;
		Map<String, Float> as = new HashMap<String, Float>();
		for (StorageItem s : list) {
			mass = mass + s.stock_qty;
			//dodanie do masy wartosic porz stan
			if (as.containsKey(s.getAssortCd())) {
				//jesli mapa zawiera klucz
				float assortMass = as.get(s.getAssortCd()).floatValue();
				//przypisuje pod zmienna wartosc tego klucza
				as.put(s.getAssortCd(), s.getStockQty() + assortMass);

				//doddaje do wartosci klucza
			} else
				as.put(s.getAssortCd(), s.getStockQty());
			//pprzypisuje aktualna wartosc pod klucz
		}
		// Compares by first character with a fixed priority, so keys must have at least one
		// character. For example, "W10" vs "S2" gives -1 because first is 'W', and "W10" vs "W9"
		// compares "10" with "9" as strings, giving W10 first. Two different keys never return 0,
		// so all keys from the map survive the putAll.
		Map<String, Float> treeAS = new TreeMap<String, Float>(
				new Comparator<String>() {
					//dynamiczna klasa do porownywania dwoch stringow
					//(uzywane jest to dla lepszego sortowania)

			@Override
			public int compare(String first, String second) {
				int result = 0;
				if (first.charAt(0) == second.charAt(0)) {
					result = first.substring(1).compareTo(second.substring(1));

				} else {
					if (first.charAt(0) == 'W')
						result = -1;
					else if (second.charAt(0) == 'W')
						result = 1;
					else if (first.charAt(0) == 'S')
						result = -1;
					else if (second.charAt(0) == 'S')
						result = 1;
					else if (first.charAt(0) == 'M')
						result = -1;
					else if (second.charAt(0) == 'M')
						result = 1;
					else if (first.charAt(0) == 'K')
						result = -1;
					else if (second.charAt(0) == 'K')
						result = 1;
					else if (first.charAt(0) == 'Z')
						result = -1;
					else if (second.charAt(0) == 'Z')
						result = 1;
					else
						result = first.charAt(0) - second.charAt(0);

				}

				return result;
			}

		});
		treeAS.putAll(as);
		// The float is widened to double here, so the exact binary value is kept until the scale
		// is set to two places.
		BigDecimal massOfAllAssort = new BigDecimal(mass);

		massOfAllAssort = massOfAllAssort.setScale(2, BigDecimal.ROUND_HALF_UP);
		String assortCdTitles = "";
		String assortCdValues = "";
		for (Map.Entry<String, Float> entry : treeAS.entrySet()) {
			assortCdTitles += entry.getKey() + "   \n";
			// Going through Float.toString gives the short decimal form, e.g. 0.1f becomes "0.1",
			// before rounding to two places.
			BigDecimal value = new BigDecimal(Float.toString(entry.getValue()));
			value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
			assortCdValues += value + " " + getString(R.string.unit_m3) + "\n";
		}

		TextView mass1 = (TextView) findViewById(R.id.tvStorageStatisticsMass);//ustawia w 3 polach
		mass1.setText(String.valueOf(massOfAllAssort));
		TextView assortCd = (TextView) findViewById(R.id.tvStorageStatisticsAssortMassLabels);
		assortCd.setText(assortCdTitles);
		TextView assortCdMass = (TextView) findViewById(R.id.tvStorageStatisticsAssortMass);
		assortCdMass.setText(assortCdValues);
		// Keyed by SpeciesCdAndAssort.toString(), species and assortment joined by a tab, so each
		// pair gets one entry.
		Map<String, SpeciesCdAndAssort> gatunekAssortyment = new HashMap<String, SpeciesCdAndAssort>();

		//robi mapa
		for (StorageItem s : list) {
			SpeciesCdAndAssort item = new SpeciesCdAndAssort(s.getSpeciesCd(),
					s.getAssortCd(), s.getStockQty());
			// For a repeated pair the old total is added into the new item before put replaces the
			// entry. For example, two items of the same pair with 2.5 and 1.5 end as 4.0.
			if (gatunekAssortyment.containsKey(item.toString())) {

				float assortMass = gatunekAssortyment.get(item.toString()).getStockQty();
				item.setStockQty(item.getStockQty() + assortMass);

			}

			gatunekAssortyment.put(item.toString(), item);

		}
		// The comparator looks keys up in gatunekAssortyment, so only keys present in that map may
		// go into sorted_map.
		ValueComparator bvc = new ValueComparator(gatunekAssortyment);
		TreeMap<String, SpeciesCdAndAssort> sorted_map = new TreeMap<String, SpeciesCdAndAssort>(
				bvc);
		sorted_map.putAll(gatunekAssortyment);
		String speciesCdString = "";
		String speciesCdAssort = "";
		String speciesAndAssortMass = "";
		// The three strings gain one line per entry in the same order, so the three TextViews line
		// up row by row.
		for (Map.Entry<String, SpeciesCdAndAssort> entry : sorted_map.entrySet()) {
			speciesCdString += entry.getValue().getSpeciesCd() + "\n";
			speciesCdAssort += entry.getValue().getAssortCd() + "   " + "\n";
			BigDecimal value = new BigDecimal(Float.toString(entry.getValue()
					.getStockQty()));
			value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
			speciesAndAssortMass += value + " " + getString(R.string.unit_m3)
					+ "\n";
		}
		TextView speciesCd = (TextView) findViewById(R.id.tvStorageStatisticsSpeciesCd);
		TextView assortCdToSpeciesMass = (TextView) findViewById(R.id.tvStorageStatisticsAssort);
		TextView speciesAndAssortMassValue = (TextView) findViewById(R.id.tvStorageStatisticsSpeciesCdAndAssortCdMass);
		speciesCd.setText(speciesCdString);
		assortCdToSpeciesMass.setText(speciesCdAssort);
		speciesAndAssortMassValue.setText(speciesAndAssortMass);
	}

	//wewnetrzna klasa do tworzenia instancji dla gatunku i asortymentu oraz jego stanu
	private class SpeciesCdAndAssort {
		String species_cd;
		String assort_cd;
		float stockQty;

		SpeciesCdAndAssort(String species_cd, String assort_cd, float stockQty) {
			this.species_cd = species_cd;
			this.assort_cd = assort_cd;
			this.stockQty = stockQty;
		}

		public String getSpeciesCd() {
			return this.species_cd;
		}

		public String getAssortCd() {
			return this.assort_cd;
		}

		public float getStockQty() {
			return this.stockQty;
		}

		public void setStockQty(float stockQty) {
			this.stockQty = stockQty;
		}

		public String toString() {
			return this.species_cd + "\t" + this.assort_cd;
		}
	}

	//porownuje klucze wedlug gatunku, a potem wedlug asortymentu
	class ValueComparator implements Comparator<String> {
		Map<String, SpeciesCdAndAssort> base;

		public ValueComparator(Map<String, SpeciesCdAndAssort> base) {
			this.base = base;
		}

		/**
		 * Species codes decide first; only equal species fall through to the assortment rule,
		 * which matches the comparator used for treeAS. For example, species "BK" vs "DB" gives -1
		 * with no assortment check. The result is 0 only when both species and assortment are
		 * equal, which means the same key.
		 */
		public int compare(String first, String second) {
			int result = 0;
			if (base.get(first).getSpeciesCd()
					.compareTo(base.get(second).getSpeciesCd()) == 0) {
				if (base.get(first).getAssortCd().charAt(0) == base.get(second)
						.getAssortCd().charAt(0)) {
					result = base.get(first).getAssortCd().substring(1)
							.compareTo(base.get(second).getAssortCd().substring(1));
					//porownuje dwa stringi bez liter asortymentu
				} else {
					if (base.get(first).getAssortCd().charAt(0) == 'W')
						result = -1;
					else if (base.get(second).getAssortCd().charAt(0) == 'W')
						result = 1;
					else if (base.get(first).getAssortCd().charAt(0) == 'S')
						result = -1;
					else if (base.get(second).getAssortCd().charAt(0) == 'S')
						result = 1;
					else if (base.get(first).getAssortCd().charAt(0) == 'M')
						result = -1;
					else if (base.get(second).getAssortCd().charAt(0) == 'M')
						result = 1;
					else if (base.get(first).getAssortCd().charAt(0) == 'K')
						result = -1;
					else if (base.get(second).getAssortCd().charAt(0) == 'K')
						result = 1;
					else if (base.get(first).getAssortCd().charAt(0) == 'Z')
						result = -1;
					else if (base.get(second).getAssortCd().charAt(0) == 'Z')
						result = 1;
					else
						result = base.get(first).getAssortCd().charAt(0)
								- base.get(second).getAssortCd().charAt(0);
					//sortowanie wedlug asortymentu
				}
			} else {
				//sortowanie wedlug gatunku
				if (base.get(first).getSpeciesCd()
						.compareTo(base.get(second).getSpeciesCd()) > 0) {
					// Species are compared by compareTo, but only its sign is kept, as 1 or -1.
					result = 1;
				} else
					result = -1;
			}
			return result;

		}

	}
}

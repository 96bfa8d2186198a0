/*
 * Lists the kinds of data an import can request, each with a request code and four flags:
 * selected, visible, dateNeeded and availableInUpdate. Three static helpers each scan values() in
 * declaration order and return a new list of the constants whose flags match.
 */
package pl.com.norveno.android.amldata.silp;

import java.util.ArrayList;

public enum SilpImportOptions {
  /**
   * The only constant with an empty code; it is selected by default and visible, but not offered
   * in updates.
   */
  TAKSACYJNY("", true, true, false, false),
  EWIDENCJA("ewidencja", false, true, false, false),
  PLANY("plany", false, true, true, true),
  POZYSKANIE("pozyskanie", false, true, true, true),
  MAGAZYN("magazyn", false, true, true, true),
  PLANYPROJ("planyProj", false, true, false, true),
  CZYNNOSCI("czynnosci", false, true, true, false),
  SZACUNKI("szacunki", false, true, true, false),
  ZLECENIA("zlecenia", false, true, true, true),
  ZESTAWIENIA("zestawienia", false, true, true, true),
  /**
   * The last two constants are selected but hidden, so they appear in getSelected and never in
   * getVisible or getUpdateOptions.
   */
  NEWVERSION("newVersion", true, false, false, true),
  NOINDEX("noindex", true, false, false, true);

  public final String code;
  public final boolean selected;
  public final boolean visible;
  public final boolean dateNeeded;
  public final boolean availableInUpdate;

  private SilpImportOptions(String code, boolean selected, boolean visible,
      boolean dateNeeded, boolean availableInUpdate) {
    this.code = code;
    this.selected = selected;
    this.visible = visible;
    this.dateNeeded = dateNeeded;
    this.availableInUpdate = availableInUpdate;
  }

  public static ArrayList<SilpImportOptions> getVisible() {
    ArrayList<SilpImportOptions> result = new ArrayList<SilpImportOptions>();
    for (SilpImportOptions o : SilpImportOptions.values()) {
      if (o.visible) {
        result.add(o);
      }
    }
    return result;
  }

  /**
   * With the flags above this returns TAKSACYJNY, NEWVERSION and NOINDEX.
   */
  public static ArrayList<SilpImportOptions> getSelected() {
    ArrayList<SilpImportOptions> result = new ArrayList<SilpImportOptions>();
    for (SilpImportOptions o : SilpImportOptions.values()) {
      if (o.selected) {
        result.add(o);
      }
    }
    return result;
  }

  /**
   * Needs both flags, so the hidden NEWVERSION and NOINDEX are left out despite availableInUpdate;
   * the result is PLANY, POZYSKANIE, MAGAZYN, PLANYPROJ, ZLECENIA and ZESTAWIENIA.
   */
  public static ArrayList<SilpImportOptions> getUpdateOptions() {
    ArrayList<SilpImportOptions> result = new ArrayList<SilpImportOptions>();
    for (SilpImportOptions o : SilpImportOptions.values()) {
      if (o.availableInUpdate && o.visible) {
        result.add(o);
      }
    }
    return result;
  }
}

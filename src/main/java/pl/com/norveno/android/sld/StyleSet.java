package pl.com.norveno.android.sld;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Process-wide registry of parsed style rules, keyed by layer name, plus a list of point geometry
 * names.
 */
public class StyleSet {

    /**
     * StyleSet object
     */
    private static StyleSet mInstance = null;
    /**
     * check if styles loaded
     */
    private boolean stylesLoaded = false;
    /**
     * check if styles needs refresh
     */
    private boolean stylesNeedsRefresh = true;

    /**
     * Hashtable for styles
     * Style name is name of layer and it
     * is not path of sld file.
     */
    private Hashtable<String, List<Rule>> styles;

    /**
     * List of point geometry names (AML points)
     */
    private List<String> amlPoints;


    private StyleSet() {
        this.styles = new Hashtable<>();
        this.amlPoints = new ArrayList<>();
    }

    /**
     * Created lazily on the first call. Every later call returns the same instance.
     */
    public static StyleSet getInstance() {
        if (mInstance == null) {
            mInstance = new StyleSet();
        }
        return mInstance;
    }

    /**
     * Resets stylesLoaded but leaves stylesNeedsRefresh as it is.
     */
    public void clearStyleSet() {
        stylesLoaded = false;
        styles.clear();
        amlPoints.clear();
        // The old containers are emptied and then replaced. A list obtained from getAMLPoints
        // earlier ends up empty and no longer receives additions.
        styles = new Hashtable<>();
        amlPoints = new ArrayList<>();
    }

    /**
     * checks if style is loaded
     * @return bool value
     */
    public boolean isStylesLoaded() {
        return stylesLoaded;
    }

    /**
     * sets whether styles are loaded
     * @param stylesLoaded
     */
    public void setStylesLoaded(boolean stylesLoaded) {
        this.stylesLoaded = stylesLoaded;
    }

    /**
     * check if style need refresh
     * @return bool value
     */
    public boolean isStylesNeedsRefresh() {
        return stylesNeedsRefresh;
    }

    /**
     * sets style need refresh
     * @param needsRefresh
     */
    public void setStylesNeedsRefresh(boolean needsRefresh) {
        this.stylesNeedsRefresh = needsRefresh;
    }

    /**
     * Adding point geometry name into list
     * @param name
     */
    public void addPointGeometry(String name) {
        amlPoints.add(name);
    }

    /**
     * get list of point geometry names
     * @return list of names
     */
    public List<String> getAMLPoints() {
        return amlPoints;
    }

    /**
     * Saves the list of rules into hashtable with key as the name of the style
     *
     * @param styleName - name of style
     * @param rules     - list of rules
     */
    public void addListOfRules(String styleName, List<Rule> rules) {
        // Replaces any rules stored under the same name. Hashtable throws NullPointerException for
        // a null name or a null list.
        styles.put(styleName, rules);
    }

    /**
     * Gets the rules list for layer
     *
     * @param styleName - layer to get rules
     * @return list of rules fro this layer
     */
    public List<Rule> getRulesOfStyle(String styleName) {
        // Returns null for an unknown layer. Hashtable throws on a null name.
        return styles.get(styleName);
    }

    /**
     * Builds one condition for each rule visible at the given scale, carrying the rule's filter
     * and its index. A missing or empty rule list gives an empty result.
     */
    public List<WhereCondition> getWhereConditionsForObjectIdentification(String layerName, int currentMapScale){
        List<WhereCondition> whereConditions = new ArrayList<>();

        List<Rule> rulez = getRulesOfStyle(layerName);

        if(rulez!=null && rulez.size()>0) {
            for (int i=0; i<rulez.size(); i++) {
                Rule currentRule = rulez.get(i);
                if (rulez.get(i).checkIfScaleFits(currentMapScale)) {
                    boolean polyWithoutFill = false;
                    // Only the first polygon symbolizer decides whether the polygon counts as
                    // filled.
                    if (!currentRule.getPolygonSymbolizers().isEmpty()) {
                        PolygonSymbolizer polygonSymbolizer = currentRule.getPolygonSymbolizers().get(0);
                        if (polygonSymbolizer.getPolygonFillPaint() != null) {

                            whereConditions.add(new WhereCondition(rulez.get(i).getRuleFilterExpression(), i, false));
                            continue;
                        }
                        else
                            polyWithoutFill = true;
                    }else if (!currentRule.getTextSymbolizers().isEmpty()) {
                        // A rule with text symbolizers only is skipped. Text combined with a line
                        // or point symbolizer is kept.
                        if (currentRule.getLineSymbolizers().isEmpty() && currentRule.getPointSymbolizers().isEmpty()) {
                            continue;
                        }
                    }

                    // i is the position in the full rule list, so skipped rules leave gaps between
                    // the indexes stored in consecutive conditions.
                    whereConditions.add(new WhereCondition(rulez.get(i).getRuleFilterExpression(), i, polyWithoutFill));
                }
            }
        }
        return whereConditions;
    }
}

/*
 * Turns the text of a search field, optionally with an operator dropdown and a unit dropdown, into
 * a SQL comparison fragment such as "<=\"5\"" or " LIKE \"ab%\"". The EditText overload of
 * getConditionOperator reads a leading operator or wildcards typed into the field, and
 * getConditionValue strips that prefix off again. The prepareCondition overloads join the two,
 * using "=" when no operator is found and returning "" for an empty value.
 * prepareConditionOperator instead applies the dropdown's operator directly to an ORMLite Where.
 */
package pl.com.norveno.android.libs.forestinfo.utils;

import android.widget.EditText;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Locale;

import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class SearchHelper {
    /**
     * Quotes are removed before testing, and the tests run in a fixed order: a leading "=" wins,
     * then "<>", then any "*" or "?" anywhere, then "<" or ">". So "<5*" gives "LIKE" and "=a*"
     * gives "=", and "<>" is checked before "<" so it is not read as "<". Plain or empty text
     * gives "".
     */
    public static String getConditionOperator(EditText field) {
        String fieldValue = field.getText().toString();
        fieldValue = fieldValue.trim().replace("'", "").replace("\"", "");

        String operator = "";

        if (fieldValue.length() > 0 && fieldValue.substring(0, 1).equals("=")){
            operator = "=";
        } else if (fieldValue.length() > 1 && fieldValue.substring(0, 2).equals("<>")){
            operator = "<>";
        } else if(fieldValue.contains("*") || fieldValue.contains("?")){
            operator = "LIKE";
        } else if(fieldValue.length() > 0 && fieldValue.substring(0, 1).equals("<")){
            if(fieldValue.length() > 1 && fieldValue.substring(1, 2).equals("=")){
                operator = "<=";
            }else{
                operator = "<";
            }
        } else if(fieldValue.length() > 0 && fieldValue.substring(0, 1).equals(">")){
            if(fieldValue.length() > 1 && fieldValue.substring(1, 2).equals("=")){
                operator = ">=";
            }else {
                operator = ">";
            }
        }

        return operator;
    }

    public static String getConditionOperator(InstantAutoComplete operator){
        String operatorText = "";
        if(operator.getText().toString().equals("=")){
            operatorText = "=";
        }else if(operator.getText().toString().equals(">")){
            operatorText = ">";
        }else if(operator.getText().toString().equals("\u2265")){
            operatorText = ">=";
        }else if(operator.getText().toString().equals("<")){
            operatorText = "<";
        }else if(operator.getText().toString().equals("\u2264")){
            operatorText = "<=";
        }
        return operatorText;
    }

    /**
     * Adds the comparison that matches the dropdown symbol to condition. For any other symbol,
     * condition is left unchanged.
     */
    public static <T> void prepareConditionOperator(InstantAutoComplete operator, Where<T,?> condition,String field, String value) throws SQLException {
        if(operator.getText().toString().equals("=")){
            condition.eq(field,value);
        }else if(operator.getText().toString().equals(">")){
            condition.gt(field, value);
        }else if(operator.getText().toString().equals("\u2265")){
            condition.ge(field,value);
        }else if(operator.getText().toString().equals("<")){
            condition.lt(field,value);
        }else if(operator.getText().toString().equals("\u2264")){
            condition.le(field,value);
        }
    }

    /**
     * Strips the "=", "<>", "<", "<=", ">" and ">=" prefixes. For example, "=abc" gives "abc" and "ab*c?" gives
     * "ab%c_" for LIKE. A lone "=" gives "".
     */
    public static String getConditionValue(EditText field) {
        String operator = getConditionOperator(field);

        String fieldValue = field.getText().toString();
        String fieldReturnValue = "";
        if (fieldValue != null) {
            fieldValue = fieldValue.trim().replace("'", "").replace("\"", "");
            if (operator.equals("=") && fieldValue.length() > 1) {
                fieldReturnValue = fieldValue.substring(1);
            } else if (operator.equals("<>") && fieldValue.length() > 2) {
                fieldReturnValue = fieldValue.substring(2);
            } else if (operator.matches("[<>]=?")) {
                // The operator's length tells how many leading characters to cut, so "<=5" keeps
                // "5". The trim below then turns "< 5" into "5".
                fieldReturnValue = fieldValue.substring(operator.length());
            } else if (operator.equals("LIKE")) {
                fieldValue = fieldValue.replace("*", "%").replace("?", "_");
                fieldReturnValue = fieldValue;
            }else {
                fieldReturnValue = fieldValue;
            }

            fieldReturnValue = fieldReturnValue.trim();
        }

        return fieldReturnValue;
    }

    /**
     * Builds a fragment to follow a column name, taking both the operator and the value from one
     * field. "abc" gives "=\"abc\"", "<=5" gives "<=\"5\"" and "ab*" gives " LIKE \"ab%\"".
     */
    public static String prepareCondition(EditText field) {
        String fieldValue = getConditionValue(field);
        String operator = getConditionOperator(field);

        if (operator.length() == 0) {
            operator = "=";
        }

        if (fieldValue.length() > 0) {
            // LIKE is a word, so it needs spaces between the column and the value
            return String.format(operator.equals("LIKE") ? " %s \"%s\"" : "%s\"%s\"", operator, fieldValue);
        }

        return "";
    }

    /**
     * The operator comes from the dropdown, but prefixes typed into the field are still stripped
     * from the value, so "=7" with "<" selected gives "<\"7\"".
     */
    public static String prepareCondition(EditText field, InstantAutoComplete operator) {
        String fieldValue = getConditionValue(field);
        String operatorText = getConditionOperator(operator);

        if (operatorText.length() == 0) {
            operatorText = "=";
        }

        if (fieldValue.length() > 0) {
            return String.format("%s\"%s\"", operatorText, fieldValue);
        }

        return "";
    }

    public static String prepareCondition(EditText field,InstantAutoComplete operator, InstantAutoComplete unit){
        String fieldValue = getConditionValue(field);
        String operatorText = getConditionOperator(operator);
        String result;

        if (operatorText.length() == 0) {
            operatorText = "=";
        }

        // The second test rejects input made only of dots, such as ".", which parseFloat cannot
        // read. Other non-numeric text makes parseFloat throw NumberFormatException to the caller.
        if (fieldValue.length() != 0 && fieldValue.replace(".","").length() != 0) {
            float fieldValueFl = Float.parseFloat(fieldValue);

            // With unit "a" the number is divided by 100, so "250" becomes "=\"2.5\"" under the
            // default operator.
            if(unit.getText().toString().equals("a")){
                fieldValueFl/= 100;
            }
            result = String.format(Locale.US, "%s\"%s\"", operatorText, String.valueOf(fieldValueFl));
        }else {
            result = "";
        }

        return result;

    }
}

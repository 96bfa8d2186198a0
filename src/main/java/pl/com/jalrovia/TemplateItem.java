/*
 * Holds one template's database id, text and numeric type; toString returns the text, so lists and
 * dialogs that call toString show the template text.
 */
package pl.com.jalrovia;

public class TemplateItem {

    int templateID;
    String text;
    int type;

    TemplateItem(int id, String t, int typ){
        templateID = id;
        text = t;
        type = typ;

    }

    public int getTemplateID(){
        return this.templateID;
    }

    public String getTemplateText(){
        return this.text;
    }

    public int getTemplateType(){
        return this.type;
    }

    public String toString() {
        return text;
    }
}

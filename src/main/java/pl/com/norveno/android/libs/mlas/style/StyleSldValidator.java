/*
 * Decides whether an SLD document can be handled by the styler by validating it against the
 * styler_validator.xsd asset, using Xerces schema validation from the mf-prefixed packages. It
 * returns true when validation completes and false when parsing or validation throws SAXException.
 * An IOException from opening the asset propagates to the caller.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import mf.javax.xml.transform.Source;
import mf.javax.xml.transform.stream.StreamSource;
import mf.javax.xml.validation.Schema;
import mf.javax.xml.validation.SchemaFactory;
import mf.javax.xml.validation.Validator;
import mf.org.apache.xerces.jaxp.validation.XMLSchemaFactory;

import org.xml.sax.SAXException;

public class StyleSldValidator {
    private static final boolean DEBUG = false;
    private static final String TAG = StyleSldValidator.class.getSimpleName();
    private static final String STYLER_VALIDATOR_FILE = "styler_validator.xsd";

    public static boolean styleSupportedByStyler(Context context, String sldXml) throws IOException {

        boolean ret = false;
        try {
            // getBytes encodes the XML with the platform's default charset.
            Source xmlFile = new StreamSource(new ByteArrayInputStream(sldXml.getBytes()));

            InputStream is = context.getAssets().open(STYLER_VALIDATOR_FILE);
            Source schemaFile = new StreamSource(is);

            SchemaFactory schemaFactory = new XMLSchemaFactory();
            Schema schema = schemaFactory.newSchema(schemaFile);
            Validator validator = schema.newValidator();
            validator.validate(xmlFile);

            // Reached only when validate throws nothing.
            ret = true;
        } catch (SAXException e) {
            // the style does not match the styler schema
        }

        return ret;
    }
}

/*
 * Compiles an XSL stylesheet once into Templates when constructed, then applies it to XML strings.
 * Each call creates a fresh Transformer and sets on it every parameter set so far. Parameters
 * persist across calls in insertion order, and setting a name again replaces its value.
 */
package in.co.torlevia.util;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Applies one XSL stylesheet, with parameters, to XML text.
 */
public class XSLTransformer {

    private final Templates templates;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    public XSLTransformer(String xslPath) throws Exception {
        // A missing or invalid stylesheet makes the constructor throw, so an instance always holds
        // compiled Templates.
        templates = TransformerFactory.newInstance().newTemplates(new StreamSource(new File(xslPath)));
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public String transform(String xml) throws Exception {
        // In JAXP, Templates may be shared across threads but a Transformer may not, so a new
        // Transformer is made for each call.
        Transformer transformer = templates.newTransformer();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            transformer.setParameter(parameter.getKey(), parameter.getValue());
        }
        StringWriter out = new StringWriter();
        // The output is collected in memory and returned whole, so the whole output is held as one
        // string.
        transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
        return out.toString();
    }
}

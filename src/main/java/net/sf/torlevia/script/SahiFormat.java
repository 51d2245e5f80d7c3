package net.sf.torlevia.script;

import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.util.Utils;

/**
 * A {@link ScriptObject} in Sahi form.
 * <ul>
 * <li>getAccessors(): one accessor a short-hand identifier, e.g. {@code _button("Login")}, {@code _button(0)};
 * with an anchor {@code _button("Login", _near(_label("User")))}.</li>
 * <li>format(): the step with the first accessor, e.g. {@code _click(_button("Login"));},
 * {@code _setValue(_textbox("user"), "x");}, or for an event without element
 * {@code _mActivateApplication("com.example", true);}; without an event, the first accessor alone
 * (no ';'); "" when nothing can be formed.</li>
 * </ul>
 */
public class SahiFormat {
    private final ScriptObject scriptObject;

    public SahiFormat(ScriptObject scriptObject) {
        this.scriptObject = scriptObject;
    }

    public ArrayList<String> getAccessors() {
        ArrayList<String> accessors = new ArrayList<String>();
        if (scriptObject == null) return accessors;
        String api = getApi(scriptObject.getType());
        if (api == null) return accessors;
        String relation = getRelation();
        for (Object identifier : toItems(scriptObject.getShortHand())) {
            if (identifier == null) continue;
            String id = formatItem(identifier);
            if (id.length() == 0) continue;
            accessors.add(api + "(" + id + (relation == null ? "" : ", " + relation) + ")");
        }
        return accessors;
    }

    public String format() {
        if (scriptObject == null) return "";
        String event = trimToNull(scriptObject.getEvent());
        String api = getApi(scriptObject.getType());
        Object value = scriptObject.getValue();
        if (api == null) {
            if (event == null) return "";
            return event + "(" + formatValues(value) + ");";
        }
        ArrayList<String> accessors = getAccessors();
        if (accessors.isEmpty()) return "";
        String accessor = accessors.get(0);
        if (event == null) return accessor;
        String values = formatValues(value);
        if (values.length() == 0 && "_setValue".equals(event)) {
            values = "\"\"";
        }
        return event + "(" + accessor + (values.length() == 0 ? "" : ", " + values) + ");";
    }

    /** The relation to the anchor, e.g. _near(_label("User")), or null when there is no anchor. */
    private String getRelation() {
        String relation = trimToNull(scriptObject.getRelationStr());
        String anchor = trimToNull(scriptObject.getAnchorString());
        if (relation != null && !relation.startsWith("null(") && !relation.endsWith("(null)")) {
            return relation;
        }
        return anchor == null ? null : "_near(" + anchor + ")";
    }

    /** The first api of a type such as "_a,_b". */
    static String getApi(String type) {
        if (type == null) return null;
        for (String part : type.split(",")) {
            String api = part.trim();
            if (api.length() > 0) return api;
        }
        return null;
    }

    private static String formatValues(Object value) {
        StringBuilder sb = new StringBuilder();
        for (Object item : toItems(value)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(formatItem(item));
        }
        return sb.toString();
    }

    /** Items of an Object[] or a List, or the single item (none for null or ""). */
    static List<Object> toItems(Object o) {
        List<Object> items = new ArrayList<Object>();
        if (o instanceof Object[]) {
            for (Object item : (Object[]) o) items.add(item);
        } else if (o instanceof List) {
            items.addAll((List<?>) o);
        } else if (o != null && !"".equals(o)) {
            items.add(o);
        }
        return items;
    }

    /** An item in step form: JSON-quoted strings as they are, other strings quoted, others as literals. */
    static String formatItem(Object item) {
        if (item == null) return "null";
        if (item instanceof String) {
            String s = (String) item;
            return ScriptObject.isQuoted(s) ? s : Utils.quote(s);
        }
        return ScriptObject.toJsonValue(item);
    }

    private static String trimToNull(String s) {
        if (s == null) return null;
        s = s.trim();
        return s.length() == 0 ? null : s;
    }
}

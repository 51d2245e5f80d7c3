/*
 * Builds a tree of UI element nodes from DOM elements, reading attributes such as class, text,
 * resource-id and bounds. It then gives each node a list of identifiers that
 * matchTypeAndIdentifier uses to find it again. Static metadata, parsed once from JSON through
 * Rhino, maps each class name to a type string and to an ordered list of identifier attributes.
 * Callers must run initIdentifierMaps first, because non-root constructors register into the
 * static allElements. Then they build a root, call init() to build the rest of the tree, and call
 * setIdentifiers() to number identifiers across all registered nodes.
 */
package in.co.torlevia.android.viewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UiObjectNode {

	/**
	 * Filled by setAttribute from the element's attributes; a node built as root leaves them at
	 * their defaults.
	 */
	private int index;
	private String resourceId;
	private String className;
	private String packageName;
	private String contentDesc;
	private String text;

	private boolean checkable;
	private boolean checked;
	private boolean clickable;
	private boolean enabled;
	private boolean focusable;
	private boolean focused;
	private boolean scrollable;
	private boolean longClickable;
	private boolean password;
	private boolean selected;

	/**
	 * Stays null unless a "bounds" attribute with exactly four numbers was parsed;
	 * getBoundsCoordinates, getPosition, contains and listProperties all dereference it.
	 */
	private Rect bounds;

	/**
	 * Looked up from classNameTypeMap and possibly a comma-separated list; null when the class has
	 * no metadata entry, which makes matchTypeAndIdentifier accept any type.
	 */
	private String sahiType;
	private Node node;
	private boolean isRoot;

	private UiObjectNode parent;
	private List<UiObjectNode> children;

	/**
	 * Last index handed out per class name; the next element of that class gets this plus one.
	 */
	private static Map<String, Integer> classNameIndexMap;
	/**
	 * Per class name, per text value, the last suffix number used, so repeated texts can be told
	 * apart.
	 */
	private static Map<String, Map<String, Integer>> classNameTextMap;

	private static Map<String, String> classNameTypeMap = new HashMap<String, String>();
	private static Map<String, List<String>> classNameAttributeMap = new HashMap<String, List<String>>();

	/**
	 * Shared by every tree and only emptied by clearARCache.
	 */
	private static Map<Integer, String[]> arCache = new HashMap<Integer, String[]>();

	/**
	 * Mixes Strings (text, possibly suffixed "[n]") and Integers (per-class index), in the order
	 * of the class's attribute list.
	 */
	private List<Object> identifiers;
	/**
	 * Non-root nodes grouped by class in construction order; this order decides which node gets
	 * "[1]" or index 1.
	 */
	private static Map<String, List<UiObjectNode>> allElements;

	static {
		initClassNameTypeMap();
	}

	/**
	 * Must run before any non-root node is built, since addElement reads allElements; it also
	 * resets the counters so a fresh tree numbers from zero.
	 */
	static void initIdentifierMaps() {
		classNameIndexMap = new HashMap<String, Integer>();
		classNameTextMap = new HashMap<String, Map<String, Integer>>();
		allElements = new HashMap<String, List<UiObjectNode>>();
	}

	/**
	 * Each JSON entry gives "qn" (class name), an optional "name" (type) and optional
	 * "attributes". Any exception is printed and stops loading, leaving entries read so far in the
	 * maps; Context.exit in finally pairs with Context.enter.
	 */
	private static void initClassNameTypeMap() {
		try {
			Context cx = Context.enter();
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			cx.setOptimizationLevel(-1);
			ScriptableObject scope = cx.initStandardObjects();
			String fileContent = Configuration.getAccessorsAndroidMetadata();
			JsonParser jp = new JsonParser(cx, scope);
			NativeArray parseValue = (NativeArray) jp.parseValue(fileContent);
			for (int i = 0; i < parseValue.size(); i++) {
				NativeObject no = (NativeObject) parseValue.get(i);
				String className = no.get("qn").toString();
				Object typeObj = no.get("name");
				// Without "name", the type is "_a" plus the text after the last dot, e.g.
				// "android.widget.Button" becomes "_aButton".
				String type = typeObj != null ? typeObj.toString() : "_a" + className.substring(className.lastIndexOf(".") + 1);
				classNameTypeMap.put(className, type);

				NativeArray attributes = (NativeArray) no.get("attributes");
				// Classes without an attributes array fall back to the default list in
				// getAttributes.
				if (attributes != null) {
					List<String> attributesList = new ArrayList<>();
					for (int j = 0; j < attributes.size(); j++) {
						// Entries must be strings; anything else throws and the outer catch ends
						// loading of the remaining entries.
						String attribute = (String) attributes.get(j);
						attributesList.add(attribute);
					}
					classNameAttributeMap.put(className, attributesList);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Context.exit();
		}
	}

	/**
	 * Copy constructor: DOM node, bounds, parent and children are shared with the source, but
	 * identifiers is a new list, so resetting the copy does not clear the source's list. The copy
	 * is not registered in allElements.
	 */
	public UiObjectNode(UiObjectNode node) {
		index = node.index;
		resourceId = node.resourceId;
		className = node.className;
		packageName = node.packageName;
		contentDesc = node.contentDesc;
		text = node.text;

		checkable = node.checkable;
		checked = node.checked;
		clickable = node.clickable;
		enabled = node.enabled;
		focusable = node.focusable;
		focused = node.focused;
		scrollable = node.scrollable;
		longClickable = node.longClickable;
		password = node.password;
		selected = node.selected;

		bounds = node.bounds;

		sahiType = node.sahiType;
		this.node = node.node;
		isRoot = node.isRoot;

		parent = node.parent;
		children = node.children;

		// Collections.copy needs a destination at least as long as the source, hence the list
		// pre-filled with nulls of the same size.
		identifiers = new ArrayList<Object>(Arrays.asList(new Object[node.identifiers.size()]));
		Collections.copy(identifiers, node.identifiers);
	}

	public UiObjectNode(Node node) {
		this(node, false);
	}

	public UiObjectNode(Node node, boolean isRoot) {
		this.node = node;
		this.isRoot = isRoot;
		children = new ArrayList<UiObjectNode>();
		identifiers = new ArrayList<Object>();
		// A root node reads no attributes, keeps a null className and sahiType, and is never
		// registered.
		if (!isRoot) {
			NamedNodeMap attributes = node.getAttributes();
			setAttributes(attributes);
			sahiType = classNameTypeMap.get(className);
			addElement();
		}
	}

	/**
	 * Leaves every field at its default, including null children and identifiers lists.
	 */
	public UiObjectNode() {
	}

	/**
	 * Groups by className, which may be null; calling this twice on one node lists it twice.
	 */
	public void addElement() {
		if (!allElements.containsKey(className)) {
			List<UiObjectNode> list = new ArrayList<UiObjectNode>();
			allElements.put(className, list);
		}
		List<UiObjectNode> list = allElements.get(className);
		list.add(this);
	}

	/**
	 * Depth-first pre-order walk: each child is registered in its constructor before its own
	 * children, so allElements lists follow document order. Text and other non-element nodes are
	 * skipped.
	 */
	public void init() {
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				UiObjectNode child = new UiObjectNode(node);
				addChild(child);
				child.init();
			}
		}
	}

	/**
	 * Clears only this node's list; the static counters keep their values.
	 */
	public void resetIdentifiers() {
		identifiers.clear();
	}

	public static void setIdentifiers() {
		setIdentifiers(allElements);
	}

	/**
	 * For each class, each attribute is applied to every element in turn, so an element's
	 * identifiers follow the attribute order. Counters persist across calls, so a second call
	 * without initIdentifierMaps continues numbering.
	 */
	public static void setIdentifiers(Map<String, List<UiObjectNode>> allElements) {
		Set<String> keySet = allElements.keySet();
		for (String className : keySet) {
			List<UiObjectNode> elements = allElements.get(className);
			List<String> attributes = getAttributes(className);
			for (String attribute : attributes) {
				for (UiObjectNode element : elements) {
					if ("text".equals(attribute)) {
						element.setTextIdentifier(element.text);
					} else if ("contentDesc".equals(attribute)) {
						element.setTextIdentifier(element.contentDesc);
					} else if ("resourceId".equals(attribute)) {
						element.setTextIdentifier(element.resourceId);
					} else if ("index".equals(attribute)) {
						// Example: three Buttons receive 0, 1 and 2 in the order they were
						// registered.
						int index = 0;
						if (classNameIndexMap.containsKey(className)) {
							index = classNameIndexMap.get(className);
							index++;
						}
						element.identifiers.add(index);
						classNameIndexMap.put(className, index);
					}
				}
			}
		}
	}
	
	/**
	 * The default list is built fresh on each call, so callers may not see changes made to an
	 * earlier copy.
	 */
	public static List<String> getAttributes(String className) {
		List<String> attributes = classNameAttributeMap.get(className);
		if (attributes == null) {
			attributes = new ArrayList<>();
			attributes.add("text");
			attributes.add("contentDesc");
			attributes.add("resourceId");
			attributes.add("index");
		}
		return attributes;
	}

	/**
	 * Null or blank values add nothing. The first occurrence of a text within a class stays plain
	 * and later ones get a suffix, e.g. two "OK" Buttons yield "OK" and "OK[1]". The same text in
	 * a different class starts over unsuffixed.
	 */
	public void setTextIdentifier(String text) {
		if (Utils.isBlankOrNull(text)) {
			return;
		}
		if (!classNameTextMap.containsKey(className)) {
			classNameTextMap.put(className, new HashMap<String, Integer>());
		}

		Map<String, Integer> textCounterMap = classNameTextMap.get(className);
		String elIdentifier;
		if (textCounterMap.containsKey(text)) {
			int index = textCounterMap.get(text);
			index++;
			textCounterMap.put(text, index);
			elIdentifier = text + "[" + index + "]";
		} else {
			textCounterMap.put(text, 0);
			elIdentifier = text;
		}

		identifiers.add(elIdentifier);
	}

	private void setAttributes(NamedNodeMap attributes) {
		int numAttributes = attributes.getLength();
		for (int i = 0; i < numAttributes; i++) {
			Node attribute = attributes.item(i);
			setAttribute(attribute.getNodeName(), attribute.getNodeValue());
		}
	}

	public boolean isRoot() {
		return isRoot;
	}

	public int getIndex() {
		return index;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getClassName() {
		return className;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getContentDesc() {
		return contentDesc;
	}

	public String getText() {
		return text;
	}

	/**
	 * Prefers text over contentDesc; an empty but non-null text still wins.
	 */
	public String getSahiText() {
		return text != null ? text : contentDesc != null ? contentDesc : null;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isClickable() {
		return clickable;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isFocusable() {
		return focusable;
	}

	public boolean isFocused() {
		return focused;
	}

	public boolean isScrollable() {
		return scrollable;
	}

	public boolean isLongClickable() {
		return longClickable;
	}

	public boolean isPassword() {
		return password;
	}

	public boolean isSelected() {
		return selected;
	}

	public Rect getBounds() {
		return bounds;
	}

	/**
	 * Order is left, top, right, bottom; requires bounds to be set.
	 */
	public int[] getBoundsCoordinates() {
		return new int[] { bounds.left, bounds.top, bounds.right, bounds.bottom };
	}

	public int[] getPosition() {
		return new int[] { bounds.left, bounds.top };
	}

	public List<Object> getIdentifiers() {
		return identifiers;
	}

	/**
	 * Unknown attribute names are ignored; a non-numeric "index" throws NumberFormatException.
	 */
	private void setAttribute(String name, String value) {
		if (name.equals("index")) {
			index = Integer.parseInt(value);
		} else if (name.equals("resource-id")) {
			resourceId = value;
		} else if (name.equals("class")) {
			className = value;
		} else if (name.equals("package")) {
			packageName = value;
		} else if (name.equals("content-desc")) {
			contentDesc = value;
		} else if (name.equals("text")) {
			text = value;
		} else if (name.equals("checkable")) {
			checkable = Boolean.parseBoolean(value);
		} else if (name.equals("checked")) {
			checked = Boolean.parseBoolean(value);
		} else if (name.equals("clickable")) {
			clickable = Boolean.parseBoolean(value);
		} else if (name.equals("enabled")) {
			enabled = Boolean.parseBoolean(value);
		} else if (name.equals("focusable")) {
			focusable = Boolean.parseBoolean(value);
		} else if (name.equals("focused")) {
			focused = Boolean.parseBoolean(value);
		} else if (name.equals("scrollable")) {
			scrollable = Boolean.parseBoolean(value);
		} else if (name.equals("longClickable")) {
			longClickable = Boolean.parseBoolean(value);
		} else if (name.equals("password")) {
			password = Boolean.parseBoolean(value);
		} else if (name.equals("selected")) {
			selected = Boolean.parseBoolean(value);
		} else if (name.equals("bounds")) {
			setBounds(value);
		}
	}

	// Parses bounds given as "[left,top][right,bottom]"
	private void setBounds(String dimensionsAsShortStr) {
		StringTokenizer strTok = new StringTokenizer(dimensionsAsShortStr,
				"[,]");
		// "[0,10][100,200]" split on '[', ',' and ']' yields 0, 10, 100, 200; any other token
		// count leaves bounds unchanged.
		if (strTok.countTokens() == 4) {
			int left = Integer.parseInt(strTok.nextToken());
			int top = Integer.parseInt(strTok.nextToken());
			int right = Integer.parseInt(strTok.nextToken());
			int bottom = Integer.parseInt(strTok.nextToken());
			bounds = new Rect(left, top, right, bottom);
		}
	}

	public void setParent(UiObjectNode parent) {
		this.parent = parent;
	}

	/**
	 * Also sets the child's parent, keeping both links consistent.
	 */
	public void addChild(UiObjectNode child) {
		children.add(child);
		child.setParent(this);
	}

	public UiObjectNode getParent() {
		return parent;
	}

	public List<UiObjectNode> getChildren() {
		return children;
	}

	public boolean contains(int x, int y) {
		return bounds.contains(x, y);
	}

	public boolean isWebView() {
		return "android.webkit.WebView".equals(className);
	}

	/**
	 * The type must appear in the comma-separated sahiType, unless sahiType is null. An exact
	 * match uses List.contains, so an Integer only matches an Integer. A string wrapped in slashes
	 * is treated as a regular expression: the slashes are stripped and ".*" is added on both
	 * sides, so "/Sub/" matches "Submit[1]".
	 */
	public boolean matchTypeAndIdentifier(String type, Object identifier) {
		if (type != null && identifier != null && (sahiType == null || Arrays.asList(sahiType.split(",")).contains(type))) {
			boolean matches = false;

			if (identifiers == null) {
				return matches;
			}

			if (identifiers.contains(identifier)) {
				matches = true;
			}

			if (identifier instanceof String) {
				String identifier2 = (String) identifier;
				boolean isRegExp = identifier2.startsWith("/") && identifier2.endsWith("/");
				if (isRegExp) {
					identifier2 = identifier2.substring(1, identifier2.length() - 1);
					identifier2 = ".*" + identifier2 + ".*";
					for (Object elementIdentifier : identifiers) {
						if (elementIdentifier instanceof String) {
							String elementIdentifier2 = (String) elementIdentifier;
							if (elementIdentifier2.matches(identifier2)) {
								matches = true;
							}
						}
					}
				}
			}

			return matches;
		}
		return false;
	}

	public String listProperties() {
		String properties = "";
		properties += "resourceId = " + resourceId;
		properties += "\ntext = " + text;
		properties += "\ncontentDesc = " + contentDesc;
		properties += "\nscrollable = " + scrollable;
		properties += "\nclassName = " + className;
		properties += "\npackageName = " + packageName;

		properties += "\npassword = " + password;

		properties += "\ncheckable = " + checkable;
		properties += "\nchecked = " + checked;
		properties += "\nclickable = " + clickable;
		properties += "\nenabled = " + enabled;
		properties += "\nfocusable = " + focusable;
		properties += "\nfocused = " + focused;
		properties += "\nlongClickable = " + longClickable;
		properties += "\nselected = " + selected;
		// Requires bounds to be set.
		properties += "\nbounds = " + bounds.listProperties();
		return properties;
	}

	public String getSahiType() {
		return sahiType;
	}

	/**
	 * Returns an Object[] in identifier order: Integers kept as they are, Strings passed through
	 * Utils.quote, and any other type dropped.
	 */
	public Object getShortHand() {
		List<Object> shorthands = new ArrayList<Object>();
		for (Object identifier : identifiers) {
			if (identifier instanceof Integer) {
				shorthands.add(identifier);
			} else if (identifier instanceof String) {
				shorthands.add(Utils.quote((String) identifier));
			}
		}
		return shorthands.toArray();
	}

	@Override
	public String toString() {
		return "UiObjectNode [resourceId=" + resourceId + ", className="
				+ className + ", contentDesc=" + contentDesc + ", text="
				+ text + ", identifiers=" + identifiers + "]";
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof UiObjectNode)) return false;
		UiObjectNode otherElement = (UiObjectNode) other;
		boolean equals = false;
		try {
			equals = compare(className, otherElement.className)
					&& compare(text, otherElement.text)
					&& compare(contentDesc, otherElement.contentDesc)
					&& compare(bounds, otherElement.bounds)
					&& compare(identifiers, otherElement.identifiers);
		} catch (Exception e) {
		}
		return equals;
	}

	@Override
	public int hashCode() {
		return Objects.hash(identifiers, className);
	}

	public boolean compare(Object obj1, Object obj2) {
		return obj1 == null ? obj2 == null : obj1.equals(obj2);
	}

	/**
	 * The key is supplied by the caller; storing under an existing key replaces the earlier pair.
	 */
	public static void storeARCache(int hashcode, String[] arKeyValuePair) {
		arCache.put(hashcode, arKeyValuePair);
	}

	public static String[] getARFromCache(int hashcode) {
		return arCache.get(hashcode);
	}

	public static void clearARCache() {
		arCache.clear();
	}

	public static boolean isARCached(int hashcode) {
		return arCache.containsKey(hashcode);
	}
}

/*
 * Builds an in-memory tree of iOS UI elements from Rhino-parsed JSON objects and works out the
 * identifiers used to address each element. The caller resets the static registries with
 * initIdentifierMap, constructs the root with isRoot true, then calls init on it. init builds
 * children depth-first, and each child registers itself by id in elementIdMap and by type in
 * allElements. Once the tree exists, setIdentifiers (or fixIndexing) walks allElements and appends
 * text and index identifiers to each element, using per-type counters shared across the whole
 * tree. Accessor strings and match checks then read those identifiers together with the element's
 * mapped type, which is loaded from metadata when the class is initialized.
 */
package in.co.torlevia.ios.viewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

public class XCUIElement{
	private String placeHolderValue;
	private String label;
	private String value;
	private boolean isEnabled;
	private int id;
	private int index;
	private boolean isSelected;
	private Rect bounds;
	private String title;
	private String type;
	private String sahitype;
	private boolean visible;
	private String identifier;
	private NativeArray childrenArray;
	private XCUIElement parent;
	private ArrayList<XCUIElement> children = new ArrayList<XCUIElement>();
	/**
	 * Per element type, the last index handed out by setIdentifiers; counting carries on across
	 * calls until initIdentifierMap replaces the map.
	 */
	private static HashMap<String, Integer> classNameIndexMap;
	/**
	 * Per element type, maps each identifier text to the highest suffix used so far, so repeated
	 * texts become "text[1]", "text[2]" and so on.
	 */
	private static HashMap<String, Map<String, Integer>> classNameTextMap;
	/**
	 * Maps a metadata qn value to its type string, which may list several types separated by
	 * commas.
	 */
	private static HashMap<String, String> classNameTypeMap = new HashMap<String, String>();
	private static Map<String, List<String>> classNameAttributeMap = new HashMap<String, List<String>>();
	/**
	 * A TreeMap, so ids iterate in ascending order; a later element with the same id replaces the
	 * earlier entry, and the root is registered here too.
	 */
	private static Map<Integer, XCUIElement> elementIdMap = new TreeMap<Integer, XCUIElement>();
	/**
	 * Set by the constructor when isRoot is true; non-root elements clamp their bounds against it.
	 */
	private static XCUIElement rootEl;
	private boolean visibilityChecked=false;
	private List<Object> identifiers;
	/**
	 * Keyed by an int supplied by the caller; storeARCache replaces any earlier entry under the
	 * same key.
	 */
	private static Map<Integer, String[]> arCache = new HashMap<Integer, String[]>();
	
	static{
		// Static field initializers run first in source order, so classNameTypeMap and
		// classNameAttributeMap already exist when the metadata load writes into them.
		initClassNameTypeMap(classNameTypeMap);
	}
	
	/**
	 * Must run before any non-root element is constructed or setTextIdentifier is called, because
	 * both use maps that stay null until this runs.
	 */
	static void initIdentifierMap(){
		classNameIndexMap = new HashMap<String, Integer>();
		classNameTextMap = new HashMap<String, Map<String, Integer>>();
		allElements = new HashMap<String, Map<Integer, XCUIElement>>();
	}
	
	/**
	 * Maps an element type to a TreeMap of id to element; only non-root elements are added, so the
	 * root never receives identifiers from setIdentifiers.
	 */
	private static Map<String, Map<Integer, XCUIElement>> allElements;
	
	/**
	 * Shallow copy: bounds, childrenArray, parent and the children list itself are shared with
	 * node, while identifiers gets a list of its own.
	 */
	public XCUIElement(XCUIElement node){
		this.placeHolderValue=node.placeHolderValue;
		this.label =node.label; 
		this.value =node.value;
		this.isEnabled =node.isEnabled;
		this.id =node.id;
		this.index =node.index;
		this.isSelected =node.isSelected;
		this.bounds =node.bounds;
		this.title =node.title;
		this.type =node.type;
		this.sahitype=node.sahitype;
		this.visible =node.visible;
		this.identifier =node.identifier;
		this.childrenArray =node.childrenArray;
		this.parent =node.parent;
		this.children =node.children;
		this.visibilityChecked=node.visibilityChecked;
        // Collections.copy needs a destination at least as long as the source, so the new list is
        // first filled with that many nulls.
        this.identifiers= new ArrayList<Object>(Arrays.asList(new Object[node.identifiers.size()]));
        Collections.copy(this.identifiers, node.identifiers);		
	}
	
	public XCUIElement(NativeObject nativeObj){
		this(nativeObj, false);
	}
	public XCUIElement(NativeObject nativeObj, boolean isRoot){
		// A null object leaves every field at its default and identifiers null;
		// matchTypeAndIdentifier checks for that case.
		if(nativeObj == null){
			return;
		}
		identifiers=new ArrayList<Object>();
		placeHolderValue=(String)getValue("placeholderValue", nativeObj);
		label=(String)getValue("label", nativeObj);
		value=(String)getValue("value", nativeObj);
		// isEnabled, id, isSelected and rect must be present, because getValue returns null for a
		// missing key and unboxing or dereferencing that null throws NullPointerException.
		isEnabled=(Boolean)getValue("isEnabled", nativeObj);
		id=(Integer)getValue("id", nativeObj);
		isSelected=(Boolean)getValue("isSelected", nativeObj);
		title=(String)getValue("title", nativeObj);
		type=(String)getValue("type", nativeObj);
		// An element reported as outside the app frame is fixed as hidden and marked as already
		// checked; a missing or true flag leaves both fields at their defaults.
		Object withinAppFrameObj = getValue("withinAppFrame", nativeObj);
        if(withinAppFrameObj != null){
            boolean withinAppFrame= (Boolean)withinAppFrameObj ;
            if(!withinAppFrame){
                visibilityChecked=true;
                visible = false;
                
            }
        }
		identifier =(String)getValue("identifier", nativeObj);
		NativeObject rect =(NativeObject)getValue("rect", nativeObj);
		int left = (Integer)rect.get("x");
		int top = (Integer)rect.get("y");
		int height = (Integer)rect.get("height");
		int width = (Integer)rect.get("width");
		
		// keep the element's bounds within the root element's bounds
		if(rootEl != null){
		    // rootBounds holds left, top, right and bottom, so the root's width and height are
		    // differences of those coordinates.
		    int [] rootBounds = rootEl.getBoundsCoordinates();
		    int rootLeft = rootBounds[0];
		    int rootTop = rootBounds[1];
		    int rootWidth = rootBounds[2] - rootBounds[0];
		    int rootHeight = rootBounds[3] - rootBounds[1];
		    if(left <  rootLeft){
		        left = rootLeft;
		    }
		    if(top < rootTop){
		        top = rootTop;
		    }
		    // Only the width itself is compared with the root width, not left plus width. Example:
		    // a root of [0,0,375,812] gives rootWidth 375. An element at x -10 with width 400 has
		    // its left clamped to 0, and because 400 > 375 its width becomes 375 - 0 = 375.
		    if(width > rootWidth){
		        width = rootWidth - left;
		    }
		    if(height > rootHeight){
	                height = rootHeight - top;
	            }
		}
		
		bounds = new Rect(left, top, height, width);
		childrenArray =(NativeArray)getValue("children", nativeObj);
		// The element is registered here before isRoot is checked, so the root is in elementIdMap;
		// only non-root elements go through addElement.
		elementIdMap.put(id, this);
		sahitype = classNameTypeMap.get(type);
		if(isRoot){
			rootEl = this;
		}else{
			addElement();
		}
	}

	public XCUIElement() {
		
	}

	/**
	 * Groups this element under its type and creates the per-type TreeMap on first use, so
	 * setIdentifiers visits the elements of a type in ascending id order.
	 */
	public void addElement(){
			if(!allElements.containsKey(type)){
				allElements.put(type, new TreeMap<Integer, XCUIElement>());
			}
			Map<Integer, XCUIElement> map = allElements.get(type);
			map.put(id, this);
	}
	
	public static Map<Integer, XCUIElement> getElementIdMap(){
		return elementIdMap;
	}
	
	/**
	 * Reads the metadata JSON array. Each entry's qn maps to its name, or, when name is absent, to
	 * "_i" plus the text after the last dot, so "a.b.Button" gives "_iButton". An optional
	 * attributes array replaces the default attribute list for that class.
	 */
	private static void initClassNameTypeMap(
			 HashMap<String, String> map) {
		try{
			Context cx = Context.enter();
	        cx.getWrapFactory().setJavaPrimitiveWrap(false);
			// Optimization level -1 runs Rhino in interpreted mode.
			cx.setOptimizationLevel(-1);
			ScriptableObject scope = cx.initStandardObjects();
			String fileContent=Configuration.getAccessorsIOSMetadata();
			JsonParser jp = new JsonParser(cx, scope);
			NativeArray parseValue = (NativeArray)jp.parseValue(fileContent);
			for(int i=0;i<parseValue.size();i++){
				NativeObject no=(NativeObject)parseValue.get(i);
				String className=no.get("qn").toString();
				Object typeObj=no.get("name");
				String type=typeObj != null ? typeObj.toString() : "_i"+className.substring(className.lastIndexOf(".")+1);
				map.put(className,type);
				NativeArray attributes = (NativeArray)no.get("attributes");
				if(attributes != null){
					List<String> attributesList = new ArrayList<String>();
					for(int j=0; j< attributes.size();j++){
						String attribute=(String)attributes.get(j);
						attributesList.add(attribute);
					}
					classNameAttributeMap.put(className, attributesList);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			Context.exit();
		}
	}
	public String getPlaceHolderValue() {
		return placeHolderValue;
	}
	public String getLabel() {
		return label;
	}
	public String getValue() {
		return value;
	}
	public boolean isEnabled() {
		return isEnabled;
	}
	public int getId() {
		return id;
	}
	public int getIndex() {
		return index;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public Rect getBounds() {
		return bounds;
	}
	
	/**
	 * Returns left, top, right and bottom in that order; the constructor's clamping reads the
	 * root's bounds in this layout.
	 */
	public int[] getBoundsCoordinates(){
		return new int[]{bounds.left, bounds.top, bounds.right, bounds.bottom};
	}
	
	public int[] getPosition(){
		return new int[]{bounds.left, bounds.top};
	}

	public int[] getSize(){
		return new int[]{bounds.width, bounds.height};
	}

	public String getTitle() {
		return title;
	}
	public String getType() {
		return type;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public boolean isVisibilityChecked() {
		return visibilityChecked;
	}
	public void setVisibilityChecked(boolean visibilityChecked) {
		this.visibilityChecked = visibilityChecked;
	}
	public String getIdentifier() {
		return identifier;
	}
	public ArrayList<XCUIElement> getChildren() {
		return children;
	}

	public XCUIElement getParent() {
		return parent;
	}

	/**
	 * Integers pass through unchanged and strings are quoted with Utils.quote; values of any other
	 * type are dropped. The result is an Object array in identifier order.
	 */
	public Object getShortHand() {
		List<Object> shorthands = new ArrayList<Object>();
		for(Object identifier:identifiers){
			if(identifier instanceof Integer){
				shorthands.add(identifier);
			}else if(identifier instanceof String ){
				shorthands.add(Utils.quote((String)identifier));
			}
		}
		return shorthands.toArray();
	}
	
	/**
	 * Clears only this element's list and leaves the static counters untouched, so running
	 * setIdentifiers again continues numbering where it stopped.
	 */
	public void resetIdentifiers(){
		this.identifiers.clear();
	}
	

	public static void setIdentifiers(){
		setIdentifiers(allElements);
	}
	
	/**
	 * Loops attribute first: for each attribute in the class's list, every element of that type is
	 * visited in id order. Each element's identifiers therefore follow the attribute order, and
	 * with the default list a non-blank label comes first, which getAccessor relies on.
	 */
	public static void setIdentifiers(Map<String, Map<Integer, XCUIElement>> allElements){
		Set<String> keySet = allElements.keySet();
		for(String className:keySet){
			Map<Integer, XCUIElement> elements = allElements.get(className);
			List<String> attributes = getAttributes(className);
			for(String attribute:attributes){
				for(int elementId:elements.keySet()){
					XCUIElement element = elements.get(elementId);
					if("label".equals(attribute)){
						element.setTextIdentifier(element.label);
						continue;
					}else if("identifier".equals(attribute)){
						element.setTextIdentifier(element.identifier);
						continue;
					}else if("placeHolderValue".equals(attribute)){
						element.setTextIdentifier(element.placeHolderValue);
						continue;
					}else if("title".equals(attribute)){
						element.setTextIdentifier(element.title);
						continue;
					}else if("value".equals(attribute)){
						element.setTextIdentifier(element.value);
						continue;
					}else if("index".equals(attribute)){
					    // The first element of a class gets index 0 and each later one the stored
					    // value plus one, so three elements of one type get 0, 1 and 2. Attribute
					    // names not handled here are ignored, and classes whose list omits index
					    // keep the default index 0.
					    int index=0;
	                    if(classNameIndexMap.containsKey(className)){
	                        index=classNameIndexMap.get(className);
	                        index=index + 1;
	                    }
	                    element.identifiers.add(index);
	                    element.index = index;
	                    classNameIndexMap.put(className, index);
		            }
				}
			}
		}
	}

	/**
	 * Returns the metadata list if there is one; otherwise returns a fresh default list of six
	 * attributes, with index placed before value.
	 */
	public static List<String> getAttributes(String className){
		List<String> attributes = classNameAttributeMap.get(className);
		if(attributes == null){
			attributes = new ArrayList<String>();
			attributes.add("label");
			attributes.add("identifier");
			attributes.add("placeHolderValue");
			attributes.add("title");
			attributes.add("index");			
			attributes.add("value");
			
		}
		return attributes;
	}
		
	
	/**
	 * The counter is kept per element type, not per attribute. So if one element's label is "OK"
	 * and a later element of the same type has the title "OK", they get "OK" and "OK[1]". Blank or
	 * null text adds nothing.
	 */
	public void setTextIdentifier(String text){
		if(Utils.isBlankOrNull(text)) return;
		if(!classNameTextMap.containsKey(type)){
			classNameTextMap.put(type, new HashMap<String, Integer>());
		}
		Map<String,Integer> textCounterMap=classNameTextMap.get(type);
		String elIdentifier = null;
		if(textCounterMap.containsKey(text)){
			int index = textCounterMap.get(text);
			index++;
			textCounterMap.put(text, index);
			elIdentifier = text+"["+index+"]";
		}else{
			textCounterMap.put(text, 0);
			elIdentifier = text;
		}

		this.identifiers.add(elIdentifier);
	}
	
	public List<Object> getIdentifiers(){
		return this.identifiers;
	}

	/**
	 * Reruns setIdentifiers on the stored elements; per-element lists are not cleared first, so
	 * new identifiers are appended after any existing ones.
	 */
	public static void fixIndexing() {
        setIdentifiers();
    }
	
	/**
	 * Depends on the identifiers' contents, so the value changes whenever identifiers are added or
	 * reset; equals is not overridden.
	 */
	@Override
	public int hashCode(){
		return Objects.hash(identifiers, type);
	}
	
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

	@Override
	public String toString() {
		return "XCUIElement [placeHolderValue=" + placeHolderValue
				+ ", label=" + label + ", value=" + value + ", isEnabled="
				+ isEnabled + ", id=" + id + ", index=" + index
				+ ", isSelected=" + isSelected + ", bounds=" + bounds
				+ ", title=" + title + ", type=" + type + ", visible="
				+ visible + ", identifier=" + identifier
				+ ", visibilityChecked=" + visibilityChecked + "]";
	}

	/**
	 * Returns null for an absent key, so callers can treat missing fields as null.
	 */
	private Object getValue(String key, NativeObject nativeObj) {
		 if(!nativeObj.containsKey(key)){
			 return null;
		 }
		 return nativeObj.get(key);
	}

	/**
	 * Builds children depth-first in array order. Each child is linked to this element before its
	 * own init runs, and every child is constructed as non-root, so it registers in allElements.
	 * An absent or empty children array ends the recursion.
	 */
	public void init() {
		if(childrenArray == null || childrenArray.size() == 0){
			return;
		}
		for(int i=0;i<childrenArray.size();i++){
			NativeObject child = (NativeObject)childrenArray.get(i);
			XCUIElement element = new XCUIElement(child);
			this.addChild(element);
			element.init();
		}		
	}

	public void addChild(XCUIElement child) {
		children.add(child);
		child.setParent(this);
	}


	private void setParent(XCUIElement parent) {
		this.parent=parent;
	}

	public boolean contains(int x, int y){
		return bounds.contains(x, y);
	}

	public boolean isPassword(){
		if(Utils.isBlankOrNull(type)) return false;
		return type.equals("SecureTextField");
	}

	public String getSahiType() {
		return sahitype;
	}
	
	/**
	 * Elements of type Other, Application or Window are never clickable; any other element is
	 * clickable only when it is visible.
	 */
	public boolean isClickableFromViewer(){
		String type = getType();
		if(type.equals("Other") || type.equals("Application") || type.equals("Window") ){
			return false;
		}
		return isVisible();
	}
	
	/**
	 * Needs at least one identifier, so setIdentifiers must first have given this element some
	 * text or an index; otherwise get(0) throws. Only the first comma-separated type is used, so
	 * the type "a,b" with first identifier OK yields a( followed by the quoted OK and ).
	 */
	public String getAccessor(){
		Object firstIdentifier = identifiers.get(0);
		if(firstIdentifier instanceof String){
			firstIdentifier = Utils.quoted(firstIdentifier.toString());
		}
		String type = getSahiType();
		if(type == null) return null;
		if(type.indexOf(",") != -1){
			type = type.split(",")[0];
		}		
		return type +"("+firstIdentifier+")";
	}

	/**
	 * Picks the type the same way as getAccessor, but uses the numeric index assigned by
	 * setIdentifiers.
	 */
	public String getIndexAccessor(){
		String type = getSahiType();
		if(type == null) return null;
		if(type.indexOf(",") != -1){
			type = type.split(",")[0];
		}		
		return type +"("+index+")";
	}

	
	public boolean isWebView() {
		return "WebView".equals(type);
	}
	
	/**
	 * When sahitype is null the type check is skipped; otherwise type must equal one of its
	 * comma-separated entries exactly. An identifier matches if it equals any stored identifier,
	 * and an Integer is compared with the stored index entries.
	 */
	public boolean matchTypeAndIdentifier(String type, Object identifier){
		if(type == null || identifier == null) return false;
		if(sahitype != null && !Arrays.asList(sahitype.split(",")).contains(type)) {
			return false;
		}
		
		boolean matches = false;
		if(identifiers == null) {
			return matches;
		}
		if(identifiers.contains(identifier)){
			matches = true;
		}
		// an identifier wrapped in slashes is treated as a regular expression
		if(identifier instanceof String){
			String identifier2 = (String)identifier;
			// "/Sav/" becomes ".*Sav.*". String.matches must cover the whole string, so the
			// pattern finds Sav anywhere and matches "Save[1]". Stored identifiers that are not
			// strings are skipped.
			boolean isRegExp = identifier2.startsWith("/") && identifier2.endsWith("/");
			if(isRegExp){
				identifier2 = identifier2.substring(1, identifier2.length()-1);
				identifier2 = ".*" + identifier2 + ".*";
				for(Object elementIdentifier : identifiers){ 
					if(!(elementIdentifier instanceof String)){
						continue;
					}
					String elementIdentifier2 = (String)elementIdentifier;
					matches = matches || elementIdentifier2.matches(identifier2);
				}
			}
		}
		return matches;
	}
	
	/**
	 * Unlike matchTypeAndIdentifier, an Integer here is compared with the index field, and a
	 * string must equal a stored identifier exactly, with no regular-expression form. Identifiers
	 * of any other type never match.
	 */
	public boolean xmatchTypeAndIdentifier(String type, Object identifier){
		if(type == null || identifier == null) return false;
		if(sahitype != null && !Arrays.asList(sahitype.split(",")).contains(type)) {
			
			return false;
		}

		List<Object> identifiers = this.getIdentifiers();
		boolean matches = false;
		if(identifier instanceof Integer && identifier.equals(index)){
			matches = true;
		}else if(identifier instanceof String){
			matches = identifiers.contains(identifier);
		}
		return matches;
		
	}

	/**
	 * Walks the parent links up to the root, comparing each ancestor's sahitype
	 * case-insensitively; this element's own type is not checked.
	 */
	@SuppressWarnings("unused")
    private boolean hasAncestor(String ancestorSahiType) {
		boolean hasAncestor = false;
		
		XCUIElement nextParent = this.parent;
		while(nextParent != null){
			if(nextParent.sahitype.equalsIgnoreCase(ancestorSahiType)){
				hasAncestor = true;
				break;
			}else{
				nextParent = nextParent.parent;
			}
		}
		return hasAncestor;
	}


}

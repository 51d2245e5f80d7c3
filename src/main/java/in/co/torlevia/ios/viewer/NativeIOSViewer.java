/*
 * Keeps one parsed iOS UI snapshot per device and resolves a screen point to the element that
 * should be recorded for it. processSnapshotJSON must run first: it builds the element tree under
 * root, and it resets the shared visibilityCheckFailed flag and the optimizeSnapshot setting.
 * getElementFromPoint collects the deepest elements containing the point and checks their
 * visibility through the session. The check is batched by getVisibilityInfo when optimization is
 * on, and done per element by isVisible; when no candidate is visible, the search climbs to the
 * parents. Once the device reports HITTABLE_CHECK_FAILED, every later check throws until the next
 * snapshot, and a set anchor makes the chosen element be re-identified relative to it.
 */
package in.co.torlevia.ios.viewer;

import in.co.torlevia.ios.VisibilityCheckException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import net.sf.torlevia.command.Player;
import net.sf.torlevia.script.SahiFormat;
import net.sf.torlevia.script.ScriptObject;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeObject;

public class NativeIOSViewer {
	private static final Logger logger = Logger.getLogger("net.sf.torlevia.command.IOSViewerUI");
	private XCUIElement root;
	/**
	 * True only when the caller asked for optimization and the snapshot is portrait; when false,
	 * getVisibilityInfo returns at once and visibility is asked one element at a time.
	 */
	private boolean optimizeSnapshot;
	/**
	 * Set when the device answers with HITTABLE_CHECK_FAILED; from then on, visibility calls throw
	 * instead of contacting the device, and only processSnapshotJSON clears it.
	 */
	private boolean visibilityCheckFailed;
	private XCUIElement anchorElement;
	private String anchorStr;
	/**
	 * Either "_in" or "_near", chosen by getElementWithRespectToAnchor and joined with anchorStr
	 * in getRelationStr.
	 */
	private String relationType;
	
	/**
	 * Viewers are keyed by device id and shared by all callers, so the snapshot, anchor and
	 * failure flag are per device and only reachable through the synchronized getInstance.
	 */
	private static Map<String, NativeIOSViewer> viewers = new HashMap<String, NativeIOSViewer>();
	
	public static synchronized NativeIOSViewer getInstance(String deviceId) {
		if (viewers.get(deviceId) == null) {
			NativeIOSViewer nativeIOSViewer = new NativeIOSViewer();
			viewers.put(deviceId, nativeIOSViewer);
		}
		return viewers.get(deviceId);
	}
	
	/**
	 * Parses the snapshot json and sets up XCUIElements hierarchy
	 * 
	 * @param snapshotPath absolute path of snapshot json
	 * @param optimize flag indicating if the automation print should use the optimized approach.
	 * @return true
	 */
	public boolean processSnapshotJSON(String snapshotPath, boolean optimize) {
		// Order matters: the identifier map is reset before the new elements are constructed, and
		// setIdentifiers runs only after root.init() has processed the whole tree.
		XCUIElement.initIdentifierMap();
		String jsonContent = Utils.readFileAsString(snapshotPath); 
		NativeObject jsonObject = (NativeObject) RhinoJS.parseJSON(jsonContent);
		root = new XCUIElement(jsonObject, true);
		root.init();
		XCUIElement.setIdentifiers();
		// Orientation is read from the root bounds, e.g. width 812 and height 375 count as
		// landscape, which forces optimizeSnapshot to false whatever was requested.
		boolean landscape = root.getBounds().width > root.getBounds().height;
		if (landscape && optimize) logger.info("Viewer optimization is not supported for landscape mode");
		optimizeSnapshot = landscape? false: optimize;
		visibilityCheckFailed = false;
		return true;
	}
	
	/**
	 * Used for testing purposes only
	 * @param x x-coordinate of point
	 * @param y y-coordinate of point
	 * @return XCUIElement representing the element from viewer at the given point
	 */
	public XCUIElement getElementFromPointForTest(int x, int y) { 
        try { 
        	return getElementFromPoint(x, y, null, new ArrayList<XCUIElement>()); 
        } catch(Exception e) {
        	e.printStackTrace();
        	return null;
        }
    }
    
	/**
	 * Re-identifies the picked element among elements of its type that relate to the anchor. If
	 * the anchor's bounds contain the element, the group is the anchor's same-type descendants
	 * ("_in"); otherwise it is the same-type elements under up to seven ancestors of the anchor
	 * ("_near"). Copies of the group get fresh identifiers, and the copy with the element's id is
	 * returned, or null if the element was not in the group.
	 */
	private XCUIElement getElementWithRespectToAnchor(XCUIElement element) {
		boolean refElementIsParent = isElementInsideReferenceElement(element, anchorElement);
		List<XCUIElement> elements;
		if (refElementIsParent) {
			relationType = "_in";
			elements = getElementsIn(anchorElement, element);
		} else {
			relationType = "_near";
			elements = getElementsNear(anchorElement, element);
		}
		
		// The map is reset again so that identifiers are assigned only within this anchor-relative
		// group, registered under the element's type.
		XCUIElement.initIdentifierMap();
		// TreeMap keeps the copies in ascending id order, so the group is handed to setIdentifiers
		// in that order.
		Map<Integer, XCUIElement> elementsWithAnchor = new TreeMap<Integer, XCUIElement>();
		for (XCUIElement xcElement : elements) {
			XCUIElement el = new XCUIElement(xcElement);
			el.resetIdentifiers();
			elementsWithAnchor.put(el.getId(), el);
		}
		HashMap<String, Map<Integer, XCUIElement>> map = new HashMap<String, Map<Integer,XCUIElement>>();
		map.put(element.getType(), elementsWithAnchor);
		XCUIElement.setIdentifiers(map);
		return elementsWithAnchor.get(element.getId());
	}
	
	/**
	 * Relation is decided by bounds containment only, not by tree ancestry, so an element drawn
	 * inside the anchor's rectangle counts as "_in".
	 */
	private boolean isElementInsideReferenceElement(XCUIElement element, XCUIElement refElement) {
		Rect elBounds = element.getBounds();
		Rect refElBounds = refElement.getBounds();
		if (refElBounds.contains(elBounds)) return true;
		return false;
	}
	
    /**
     * Returns the XCUIElement from the viewer that is visible and available at the given point.
     * 
     * @param x x-coordinate of point
     * @param y y-coordinate of point
     * @param session current session
     * @param possibleAlternateCandidates object that will be populated with the list of other possible elements that can be used to reliably identify the element. This information is for user reference only. 
     * @return XCUIElement representing the element from viewer at the given point. null, if no element available.
     * @throws VisibilityCheckException
     */
    public XCUIElement getElementFromPoint(int x, int y, Session session, List<XCUIElement> possibleAlternateCandidates) throws VisibilityCheckException { 
        if (root == null) return null;
        List<XCUIElement> candidates = new ArrayList<XCUIElement>();
        // Fills candidates with the deepest non-Window elements whose bounds contain the point.
        getElementFromPoint(root, x, y, candidates);
        
        if (candidates.size() == 0) { 
        	return null; 
    	}
        // With no session, isVisible always returns true, so the first candidate in traversal
        // order wins; this early return only skips the logging.
        if (session == null && candidates.size() == 1) { 
        	return candidates.get(0); 
        }
        
        // Only logs how many candidates still lack visibility info; the list is not changed.
        filterCandidatesToCheckDebug(candidates);

        XCUIElement element = null;
        int counter = 0;
        int MAX_ITERATIONS = 50;
        while (counter<MAX_ITERATIONS) {
        	// The batched query runs first so that isVisible below usually reads a cached answer
        	// instead of making one device call per candidate.
        	getVisibilityInfo(candidates, session);
        	// In one pass, the first visible candidate becomes element. A later candidate replaces
        	// it only if element's bounds compare greater than the candidate's and the candidate
        	// is visible. Candidates with equal bounds, and invisible ones, are recorded as
        	// alternates, and a VisibilityCheckException ends the pass instead of propagating.
        	for (XCUIElement candidate : candidates) {
        		if (element == null) {
        			boolean visible = false;
        			try {
        				visible = isVisible(candidate, session);
        			} catch(VisibilityCheckException e) {
        				break;
        			}
        			if (visible) {
        				element = candidate;
        				// Alternates whose bounds compare greater than the new element are
        				// dropped, so only those ordering at or below it stay listed.
        				clearPossibleAlternateCandidatesLargerThanElement(possibleAlternateCandidates, element);
        			} else {
        				if (possibleAlternateCandidates.contains(candidate)) continue;
        				possibleAlternateCandidates.add(candidate);
        			}
        		} else if (element.getBounds().compareTo(candidate.getBounds()) > 0) {
        			boolean visible = false;
        			try {
        				visible = isVisible(candidate, session);
        			} catch(VisibilityCheckException e) {
        				break;
        			}
        			if (visible) {
        				element = candidate;
        				clearPossibleAlternateCandidatesLargerThanElement(possibleAlternateCandidates, element);
        			} else {
        				if (possibleAlternateCandidates.contains(candidate)) continue;
        				possibleAlternateCandidates.add(candidate);
        			}
        		} else if (element.getBounds().compareTo(candidate.getBounds()) == 0) {
        			if (possibleAlternateCandidates.contains(candidate)) continue;
        			possibleAlternateCandidates.add(candidate);
        		}
        	}
        	// After a failure, every current candidate is offered as an alternate and the search
        	// stops, and the exception below is thrown.
        	if (visibilityCheckFailed) {
        		for (XCUIElement candidate : candidates) {
        			if (possibleAlternateCandidates.contains(candidate)) continue;
        			possibleAlternateCandidates.add(candidate);
        		}
        		break;
        	} else if (element != null) {
        		break;
        	} else {
    			// No candidate was visible, so the search moves up one level, replacing the
    			// candidates with their distinct parents; two sibling buttons in one cell become
    			// that single cell. It stops when no candidate has a parent or after 50 levels.
    			List<XCUIElement> oldCandidates = new ArrayList<XCUIElement>();
    			oldCandidates.addAll(candidates);
    			candidates.clear();
        		for (XCUIElement candidate : oldCandidates) {
        			XCUIElement parent = candidate.getParent();
        			if (parent == null) continue;
        			if (!candidates.contains(parent)) {
        				candidates.add(parent);
        			}
        		}
        		if (candidates.isEmpty()) {
        			break;
        		}
        	}
        	counter++;
        }
        
        // A failure is reported as a VisibilityCheckException even if an element was found earlier
        // in the pass.
        if (visibilityCheckFailed) {
        	if (!possibleAlternateCandidates.isEmpty()) logger.info(getPossibleCandidatesInfoFailed(possibleAlternateCandidates, true));
        	throw new VisibilityCheckException(false);
        }
        
        if (anchorElement != null && element != null) {
        	element = getElementWithRespectToAnchor(element);
        }

        return element; 
    }

	private void clearPossibleAlternateCandidatesLargerThanElement(List<XCUIElement> possibleAlternateCandidates, XCUIElement element) {
		Iterator<XCUIElement> it = possibleAlternateCandidates.iterator();
		while(it.hasNext()) {
			XCUIElement candidate = it.next();
			if (element.getBounds().compareTo(candidate.getBounds()) < 0) {
				it.remove();
			}
		}
	}

	public static String getPossibleAlternateCandidatesInfo(List<XCUIElement> els, boolean debug) {
		StringBuffer sb = new StringBuffer(els.size() + " possible alternate candidate(s) found at this point...\n\n");
		sb.append(getCandidatesDescription(els, debug));
		return sb.toString();
	}

	public static String getPossibleCandidatesInfoFailed(List<XCUIElement> els, boolean debug) {
		StringBuffer sb = new StringBuffer("Severe failure. The session will be disconnected. If you have already tried with optimization off, unfortunately you cannot automate this page. Following is a possible list of identifiers that can be used...\n\n");
		sb.append(getCandidatesDescription(els, debug));
		return sb.toString();
	}

	/**
	 * For each element it writes its visibility status (or that none is known), the id when debug
	 * is set, and every accessor SahiFormat builds from its Sahi type and shorthand.
	 */
	private static String getCandidatesDescription(List<XCUIElement> els, boolean debug) {
		StringBuffer sb = new StringBuffer();
		for (XCUIElement el : els) {
			String visible = el.isVisibilityChecked()
					? el.isVisible()? "visible": "NOT visible" 
					: "visibility info not available";
			String elementIdDesc = debug? ": id = " + el.getId(): "";
			sb.append("Element" + elementIdDesc + " - (" + visible + ")").append("\n");
			sb.append("========").append("\n");
			ScriptObject scriptObject = new ScriptObject();
			scriptObject.setType(el.getSahiType());
			scriptObject.setShortHand(el.getShortHand());
			SahiFormat sahiFormat = new SahiFormat(scriptObject);
			ArrayList<String> accessors = sahiFormat.getAccessors();
			for (String acc : accessors) {
				sb.append(acc).append("\n");
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	private void filterCandidatesToCheckDebug(List<XCUIElement> candidates) {
		List<XCUIElement> candidatesToCheck = new ArrayList<XCUIElement>();
		for (XCUIElement candidate : candidates) {
			if (candidate.isVisibilityChecked()) continue;
			candidatesToCheck.add(candidate);
		}
		logger.info("Candidates to check size = " + candidatesToCheck.size());
	}

	private void getVisibilityInfo(XCUIElement candidate, Session session) throws VisibilityCheckException {
		List<XCUIElement> candidates = new ArrayList<XCUIElement>();
		candidates.add(candidate);
		getVisibilityInfo(candidates, session);
	}
	
	/**
	 * Asks the device once for the visibility of all candidates that are not yet checked. It
	 * returns without any call when optimization is off, there is no session, or all are already
	 * checked. The request names them by id as a list, e.g. "_sahi.getVisibilityInfo([3,7,12])".
	 */
	private synchronized void getVisibilityInfo(List<XCUIElement> candidates, Session session) throws VisibilityCheckException {
		if (!optimizeSnapshot) return;
		if (session == null) return;
		
		if (visibilityCheckFailed) throw new VisibilityCheckException(true);
		
		List<XCUIElement> candidatesToCheck = new ArrayList<XCUIElement>();
		for (XCUIElement candidate : candidates) {
			if (candidate.isVisibilityChecked()) continue;
			candidatesToCheck.add(candidate);
		}
		if (candidatesToCheck.isEmpty()) return;
		
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (XCUIElement candidate : candidatesToCheck) {
			sb.append(candidate.getId()).append(",");
		}
		// Drops the trailing comma; the list is non-empty here because of the return above.
		sb.deleteCharAt(sb.length()-1);
		sb.append("]");
		
		// The shared slot is cleared first so that the polling below only accepts a reply to this
		// request.
		session.setIOSViewerVisibilityInfo("");
		
		Player player = new Player();
		String step = "_sahi.getVisibilityInfo(" + sb.toString() + ")";
		String resultWithType = player.executeSnippet(session, step, "IOS", "", true);
		
		String delimiter = "__SAHIDELIMITER__";
		boolean success = false;
		String result = "";

		// While the session is playing, the reply arrives through the session and is polled 15
		// times, 500 ms apart (about 7.5 s). If it never comes, success stays false and result
		// stays "". Otherwise the direct reply has the form "<success>__SAHIDELIMITER__<payload>".
		if (session.isPlaying()) {
			for (int i=0; i<15; i++) {
				String visibilityInfo = session.getIOSViewerVisibilityInfo();
				if (!visibilityInfo.equals("")) {
					result = visibilityInfo;
					success = true;
					break;
				}
				Utils.sleep(500);
			}
		} else {
			success = "true".equals(resultWithType.substring(0, resultWithType.indexOf(delimiter)));
			result = resultWithType.substring(resultWithType.indexOf(delimiter)+delimiter.length());
		}

		if (!success && result.indexOf("HITTABLE_CHECK_FAILED") != -1) {
			logger.severe("FAILURE!! Session will be disconnected. Reconnect session with optimization turned off");
			visibilityCheckFailed = true;
			throw new VisibilityCheckException(true);
		}
		
		logger.info("json = " + result);
		// The payload is expected to map keys like "id_12" to Booleans; a candidate whose key is
		// missing stays unchecked, so isVisible later asks for it individually.
		NativeObject jsonObject = (NativeObject)RhinoJS.parseJSON(result);

		if (jsonObject == null) return;
		
		for (XCUIElement candidate : candidatesToCheck) {
			String id = "id_" + candidate.getId();
			Object visible = getValue(id, jsonObject);
			if (visible == null) continue;
			candidate.setVisible((Boolean) visible);
			candidate.setVisibilityChecked(true);
		}
	}
	
	private void printNativeObject(NativeObject nativeObj) {
		Set<Object> keys = nativeObj.keySet();
        for (Object key: keys) {
        	logger.info("key = " + key + " - hash is " + key.hashCode() + ", value = " + nativeObj.get(key));
        }
	}
	
	/**
	 * A missing key is logged with its hash and yields null, which the caller treats as "no
	 * answer" rather than as invisible.
	 */
	private Object getValue(String key, NativeObject nativeObj) {
        if (!nativeObj.containsKey(key)) {
        	logger.info("key not found = " + key + ", hash is " + key.hashCode());
        	return null;
        }
		return nativeObj.get(key);
	}
	
	/**
	 * Checked elements return their cached answer. Otherwise the element's lock lets one thread
	 * query it while others wait and then reuse the result, and the lock on the session id object
	 * serializes device calls across elements. The answer counts as visible only for the exact
	 * payload "true".
	 */
	private boolean isVisible(XCUIElement el, Session session) throws VisibilityCheckException {
		if (session == null) return true;
		if (el.isVisibilityChecked()) {
			return el.isVisible();
		}
		
		synchronized (el) {
			if (visibilityCheckFailed) throw new VisibilityCheckException(false);
			if (el.isVisibilityChecked()) return el.isVisible();
			
			Player player = new Player();
			String step = "_sahi.isVisibleFromViewer(" + el.getAccessor() + ")";
			
			String result;
			synchronized (session.id()) {
				if (visibilityCheckFailed) {
					logger.info("A previous isVisible() call for a different element in the same session in another thread caused visibilityCheckFailed to be set to true");
					throw new VisibilityCheckException(false);
				}
				String resultWithType = player.executeSnippet(session, step, "IOS", "", true);
				String delimiter = "__SAHIDELIMITER__";
				boolean success = "true".equals(resultWithType.substring(0, resultWithType.indexOf(delimiter)));
				result = resultWithType.substring(resultWithType.indexOf(delimiter)+delimiter.length());
				if (!success && result.indexOf("HITTABLE_CHECK_FAILED") != -1) {
					logger.severe("FAILURE!! isVisible call failed!");
					visibilityCheckFailed = true;
					throw new VisibilityCheckException(false);
				}
			}
			
			boolean isVisible = "true".equals(result);
			el.setVisibilityChecked(true);
			el.setVisible(isVisible);
		    return el.isVisible();
		}
	}
    
    /**
     * An element is added only when none of its descendants was added, it contains the point, and
     * it is not of type "Window". For a point on a label inside a cell, the label is added and the
     * cell is not; for a point in the cell outside every child, the cell itself is added.
     */
    private void getElementFromPoint(XCUIElement element, int x, int y, List<XCUIElement> candidates) {
        List<XCUIElement> children = element.getChildren();
        
        int oldCount = candidates.size();
        
        for(int i=0; i<children.size();i++) { 
            XCUIElement child = children.get(i);
            getElementFromPoint(child, x, y, candidates); 
        }
        
        int newCount = candidates.size();
        
        if (newCount == oldCount && !element.getType().equals("Window")) {
        	if (element.contains(x, y)) candidates.add(element);
        }
    }        

    public XCUIElement getRootElement() {
    	return root;
    }
    
    public XCUIElement getElementFromIdentifier(String type, Object identifier) {
    	return getElementFromIdentifier(root, type, identifier);
    }
    
    /**
     * Depth-first pre-order search that returns the first node matching both type and identifier,
     * or null when none does.
     */
    private XCUIElement getElementFromIdentifier(XCUIElement node, String type, Object identifier) {
		XCUIElement element = null;
		boolean matched = node.matchTypeAndIdentifier(type, identifier);
		if (matched) {
			return node;
		}
		List<XCUIElement> children = node.getChildren();
		for (XCUIElement child : children) {
			element = getElementFromIdentifier(child, type, identifier); 
			if (element != null) {
				return element;
			}
		}
		return element;
	}
    
    /**
     * Starts from the element's parent, not the element, and returns the nearest ancestor found
     * visible. Visibility failures are swallowed and the walk continues upward, so after a
     * hittable-check failure every check throws and the result is null.
     */
    public XCUIElement getVisibleAncestorOfElementFromIdentifier(Session session, String type, Object identifier) {
		XCUIElement visibleAncestor = null;
		XCUIElement element = getElementFromIdentifier(type, identifier);
		if (element == null) { return null; }
		XCUIElement parent = element.getParent();
		while (parent != null) {
			try {
				getVisibilityInfo(parent, session);
				if (isVisible(parent, session)) {
					visibleAncestor = parent;
					break;
				}
			} catch (VisibilityCheckException vce) { }
			parent = parent.getParent();
		}
		return visibleAncestor;
	}
    
    private List<XCUIElement> getElementsIn(XCUIElement parentElement, XCUIElement element) {
    	Set<XCUIElement> elements = new LinkedHashSet<XCUIElement>();
    	findElementsIn(parentElement, element, elements);
		return new ArrayList<XCUIElement>(elements);
	}

	/**
	 * Collects parentElement itself when it has the wanted type, plus every same-type descendant.
	 * A child can be offered twice, once in the loop and once as parentElement in the recursion,
	 * which the LinkedHashSet absorbs while keeping first-seen order.
	 */
	private void findElementsIn(XCUIElement parentElement, XCUIElement element, Set<XCUIElement> elements) {
		if (parentElement.getType().equals(element.getType())) {
			elements.add(parentElement);
		}
		List<XCUIElement> children = parentElement.getChildren();
		for (XCUIElement child : children) {
			if (child.getType().equals(element.getType())) {
				elements.add(child);
			}
			findElementsIn(child, element, elements);
		}
	}
	
    private List<XCUIElement> getElementsNear(XCUIElement parentElement, XCUIElement element) {
    	Set<XCUIElement> elements = new LinkedHashSet<XCUIElement>();
    	findElementsNear(parentElement, element, elements);
		return new ArrayList<XCUIElement>(elements);
	}

    /**
     * Unions the same-type elements under at most seven ancestors of the anchor, nearest first,
     * and removes the anchor itself so it is never its own neighbour.
     */
    private void findElementsNear(XCUIElement refElement, XCUIElement element, Set<XCUIElement> elements) {
    	XCUIElement parent = refElement.getParent();
    	int counter = 0;
		while(parent != null && counter < 7) {
			List<XCUIElement> elementsIn = getElementsIn(parent, element);
			elements.addAll(elementsIn);
			parent = parent.getParent();
			counter++;
		}
		if (elements.contains(refElement)) {
			elements.remove(refElement);
		}
	}
	
    public void setAnchorElement(XCUIElement element) {
    	anchorElement = element;
    }
    
    public void setAnchorString(String anchorStr) {
		this.anchorStr = anchorStr;
	}
    
    public void removeAnchorElement() {
    	this.anchorElement = null;
    	this.anchorStr = null;
    	this.relationType = null;
    }
    
    public XCUIElement getAnchorElement() {
    	return anchorElement;
    }
    
    public String getAnchorStr() {
		return anchorStr;
	}
    
    /**
     * Without an anchor relation this yields "null(null)", since both fields are cleared by
     * removeAnchorElement.
     */
    public String getRelationStr() {
		return relationType + "(" + anchorStr + ")";
	}
    
    public String getWebViewPropertiesJSON() {
        // Returns "null" when there is no snapshot or the root has no children; otherwise the
        // whole tree is searched.
        if (root == null || root.getChildren().size() == 0) return "null";
        return getWebViewPropertiesJSON(root);
    }
    
    /** 
     * Returns the type and bounds of the first web view found under the given node.
     * 
     * @param node
     * @return JSON-like string, or "null" if no web view is found
     */
    public synchronized String getWebViewPropertiesJSON(XCUIElement node) {
        // Depth-first search for the first node reporting itself as a web view; its type and
        // bounds are returned in a single-quoted, JSON-like string.
        String json = "null";
        if(node.isWebView()) {
            json = "{";
            json += "'webViewPackageName':'"+node.getType()+"',";
            json += "'webViewLeft':'"+node.getBounds().left+"',";
            json += "'webViewTop':'"+node.getBounds().top+"',";
            json += "'webViewRight':'"+node.getBounds().right+"',";
            json += "'webViewBottom':'"+node.getBounds().bottom+"'";
            json += "}";
            return json;
        }
    	else {
    		List<XCUIElement> children = node.getChildren();
        	for (XCUIElement child : children) {
    	        json = getWebViewPropertiesJSON(child);
    	        // A child result equal to "null" means that subtree has no web view, so the search
    	        // continues with the next child.
    	        if (json != "null") return json;
    		}
    	}
        return json;
    }
}

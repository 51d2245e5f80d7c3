/*
 * Keeps, for each device id, the latest parsed UI hierarchy of that device's screen and answers
 * lookups on it: the element under a point, the element matching an identifier, and the position
 * of the first web view. processUiDump must run first; until a dump has been read, lookups return
 * null or "null". An optional anchor element makes getElementFromPoint re-identify the hit element
 * among same-class elements inside or around the anchor, and records the relation for
 * getRelationStr. Identifiers are assigned through static methods of UiObjectNode, so every such
 * assignment here holds the UiObjectNode class lock.
 */
package in.co.torlevia.android.viewer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The model of one Android device's screen, built from a uiautomator XML dump.
 */
public class NativeAndroidViewer {
	private static final Logger logger = Logger.getLogger(NativeAndroidViewer.class.getName());

	/**
	 * One viewer per device id, created on the first request and never removed. The map is guarded
	 * by getInstance's class lock.
	 */
	private static Map<String, NativeAndroidViewer> viewers = new HashMap<String, NativeAndroidViewer>();

	/**
	 * Null until the first successful dump; each later successful dump replaces the whole tree.
	 */
	private UiObjectNode root;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Always a node of the current root tree, or null, because processUiDump re-points it or
	 * clears it whenever the tree is replaced.
	 */
	private UiObjectNode anchorElement;
	private String anchorStr;
	/**
	 * Set to "_in" or "_near" by getElementWithRespectToAnchor, and cleared together with the
	 * anchor.
	 */
	private String relationType;

	public static synchronized NativeAndroidViewer getInstance(String deviceId) {
		NativeAndroidViewer viewer = viewers.get(deviceId);
		if (viewer == null) {
			viewer = new NativeAndroidViewer();
			viewers.put(deviceId, viewer);
		}
		return viewer;
	}

	/**
	 * Parses the uiautomator dump and sets up the UiObjectNode hierarchy and identifiers.
	 *
	 * @param xmlPath path of the dump
	 * @return true when the dump was read
	 */
	public boolean processUiDump(String xmlPath) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Stops the parser from fetching an external DTD named in the dump. If a parser does
			// not support this feature it throws, and the catch below turns that into a false
			// return.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new File(xmlPath));
			Node hierarchy = doc.getDocumentElement();
			// If the root element is not "hierarchy", the first "hierarchy" element found anywhere
			// is used instead. If there is none, the document element is kept.
			if (!"hierarchy".equals(hierarchy.getNodeName())) {
				NodeList list = doc.getElementsByTagName("hierarchy");
				if (list.getLength() > 0) hierarchy = list.item(0);
			}
			UiObjectNode newRoot;
			// The four steps must run in this order and under one lock, because the identifier
			// maps are static and shared with getElementWithRespectToAnchor and with other
			// viewers. Interleaving would mix identifiers from two trees.
			synchronized (UiObjectNode.class) {
				UiObjectNode.initIdentifierMaps();
				newRoot = new UiObjectNode(hierarchy, true);
				newRoot.init();
				UiObjectNode.setIdentifiers();
			}
			int width = 0;
			int height = 0;
			// The screen size is the largest right and bottom edge among the top-level children
			// only. For example, bounds [0,0,1080,2274] and [0,2274,1080,2400] give 1080 by 2400.
			// With no children, or none with bounds, the size is 0 by 0.
			for (UiObjectNode child : newRoot.getChildren()) {
				Rect bounds = child.getBounds();
				if (bounds == null) continue;
				width = Math.max(width, bounds.right);
				height = Math.max(height, bounds.bottom);
			}
			// The new tree is built outside the viewer lock and swapped in under it, so readers
			// see either the old tree or the new one, never a half-built one.
			synchronized (this) {
				root = newRoot;
				screenWidth = width;
				screenHeight = height;
				if (anchorElement != null) {
					// the anchor belongs to the previous dump: take its twin on this screen, else drop it
					UiObjectNode twin = findEqual(root, anchorElement);
					if (twin != null) anchorElement = twin;
					else removeAnchorElement();
				}
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not process UI dump " + xmlPath, e);
			return false;
		}
	}

	/**
	 * Returns the smallest element whose bounds hold the point (of equal ones, the last in document order,
	 * which is drawn on top), identified relative to the anchor element when one is set.
	 */
	public synchronized UiObjectNode getElementFromPoint(int x, int y) {
		if (root == null) return null;
		// A one-element array serves as a mutable result slot for the recursive search.
		UiObjectNode[] smallest = new UiObjectNode[1];
		findSmallestAt(root, x, y, smallest);
		UiObjectNode element = smallest[0];
		if (anchorElement != null && element != null) {
			element = getElementWithRespectToAnchor(element);
		}
		return element;
	}

	private void findSmallestAt(UiObjectNode node, int x, int y, UiObjectNode[] smallest) {
		Rect bounds = node.getBounds();
		// Compares by area only. Using <= 0 lets a later node of equal area replace an earlier
		// one, so the last node in document order wins. smallest[0] always has non-null bounds,
		// because a node is stored only when its bounds are non-null.
		if (bounds != null && bounds.contains(x, y)
				&& (smallest[0] == null || bounds.compareTo(smallest[0].getBounds()) <= 0)) {
			smallest[0] = node;
		}
		for (UiObjectNode child : node.getChildren()) {
			findSmallestAt(child, x, y, smallest);
		}
	}

	/**
	 * If the anchor's bounds contain the element's bounds, the candidates are the anchor's
	 * same-class descendants ("_in"). Otherwise they are the same-class elements under up to seven
	 * ancestors of the anchor ("_near"). Copies of the candidates get fresh identifiers among
	 * themselves only, keyed by class name, so the identifier returned is relative to the anchor.
	 * The method returns the copy, not the tree node, and returns null when the element is not
	 * among the candidates.
	 */
	private UiObjectNode getElementWithRespectToAnchor(UiObjectNode element) {
		List<UiObjectNode> elements;
		Rect anchorBounds = anchorElement.getBounds();
		if (anchorBounds != null && element.getBounds() != null && anchorBounds.contains(element.getBounds())) {
			relationType = "_in";
			elements = getElementsIn(anchorElement, element);
		} else {
			relationType = "_near";
			elements = getElementsNear(anchorElement, element);
		}
		synchronized (UiObjectNode.class) {
			UiObjectNode.initIdentifierMaps();
			UiObjectNode result = null;
			List<UiObjectNode> copies = new ArrayList<UiObjectNode>();
			for (UiObjectNode el : elements) {
				UiObjectNode copy = new UiObjectNode(el);
				copy.resetIdentifiers();
				copies.add(copy);
				if (el == element) result = copy;
			}
			Map<String, List<UiObjectNode>> map = new HashMap<String, List<UiObjectNode>>();
			map.put(element.getClassName(), copies);
			UiObjectNode.setIdentifiers(map);
			return result;
		}
	}

	private List<UiObjectNode> getElementsIn(UiObjectNode parentElement, UiObjectNode element) {
		Set<UiObjectNode> elements = new LinkedHashSet<UiObjectNode>();
		findElementsIn(parentElement, element, elements);
		return new ArrayList<UiObjectNode>(elements);
	}

	private void findElementsIn(UiObjectNode node, UiObjectNode element, Set<UiObjectNode> elements) {
		// The root is never a candidate, because it is the hierarchy wrapper rather than a screen
		// element.
		if (!node.isRoot() && sameClass(node, element)) {
			elements.add(node);
		}
		for (UiObjectNode child : node.getChildren()) {
			findElementsIn(child, element, elements);
		}
	}

	private List<UiObjectNode> getElementsNear(UiObjectNode refElement, UiObjectNode element) {
		Set<UiObjectNode> elements = new LinkedHashSet<UiObjectNode>();
		UiObjectNode parent = refElement.getParent();
		int counter = 0;
		// Walks at most seven ancestors, starting at the anchor's parent. Each outer ancestor's
		// subtree contains the inner ones, so the LinkedHashSet drops repeats and keeps the order
		// in which elements were first found.
		while (parent != null && counter < 7) {
			elements.addAll(getElementsIn(parent, element));
			parent = parent.getParent();
			counter++;
		}
		// Removes the anchor itself, so it is never counted as its own neighbour.
		elements.remove(refElement);
		return new ArrayList<UiObjectNode>(elements);
	}

	private boolean sameClass(UiObjectNode a, UiObjectNode b) {
		// Null-safe comparison: two nodes without a class name count as the same class.
		return a.getClassName() == null ? b.getClassName() == null : a.getClassName().equals(b.getClassName());
	}

	public synchronized UiObjectNode getElementFromIdentifier(String type, Object identifier) {
		if (root == null) return null;
		return getElementFromIdentifier(root, type, identifier);
	}

	/**
	 * Depth-first, parent before children, so the first match in document order wins, and the root
	 * itself can match.
	 */
	private UiObjectNode getElementFromIdentifier(UiObjectNode node, String type, Object identifier) {
		if (node.matchTypeAndIdentifier(type, identifier)) {
			return node;
		}
		for (UiObjectNode child : node.getChildren()) {
			UiObjectNode element = getElementFromIdentifier(child, type, identifier);
			if (element != null) {
				return element;
			}
		}
		return null;
	}

	public synchronized void setAnchorElement(UiObjectNode element) {
		anchorElement = element;
	}

	public synchronized void setAnchorString(String anchorStr) {
		this.anchorStr = anchorStr;
	}

	public synchronized void removeAnchorElement() {
		anchorElement = null;
		anchorStr = null;
		relationType = null;
	}

	public String getAnchorStr() {
		return anchorStr;
	}

	public String getRelationStr() {
		// Gives "null(null)" before any anchored lookup; after a hit inside the anchor it looks
		// like "_in(" followed by the anchor string and ")".
		return relationType + "(" + anchorStr + ")";
	}

	public int getScreenWidth() {
		// Stays 0 until a dump with bounded top-level children has been read.
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Returns the package and bounds of the first web view, as JSON-like text, or "null" when there is none.
	 */
	public synchronized String getWebViewPropertiesJSON() {
		if (root == null) return "null";
		UiObjectNode webView = findWebView(root);
		if (webView == null || webView.getBounds() == null) return "null";
		Rect bounds = webView.getBounds();
		// The text is JSON-like with single quotes. Values are not escaped, and the numbers are
		// given as strings; for example,
		// {'webViewPackageName':'pkg','webViewLeft':'0','webViewTop':'210',...}.
		return "{"
				+ "'webViewPackageName':'" + webView.getPackageName() + "',"
				+ "'webViewLeft':'" + bounds.left + "',"
				+ "'webViewTop':'" + bounds.top + "',"
				+ "'webViewRight':'" + bounds.right + "',"
				+ "'webViewBottom':'" + bounds.bottom + "'"
				+ "}";
	}

	private UiObjectNode findEqual(UiObjectNode node, UiObjectNode element) {
		// The root is skipped here, unlike in findWebView, so the anchor can only be matched to a
		// real screen element.
		if (!node.isRoot() && node.equals(element)) return node;
		for (UiObjectNode child : node.getChildren()) {
			UiObjectNode found = findEqual(child, element);
			if (found != null) return found;
		}
		return null;
	}

	private UiObjectNode findWebView(UiObjectNode node) {
		// Depth-first, parent before children, so the first web view in document order is
		// returned.
		if (node.isWebView()) return node;
		for (UiObjectNode child : node.getChildren()) {
			UiObjectNode webView = findWebView(child);
			if (webView != null) return webView;
		}
		return null;
	}
}

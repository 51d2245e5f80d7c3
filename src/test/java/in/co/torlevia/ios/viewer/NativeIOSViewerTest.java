/*
 * Checks how NativeIOSViewer finds elements in recorded iOS snapshot JSON: each test loads a
 * snapshot file, then fetches elements by screen point or by an accessor name and identifier, and
 * asserts on type, label, index, bounds and the identifier list. setUp initialises Configuration
 * and then gets the viewer, so every test starts after configuration exists. One test builds the
 * element tree directly through XCUIElement's static methods to check index accessors and the
 * identifier map, and another sets and removes an anchor element between lookups.
 */
package in.co.torlevia.ios.viewer;

import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeObject;

public class NativeIOSViewerTest extends TestCase {
    /**
     * Assigned in setUp before each test from getInstance with the device parameters below.
     */
    NativeIOSViewer nativeIOSViewer;
    /**
     * Passed to getInstance as comma-separated key=value pairs naming a simulator platform, device
     * and OS version.
     */
    String deviceParams = "platform=iOS Simulator,name=iPhone 7 Plus,OS=11.0";

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Runs before getInstance so the viewer is obtained only after configuration is set up.
        Configuration.init(".", "./userdata");
        nativeIOSViewer = NativeIOSViewer.getInstance(deviceParams);
    }

    public void testGetElementByXY() throws Exception {
        // Loads the recorded element tree that the point and identifier lookups below search.
        nativeIOSViewer.processSnapshotJSON("testdata/iOS/LoginApp/snapshot.json",true);
        // Point (150, 250) lands on the username text field, which has index 0.
        XCUIElement elementFromPointForTest = nativeIOSViewer.getElementFromPointForTest(150, 250);
        assertEquals("TextField",elementFromPointForTest.getType());
        assertEquals("username",elementFromPointForTest.getIdentifier());
        assertEquals(0,elementFromPointForTest.getIndex());

        XCUIElement elementFromPointForTest1 = nativeIOSViewer.getElementFromPointForTest(180, 360);
        assertEquals("Button",elementFromPointForTest1.getType());
        assertEquals("Login",elementFromPointForTest1.getLabel());
        assertEquals(0,elementFromPointForTest1.getIndex());
    }
    public void testGetElementFromIdentifier() throws Exception {
        nativeIOSViewer.processSnapshotJSON("testdata/iOS/LoginApp/snapshot.json",true);
        // Looks up by accessor name and identifier value instead of by coordinates.
        XCUIElement elementFromIdentifier = nativeIOSViewer.getElementFromIdentifier("_textbox", "username");
        assertEquals("TextField",elementFromIdentifier.getType());
        assertEquals("username",elementFromIdentifier.getIdentifier());

        XCUIElement elementFromIdentifier1 = nativeIOSViewer.getElementFromIdentifier("_button", "Login");
        assertEquals("Button",elementFromIdentifier1.getType());
        assertEquals("Login",elementFromIdentifier1.getLabel());
    }
    public void testIdentifiersIndexesAndAccessors() throws Exception {
        // The static identifier map is reset before the root is built, init then runs on the tree,
        // and fixIndexing runs last, once every element exists.
        XCUIElement.initIdentifierMap();
        XCUIElement root = new XCUIElement((NativeObject) RhinoJS.parseJSON(Utils.readFileAsString("testdata/iOS/Identifier/snapshot.json")), true);
        root.init();
        XCUIElement.fixIndexing();
        // Element 6 in the static id map carries the suffixed identifier "Button Test[1]" followed
        // by index 3, the same list the third button yields in testIdentifiers.
        assertEquals(Arrays.asList("Button Test[1]", 3), XCUIElement.getElementIdMap().get(6).getIdentifiers());

        nativeIOSViewer.processSnapshotJSON("testdata/iOS/Identifier/snapshot.json",true);
        // a regular expression may match any of the identifiers
        assertEquals(4, nativeIOSViewer.getElementFromIdentifier("_button", "/Button Test/").getId());
        // The element at (27, 261) is the one whose identifier list ends in index 2, so its index
        // accessor is _button(2).
        assertEquals("_button(2)", nativeIOSViewer.getElementFromPointForTest(27, 261).getIndexAccessor());
        // a type the metadata does not list has no accessor
        XCUIElement slider = new XCUIElement((NativeObject) RhinoJS.parseJSON("{\"id\": 9, \"type\": \"Slider\", \"label\": \"Volume\", "
                + "\"isEnabled\": true, \"isSelected\": false, \"rect\": {\"x\": 0, \"y\": 0, \"width\": 9, \"height\": 9}}"));
        // Identifiers are computed again after the slider is created and before its accessor is
        // read.
        XCUIElement.setIdentifiers();
        assertNull(slider.getAccessor());
    }
    public void xtestCheckIdentifierWithIndex() throws Exception {
        nativeIOSViewer.processSnapshotJSON("testdata/iOS/MultipleElementsWithSameIdentifier/snapshot.json",true);
        // Three Login buttons on the row y = 420 share a label; the second and third carry [1] and
        // [2] suffixes, and ids and indexes rise by one from left to right.
        XCUIElement elementFromPointForTest = nativeIOSViewer.getElementFromPointForTest(60, 420);
        assertEquals(24,elementFromPointForTest.getId());
        assertEquals(16,elementFromPointForTest.getIndex());
        assertEquals("Button",elementFromPointForTest.getType());
        assertEquals("Login",elementFromPointForTest.getLabel());

        XCUIElement elementFromPointForTest1 = nativeIOSViewer.getElementFromPointForTest(170, 420);
        assertEquals(25,elementFromPointForTest1.getId());
        assertEquals(17,elementFromPointForTest1.getIndex());
        assertEquals("Button",elementFromPointForTest1.getType());
        assertEquals("Login[1]",elementFromPointForTest1.getLabel());

        XCUIElement elementFromPointForTest2 = nativeIOSViewer.getElementFromPointForTest(280, 420);
        assertEquals(26,elementFromPointForTest2.getId());
        assertEquals(18,elementFromPointForTest2.getIndex());
        assertEquals("Button",elementFromPointForTest2.getType());
        assertEquals("Login[2]",elementFromPointForTest2.getLabel());
    }
    public void xtestCheckIndex() throws Exception {
        nativeIOSViewer.processSnapshotJSON("testdata/iOS/ElementsIndexing/snapshot.json",true);
        assertEquals(0,nativeIOSViewer.getElementFromIdentifier("_button","Menu1").getIndex());
        assertEquals(1,nativeIOSViewer.getElementFromIdentifier("_button","Message 50").getIndex());
        assertEquals(4,nativeIOSViewer.getElementFromIdentifier("_button","1506087653652436").getIndex());
    }
    public  void xtestAAA() throws Exception {
        nativeIOSViewer.processSnapshotJSON("testdata/iOS/snapshot.json",true);
        XCUIElement elementFromPointForTest = nativeIOSViewer.getElementFromPointForTest(25, 40);
        System.out.println(elementFromPointForTest);
    }
    public  void testIdentificationWithRespectToAnchor() throws Exception {
        nativeIOSViewer.processSnapshotJSON("testdata/iOS/Anchor/snapshot.json",true);
        // Uses the lookup overload that takes an int identifier, here 25, and makes that element
        // the anchor.
        XCUIElement elementFromIdentifier = nativeIOSViewer.getElementFromIdentifier("_mView",25);
        nativeIOSViewer.setAnchorElement(elementFromIdentifier);

        XCUIElement elementFromPointForTest = nativeIOSViewer.getElementFromPointForTest(120, 390);
        assertEquals("StaticText",elementFromPointForTest.getType());

        // compareTo compares only areas, so 0 means the bounds cover 138 by 23, that is 3174, not
        // that the positions match.
        assertEquals(0,elementFromPointForTest.getBounds().compareTo(new Rect(20,382,23,138)));
        List identifiers = elementFromPointForTest.getIdentifiers();
        // With the anchor set, the list holds the label and then the integer index 0.
        assertEquals("Core Java",identifiers.get(0));
        assertEquals(0,identifiers.get(1));
        // The anchor is cleared before the next lookup by label.
        nativeIOSViewer.removeAnchorElement();

        XCUIElement elementFromIdentifier1 = nativeIOSViewer.getElementFromIdentifier("_label", "Core Java");
        nativeIOSViewer.setAnchorElement(elementFromIdentifier1);
        // With the Core Java label as anchor, the text fields at x 248 and y 340, 382 and 424 get
        // RubyID, JavaID and PythonID with indexes 0, 1 and 2, following their top-to-bottom
        // order.
        XCUIElement elementFromPointForTest1 = nativeIOSViewer.getElementFromPointForTest(300, 390);

        assertEquals("TextField",elementFromPointForTest1.getType());
        // Area check only: 107 by 23 gives 2461.
        assertEquals(0,elementFromPointForTest1.getBounds().compareTo(new Rect(248,382,23,107)));
        List identifiers1 = elementFromPointForTest1.getIdentifiers();
        assertEquals("JavaID",identifiers1.get(0));
        assertEquals(1,identifiers1.get(1));

        XCUIElement elementFromPointForTest2 = nativeIOSViewer.getElementFromPointForTest(300, 350);
        assertEquals("TextField",elementFromPointForTest2.getType());
        assertEquals(0,elementFromPointForTest2.getBounds().compareTo(new Rect(248,340,23,107)));
        List identifiers2 = elementFromPointForTest2.getIdentifiers();
        assertEquals("RubyID",identifiers2.get(0));
        assertEquals(0,identifiers2.get(1));

        XCUIElement elementFromPointForTest3 = nativeIOSViewer.getElementFromPointForTest(300, 435);
        assertEquals("TextField",elementFromPointForTest3.getType());
        assertEquals(0,elementFromPointForTest3.getBounds().compareTo(new Rect(248,424,23,107)));
        List identifiers3 = elementFromPointForTest3.getIdentifiers();
        assertEquals("PythonID",identifiers3.get(0));
        assertEquals(2,identifiers3.get(1));
        nativeIOSViewer.removeAnchorElement();

    }
public void testIdentifiers() throws Exception {
    nativeIOSViewer.processSnapshotJSON("testdata/iOS/Identifier/snapshot.json",true);
    // The three buttons sit at x 27 and y 198, 261 and 324, 63 points apart, and share the texts
    // Button Test and Test Button.
    XCUIElement elementFromPointForTest = nativeIOSViewer.getElementFromPointForTest(27, 198);
    List identifiers = elementFromPointForTest.getIdentifiers();
// <"Button Test",  "Test Button[1]",  1>
    assertEquals(3,identifiers.size());
    assertEquals("Button Test",identifiers.get(0));
    assertEquals("Test Button[1]",identifiers.get(1));
    assertEquals(1,identifiers.get(2));

    XCUIElement elementFromPointForTest1 = nativeIOSViewer.getElementFromPointForTest(27, 261);
    List identifiers1 = elementFromPointForTest1.getIdentifiers();
// <"Test Button",  "Button Test[2]",  2>
    assertEquals(3,identifiers1.size());
    assertEquals("Test Button",identifiers1.get(0));
    assertEquals("Button Test[2]",identifiers1.get(1));
    assertEquals(2,identifiers1.get(2));

    XCUIElement elementFromPointForTest2 = nativeIOSViewer.getElementFromPointForTest(27, 324);
    List identifiers2 = elementFromPointForTest2.getIdentifiers();
// <"Button Test[1]",   3>
    assertEquals(2,identifiers2.size());
    assertEquals("Button Test[1]",identifiers2.get(0));
    assertEquals(3,identifiers2.get(1));

}

}

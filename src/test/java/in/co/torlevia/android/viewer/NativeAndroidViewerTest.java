package in.co.torlevia.android.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import net.sf.torlevia.config.Configuration;

import org.junit.Before;
import org.junit.Test;

public class NativeAndroidViewerTest {

	private static final String DUMP = "testdata/android/window_dump.xml";
	private NativeAndroidViewer viewer;

	@Before
	public void setUp() {
		Configuration.init(".", "./userdata");
		viewer = NativeAndroidViewer.getInstance("test-device");
		viewer.removeAnchorElement();
		assertTrue(viewer.processUiDump(DUMP));
	}

	@Test
	public void elementAtPointIsTheSmallestHoldingIt() {
		UiObjectNode el = viewer.getElementFromPoint(100, 650);
		assertEquals("android.widget.Button", el.getClassName());
		assertEquals(Arrays.asList("Login", "com.example.login:id/login", 0), el.getIdentifiers());
		assertEquals("com.example.login:id/form", viewer.getElementFromPoint(10, 50).getResourceId());
		assertEquals(1080, viewer.getScreenWidth());
		assertEquals(1920, viewer.getScreenHeight());
	}

	@Test
	public void identifiersCarryTheirIndexes() {
		UiObjectNode second = viewer.getElementFromPoint(100, 1000);
		assertEquals(Arrays.asList("Login[1]", "com.example.login:id/help", 2), second.getIdentifiers());
		assertEquals(second, viewer.getElementFromIdentifier("_button", "Login[1]"));
		assertEquals("Cancel", viewer.getElementFromIdentifier("_button", 1).getText());
		assertEquals("com.example.login:id/password", viewer.getElementFromIdentifier("_textbox", 1).getResourceId());
		assertEquals("com.example.login:id/cancel", viewer.getElementFromIdentifier("_button", "/Canc/").getResourceId());
		assertNull(viewer.getElementFromIdentifier("_button", "Nothing"));
	}

	@Test
	public void anchorContainingTheElementGivesIn() {
		viewer.setAnchorElement(viewer.getElementFromIdentifier("_aLinearLayout", "com.example.login:id/footer"));
		viewer.setAnchorString("_aLinearLayout(\"com.example.login:id/footer\")");
		UiObjectNode el = viewer.getElementFromPoint(100, 1000);
		assertEquals(Arrays.asList("Login", "com.example.login:id/help", 0), el.getIdentifiers());
		assertEquals("_in(_aLinearLayout(\"com.example.login:id/footer\"))", viewer.getRelationStr());
	}

	@Test
	public void anchorElsewhereGivesNear() {
		viewer.setAnchorElement(viewer.getElementFromIdentifier("_button", "Login"));
		viewer.setAnchorString("_button(\"Login\")");
		UiObjectNode el = viewer.getElementFromPoint(100, 1000);
		assertEquals(Arrays.asList("Login", "com.example.login:id/help", 1), el.getIdentifiers());
		assertEquals("_near(_button(\"Login\"))", viewer.getRelationStr());

		viewer.removeAnchorElement();
		assertNull(viewer.getAnchorStr());
		assertEquals(Arrays.asList("Login[1]", "com.example.login:id/help", 2), viewer.getElementFromPoint(100, 1000).getIdentifiers());
	}

	@Test
	public void webViewProperties() {
		assertEquals("{'webViewPackageName':'com.example.login','webViewLeft':'0','webViewTop':'1100',"
				+ "'webViewRight':'1080','webViewBottom':'1920'}", viewer.getWebViewPropertiesJSON());
		assertEquals("null", NativeAndroidViewer.getInstance("no-dump-device").getWebViewPropertiesJSON());
	}
}

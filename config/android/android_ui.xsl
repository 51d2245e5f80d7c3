<?xml version="1.0" encoding="UTF-8"?>
<!-- Draws a uiautomator dump as an HTML page of boxes at their bounds "[l,t][r,b]",
     scaled so that the screen (screenWidth x screenHeight) fits a page of pageWidth pixels. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="screenWidth" select="1080"/>
	<xsl:param name="screenHeight" select="1920"/>
	<xsl:variable name="pageWidth" select="360"/>
	<xsl:variable name="scale">
		<xsl:choose>
			<xsl:when test="number($screenWidth) &gt; 0"><xsl:value-of select="$pageWidth div $screenWidth"/></xsl:when>
			<xsl:otherwise>1</xsl:otherwise>
		</xsl:choose>
	</xsl:variable>

	<xsl:template match="/">
		<html>
			<head>
				<title>Android screen</title>
				<style>
					.screen { position: relative; border: 1px solid #333; background: #fff; }
					.box { position: absolute; border: 1px solid #36c; font: 9px sans-serif; overflow: hidden; box-sizing: border-box; }
					.box:hover { background: rgba(255, 200, 0, 0.3); border-color: #c00; }
				</style>
			</head>
			<body>
				<div class="screen" style="width:{round($screenWidth * $scale)}px;height:{round($screenHeight * $scale)}px">
					<xsl:apply-templates select="//node"/>
				</div>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="node">
		<xsl:variable name="b" select="@bounds"/>
		<xsl:variable name="first" select="substring-before(substring-after($b, '['), ']')"/>
		<xsl:variable name="second" select="substring-before(substring-after(substring-after($b, ']'), '['), ']')"/>
		<xsl:variable name="l" select="number(substring-before($first, ','))"/>
		<xsl:variable name="t" select="number(substring-after($first, ','))"/>
		<xsl:variable name="r" select="number(substring-before($second, ','))"/>
		<xsl:variable name="bt" select="number(substring-after($second, ','))"/>
		<div class="box" title="{@class} | {@text} | {@resource-id}"
			style="left:{round($l * $scale)}px;top:{round($t * $scale)}px;width:{round(($r - $l) * $scale)}px;height:{round(($bt - $t) * $scale)}px">
			<xsl:value-of select="@text"/>
		</div>
	</xsl:template>
</xsl:stylesheet>

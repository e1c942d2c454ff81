<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/"><patient><xsl:value-of select="//*[local-name()='FN.1']"/></patient></xsl:template>
</xsl:stylesheet>

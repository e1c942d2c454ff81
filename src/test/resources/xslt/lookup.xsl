<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/"><r><xsl:value-of select="document('djmessage://LOOKUP')/v"/></r></xsl:template>
</xsl:stylesheet>
